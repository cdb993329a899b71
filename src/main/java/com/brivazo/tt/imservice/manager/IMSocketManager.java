package com.brivazo.tt.imservice.manager;

import android.text.TextUtils;

import com.brivazo.tt.DB.sp.SystemConfigSp;
import com.brivazo.tt.imservice.callback.Packetlistener;
import com.brivazo.tt.imservice.event.SocketEvent;
import com.brivazo.tt.utils.Logger;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.MessageLite;

import de.greenrobot.event.EventBus;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * 与消息服务器的长连接。
 * <p>
 * 先向 LOGINSERVER（HTTP）查询消息服务器地址，答复为 JSON {"code":0,"priorIP":..,"port":..}；
 * 再建 TCP 连接。每个包 = 14 字节头 + protobuf 包体，头为大端：
 * int 包总长 | short serviceId | short commandId | short seqNo | int appId。
 * 回包与请求同 seqNo（commandId 为请求的 +1）；服务器主动推送的包 seqNo 为 0。
 */
public class IMSocketManager {

    public static final int HEADER_LENGTH = 14;
    /** 请求超时（毫秒） */
    private static final long TIMEOUT = 10000;
    private static final long HEARTBEAT_INTERVAL = 30;

    private static final Logger logger = Logger.getLogger(IMSocketManager.class);
    private static final IMSocketManager inst = new IMSocketManager();

    private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "im-socket");
        t.setDaemon(true);
        return t;
    });
    private final Map<Integer, Pending> listeners = new ConcurrentHashMap<>();
    private final Object writeLock = new Object();
    private int seqNo;
    private volatile Socket socket;
    private volatile DataOutputStream out;
    private volatile SocketEvent socketStatus = SocketEvent.NONE;

    public static IMSocketManager instance() {
        return inst;
    }

    private IMSocketManager() {
        worker.scheduleWithFixedDelay(this::checkTimeout, 1, 1, TimeUnit.SECONDS);
        worker.scheduleWithFixedDelay(this::heartbeat, HEARTBEAT_INTERVAL, HEARTBEAT_INTERVAL, TimeUnit.SECONDS);
    }

    public boolean isSocketConnect() {
        return socketStatus == SocketEvent.CONNECT_MSG_SERVER_SUCCESS;
    }

    private void triggerEvent(SocketEvent event) {
        socketStatus = event;
        EventBus.getDefault().post(event);
    }

    /** 查询地址并连接；连上后由 IMLoginManager 发登录包 */
    public void reqMsgServerAddrs() {
        worker.execute(() -> {
            if (isSocketConnect()) {
                IMLoginManager.instance().onMsgServerConnected();
                return;
            }
            triggerEvent(SocketEvent.REQING_MSG_SERVER_ADDRS);
            String ip;
            int port;
            try {
                String url = SystemConfigSp.instance().getStrConfig(SystemConfigSp.SysCfgDimension.LOGINSERVER);
                JSONObject json = new JSONObject(httpGet(url));
                if (json.optInt("code", -1) != 0) {
                    throw new IOException("msg_server answered " + json);
                }
                ip = json.getString("priorIP");
                port = json.getInt("port");
            } catch (Exception e) {
                logger.e("socket#req msg server addrs failed: %s", e.toString());
                triggerEvent(SocketEvent.REQ_MSG_SERVER_ADDRS_FAILED);
                IMLoginManager.instance().onConnectFailed();
                return;
            }
            triggerEvent(SocketEvent.REQ_MSG_SERVER_ADDRS_SUCCESS);
            connectMsgServer(ip, port);
        });
    }

    private static String httpGet(String url) throws IOException {
        if (TextUtils.isEmpty(url)) {
            throw new IOException("LOGINSERVER not set");
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(5000);
        conn.setReadTimeout(5000);
        try (InputStream in = conn.getInputStream()) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] b = new byte[1024];
            for (int n; (n = in.read(b)) > 0; ) {
                buf.write(b, 0, n);
            }
            return buf.toString("UTF-8");
        } finally {
            conn.disconnect();
        }
    }

    private void connectMsgServer(String ip, int port) {
        triggerEvent(SocketEvent.CONNECTING_MSG_SERVER);
        Socket s = new Socket();
        try {
            s.connect(new InetSocketAddress(ip, port), 5000);
            s.setTcpNoDelay(true);
        } catch (IOException e) {
            logger.e("socket#connect %s:%d failed: %s", ip, port, e.toString());
            triggerEvent(SocketEvent.CONNECT_MSG_SERVER_FAILED);
            IMLoginManager.instance().onConnectFailed();
            return;
        }
        try {
            out = new DataOutputStream(s.getOutputStream());
            socket = s;
            // Before the reader starts, so a connection that ends at once is left disconnected.
            triggerEvent(SocketEvent.CONNECT_MSG_SERVER_SUCCESS);
            Thread reader = new Thread(() -> readLoop(s), "im-reader");
            reader.setDaemon(true);
            reader.start();
        } catch (IOException e) {
            closeQuietly(s);
            triggerEvent(SocketEvent.CONNECT_MSG_SERVER_FAILED);
            IMLoginManager.instance().onConnectFailed();
            return;
        }
        IMLoginManager.instance().onMsgServerConnected();
    }

    /** 断线后重新连接并登录（下拉刷新、回到前台、网络恢复时调用） */
    public void reconnectMsg() {
        IMLoginManager.instance().relogin();
    }

    /** 主动断开（退出、被踢），不算掉线 */
    public void disconnectMsgServer() {
        Socket s = socket;
        socket = null;
        out = null;
        socketStatus = SocketEvent.NONE;
        closeQuietly(s);
        failAll();
    }

    public void sendRequest(MessageLite request, int serviceId, int commandId, Packetlistener listener) {
        sendRequest(request, serviceId, commandId, 10003, listener);
    }

    public void sendRequest(MessageLite request, int serviceId, int commandId, int appId, Packetlistener listener) {
        byte[] body = request == null ? new byte[0] : request.toByteArray();
        int seq;
        synchronized (writeLock) {
            seqNo = seqNo % Short.MAX_VALUE + 1;
            seq = seqNo;
        }
        DataOutputStream o = out;
        if (o == null) {
            if (listener != null) {
                listener.onFaild();
            }
            return;
        }
        if (listener != null) {
            listeners.put(seq, new Pending(listener));
        }
        try {
            synchronized (writeLock) {
                o.writeInt(HEADER_LENGTH + body.length);
                o.writeShort(serviceId);
                o.writeShort(commandId);
                o.writeShort(seq);
                o.writeInt(appId);
                o.write(body);
                o.flush();
            }
        } catch (IOException e) {
            logger.e("socket#send %d/%d failed: %s", serviceId, commandId, e.toString());
            Pending p = listeners.remove(seq);
            if (p != null) {
                p.listener.onFaild();
            }
        }
    }

    private void readLoop(Socket s) {
        try {
            DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
            while (true) {
                int length = in.readInt();
                int serviceId = in.readUnsignedShort();
                int commandId = in.readUnsignedShort();
                int seq = in.readUnsignedShort();
                int appId = in.readInt();
                byte[] body = new byte[length - HEADER_LENGTH];
                in.readFully(body);
                Pending p = seq == 0 ? null : listeners.remove(seq);
                try {
                    if (p != null) {
                        p.listener.onSuccess(CodedInputStream.newInstance(body));
                    } else {
                        IMPacketDispatcher.dispatch(serviceId, commandId, appId, CodedInputStream.newInstance(body));
                    }
                } catch (Exception e) {
                    logger.e("socket#handle %d/%d failed: %s", serviceId, commandId, e.toString());
                }
            }
        } catch (IOException e) {
            logger.d("socket#read end: %s", e.toString());
        }
        closeQuietly(s);
        if (socket == s) {
            // 对方断开或网络中断
            socket = null;
            out = null;
            failAll();
            triggerEvent(SocketEvent.MSG_SERVER_DISCONNECTED);
            IMLoginManager.instance().onDisconnected();
        }
    }

    private void failAll() {
        for (Iterator<Integer> it = listeners.keySet().iterator(); it.hasNext(); ) {
            Pending p = listeners.remove(it.next());
            if (p != null) {
                p.listener.onFaild();
            }
        }
    }

    private void checkTimeout() {
        long now = System.currentTimeMillis();
        for (Map.Entry<Integer, Pending> e : listeners.entrySet()) {
            if (now - e.getValue().sentAt > TIMEOUT && listeners.remove(e.getKey()) != null) {
                e.getValue().listener.onTimeout();
            }
        }
    }

    private void heartbeat() {
        if (isSocketConnect() && IMLoginManager.instance().isLogined()) {
            sendRequest(null, 7, 1793, null);
        }
    }

    /** 在 socket 线程上延迟执行 */
    void schedule(Runnable r, long delayMs) {
        worker.schedule(r, delayMs, TimeUnit.MILLISECONDS);
    }

    private static class Pending {
        final Packetlistener listener;
        final long sentAt = System.currentTimeMillis();

        Pending(Packetlistener listener) {
            this.listener = listener;
        }
    }

    private static void closeQuietly(Socket s) {
        if (s != null) {
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
    }
}
