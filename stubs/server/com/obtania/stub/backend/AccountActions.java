/*
 * Part of the stand-in backend (see BackendServer): the account actions.
 */
package com.obtania.stub.backend;

final class AccountActions {

    private AccountActions() {
    }

    static void register(BackendServer s) {
    }
}
