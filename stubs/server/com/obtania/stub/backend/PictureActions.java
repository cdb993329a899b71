/*
 * Part of the stand-in backend (see BackendServer): the picture actions.
 */
package com.obtania.stub.backend;

final class PictureActions {

    private PictureActions() {
    }

    static void register(BackendServer s) {
    }
}
