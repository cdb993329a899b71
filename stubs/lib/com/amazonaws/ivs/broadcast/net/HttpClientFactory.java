/*
 * Stand-in for the Amazon IVS broadcast SDK's HttpClientFactory (the SDK is served by no
 * registry): the HTTP clients a session may use. The stand-in session only has HttpURLConnection.
 */
package com.amazonaws.ivs.broadcast.net;

import java.util.EnumMap;
import java.util.Map;

public final class HttpClientFactory {

    public enum Implementation {HTTP_URL_CONNECTION, OK_HTTP}

    private static final Map<Implementation, Boolean> supported = new EnumMap<>(Implementation.class);

    static {
        supported.put(Implementation.HTTP_URL_CONNECTION, true);
    }

    private HttpClientFactory() {
    }

    /** Whether a client may be used. */
    public static boolean isSupported(Implementation implementation) {
        return Boolean.TRUE.equals(supported.get(implementation));
    }
}
