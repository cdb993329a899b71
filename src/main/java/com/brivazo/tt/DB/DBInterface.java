/*
 * A singleton holds one SQLiteOpenHelper for the account that is logged in. initDbHelp closes any
 * previous helper and sets one on a file named after the login id; close releases it. Every method
 * reaches the database through db(), which logs and returns null while no helper is set, so reads
 * then give an empty list or 0 and writes do nothing. Messages are upserted by row id or by server
 * message id, and users and sessions by their composite keys through replace-on-conflict. The read
 * methods map each column back onto the entity setters.
 */
package com.brivazo.tt.DB;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.brivazo.tt.DB.entity.MessageEntity;
import com.brivazo.tt.DB.entity.UserEntity;
import com.brivazo.tt.imservice.entity.RecentInfo;
import com.brivazo.tt.utils.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * 当前登录账号的本地库（每个账号一个文件）：用户、会话、消息。登录成功后打开，
 * 退出时关闭；openHelper 为 null 表示尚未打开。
 */
public class DBInterface {

    private static final Logger logger = Logger.getLogger(DBInterface.class);
    private static final DBInterface instance = new DBInterface();
    /**
     * Version passed to the helper; onUpgrade below makes no changes for any version step.
     */
    private static final int VERSION = 1;

    /**
     * volatile so other threads see the latest helper; db() copies it into a local once, so a
     * close in between cannot null it mid-use.
     */
    public volatile SQLiteOpenHelper openHelper;

    public static DBInterface instance() {
        return instance;
    }

    /**
     * Synchronized with close, so two logins cannot interleave closing and setting the helper.
     */
    public synchronized void initDbHelp(Context ctx, int loginId) {
        close();
        // For example, login id 42 gives the file tt_42.db. The file is only opened on the first
        // getWritableDatabase.
        openHelper = new SQLiteOpenHelper(ctx.getApplicationContext(), "tt_" + loginId + ".db", null, VERSION) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // Runs only when the file is first created, and builds all three tables at once.
                db.execSQL("CREATE TABLE Message (_id INTEGER PRIMARY KEY AUTOINCREMENT, msg_id INTEGER, from_id INTEGER,"
                        + " to_id INTEGER, session_key TEXT, content TEXT, msg_type INTEGER, display_type INTEGER,"
                        + " status INTEGER, created INTEGER, updated INTEGER, fromusername TEXT, eventid INTEGER,"
                        + " flag INTEGER, tra_content TEXT, translated INTEGER)");
                // Keyed by peer_id plus app_id, so one peer can have a row for each app id.
                db.execSQL("CREATE TABLE User (peer_id INTEGER, app_id INTEGER, main_name TEXT, real_name TEXT,"
                        + " avatar TEXT, email TEXT, phone TEXT, birthday TEXT, gender INTEGER, online_status INTEGER,"
                        + " address TEXT, timezone INTEGER, PRIMARY KEY (peer_id, app_id))");
                // Keyed by session_key plus flag, which is also how deleteSession and the message
                // queries pick a session.
                db.execSQL("CREATE TABLE Session (session_key TEXT, flag INTEGER, peer_id INTEGER, event_id INTEGER,"
                        + " session_type INTEGER, nickname TEXT, email TEXT, phone TEXT, unread_cnt INTEGER, shield INTEGER,"
                        + " mark_id INTEGER, ai_status INTEGER, is_top INTEGER, update_time INTEGER, latest_msg_type INTEGER,"
                        + " latest_msg_data TEXT, latest_msg_id INTEGER, can_contact INTEGER, good_product INTEGER,"
                        + " can_accept INTEGER, b2b_buyer INTEGER, PRIMARY KEY (session_key, flag))");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    public synchronized void close() {
        // Calling close again when nothing is open does nothing.
        if (openHelper != null) {
            openHelper.close();
            openHelper = null;
        }
    }

    private SQLiteDatabase db() {
        SQLiteOpenHelper helper = openHelper;
        if (helper == null) {
            logger.e("DBInterface#db not open");
            return null;
        }
        // The first call on a new helper creates the file and runs onCreate.
        return helper.getWritableDatabase();
    }

    // ------------------------------------------------------------ 消息

    /** id 为空时插入并回填 id，否则按 id 更新 */
    public void insertOrUpdateMessage(MessageEntity msg) {
        SQLiteDatabase db = db();
        if (db == null || msg == null) {
            return;
        }
        ContentValues v = new ContentValues();
        v.put("msg_id", msg.getMsgId());
        v.put("from_id", msg.getFromId());
        v.put("to_id", msg.getToId());
        v.put("session_key", msg.getSessionKey());
        v.put("content", msg.getContent());
        v.put("msg_type", msg.getMsgType());
        v.put("display_type", msg.getDisplayType());
        v.put("status", msg.getStatus());
        v.put("created", msg.getCreated());
        v.put("updated", msg.getUpdated());
        v.put("fromusername", msg.getFromusername());
        v.put("eventid", msg.getEventid());
        v.put("flag", msg.getFlag());
        v.put("tra_content", msg.getTraContent());
        // Stored as 1 or 0; getHistoryMsg reads it back as true only for 1.
        v.put("translated", msg.getIsMsgDataTranslated() ? 1 : 0);
        // When the id is set but matches no row, the code falls through to the msg_id lookup and
        // then to insert.
        if (msg.getId() != null
                && db.update("Message", v, "_id = ?", new String[]{String.valueOf(msg.getId())}) > 0) {
            return;
        }
        // Only positive server ids are deduplicated; messages with msg_id 0 or below always get a
        // new row.
        if (msg.getMsgId() > 0) {
            // 服务器消息只存一份
            Cursor c = db.query("Message", new String[]{"_id"}, "msg_id = ? AND session_key = ? AND flag = ?",
                    new String[]{String.valueOf(msg.getMsgId()), String.valueOf(msg.getSessionKey()), String.valueOf(msg.getFlag())},
                    null, null, null);
            try {
                if (c.moveToFirst()) {
                    // The found row id is copied into msg, so later calls update that row
                    // directly.
                    msg.setId(c.getLong(0));
                    db.update("Message", v, "_id = ?", new String[]{String.valueOf(msg.getId())});
                    return;
                }
            } finally {
                c.close();
            }
        }
        // insert returns -1 when it fails, and that value becomes the id.
        msg.setId(db.insert("Message", null, v));
    }

    /** 一个会话里 msg_id 小于 beforeMsgId（0 为不限）的最近 count 条，按时间升序 */
    public List<MessageEntity> getHistoryMsg(String sessionKey, int flag, int beforeMsgId, int count) {
        List<MessageEntity> list = new ArrayList<>();
        SQLiteDatabase db = db();
        if (db == null) {
            return list;
        }
        // With a bound set, local messages with msg_id 0 or below are left out as well.
        String where = "session_key = ? AND flag = ?" + (beforeMsgId > 0 ? " AND msg_id > 0 AND msg_id < ?" : "");
        String[] args = beforeMsgId > 0
                ? new String[]{sessionKey, String.valueOf(flag), String.valueOf(beforeMsgId)}
                : new String[]{sessionKey, String.valueOf(flag)};
        // Picks the newest count rows. For example, messages created at 1 to 5 with count 3 come
        // back as 5, 4, 3, and the head insert below turns them into 3, 4, 5.
        Cursor c = db.query("Message", null, where, args, null, null, "created DESC, _id DESC", String.valueOf(count));
        try {
            while (c.moveToNext()) {
                MessageEntity m = new MessageEntity();
                m.setId(c.getLong(c.getColumnIndexOrThrow("_id")));
                m.setMsgId(c.getInt(c.getColumnIndexOrThrow("msg_id")));
                m.setFromId(c.getInt(c.getColumnIndexOrThrow("from_id")));
                m.setToId(c.getInt(c.getColumnIndexOrThrow("to_id")));
                m.setSessionKey(c.getString(c.getColumnIndexOrThrow("session_key")));
                m.setContent(c.getString(c.getColumnIndexOrThrow("content")));
                m.setMsgType(c.getInt(c.getColumnIndexOrThrow("msg_type")));
                m.setDisplayType(c.getInt(c.getColumnIndexOrThrow("display_type")));
                m.setStatus(c.getInt(c.getColumnIndexOrThrow("status")));
                m.setCreated(c.getInt(c.getColumnIndexOrThrow("created")));
                m.setUpdated(c.getInt(c.getColumnIndexOrThrow("updated")));
                m.setFromusername(c.getString(c.getColumnIndexOrThrow("fromusername")));
                m.setEventid(c.getInt(c.getColumnIndexOrThrow("eventid")));
                m.setFlag(c.getInt(c.getColumnIndexOrThrow("flag")));
                m.setTraContent(c.getString(c.getColumnIndexOrThrow("tra_content")));
                m.setIsMsgDataTranslated(c.getInt(c.getColumnIndexOrThrow("translated")) == 1);
                list.add(0, m);
            }
        } finally {
            c.close();
        }
        return list;
    }

    // ------------------------------------------------------------ 用户

    public void insertOrUpdateUser(UserEntity user) {
        SQLiteDatabase db = db();
        if (db == null || user == null) {
            return;
        }
        ContentValues v = new ContentValues();
        v.put("peer_id", user.getPeerId());
        v.put("app_id", user.getAppId());
        v.put("main_name", user.getMainName());
        v.put("real_name", user.getRealName());
        v.put("avatar", user.getAvatar());
        v.put("email", user.getEmail());
        v.put("phone", user.getPhone());
        v.put("birthday", user.getBirthday());
        v.put("gender", user.getGender());
        v.put("online_status", user.getOnlineStatus());
        v.put("address", user.getUserAddress());
        v.put("timezone", user.getTimezone());
        // A replace deletes the old row and inserts the new one, so every column is overwritten,
        // nulls included.
        db.insertWithOnConflict("User", null, v, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public List<UserEntity> loadAllUsers(int appId) {
        return queryUsers("app_id = ?", new String[]{String.valueOf(appId)});
    }

    /** 按 id 找用户（任一业务） */
    public UserEntity getByLoginId(int peerId) {
        List<UserEntity> list = queryUsers("peer_id = ?", new String[]{String.valueOf(peerId)});
        // A peer stored under several app ids returns whichever row the query gives first, since
        // there is no ordering.
        return list.isEmpty() ? null : list.get(0);
    }

    private List<UserEntity> queryUsers(String where, String[] args) {
        List<UserEntity> list = new ArrayList<>();
        SQLiteDatabase db = db();
        if (db == null) {
            return list;
        }
        Cursor c = db.query("User", null, where, args, null, null, null);
        try {
            while (c.moveToNext()) {
                UserEntity u = new UserEntity();
                u.setPeerId(c.getInt(c.getColumnIndexOrThrow("peer_id")));
                u.setAppId(c.getInt(c.getColumnIndexOrThrow("app_id")));
                u.setMainName(c.getString(c.getColumnIndexOrThrow("main_name")));
                u.setRealName(c.getString(c.getColumnIndexOrThrow("real_name")));
                u.setAvatar(c.getString(c.getColumnIndexOrThrow("avatar")));
                u.setEmail(c.getString(c.getColumnIndexOrThrow("email")));
                u.setPhone(c.getString(c.getColumnIndexOrThrow("phone")));
                u.setBirthday(c.getString(c.getColumnIndexOrThrow("birthday")));
                u.setGender(c.getInt(c.getColumnIndexOrThrow("gender")));
                u.setOnlineStatus(c.getInt(c.getColumnIndexOrThrow("online_status")));
                u.setUserAddress(c.getString(c.getColumnIndexOrThrow("address")));
                u.setTimezone(c.getInt(c.getColumnIndexOrThrow("timezone")));
                list.add(u);
            }
        } finally {
            c.close();
        }
        return list;
    }

    // ------------------------------------------------------------ 会话

    public void insertOrUpdateSession(RecentInfo s) {
        SQLiteDatabase db = db();
        if (db == null || s == null) {
            return;
        }
        ContentValues v = new ContentValues();
        v.put("session_key", s.getSessionKey());
        v.put("flag", s.getFlag());
        v.put("peer_id", s.getPeerId());
        v.put("event_id", s.getEventid());
        v.put("session_type", s.getSessionType());
        v.put("nickname", s.getNickname());
        v.put("email", s.getEmail());
        v.put("phone", s.getPhone());
        v.put("unread_cnt", s.getUnReadCnt());
        v.put("shield", s.getShieldstatus());
        v.put("mark_id", s.getMark_id());
        v.put("ai_status", s.getAi_status());
        v.put("is_top", s.isTop() ? 1 : 0);
        v.put("update_time", s.getUpdateTime());
        v.put("latest_msg_type", s.getLatestMsgType());
        v.put("latest_msg_data", s.getLatestMsgData());
        v.put("latest_msg_id", s.getLatestMsgId());
        v.put("can_contact", s.getCanContact());
        v.put("good_product", s.getGoodProduct());
        v.put("can_accept", s.getCanAccept());
        v.put("b2b_buyer", s.getB2bBuyer());
        // Replaced as a whole on the session_key and flag key, like users.
        db.insertWithOnConflict("Session", null, v, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void deleteSession(String sessionKey, int flag) {
        SQLiteDatabase db = db();
        if (db != null) {
            // Does nothing when the database is not open.
            db.delete("Session", "session_key = ? AND flag = ?", new String[]{sessionKey, String.valueOf(flag)});
        }
    }

    public List<RecentInfo> loadAllSessions(int flag) {
        List<RecentInfo> list = new ArrayList<>();
        SQLiteDatabase db = db();
        if (db == null) {
            return list;
        }
        // Newest update first; is_top plays no part in the order.
        Cursor c = db.query("Session", null, "flag = ?", new String[]{String.valueOf(flag)}, null, null, "update_time DESC");
        try {
            while (c.moveToNext()) {
                RecentInfo s = new RecentInfo();
                s.setSessionKey(c.getString(c.getColumnIndexOrThrow("session_key")));
                s.setFlag(c.getInt(c.getColumnIndexOrThrow("flag")));
                s.setPeerId(c.getInt(c.getColumnIndexOrThrow("peer_id")));
                s.setEventid(c.getLong(c.getColumnIndexOrThrow("event_id")));
                s.setSessionType(c.getInt(c.getColumnIndexOrThrow("session_type")));
                s.setNickname(c.getString(c.getColumnIndexOrThrow("nickname")));
                s.setEmail(c.getString(c.getColumnIndexOrThrow("email")));
                s.setPhone(c.getString(c.getColumnIndexOrThrow("phone")));
                s.setUnReadCnt(c.getInt(c.getColumnIndexOrThrow("unread_cnt")));
                s.setShieldstatus(c.getInt(c.getColumnIndexOrThrow("shield")));
                s.setMark_id(c.getInt(c.getColumnIndexOrThrow("mark_id")));
                s.setAi_status(c.getInt(c.getColumnIndexOrThrow("ai_status")));
                s.setTop(c.getInt(c.getColumnIndexOrThrow("is_top")) == 1);
                s.setUpdateTime(c.getInt(c.getColumnIndexOrThrow("update_time")));
                s.setLatestMsgType(c.getInt(c.getColumnIndexOrThrow("latest_msg_type")));
                s.setLatestMsgData(c.getString(c.getColumnIndexOrThrow("latest_msg_data")));
                s.setLatestMsgId(c.getInt(c.getColumnIndexOrThrow("latest_msg_id")));
                s.setCanContact(c.getInt(c.getColumnIndexOrThrow("can_contact")));
                s.setGoodProduct(c.getInt(c.getColumnIndexOrThrow("good_product")));
                s.setCanAccept(c.getInt(c.getColumnIndexOrThrow("can_accept")));
                s.setB2bBuyer(c.getInt(c.getColumnIndexOrThrow("b2b_buyer")));
                list.add(s);
            }
        } finally {
            c.close();
        }
        return list;
    }

    /** 本地会话中最新的更新时间（秒），没有则 0；会话分页以它为锚点 */
    public int getSessionLastTime(int flag) {
        SQLiteDatabase db = db();
        if (db == null) {
            return 0;
        }
        // MAX over no rows still yields one row, holding NULL.
        Cursor c = db.rawQuery("SELECT MAX(update_time) FROM Session WHERE flag = ?", new String[]{String.valueOf(flag)});
        try {
            return c.moveToFirst() ? c.getInt(0) : 0;
        } finally {
            c.close();
        }
    }
}
