/*
 * Stand-in for the chat (IM) message server, which can't be had. Speaks the client's framing (see the app's
 * IMSocketManager: 14-byte header, protobuf body) over TCP on 127.0.0.1; the address lookup that precedes it is
 * the backend's /msg_server path (ChatActions). Logins are checked against the IM credentials the stand-in
 * backend hands out (accounts[].webiminfo); users, sessions, messages, canned replies and settings live in memory,
 * seeded from the store's "im_*" tables (stubs/server/data/im.json). Tests drive the visitor side with
 * visitorSays(...) and can force a login-from-elsewhere with kick(...).
 */
package com.obtania.stub.chat;

import com.brivazo.tt.protobuf.IMBaseDefine;
import com.brivazo.tt.protobuf.IMBuddy;
import com.brivazo.tt.protobuf.IMLogin;
import com.brivazo.tt.protobuf.IMMessage;
import com.brivazo.tt.protobuf.IMServer;
import com.google.protobuf.ByteString;
import com.google.protobuf.MessageLite;
import com.obtania.stub.backend.Store;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps users, sessions, messages and canned replies in memory, copied once from the store's
 * tables at construction, with seeded times counted back from now by each row's "ago". start opens
 * the listening socket, and one daemon thread accepts links, each served by its own daemon Conn
 * thread. That thread reads 14-byte headers and answers with the command id plus one and the same
 * sequence number. Before a link logs in for that app id, only login and command 7/1793 get an
 * answer; after login, requests run under the ChatServer lock. A chat is one Session per owner,
 * peer and event, so a message between two agents is stored twice, once in each side's copy. A
 * login for a name that is already online on another link kicks that link. Closing a link marks
 * its users offline only when no other link still holds them.
 */
public class ChatServer {

    static final int HEADER = 14;
    /** An answer with an empty body (its command id acknowledges the request). */
    static final MessageLite EMPTY = IMServer.IMUserStatusUpdate.getDefaultInstance();

    /** An IM user: an agent (has a name, one record per app id) or a visitor. */
    public static class User {
        public int id;
        public int appId;
        public String name = "";
        public String nick = "";
        public String realName = "";
        public String avatar = "";
        public String email = "";
        public String phone = "";
        public String birthday = "";
        public int gender;
        public int onlineStatus;
        public String address = "";
        public int timezone;
        public int autoReply;
        public String deviceToken = "";
    }

    /** One agent's chat with one peer about one event. */
    public static class Session {
        public int owner;
        public int peer;
        public int eventId;
        public int appId;
        public int updateTime;
        public int unread;
        public boolean top;
        public int shield;
        public int markId;
        public int aiStatus;
        public int canContact = -1;
        public int goodProduct = -1;
        public int canAccept = -1;
        public int b2bBuyer = -1;
    }

    public static class Msg {
        public int id;
        public int owner;
        public int peer;
        public int eventId;
        public int from;
        public int type;
        public String data;
        public int time;
    }

    public static class Common {
        public int id;
        public int user;
        public int type;
        public String data;
    }

    public final Map<Integer, User> users = new HashMap<>();
    public final List<Session> sessions = new ArrayList<>();
    public final List<Msg> messages = new ArrayList<>();
    public final List<Common> commons = new ArrayList<>();
    private final Store store;
    private final List<Conn> conns = new CopyOnWriteArrayList<>();
    private final Map<String, String> words = new HashMap<>();
    private ServerSocket server;
    private int nextId = 500000;

    public ChatServer(Store store) {
        this.store = store;
        int now = now();
        for (JSONObject o : rows("im_users")) {
            User u = new User();
            u.id = o.optInt("id");
            u.appId = o.optInt("app_id", 10003);
            u.name = o.optString("name");
            u.nick = o.optString("nick");
            u.realName = o.optString("real_name");
            u.avatar = o.optString("avatar");
            u.email = o.optString("email");
            u.phone = o.optString("phone");
            u.birthday = o.optString("birthday");
            u.gender = o.optInt("gender");
            u.onlineStatus = o.optInt("online_status");
            u.address = o.optString("address");
            u.timezone = o.optInt("timezone");
            users.put(u.id, u);
        }
        for (JSONObject o : rows("im_sessions")) {
            Session s = new Session();
            s.owner = o.optInt("owner");
            s.peer = o.optInt("peer");
            s.eventId = o.optInt("event_id");
            s.appId = o.optInt("app_id", 10003);
            s.updateTime = now - o.optInt("ago");
            s.unread = o.optInt("unread");
            s.top = o.optBoolean("top");
            s.shield = o.optInt("shield");
            s.markId = o.optInt("mark_id");
            s.aiStatus = o.optInt("ai_status");
            s.canContact = o.optInt("can_contact", -1);
            s.goodProduct = o.optInt("good_product", -1);
            s.canAccept = o.optInt("can_accept", -1);
            s.b2bBuyer = o.optInt("b2b_buyer", -1);
            sessions.add(s);
        }
        for (JSONObject o : rows("im_messages")) {
            Msg m = new Msg();
            m.id = o.optInt("id");
            m.owner = o.optInt("owner");
            m.peer = o.optInt("peer");
            m.eventId = o.optInt("event_id");
            m.from = o.optInt("from");
            m.type = o.optInt("type", 1);
            m.data = o.optString("data");
            m.time = now - o.optInt("ago");
            messages.add(m);
        }
        for (JSONObject o : rows("im_common_msgs")) {
            Common c = new Common();
            c.id = o.optInt("id");
            c.user = o.optInt("user");
            c.type = o.optInt("type");
            c.data = o.optString("data");
            commons.add(c);
        }
        for (JSONObject o : rows("im_words")) {
            words.put(o.optString("en").toLowerCase(Locale.ROOT), o.optString("zh"));
        }
    }

    private List<JSONObject> rows(String table) {
        List<JSONObject> list = new ArrayList<>();
        JSONArray t = store.table(table);
        for (int i = 0; i < t.length(); i++) {
            JSONObject o = t.optJSONObject(i);
            if (o != null) list.add(o);
        }
        return list;
    }

    static int now() {
        return (int) (System.currentTimeMillis() / 1000);
    }

    public synchronized ChatServer start(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(this::acceptLoop, "chat-stub-accept");
        t.setDaemon(true);
        t.start();
        return this;
    }

    public int port() {
        return server.getLocalPort();
    }

    public void stop() {
        try {
            if (server != null) server.close();
        } catch (IOException ignored) {
        }
        for (Conn c : conns) c.close();
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                Conn c = new Conn(s);
                conns.add(c);
                Thread t = new Thread(c::run, "chat-stub-conn");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    // ------------------------------------------------------------------ the visitor side and tests

    /** The agent user of an account's IM name for an app id (10003 web chat, 10006 Messenger), or null. */
    public synchronized User agent(String name, int appId) {
        for (User u : users.values()) {
            if (name.equals(u.name) && u.appId == appId) return u;
        }
        return null;
    }

    /**
     * A visitor writes to an agent: stores the message, opens the session if needed (unread +1 unless shielded)
     * and pushes it to the agent when online. Returns the message id.
     */
    public int visitorSays(int visitorId, int agentId, int eventId, String text) {
        return visitorSends(visitorId, agentId, eventId, 1, text);
    }

    /** The same for a message of the given type (8: a video). */
    public int visitorSends(int visitorId, int agentId, int eventId, int type, String data) {
        Msg m;
        Session s;
        synchronized (this) {
            User agent = users.get(agentId);
            User visitor = users.get(visitorId);
            if (agent == null || visitor == null) throw new IllegalArgumentException("unknown user");
            s = session(agentId, visitorId, eventId, true);
            m = addMsg(agentId, visitorId, eventId, visitorId, type, data);
            s.updateTime = m.time;
            if (s.shield != 1) s.unread++;
        }
        if (s.shield != 1) push(agentId, m, users.get(visitorId).nick);
        return m.id;
    }

    /** Every call signal the clients sent (3/785), oldest first. */
    public final List<IMMessage.IMAudioVideoCall> callSignals = new java.util.concurrent.CopyOnWriteArrayList<>();

    /** A visitor's call signal (request, accept, cancel, timeout) reaches the agent when online. */
    public void visitorCalls(int visitorId, int agentId, int eventId, int roomId, IMBaseDefine.AVCallStatus status,
                             boolean video) {
        IMMessage.IMAudioVideoCall call = IMMessage.IMAudioVideoCall.newBuilder().setFromUserId(visitorId)
                .setToId(agentId).setRoomId(roomId).setEventId(eventId)
                .setSessionType(IMBaseDefine.SessionType.SESSION_TYPE_SINGLE).setStatus(status)
                .setStreamType(video ? IMBaseDefine.StreamType.VIDEO : IMBaseDefine.StreamType.AUDIO).build();
        for (Conn c : conns) {
            if (c.has(agentId)) c.send(3, 785, 0, users.get(agentId).appId, call);
        }
    }

    /** Logs the user out as if they had logged in elsewhere. */
    public void kick(int userId) {
        for (Conn c : conns) {
            if (c.has(userId)) c.kick(userId);
        }
    }

    public boolean isOnline(int userId) {
        for (Conn c : conns) {
            if (c.has(userId)) return true;
        }
        return false;
    }

    /** Closes every link without a kick (the network drops). */
    public void dropAll() {
        for (Conn c : conns) c.close();
    }

    // ------------------------------------------------------------------ store helpers (call with the lock held)

    private Session session(int owner, int peer, int eventId, boolean create) {
        for (Session s : sessions) {
            if (s.owner == owner && s.peer == peer && s.eventId == eventId) return s;
        }
        if (!create) return null;
        Session s = new Session();
        s.owner = owner;
        s.peer = peer;
        s.eventId = eventId;
        s.appId = users.get(owner).appId;
        s.updateTime = now();
        sessions.add(s);
        return s;
    }

    private Msg addMsg(int owner, int peer, int eventId, int from, int type, String data) {
        Msg m = new Msg();
        m.id = ++nextId;
        m.owner = owner;
        m.peer = peer;
        m.eventId = eventId;
        m.from = from;
        m.type = type;
        m.data = data;
        m.time = Math.max(now(), lastTime(owner, peer, eventId));
        messages.add(m);
        return m;
    }

    private int lastTime(int owner, int peer, int eventId) {
        Msg last = latest(owner, peer, eventId);
        return last == null ? 0 : last.time;
    }

    private Msg latest(int owner, int peer, int eventId) {
        Msg last = null;
        for (Msg m : messages) {
            if (m.owner == owner && m.peer == peer && m.eventId == eventId && (last == null || m.id > last.id)) last = m;
        }
        return last;
    }

    private IMBaseDefine.ContactSessionInfo info(Session s) {
        User peer = users.get(s.peer);
        Msg last = latest(s.owner, s.peer, s.eventId);
        IMBaseDefine.ContactSessionInfo.Builder b = IMBaseDefine.ContactSessionInfo.newBuilder()
                .setSessionId(s.peer).setEventId(s.eventId).setUpdatedTime(s.updateTime)
                .setNickName(peer == null ? "" : peer.nick).setEmail(peer == null ? "" : peer.email)
                .setPhone(peer == null ? "" : peer.phone).setUnreadCnt(s.unread).setIsTop(s.top)
                .setShieldStatus(s.shield).setMarkId(s.markId).setAiStatus(s.aiStatus)
                .setCanContact(s.canContact).setGoodProduct(s.goodProduct).setCanAccept(s.canAccept)
                .setB2BBuyer(s.b2bBuyer);
        if (last != null) {
            b.setLatestMsgId(last.id).setLatestMsgType(last.type).setLatestMsgData(ByteString.copyFromUtf8(last.data));
        }
        return b.build();
    }

    private static IMBaseDefine.UserInfo info(User u) {
        return IMBaseDefine.UserInfo.newBuilder().setUserId(u.id).setUserGender(u.gender).setUserNickName(u.nick)
                .setUserRealName(u.realName).setAvatarUrl(u.avatar).setEmail(u.email).setUserTel(u.phone)
                .setBirthday(u.birthday).setOnlineStatus(u.onlineStatus).setUserAddress(u.address)
                .setTimezone(u.timezone).build();
    }

    private static boolean contains(String text, String key) {
        return text != null && text.toLowerCase(Locale.ROOT).contains(key);
    }

    private static <T> List<T> page(List<T> list, int pageNum, int pageSize) {
        int from = Math.max(0, (Math.max(pageNum, 1) - 1) * pageSize);
        if (pageSize <= 0 || from >= list.size()) return new ArrayList<>();
        return new ArrayList<>(list.subList(from, Math.min(list.size(), from + pageSize)));
    }

    /** Word-by-word translation from the word table; words it doesn't know stay as they are. */
    String translate(String text, boolean toChinese) {
        if (toChinese) {
            StringBuilder out = new StringBuilder();
            for (String token : text.split("(?<=\\W)|(?=\\W)")) {
                String zh = words.get(token.toLowerCase(Locale.ROOT));
                out.append(zh != null ? zh : token);
            }
            return out.toString();
        }
        String result = text;
        for (Map.Entry<String, String> e : words.entrySet()) {
            if (!e.getValue().isEmpty()) result = result.replace(e.getValue(), " " + e.getKey() + " ");
        }
        return result.replaceAll(" {2,}", " ").trim();
    }

    private void push(int userId, Msg m, String fromName) {
        IMMessage.IMMsgData data = IMMessage.IMMsgData.newBuilder().setFromUserId(m.from).setToSessionId(userId)
                .setMsgId(m.id).setCreateTime(m.time).setMsgType(m.type)
                .setMsgData(ByteString.copyFromUtf8(m.data)).setEventId(m.eventId)
                .setFromName(fromName == null ? "" : fromName).build();
        for (Conn c : conns) {
            if (c.has(userId)) c.send(3, 769, 0, users.get(userId).appId, data);
        }
    }

    // ------------------------------------------------------------------ one client link

    private class Conn {
        final Socket socket;
        DataOutputStream out;
        volatile int jsUser;
        volatile int fbUser;
        volatile boolean closed;

        Conn(Socket socket) {
            this.socket = socket;
        }

        boolean has(int userId) {
            return userId != 0 && (jsUser == userId || fbUser == userId);
        }

        int self(int appId) {
            return appId == 10006 ? fbUser : jsUser;
        }

        void run() {
            try {
                out = new DataOutputStream(socket.getOutputStream());
                DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
                while (true) {
                    int length = in.readInt();
                    int sid = in.readUnsignedShort();
                    int cid = in.readUnsignedShort();
                    int seq = in.readUnsignedShort();
                    int appId = in.readInt();
                    byte[] body = new byte[length - HEADER];
                    in.readFully(body);
                    if (closed) break;  // a read under way when the link closed may still hand in a packet
                    MessageLite reply = handle(sid, cid, appId, body);
                    if (reply != null) send(sid, cid + 1, seq, appId, reply);
                }
            } catch (Exception e) {
                // link closed
            }
            close();
        }

        synchronized void send(int sid, int cid, int seq, int appId, MessageLite body) {
            byte[] b = body.toByteArray();
            try {
                out.writeInt(HEADER + b.length);
                out.writeShort(sid);
                out.writeShort(cid);
                out.writeShort(seq);
                out.writeInt(appId);
                out.write(b);
                out.flush();
            } catch (IOException e) {
                close();
            }
        }

        void kick(int userId) {
            send(1, 260, 0, 0, IMLogin.IMKickUser.newBuilder().setUserId(userId).setKickReason(1).build());
            close();
        }

        void close() {
            closed = true;  // first: once the user shows offline, nothing more is read from this link
            try {
                socket.close();
            } catch (IOException ignored) {
            }
            conns.remove(this);
            synchronized (ChatServer.this) {
                for (int id : new int[]{jsUser, fbUser}) {
                    User u = users.get(id);
                    if (u != null && !isOnline(id)) u.onlineStatus = 0;
                }
            }
        }

        private MessageLite handle(int sid, int cid, int appId, byte[] body) throws Exception {
            if (sid == 1 && cid == 257) return login(IMLogin.IMLoginReq.parseFrom(body), appId);
            if (sid == 7 && cid == 1793) return EMPTY;
            if (self(appId) == 0) return null;
            synchronized (ChatServer.this) {
                return handleLogged(sid, cid, appId, body);
            }
        }

        private MessageLite login(IMLogin.IMLoginReq req, int appId) {
            IMLogin.IMLoginRes.Builder res = IMLogin.IMLoginRes.newBuilder();
            JSONObject account = null;
            JSONArray accounts = store.table("accounts");
            for (int i = 0; i < accounts.length(); i++) {
                JSONObject info = accounts.optJSONObject(i) == null ? null : accounts.optJSONObject(i).optJSONObject("webiminfo");
                if (info != null && req.getUserName().equals(info.optString("name"))) account = info;
            }
            if (account == null) {
                return res.setResultCode(IMBaseDefine.ResultType.REFUSE_REASON_NO_USER).setResultString("no such user").build();
            }
            if (!req.getPassword().equals(account.optString("pass"))) {
                return res.setResultCode(IMBaseDefine.ResultType.REFUSE_REASON_AUTH_FAILED).setResultString("wrong password").build();
            }
            User u;
            synchronized (ChatServer.this) {
                u = agent(req.getUserName(), appId);
                if (u == null) {
                    u = new User();
                    u.id = ++nextId;
                    u.appId = appId;
                    u.name = req.getUserName();
                    u.nick = req.getUserName();
                    users.put(u.id, u);
                }
                u.onlineStatus = 1;
            }
            for (Conn other : conns) {
                if (other != this && other.has(u.id)) other.kick(u.id);
            }
            if (appId == 10006) fbUser = u.id;
            else jsUser = u.id;
            return res.setResultCode(IMBaseDefine.ResultType.REFUSE_REASON_NONE).setUserInfo(info(u)).build();
        }

        private MessageLite handleLogged(int sid, int cid, int appId, byte[] body) throws Exception {
            int self = self(appId);
            User me = users.get(self);
            switch (sid * 10000 + cid) {
                case 10261: {
                    me.deviceToken = IMLogin.IMDeviceTokenReq.parseFrom(body).getDeviceToken();
                    return EMPTY;
                }
                case 10274: {
                    IMLogin.IMModifyUserReq r = IMLogin.IMModifyUserReq.parseFrom(body);
                    if (!r.getAvatar().isEmpty()) me.avatar = r.getAvatar();
                    if (!r.getBirthday().isEmpty()) me.birthday = r.getBirthday();
                    if (!r.getNewUserName().isEmpty()) me.realName = r.getNewUserName();
                    return IMLogin.IMModifyUserRes.newBuilder().setResultCode(0).build();
                }
                case 10276: {
                    IMLogin.IMAddCommonMsgReq r = IMLogin.IMAddCommonMsgReq.parseFrom(body);
                    Common c = new Common();
                    c.id = ++nextId;
                    c.user = self;
                    c.type = r.getType().getNumber();
                    c.data = r.getMsgData().toStringUtf8();
                    commons.add(c);
                    return IMLogin.IMAddCommonMsgRes.newBuilder().setResultCode(IMBaseDefine.ResultType.REFUSE_REASON_NONE)
                            .setMsgId(c.id).setType(r.getType()).build();
                }
                case 10278: {
                    IMLogin.IMDeleteCommonMsgReq r = IMLogin.IMDeleteCommonMsgReq.parseFrom(body);
                    boolean removed = commons.removeIf(c -> c.id == r.getMsgId() && c.user == self);
                    return IMLogin.IMDeleteCommonMsgRes.newBuilder().setResultCode(removed
                            ? IMBaseDefine.ResultType.REFUSE_REASON_NONE : IMBaseDefine.ResultType.REFUSE_REASON_FAILED).build();
                }
                case 10280: {
                    IMLogin.IMModifyCommonMsgReq r = IMLogin.IMModifyCommonMsgReq.parseFrom(body);
                    for (Common c : commons) {
                        if (c.id == r.getMsgId() && c.user == self) {
                            c.data = r.getMsgData().toStringUtf8();
                            c.type = r.getType().getNumber();
                            return IMLogin.IMModifyCommonMsgRes.newBuilder().setResultCode(IMBaseDefine.ResultType.REFUSE_REASON_NONE)
                                    .setMsgId(c.id).setType(r.getType()).build();
                        }
                    }
                    return IMLogin.IMModifyCommonMsgRes.newBuilder().setResultCode(IMBaseDefine.ResultType.REFUSE_REASON_FAILED).build();
                }
                case 10282: {
                    IMLogin.IMGetCommonMsgRes.Builder res = IMLogin.IMGetCommonMsgRes.newBuilder()
                            .setResultCode(IMBaseDefine.ResultType.REFUSE_REASON_NONE);
                    for (Common c : commons) {
                        if (c.user == self) {
                            res.addCommonMsgList(IMBaseDefine.CommonMessageInfo.newBuilder().setMsgId(c.id)
                                    .setType(IMBaseDefine.CommonMsgType.forNumber(c.type))
                                    .setMsgData(ByteString.copyFromUtf8(c.data)));
                        }
                    }
                    return res.build();
                }
                case 10284: {
                    IMLogin.IMAutoReplyReq r = IMLogin.IMAutoReplyReq.parseFrom(body);
                    for (int id : r.getUserIdListList()) {
                        if (id == self) me.autoReply = r.getShieldStatus();
                    }
                    return IMLogin.IMAutoReplyRsp.newBuilder().setResultCode(0).build();
                }
                case 10286:
                    return IMLogin.IMQueryAutoReplyRsp.newBuilder().setResultCode(0).setShieldStatus(me.autoReply).build();
                case 20513: {
                    IMBuddy.IMRecentContactSessionReq r = IMBuddy.IMRecentContactSessionReq.parseFrom(body);
                    List<Session> list = new ArrayList<>();
                    for (Session s : sessions) {
                        if (s.owner == self && (r.getLatestUpdateTime() == 0 || s.updateTime <= r.getLatestUpdateTime())) {
                            list.add(s);
                        }
                    }
                    list.sort(Comparator.comparingInt((Session s) -> s.updateTime).reversed());
                    IMBuddy.IMRecentContactSessionRsp.Builder res = IMBuddy.IMRecentContactSessionRsp.newBuilder();
                    for (Session s : page(list, r.getPageNum(), r.getPageSize())) res.addContactSessionList(info(s));
                    return res.build();
                }
                case 20515: {
                    IMBuddy.IMUsersInfoRsp.Builder res = IMBuddy.IMUsersInfoRsp.newBuilder();
                    for (int id : IMBuddy.IMUsersInfoReq.parseFrom(body).getUserIdListList()) {
                        User u = users.get(id);
                        if (u != null) res.addUserInfoList(info(u));
                    }
                    return res.build();
                }
                case 20517: {
                    IMBuddy.IMRemoveSessionReq r = IMBuddy.IMRemoveSessionReq.parseFrom(body);
                    Session s = session(self, r.getSessionId(), r.getEventId(), false);
                    if (s != null) sessions.remove(s);
                    return IMBuddy.IMRemoveSessionRsp.newBuilder().setResultCode(s == null ? 1 : 0).build();
                }
                case 20519: {
                    IMBuddy.IMSessionUpdateReq r = IMBuddy.IMSessionUpdateReq.parseFrom(body);
                    Session s = session(self, r.getSessionId(), r.getEventId(), false);
                    if (s == null) return IMBuddy.IMSessionUpdateRsp.newBuilder().setResultCode(1).build();
                    if (r.hasIsTop()) s.top = r.getIsTop();
                    if (r.hasShieldStatus()) s.shield = r.getShieldStatus();
                    if (r.hasMarkId()) s.markId = r.getMarkId();
                    if (r.hasCanContact()) s.canContact = r.getCanContact();
                    if (r.hasGoodProduct()) s.goodProduct = r.getGoodProduct();
                    if (r.hasCanAccept()) s.canAccept = r.getCanAccept();
                    if (r.hasB2BBuyer()) s.b2bBuyer = r.getB2BBuyer();
                    return IMBuddy.IMSessionUpdateRsp.newBuilder().setResultCode(0).setSession(info(s)).build();
                }
                case 20534: {
                    IMBuddy.IMSearchUserReq r = IMBuddy.IMSearchUserReq.parseFrom(body);
                    String key = r.getSearchKey().toLowerCase(Locale.ROOT);
                    List<User> found = new ArrayList<>();
                    for (User u : users.values()) {
                        if (u.id != self && u.appId == me.appId && !key.isEmpty()
                                && (contains(u.nick, key) || contains(u.email, key) || contains(u.name, key))) {
                            found.add(u);
                        }
                    }
                    found.sort(Comparator.comparingInt(u -> u.id));
                    IMBuddy.IMSearchUserRsp.Builder res = IMBuddy.IMSearchUserRsp.newBuilder();
                    for (User u : page(found, r.getPageIndex(), r.getUserNum())) res.addUserList(info(u));
                    return res.build();
                }
                case 20562: {
                    // the matches within one page of the session list (newest first, as 2/513 pages it):
                    // the client has the pages it loaded and asks for the next one
                    IMBuddy.IMSearchSessionReq r = IMBuddy.IMSearchSessionReq.parseFrom(body);
                    String key = r.getSearchKey().toLowerCase(Locale.ROOT);
                    List<Session> mine = new ArrayList<>();
                    for (Session s : sessions) {
                        if (s.owner == self) mine.add(s);
                    }
                    mine.sort(Comparator.comparingInt((Session s) -> s.updateTime).reversed());
                    IMBuddy.IMSearchSessionRsp.Builder res = IMBuddy.IMSearchSessionRsp.newBuilder();
                    for (Session s : page(mine, r.getPageNum(), r.getPageSize())) {
                        User peer = users.get(s.peer);
                        if (peer != null && !key.isEmpty()
                                && (contains(peer.nick, key) || contains(peer.email, key) || contains(peer.phone, key))) {
                            res.addContactSessionList(info(s));
                        }
                    }
                    return res.build();
                }
                case 30769: {
                    IMMessage.IMMsgData r = IMMessage.IMMsgData.parseFrom(body);
                    int peer = r.getToSessionId();
                    String text = r.getMsgData().toStringUtf8();
                    if (appId == 10000) text = Cipher.decode(text);
                    Session s = session(self, peer, r.getEventId(), true);
                    Msg m = addMsg(self, peer, r.getEventId(), self, r.getMsgType(), text);
                    s.updateTime = m.time;
                    if (users.containsKey(peer) && users.get(peer).name.isEmpty()) {
                        // a visitor: nothing to deliver to
                    } else if (users.containsKey(peer)) {
                        // another agent: the message lands in their own copy of the chat
                        Session theirs = session(peer, self, r.getEventId(), true);
                        Msg copy = addMsg(peer, self, r.getEventId(), self, r.getMsgType(), text);
                        theirs.updateTime = copy.time;
                        if (theirs.shield != 1) {
                            theirs.unread++;
                            push(peer, copy, me.nick);
                        }
                    }
                    return IMMessage.IMMsgDataAck.newBuilder().setMsgId(m.id).setCreateTime(m.time).build();
                }
                case 30771: {
                    IMMessage.IMMsgDataReadAck r = IMMessage.IMMsgDataReadAck.parseFrom(body);
                    Session s = session(self, r.getSessionId(), r.getEventId(), false);
                    if (s != null) s.unread = r.getUnread() ? Math.max(1, s.unread) : 0;
                    return EMPTY;
                }
                case 30775: {
                    IMMessage.IMGetMsgListReq r = IMMessage.IMGetMsgListReq.parseFrom(body);
                    List<Msg> list = new ArrayList<>();
                    for (Msg m : messages) {
                        if (m.owner == self && m.peer == r.getSessionId() && m.eventId == r.getEventId()
                                && (r.getMsgIdBegin() <= 0 || m.id < r.getMsgIdBegin())) {
                            list.add(m);
                        }
                    }
                    list.sort(Comparator.comparingInt(m -> m.id));
                    int count = r.getMsgCnt() <= 0 ? 20 : r.getMsgCnt();
                    IMMessage.IMGetMsgListRsp.Builder res = IMMessage.IMGetMsgListRsp.newBuilder()
                            .setSessionId(r.getSessionId()).setEventId(r.getEventId());
                    for (Msg m : list.subList(Math.max(0, list.size() - count), list.size())) {
                        res.addMsgList(IMBaseDefine.MsgInfo.newBuilder().setMsgId(m.id).setFromUserId(m.from)
                                .setCreateTime(m.time).setMsgType(m.type).setMsgData(ByteString.copyFromUtf8(m.data)));
                    }
                    return res.build();
                }
                case 30785: {
                    IMMessage.IMAudioVideoCall r = IMMessage.IMAudioVideoCall.parseFrom(body);
                    IMMessage.IMAudioVideoCall relay = r.toBuilder().setFromUserId(self).build();
                    callSignals.add(relay);
                    for (Conn c : conns) {
                        if (c.has(r.getToId())) c.send(3, 785, 0, users.get(r.getToId()).appId, relay);
                    }
                    return null;
                }
                case 30801: {
                    IMMessage.IMTranslateReq r = IMMessage.IMTranslateReq.parseFrom(body);
                    String toLang = r.getToLang().isEmpty() ? "Chinese" : r.getToLang();
                    String text = translate(r.getMsgData().toStringUtf8(), "Chinese".equals(toLang));
                    return IMMessage.IMTranslateRsp.newBuilder().setResultCode(text.isEmpty() ? 1 : 0)
                            .setMsgForTranslate(ByteString.copyFromUtf8(text)).setToLang(toLang).build();
                }
                case 71802: {
                    IMServer.IMUserStatusUpdate r = IMServer.IMUserStatusUpdate.parseFrom(body);
                    me.onlineStatus = r.getNewUserStatus();
                    return EMPTY;
                }
                default:
                    return null;
            }
        }
    }
}
