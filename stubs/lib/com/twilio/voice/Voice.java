/*
 * Stand-in for Twilio Voice's entry point (com.twilio.voice.Voice, library 6.9.0): the served library places its
 * calls through native code that never loads on the JVM. This one is a plain call service: it keeps every call it
 * places (with the options it was given) and reports the call's progress to the app's listener (see Call).
 */
package com.twilio.voice;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public abstract class Voice {

    static LogLevel level = LogLevel.ERROR;
    /** The calls placed in this process, oldest first. */
    static final List<Call> calls = new ArrayList<>();

    Voice() {
    }

    /** Places an outgoing call with the access token and parameters of the options. */
    public static Call connect(Context context, ConnectOptions options, Call.Listener listener) {
        Call call = new Call(options, listener);
        synchronized (calls) {
            calls.add(call);
        }
        call.connect();
        return call;
    }

    public static String getVersion() {
        return "6.9.0";
    }

    public static LogLevel getLogLevel() {
        return level;
    }

    public static void setLogLevel(LogLevel logLevel) {
        level = logLevel;
    }
}
