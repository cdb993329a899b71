/*
 * Part of the stand-in backend (see BackendServer): the voip actions.
 * The account's VoIP state ("telstate") follows its phone number: "0" no number, "2" the number was activated
 * (table voip_lines), else "1". Activation: addcaller makes a code and calls the number; the person keys the code
 * in on that call (the call service reports the keys on /voice/keypad); tellinfo&isverify=1 then activates the
 * number. A call needs an activated number and points: capabilitytoken hands out a call token, voipupload records
 * the call (its first minute costs a point), the call service reports the call's length on /voice/status (each
 * further started minute costs a point), voipcallerror keeps failed calls; voiphistory lists and
 * voiphistorydelete removes the account's calls.
 */
package com.obtania.stub.backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

final class VoipActions {

    private static final Random RANDOM = new Random();

    private VoipActions() {
    }

    static void register(BackendServer s) {
        Store st = s.store;
        s.on("tellinfo", req -> {
            JSONObject acc = req.account();
            synchronized (st) {
                if ("1".equals(req.param("isverify"))) {
                    JSONObject pending = pending(st, acc);
                    if (pending != null && pending.optBoolean("keyed")) {
                        st.table("voip_lines").put(new JSONObject().put("account", acc.optString("id")).put("tel", tel(acc)));
                        st.table("voip_verify").remove(indexOf(st.table("voip_verify"), pending));
                    }
                }
                return Store.ok(new JSONObject().put("telstate", telstate(st, acc)));
            }
        });
        s.on("addcaller", req -> {
            JSONObject acc = req.account();
            synchronized (st) {
                if (tel(acc).isEmpty()) {
                    return Store.fail(1, "请先设置手机号码");
                }
                JSONObject pending = pending(st, acc);
                if (pending == null) {
                    pending = new JSONObject().put("account", acc.optString("id"));
                    st.table("voip_verify").put(pending);
                }
                String code = String.format(Locale.ROOT, "%06d", RANDOM.nextInt(1000000));
                pending.put("tel", tel(acc)).put("code", code).put("keyed", false);
                return Store.ok(new JSONObject().put("code", code));
            }
        });
        // The verification call: the digits the person keyed in on the call to tel.
        s.onOpen("/voice/keypad", req -> {
            synchronized (st) {
                JSONObject pending = st.find("voip_verify", "tel", req.param("tel", ""));
                if (pending == null || !pending.optString("code").equals(req.param("digits"))) {
                    return Store.fail(1, "验证码错误");
                }
                pending.put("keyed", true);
                return Store.ok(null);
            }
        });
        s.on("capabilitytoken", req -> {
            JSONObject acc = req.account();
            synchronized (st) {
                if (!"2".equals(telstate(st, acc))) {
                    return Store.fail(1, "VoIP电话未激活");
                }
                if (points(acc) <= 0) {
                    return Store.fail(1, "积分不足，请充值后再拨打");
                }
                String token = Store.newToken();
                st.table("voip_tokens").put(new JSONObject().put("account", acc.optString("id")).put("token", token)
                        .put("issued", now()));
                // the token names where the call service reports a finished call (as the voice app set up at the
                // service does): this server's /voice/status
                String status = new JSONObject().put("status_callback", "http://127.0.0.1:" + s.port() + "/voice/status").toString();
                return Store.ok(new JSONObject().put("capabilitytoken", token + "." + java.util.Base64.getUrlEncoder()
                        .withoutPadding().encodeToString(status.getBytes(java.nio.charset.StandardCharsets.UTF_8))));
            }
        });
        s.on("voipupload", req -> {
            JSONObject acc = req.account();
            String sid = req.param("callsid", "");
            synchronized (st) {
                if (sid.isEmpty() || call(st, acc, sid) != null) {
                    return sid.isEmpty() ? Store.fail(1, "缺少通话标识") : Store.ok(null);
                }
                st.table("voip_calls").put(new JSONObject().put("account", acc.optString("id")).put("callsid", sid)
                        .put("from", req.param("from", "")).put("to", req.param("to", "")).put("device", 1)
                        .put("calltime", now()).put("callduration", 0));
                charge(st, acc, 1);
                return Store.ok(null);
            }
        });
        // The call service's report of a finished call: its length in seconds.
        s.onOpen("/voice/status", req -> {
            synchronized (st) {
                JSONObject call = st.find("voip_calls", "callsid", req.param("callsid", ""));
                if (call == null) {
                    return Store.fail(1, "通话不存在");
                }
                int seconds = Math.max(0, req.intParam("duration", 0));
                int minutes = (seconds + 59) / 60;
                int charged = Math.max(1, (call.optInt("callduration") + 59) / 60);
                call.put("callduration", seconds);
                JSONObject acc = st.find("accounts", "id", call.optString("account"));
                if (acc != null && minutes > charged) {
                    charge(st, acc, minutes - charged);
                }
                return Store.ok(null);
            }
        });
        s.on("voipcallerror", req -> {
            JSONObject acc = req.account();
            synchronized (st) {
                st.table("voip_errors").put(new JSONObject().put("account", acc.optString("id"))
                        .put("code", req.param("code", "")).put("callsid", req.param("callsid", "")).put("time", now()));
            }
            return Store.ok(null);
        });
        s.on("voiphistory", req -> {
            String id = req.account().optString("id");
            JSONArray list = new JSONArray();
            synchronized (st) {
                JSONArray t = st.table("voip_calls");
                for (int i = t.length() - 1; i >= 0; i--) {
                    JSONObject c = t.optJSONObject(i);
                    if (c != null && id.equals(c.optString("account"))) {
                        list.put(new JSONObject().put("device", c.optInt("device")).put("calltime", c.optString("calltime"))
                                .put("callduration", c.optInt("callduration")).put("to", c.optString("to"))
                                .put("callsid", c.optString("callsid")));
                    }
                }
            }
            return Store.ok(new JSONObject().put("calllist", list));
        });
        s.on("voiphistorydelete", req -> {
            JSONObject acc = req.account();
            synchronized (st) {
                JSONObject c = call(st, acc, req.param("callsid", ""));
                if (c == null) {
                    return Store.fail(1, "通话记录不存在");
                }
                JSONArray t = st.table("voip_calls");
                t.remove(indexOf(t, c));
                return Store.ok(null);
            }
        });
    }

    /** The account's phone number ("" when none). */
    static String tel(JSONObject acc) {
        String tel = acc.optString("tel", "");
        JSONObject user = acc.optJSONObject("user");
        if (tel.isEmpty() && user != null) {
            tel = user.optString("tel", "");
        }
        return tel.trim();
    }

    /** "0" no number, "2" the number is activated for VoIP, else "1"; kept on the account too. */
    static String telstate(Store st, JSONObject acc) throws Exception {
        String tel = tel(acc);
        String state = "1";
        if (tel.isEmpty()) {
            state = "0";
        } else {
            JSONArray lines = st.table("voip_lines");
            for (int i = 0; i < lines.length(); i++) {
                JSONObject l = lines.optJSONObject(i);
                if (l != null && acc.optString("id").equals(l.optString("account")) && tel.equals(l.optString("tel"))) {
                    state = "2";
                }
            }
        }
        acc.put("telstate", state);
        return state;
    }

    /** The verification waiting for the account's current number, or null. */
    private static JSONObject pending(Store st, JSONObject acc) {
        JSONArray t = st.table("voip_verify");
        for (int i = 0; i < t.length(); i++) {
            JSONObject v = t.optJSONObject(i);
            if (v != null && acc.optString("id").equals(v.optString("account")) && tel(acc).equals(v.optString("tel"))) {
                return v;
            }
        }
        return null;
    }

    private static JSONObject call(Store st, JSONObject acc, String sid) {
        JSONArray t = st.table("voip_calls");
        for (int i = 0; i < t.length(); i++) {
            JSONObject c = t.optJSONObject(i);
            if (c != null && acc.optString("id").equals(c.optString("account")) && sid.equals(c.optString("callsid"))) {
                return c;
            }
        }
        return null;
    }

    private static int indexOf(JSONArray t, JSONObject o) {
        for (int i = 0; i < t.length(); i++) {
            if (t.opt(i) == o) {
                return i;
            }
        }
        return -1;
    }

    private static int points(JSONObject acc) {
        try {
            return (int) Math.floor(Double.parseDouble(acc.optString("leftpoints", "0")));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static void charge(Store st, JSONObject acc, int points) throws Exception {
        acc.put("leftpoints", String.valueOf(points(acc) - points));
        HomeActions.spent(st, acc, points);
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date());
    }
}
