/*
 * Stand-in for Twilio Voice's call (com.twilio.voice.Call, library 6.9.0), whose real one runs in native code that
 * never loads on the JVM. A plain call: it remembers the parameters and digits it was given and reports to the
 * app's listener on the main thread what the call service would: a failure when the token or the number is missing,
 * else ringing, then connected once the other side answers, and disconnected when the call is hung up. When a
 * connected call ends it reports the call's length, as the service does, to the status address that the access token
 * names (its last dot-separated part: base64url JSON with "status_callback"), as a form post of callsid and duration.
 */
package com.twilio.voice;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class Call {

    /** How long the other side rings before it answers, in ms. */
    static final long ANSWER_DELAY_MS = 1000;

    public enum State {
        CONNECTING, RINGING, CONNECTED, RECONNECTING, DISCONNECTED
    }

    public enum CallQualityWarning {
        WARN_HIGH_RTT, WARN_HIGH_JITTER, WARN_HIGH_PACKET_LOSS, WARN_LOW_MOS, WARN_CONSTANT_AUDIO_IN_LEVEL,
        WARN_CONSTANT_AUDIO_OUTPUT_LEVEL
    }

    public interface Listener {
        void onConnectFailure(Call call, CallException callException);

        void onRinging(Call call);

        void onConnected(Call call);

        void onReconnecting(Call call, CallException callException);

        void onReconnected(Call call);

        void onDisconnected(Call call, CallException callException);

        default void onCallQualityWarningsChanged(Call call, Set<CallQualityWarning> currentWarnings,
                                                  Set<CallQualityWarning> previousWarnings) {
        }
    }

    final String accessToken;
    final Map<String, String> params;
    /** Every DTMF string sent during the call, in order. */
    final StringBuilder digits = new StringBuilder();
    private final Listener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final String sid = "CA" + UUID.randomUUID().toString().replace("-", "");
    private volatile State state = State.CONNECTING;
    private long connectedAt;
    private boolean muted;

    Call(ConnectOptions options, Listener listener) {
        this.accessToken = options.getAccessToken();
        this.params = Collections.unmodifiableMap(new HashMap<>(options.getParams()));
        this.listener = listener;
    }

    void connect() {
        main.post(() -> {
            if (state != State.CONNECTING) {
                return;
            }
            if (accessToken == null || accessToken.trim().isEmpty()) {
                fail(VoiceException.EXCEPTION_INVALID_ACCESS_TOKEN, "Invalid access token");
            } else if (getTo() == null || getTo().isEmpty()) {
                fail(CallException.EXCEPTION_INVALID_PHONE_NUMBER, "Invalid phone number");
            } else {
                state = State.RINGING;
                listener.onRinging(this);
                main.postDelayed(() -> {
                    if (state == State.RINGING) {
                        state = State.CONNECTED;
                        connectedAt = SystemClock.elapsedRealtime();
                        listener.onConnected(this);
                    }
                }, ANSWER_DELAY_MS);
            }
        });
    }

    private void fail(int code, String message) {
        state = State.DISCONNECTED;
        listener.onConnectFailure(this, new CallException(code, message, null));
    }

    public String getSid() {
        return sid;
    }

    public String getTo() {
        return params.get("to");
    }

    public String getFrom() {
        return params.get("from");
    }

    public State getState() {
        return state;
    }

    public synchronized void mute(boolean mute) {
        muted = mute;
    }

    public boolean isMuted() {
        return muted;
    }

    public synchronized void sendDigits(String sent) {
        if (state == State.CONNECTED) {
            digits.append(sent);
        }
    }

    /** Hangs up; the listener then hears of the disconnect as from the service. */
    public synchronized void disconnect() {
        if (state == State.DISCONNECTED) {
            return;
        }
        if (state == State.CONNECTED) {
            reportLength((SystemClock.elapsedRealtime() - connectedAt) / 1000);
        }
        state = State.DISCONNECTED;
        main.post(() -> listener.onDisconnected(this, null));
    }

    /** Posts the call's length in seconds to the status address of the access token, if it names one. */
    private void reportLength(long seconds) {
        String callback;
        try {
            String grant = accessToken.substring(accessToken.lastIndexOf('.') + 1);
            callback = new JSONObject(new String(Base64.getUrlDecoder().decode(grant), StandardCharsets.UTF_8))
                    .getString("status_callback");
        } catch (Exception e) {
            return;
        }
        new Thread(() -> {
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(callback).openConnection();
                c.setRequestMethod("POST");
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = c.getOutputStream()) {
                    out.write(("callsid=" + sid + "&duration=" + seconds).getBytes(StandardCharsets.UTF_8));
                }
                c.getResponseCode();
                c.disconnect();
            } catch (Exception ignored) {
                // the service retries nothing: the report is lost
            }
        }).start();
    }
}
