/*
 * Stand-in for the Amazon IVS broadcast SDK's BroadcastSession (the SDK is served by no registry).
 * A plain device: the cameras are views without an image, and "streaming" is a heartbeat to the
 * ingest address given to start(): GET <url>[?&]key=<key> once a second. An answer with result 0
 * keeps the stream up (the first one makes the session CONNECTED); any other answer means the
 * server closed the stream (END_OF_FILE); a failed request is a network error. Session states and
 * errors reach the listener from the session's own thread, as the SDK's do.
 */
package com.amazonaws.ivs.broadcast;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazonaws.ivs.broadcast.net.HttpClientFactory;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class BroadcastSession {

    public enum State {INVALID, DISCONNECTED, CONNECTING, CONNECTED, ERROR}

    public abstract static class Listener {
        public abstract void onStateChanged(State state);

        public abstract void onError(BroadcastException exception);
    }

    private static final long HEARTBEAT_MS = 1000;

    private final Context context;
    private final Listener listener;
    private final BroadcastConfiguration configuration;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<Device> attached = new ArrayList<>();
    private volatile boolean released = false;
    private Thread streamThread;

    public BroadcastSession(Context context, Listener listener, BroadcastConfiguration configuration,
                            Device.Descriptor[] devices) {
        this.context = context.getApplicationContext();
        this.listener = listener;
        this.configuration = configuration;
        if (null != devices) {
            for (Device.Descriptor descriptor : devices) attached.add(create(descriptor));
        }
    }

    /** Every camera and microphone of this device. */
    public static Device.Descriptor[] listAvailableDevices(Context context) {
        return new Device.Descriptor[]{
                new Device.Descriptor("camera-front", Device.Descriptor.DeviceType.CAMERA, Device.Descriptor.Position.FRONT),
                new Device.Descriptor("camera-back", Device.Descriptor.DeviceType.CAMERA, Device.Descriptor.Position.BACK),
                new Device.Descriptor("microphone", Device.Descriptor.DeviceType.MICROPHONE, Device.Descriptor.Position.BOTTOM)};
    }

    /** Runs the task on the main thread once the devices given to the session are attached. */
    public void awaitDeviceChanges(Runnable task) {
        main.post(task);
    }

    public synchronized List<Device> listAttachedDevices() {
        return new ArrayList<>(attached);
    }

    public boolean isReady() {
        return !released;
    }

    /** Swaps an attached device for another; the new device (null if the swap failed) reaches the callback on the main thread. */
    public void exchangeDevices(Device oldDevice, Device.Descriptor descriptor, TypedLambda<Device> callback) {
        Device device = null;
        synchronized (this) {
            int index = attached.indexOf(oldDevice);
            if (!released && index >= 0 && null != descriptor) {
                device = create(descriptor);
                attached.set(index, device);
            }
        }
        final Device result = device;
        main.post(() -> callback.op(result));
    }

    public synchronized void start(String url, String key) {
        if (released || (null != streamThread && streamThread.isAlive())) return;
        streamThread = new Thread(() -> stream(url, key), "ivs-broadcast");
        streamThread.setDaemon(true);
        streamThread.start();
    }

    public synchronized void stop() {
        if (null != streamThread) streamThread.interrupt();
        streamThread = null;
    }

    public void release() {
        released = true;
        stop();
        synchronized (this) {
            attached.clear();
        }
    }

    private Device create(Device.Descriptor descriptor) {
        if (Device.Descriptor.DeviceType.CAMERA == descriptor.type) return new ImageDevice(context, descriptor);
        return () -> descriptor;
    }

    private void stream(String url, String key) {
        listener.onStateChanged(State.CONNECTING);
        if (!HttpClientFactory.isSupported(HttpClientFactory.Implementation.HTTP_URL_CONNECTION)) {
            fail(BroadcastException.ErrorType.ERROR_NOT_AVAILABLE, "no HTTP client available");
            return;
        }
        boolean connected = false;
        try {
            URL ingest = new URL(url + (url.contains("?") ? "&" : "?") + "key=" + URLEncoder.encode(key, "UTF-8"));
            while (!Thread.currentThread().isInterrupted()) {
                JSONObject answer = heartbeat(ingest);
                if (0 != answer.optInt("result", -1)) {
                    listener.onStateChanged(State.DISCONNECTED);
                    listener.onError(new BroadcastException(BroadcastException.ErrorType.END_OF_FILE,
                            "EOF: " + answer.optString("message", "stream closed")));
                    return;
                }
                if (!connected) {
                    connected = true;
                    listener.onStateChanged(State.CONNECTED);
                }
                Thread.sleep(HEARTBEAT_MS);
            }
        } catch (InterruptedException e) {
            // stop()
        } catch (MalformedURLException e) {
            fail(BroadcastException.ErrorType.ERROR_NOT_AVAILABLE, "Could not resolve " + url);
            return;
        } catch (Exception e) {
            if (Thread.currentThread().isInterrupted()) {
                listener.onStateChanged(State.DISCONNECTED);
                return;
            }
            fail(connected ? BroadcastException.ErrorType.ERROR_NETWORK_IO : BroadcastException.ErrorType.ERROR_NETWORK,
                    String.valueOf(e.getMessage()));
            return;
        }
        listener.onStateChanged(State.DISCONNECTED);
    }

    private void fail(BroadcastException.ErrorType type, String detail) {
        listener.onStateChanged(State.DISCONNECTED);
        listener.onError(new BroadcastException(type, detail));
    }

    private JSONObject heartbeat(URL ingest) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) ingest.openConnection();
        try {
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            conn.setRequestProperty("X-Broadcast-Config", configuration.video + "; " + configuration.audio);
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException("HTTP " + conn.getResponseCode());
            try (InputStream in = conn.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
                return new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
            }
        } finally {
            conn.disconnect();
        }
    }
}
