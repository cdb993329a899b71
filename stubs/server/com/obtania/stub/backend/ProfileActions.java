/*
 * Part of the stand-in backend (see BackendServer): the personal centre and the account's own edits. Display name,
 * phone (optionally checked against an SMS code sent by sendsmscode) and password persist on the "accounts"
 * record (the old password is checked); logout ends the token; userdelete removes the account, so its next login
 * fails; feedback is kept. Team members of a company live in "team_members" (stubs/server/data/account.json).
 */
package com.obtania.stub.backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

final class ProfileActions {

    private static final SecureRandom RANDOM = new SecureRandom();

    private ProfileActions() {
    }

    static void register(BackendServer s) {
        Store store = s.store;
        s.on("personalcenter", req -> personalCenter(store, req.account()));
        s.on("personalinfochange", req -> infoChange(store, req));
        s.on("sendsmscode", req -> sendSmsCode(store, req));
        s.on("logout", req -> {
            synchronized (store) {
                req.account().put("token", "");
            }
            return Store.ok(null);
        });
        s.on("userdelete", req -> {
            store.remove("accounts", "id", req.account().optString("id"));
            return Store.ok(null);
        });
        s.on("feedback", req -> feedback(store, req));
    }

    /**
     * Whether the password given at login matches the account's: md5Hex against the MD5 a password change stored,
     * else against the MD5 of the seeded plain password (which plain may also carry).
     */
    static boolean passwordMatches(JSONObject acc, String md5Hex, String plain) throws Exception {
        String stored = acc.optString("password_md5", "");
        if (!stored.isEmpty()) {
            return stored.equalsIgnoreCase(md5Hex);
        }
        String seeded = acc.optString("password", "");
        return !seeded.isEmpty() && (AccountActions.md5(seeded).equalsIgnoreCase(md5Hex) || seeded.equals(plain));
    }

    /** Counts, balance and the team: the account's own user record first, then the company's other members. */
    private static JSONObject personalCenter(Store store, JSONObject acc) throws Exception {
        JSONObject data = new JSONObject();
        JSONObject summary = HomeActions.inquirySummary(store, acc);
        data.put("inquiry_summary", new JSONObject()
                .put("unread", summary.optInt("unread"))
                .put("today", summary.optInt("today")));
        data.put("leftpoints", acc.optString("leftpoints", "0"));
        JSONArray users = new JSONArray();
        JSONObject me = acc.optJSONObject("user");
        if (me != null) {
            users.put(me);
        }
        JSONArray team = store.table("team_members");
        for (int i = 0; i < team.length(); i++) {
            JSONObject m = team.getJSONObject(i);
            if (m.optString("cid").equals(acc.optString("cid"))
                    && (me == null || !m.optString("uid").equals(me.optString("uid")))) {
                users.put(new JSONObject().put("uid", m.optString("uid")).put("username", m.optString("username"))
                        .put("role", m.optString("role")).put("name", m.optString("name")).put("tel", m.optString("tel")));
            }
        }
        data.put("user_list", users);
        return Store.ok(data);
    }

    /** PERSONAL_INFOCHANGE_URL: one of username; tel (with code when it came from sendsmscode); passwordold + passwordnew. */
    private static JSONObject infoChange(Store store, Req req) throws Exception {
        JSONObject acc = req.account();
        JSONObject user = acc.optJSONObject("user");
        synchronized (store) {
            if (req.param("username") != null) {
                String name = req.param("username").trim();
                if (name.isEmpty() || name.length() > 30) {
                    return Store.fail(1, "姓名不能为空，且不超过30个字");
                }
                if (user != null) {
                    user.put("username", name);
                }
                return Store.ok(null);
            }
            if (req.param("tel") != null) {
                String tel = req.param("tel").trim();
                if (!tel.isEmpty() && !tel.matches("\\+?[0-9][0-9 \\-]{4,19}")) {
                    return Store.fail(1, "手机号码格式不正确");
                }
                String code = req.param("code");
                if (code != null) {
                    JSONObject sent = store.find("sms_codes", "account", acc.optString("id"));
                    if (sent == null || !sent.optString("tel").equals(tel) || !sent.optString("code").equals(code)) {
                        return Store.fail(1, "验证码错误");
                    }
                    store.remove("sms_codes", "account", acc.optString("id"));
                }
                if (!tel.equals(acc.optString("tel"))) {
                    // a new number has to be activated for VoIP again
                    acc.put("telstate", tel.isEmpty() ? "0" : "1");
                }
                acc.put("tel", tel);
                if (user != null) {
                    user.put("tel", tel);
                }
                return Store.ok(null);
            }
            String oldPwd = req.param("passwordold");
            String newPwd = req.param("passwordnew", "");
            if (oldPwd != null) {
                if (!passwordMatches(acc, oldPwd, null)) {
                    return Store.fail(1, "原密码错误");
                }
                if (!newPwd.matches("[0-9a-fA-F]{32}")) {
                    return Store.fail(1, "新密码格式不正确");
                }
                acc.remove("password");
                acc.put("password_md5", newPwd.toLowerCase(Locale.ROOT));
                return Store.ok(null);
            }
        }
        return Store.fail(1, "没有要修改的内容");
    }

    /** A six-digit code for binding tel, kept for the account (the newest replaces the older one). */
    private static JSONObject sendSmsCode(Store store, Req req) throws Exception {
        String tel = req.param("tel", "").trim();
        if (!tel.matches("\\+?[0-9][0-9 \\-]{4,19}")) {
            return Store.fail(1, "手机号码格式不正确");
        }
        String code = String.format(Locale.ROOT, "%06d", RANDOM.nextInt(1000000));
        String id = req.account().optString("id");
        synchronized (store) {
            store.remove("sms_codes", "account", id);
            store.table("sms_codes").put(new JSONObject().put("account", id).put("tel", tel).put("code", code)
                    .put("time", now()));
        }
        return Store.ok(new JSONObject().put("code", code));
    }

    /** FeedbackActivity's form: content 1–200 characters, contact up to 50. */
    private static JSONObject feedback(Store store, Req req) throws Exception {
        String content = req.param("content", "").trim();
        String contact = req.param("contact", "").trim();
        if (content.isEmpty() || content.length() > 200 || contact.length() > 50) {
            return Store.fail(1, "反馈内容为1-200字，联系方式不超过50字");
        }
        synchronized (store) {
            store.table("feedback").put(new JSONObject().put("id", store.newId())
                    .put("account", req.account().optString("id")).put("content", content)
                    .put("contact", contact).put("time", now()));
        }
        return Store.ok(null);
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date());
    }
}
