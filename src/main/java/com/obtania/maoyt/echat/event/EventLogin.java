/*
 * Outcomes of a logout attempt, success or failure.
 */
package com.obtania.maoyt.echat.event;

public enum EventLogin {
    LOGOUTSUCESS,
    LOGOUTFAIL
}
