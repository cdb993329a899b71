/*
 * Stand-in for the Amazon IVS broadcast SDK's BroadcastException (the SDK is served by no
 * registry): what went wrong in a session, as a kind and a detail text.
 */
package com.amazonaws.ivs.broadcast;

public class BroadcastException extends Exception {

    public enum ErrorType {
        ERROR_INVALID_STATE, ERROR_TIMEOUT, ERROR_NETWORK, ERROR_NOT_AVAILABLE, ERROR_NETWORK_IO,
        END_OF_FILE, ERROR_TYPE_UNKNOWN
    }

    private final ErrorType error;
    private final String detail;

    BroadcastException(ErrorType error, String detail) {
        super(error + ": " + detail);
        this.error = error;
        this.detail = detail;
    }

    public ErrorType getError() {
        return error;
    }

    public String getDetail() {
        return detail;
    }
}
