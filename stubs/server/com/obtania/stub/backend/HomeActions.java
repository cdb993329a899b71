/*
 * Part of the stand-in backend (see BackendServer): the home actions.
 */
package com.obtania.stub.backend;

final class HomeActions {

    private HomeActions() {
    }

    static void register(BackendServer s) {
    }
}
