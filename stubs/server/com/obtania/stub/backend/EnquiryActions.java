/*
 * Part of the stand-in backend (see BackendServer): the enquiry actions.
 */
package com.obtania.stub.backend;

final class EnquiryActions {

    private EnquiryActions() {
    }

    static void register(BackendServer s) {
    }
}
