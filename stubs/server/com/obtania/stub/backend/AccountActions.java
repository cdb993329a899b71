/*
 * Part of the stand-in backend (see BackendServer): the account actions.
 */
package com.obtania.stub.backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

final class AccountActions {

    private AccountActions() {
    }

    static void register(BackendServer s) {
        // ---- start: login ----
        s.onOpen("login", req -> login(s.store, req));
    }

    /**
     * Login: username + password (MD5 hex of the plain password; "psw" may carry the plain one).
     * An account with several domains answers -999 with the list until one of them is given.
     * Success gives the account a new token, so a token handed out earlier answers 1701 from then on.
     */
    static JSONObject login(Store store, Req req) throws Exception {
        String username = req.param("username", "").trim();
        String password = req.param("password", "");
        JSONObject acc = store.find("accounts", "account", username);
        if (acc == null || !ProfileActions.passwordMatches(acc, password, req.param("psw"))) {
            return Store.fail(1, "账号或密码错误");
        }
        JSONArray domains = acc.optJSONArray("domains");
        String domain = req.param("domain", "");
        if (domains != null && domains.length() > 1) {
            if (domain.isEmpty()) {
                JSONObject data = new JSONObject().put("domain", domains);
                JSONObject reply = Store.fail(-999, "请选择域名");
                return reply.put("data", data);
            }
            boolean known = false;
            for (int i = 0; i < domains.length(); i++) {
                known |= domains.optString(i).equals(domain);
            }
            if (!known) {
                return Store.fail(2, "域名不属于该账号");
            }
            acc.optJSONObject("company").put("domain", domain);
        }
        String token = Store.newToken();
        synchronized (store) {
            acc.put("token", token);
        }
        JSONObject data = new JSONObject()
                .put("cid", acc.optLong("cid"))
                .put("token", token)
                .put("companytype", acc.optString("companytype"))
                .put("webiminfo", acc.optJSONObject("webiminfo"))
                .put("fans_tab", acc.optString("fans_tab"))
                .put("show_tags", acc.optString("show_tags"));
        return Store.ok(data);
    }

    static String md5(String s) throws Exception {
        byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
        return String.format("%032x", new BigInteger(1, d));
    }
    // ---- end start ----
}
