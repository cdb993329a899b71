/*
 * Part of the stand-in backend (see BackendServer): the live actions.
 */
package com.obtania.stub.backend;

final class LiveActions {

    private LiveActions() {
    }

    static void register(BackendServer s) {
    }
}
