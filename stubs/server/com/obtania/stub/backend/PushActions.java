/*
 * Part of the stand-in backend (see BackendServer): the push actions.
 */
package com.obtania.stub.backend;

final class PushActions {

    private PushActions() {
    }

    static void register(BackendServer s) {
    }
}
