/*
 * Part of the stand-in backend (see BackendServer): the voip actions.
 */
package com.obtania.stub.backend;

final class VoipActions {

    private VoipActions() {
    }

    static void register(BackendServer s) {
    }
}
