/*
 * Part of the stand-in backend (see BackendServer): the chat actions.
 */
package com.obtania.stub.backend;

final class ChatActions {

    private ChatActions() {
    }

    static void register(BackendServer s) {
    }
}
