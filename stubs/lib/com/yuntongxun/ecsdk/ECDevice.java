/*
 * Stand-in for the yuntongxun IM SDK's ECDevice (served by no registry). There is no IM server:
 * init and login succeed when the login parameters are complete (else CONNECT_FAILED), sent
 * messages go to an outbox, and the deliver* methods play the server's part for tests and the
 * start command: an incoming message (to the chat listener, or to the app's ECNotifyReceiver when
 * no listener is set), offline messages, and a connection state (e.g. 175004, logged in elsewhere).
 * Callbacks come on the main thread.
 */
package com.yuntongxun.ecsdk;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.yuntongxun.ecsdk.booter.ECNotifyReceiver;

import java.util.ArrayList;
import java.util.List;

public final class ECDevice {

    public interface InitListener {
        void onInitialized();

        void onError(Exception exception);
    }

    public interface OnECDeviceConnectListener {
        void onConnect();

        void onDisconnect(ECError error);

        void onConnectState(ECConnectState state, ECError error);
    }

    public enum ECConnectState {CONNECTING, CONNECT_SUCCESS, CONNECT_FAILED}

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static Context context;
    private static boolean initialized;
    private static String loginUser;
    private static OnECDeviceConnectListener connectListener;
    private static OnChatReceiveListener chatListener;
    private static ECChatManager chatManager;
    private static final List<ECMessage> OUTBOX = new ArrayList<>();

    private ECDevice() {
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static void initial(Context ctx, InitListener listener) {
        if (null == ctx) {
            MAIN.post(() -> listener.onError(new IllegalArgumentException("context is null")));
            return;
        }
        context = ctx.getApplicationContext();
        initialized = true;
        MAIN.post(listener::onInitialized);
    }

    public static void setOnDeviceConnectListener(OnECDeviceConnectListener listener) {
        connectListener = listener;
    }

    public static void setOnChatReceiveListener(OnChatReceiveListener listener) {
        chatListener = listener;
    }

    public static void login(ECInitParams params) {
        if (!initialized || null == params || !params.validate()) {
            loginUser = null;
            deliverConnectState(ECConnectState.CONNECT_FAILED, ECError.LOGIN_INVALID);
            return;
        }
        loginUser = params.getUserid();
        deliverConnectState(ECConnectState.CONNECT_SUCCESS, ECError.SUCCESS);
    }

    static boolean isLoggedIn() {
        return null != loginUser;
    }

    public static synchronized ECChatManager getECChatManager() {
        if (null == chatManager) chatManager = new ECChatManager();
        return chatManager;
    }

    static synchronized void outbox(ECMessage msg) {
        OUTBOX.add(msg);
    }

    /** The messages sent since start. */
    public static synchronized List<ECMessage> getSentMessages() {
        return new ArrayList<>(OUTBOX);
    }

    /** The server reports a connection state (a failure carries its code, e.g. 175004). */
    public static void deliverConnectState(ECConnectState state, int errorCode) {
        if (ECConnectState.CONNECT_FAILED == state) loginUser = null;
        final ECError error = new ECError(errorCode, state.name());
        final OnECDeviceConnectListener listener = connectListener;
        if (null == listener) return;
        MAIN.post(() -> {
            listener.onConnectState(state, error);
            if (ECConnectState.CONNECT_SUCCESS == state) {
                listener.onConnect();
            } else if (ECConnectState.CONNECT_FAILED == state) {
                listener.onDisconnect(error);
            }
        });
    }

    /** A message arrives: to the chat listener, else as a broadcast to the app's ECNotifyReceiver. */
    public static void deliverMessage(ECMessage msg) {
        final OnChatReceiveListener listener = chatListener;
        if (null != listener) {
            MAIN.post(() -> listener.OnReceivedMessage(msg));
        } else if (null != context) {
            context.sendBroadcast(new Intent(ECNotifyReceiver.ACTION_RECEIVE).setPackage(context.getPackageName())
                    .putExtra(ECNotifyReceiver.EXTRA_KIND, ECNotifyReceiver.KIND_MESSAGE)
                    .putExtra(ECNotifyReceiver.EXTRA_PAYLOAD, msg));
        }
    }

    /** Messages kept while the account was offline arrive after login. */
    public static void deliverOfflineMessages(List<ECMessage> msgs) {
        final OnChatReceiveListener listener = chatListener;
        if (null == listener) return;
        MAIN.post(() -> {
            listener.onOfflineMessageCount(msgs.size());
            int wanted = listener.onGetOfflineMessage();
            List<ECMessage> batch = wanted < 0 || wanted >= msgs.size() ? msgs : msgs.subList(0, wanted);
            listener.onReceiveOfflineMessage(new ArrayList<>(batch));
            listener.onReceiveOfflineMessageCompletion();
        });
    }
}
