/*
 * Part of the stand-in backend (see BackendServer): the point actions.
 */
package com.obtania.stub.backend;

final class PointActions {

    private PointActions() {
    }

    static void register(BackendServer s) {
    }
}
