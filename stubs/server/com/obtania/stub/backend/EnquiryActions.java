/*
 * Part of the stand-in backend (see BackendServer): the enquiry actions. Enquiries (type 1) and purchase intents
 * (type 2) of an account live in "inquiries" (stubs/server/data/enquiry.json); each action changes them: reading
 * marks read, tags, assignment (main account only), refusing moves to the trash, restoring moves back, confirming
 * costs the enquiry's points from the account's "leftpoints" and fails when the balance is short, a reply is
 * stored as a mail with its uploaded attachments. Every change is written to the enquiry's log.
 * The "translate" action is a plain stand-in: it marks the text as translated ("[译文] " + text) without any real
 * translation service.
 */
package com.obtania.stub.backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

final class EnquiryActions {

    static final int PAGE = 10;
    static final String MAIN_ROLE = "主账号";

    private EnquiryActions() {
    }

    static void register(BackendServer s) {
        Store store = s.store;
        s.on("inquirylist", req -> list(store, req));
        s.on("inquirydetail", req -> detail(s, req));
        s.on("setinquirytag", req -> "2".equals(req.param("type")) ? refuse(store, req) : confirm(store, req));
        s.on("inquiryrecover", req -> recover(store, req));
        s.on("deliver", req -> deliver(store, req));
        s.on("inquirytagsave", req -> saveTags(store, req));
        s.on("fansinfosave", req -> saveBuyer(store, req));
        s.on("uploadmailattachment", req -> upload(s, req));
        s.on("sendmail", req -> sendMail(store, req));
        // seeded attachments become files, served under /uploads/ as every stored upload
        JSONArray files = store.table("mail_attachments");
        for (int i = 0; i < files.length(); i++) {
            JSONObject f = files.optJSONObject(i);
            if (f != null && f.has("content")) {
                try {
                    Files.write(mailFile(f).toPath(), Base64.getDecoder().decode((String) f.remove("content")));
                } catch (Exception e) {
                    throw new IllegalStateException("stub mail attachment: " + e, e);
                }
            }
        }
        s.on("webimhistory", req -> webimHistory(store, req));
        s.on("webimdetail", req -> webimDetail(s, req));
        s.onOpen("translate", req -> Store.ok(new JSONObject().put("text", "[译文] " + req.param("text", ""))));
    }

    // ---------------- who sees what ----------------

    private static JSONObject me(JSONObject acc) {
        JSONObject user = acc.optJSONObject("user");
        return user == null ? new JSONObject() : user;
    }

    private static boolean isMain(JSONObject acc) {
        return MAIN_ROLE.equals(me(acc).optString("role"));
    }

    /** The account's own user first, then the company's other members (team_members of the same cid). */
    private static JSONArray users(Store store, JSONObject acc) throws Exception {
        JSONArray users = new JSONArray();
        JSONObject me = me(acc);
        users.put(new JSONObject().put("uid", me.optString("uid")).put("username", me.optString("username"))
                .put("name", me.optString("name")).put("role", me.optString("role")));
        JSONArray team = store.table("team_members");
        for (int i = 0; i < team.length(); i++) {
            JSONObject m = team.getJSONObject(i);
            if (m.optString("cid").equals(acc.optString("cid")) && !m.optString("uid").equals(me.optString("uid"))) {
                users.put(new JSONObject().put("uid", m.optString("uid")).put("username", m.optString("username"))
                        .put("name", m.optString("name")).put("role", m.optString("role")));
            }
        }
        return users;
    }

    /** Enquiries of the account the user may see: all for the main account, else those assigned to the user. */
    private static List<JSONObject> visible(Store store, JSONObject acc) {
        List<JSONObject> out = new ArrayList<>();
        JSONArray t = store.table("inquiries");
        for (int i = 0; i < t.length(); i++) {
            JSONObject o = t.optJSONObject(i);
            if (o != null && acc.optString("id").equals(o.optString("account"))
                    && (isMain(acc) || me(acc).optString("uid").equals(o.optString("uid")))) {
                out.add(o);
            }
        }
        out.sort((a, b) -> b.optString("sendtime").compareTo(a.optString("sendtime")));
        return out;
    }

    private static JSONObject find(Store store, Req req) {
        String iid = req.param("iid", "");
        for (JSONObject o : visible(store, req.account())) {
            if (iid.equals(o.optString("iid"))) {
                return o;
            }
        }
        return null;
    }

    private static JSONObject tags(Store store, JSONObject acc) throws Exception {
        JSONObject out = new JSONObject();
        JSONArray t = store.table("inquiry_tags");
        for (int i = 0; i < t.length(); i++) {
            JSONObject tag = t.getJSONObject(i);
            if (acc.optString("id").equals(tag.optString("account"))) {
                out.put(tag.optString("name"), tag.optInt("id"));
            }
        }
        return out;
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date());
    }

    private static void log(JSONObject o, JSONObject acc, String action, String extra) throws Exception {
        JSONArray logs = o.optJSONArray("logs");
        if (logs == null) {
            o.put("logs", logs = new JSONArray());
        }
        logs.put(new JSONObject().put("actiontime", now()).put("actionname", me(acc).optString("username") + " " + action)
                .put("actionextr", extra).put("isremind", false));
    }

    // ---------------- lists ----------------

    /** The row the list screens read: fields as strings, tagids as {id: name}, plus the trash's button. */
    private static JSONObject row(Store store, JSONObject o, JSONObject acc) throws Exception {
        JSONObject tagNames = new JSONObject();
        JSONObject all = tags(store, acc);
        JSONArray ids = o.optJSONArray("tagids");
        for (Iterator<String> it = all.keys(); it.hasNext(); ) {
            String name = it.next();
            for (int i = 0; ids != null && i < ids.length(); i++) {
                if (ids.optInt(i) == all.optInt(name)) {
                    tagNames.put(String.valueOf(all.optInt(name)), name);
                }
            }
        }
        JSONArray mails = o.optJSONArray("mails");
        JSONObject r = new JSONObject()
                .put("iid", o.optString("iid")).put("topic", o.optString("topic")).put("ip", o.optString("ip"))
                .put("sendtime", o.optString("sendtime")).put("tagids", tagNames.length() == 0 ? "" : tagNames).put("type", o.optString("category"))
                .put("uid", o.optString("uid", "0")).put("star", o.optString("star", "0"))
                .put("isread", String.valueOf(o.optInt("isread"))).put("sendercountry", o.optString("sendercountry"))
                .put("sendermail", o.optString("sendermail")).put("senderphone", o.optString("senderphone"))
                .put("inquirys_mail_log", o.optString("inquirys_mail_log"))
                .put("mailcount", String.valueOf(mails == null ? 0 : mails.length()))
                .put("ischeck", o.optString("ischeck", "3")).put("points", o.optString("points", "0"))
                .put("canconfirm", "1".equals(o.optString("ischeck")) ? 0 : 1)
                .put("typecate", o.optInt("type", 1) == 2 ? "12" : "1");
        if (o.optInt("type", 1) == 1) {
            r.put("business_rating", o.optString("business_rating"));
        }
        if (o.optInt("trash") == 1) {
            boolean refused = "refused".equals(o.optString("trash_reason"));
            r.put("butinfo", new JSONObject().put("text", refused ? "重新确认" : "恢复")
                    .put("url", refused ? "index.php?r=app/setinquirytag" : "index.php?r=app/InquiryRecover"));
            r.put("inquiry_tip", refused ? "您已拒绝" : "系统判定为无效信息");
        }
        return r;
    }

    private static JSONArray jsonArray(String text) {
        try {
            return text == null || text.isEmpty() ? null : new JSONArray(text);
        } catch (Exception e) {
            return null;
        }
    }

    private static boolean inArray(JSONArray a, String value) {
        for (int i = 0; i < a.length(); i++) {
            if (a.optString(i).equals(value)) {
                return true;
            }
        }
        return false;
    }

    /**
     * inquirylist: type 1 enquiries, 23 purchase intents, 3 the trash (both kinds). Filters: ischeck (-1 all, 1, 3),
     * isread, uid (0 = unassigned; main account only), tagids and countrycode (JSON arrays), email (part of the
     * sender's mail), hasinquirymaillog=1 (reminders only); PAGE rows per page.
     */
    private static JSONObject list(Store store, Req req) throws Exception {
        JSONObject acc = req.account();
        String type = req.param("type", "1");
        int ischeck = req.intParam("ischeck", -1);
        String isread = req.param("isread", "");
        String uid = isMain(acc) ? req.param("uid", "") : "";
        JSONArray tagids = jsonArray(req.param("tagids"));
        JSONArray countries = jsonArray(req.param("countrycode"));
        String email = req.param("email", "").toLowerCase(Locale.ROOT);
        boolean reminders = "1".equals(req.param("hasinquirymaillog"));
        int page = Math.max(1, req.intParam("page", 1));

        List<JSONObject> matches = new ArrayList<>();
        int unreadInquiry = 0, unreadPurchase = 0, trashInquiry = 0, trashPurchase = 0;
        JSONObject countryInfos = new JSONObject();
        for (JSONObject o : visible(store, acc)) {
            int kind = o.optInt("type", 1);
            boolean trash = o.optInt("trash") == 1;
            if (trash) {
                if (kind == 1) trashInquiry++; else trashPurchase++;
            } else if (o.optInt("isread") == 0) {
                if (kind == 1) unreadInquiry++; else unreadPurchase++;
            }
            boolean inList = "3".equals(type) ? trash : !trash && ("23".equals(type) ? kind == 2 : kind == 1);
            if (!inList) continue;
            if (!o.optString("sendercountry").isEmpty()) {
                countryInfos.put(o.optString("sendercountry"), o.optInt("countrycode"));
            }
            if (ischeck != -1 && !String.valueOf(ischeck).equals(o.optString("ischeck"))) continue;
            if (!isread.isEmpty() && !isread.equals(String.valueOf(o.optInt("isread")))) continue;
            if (!uid.isEmpty() && !uid.equals(o.optString("uid", "0"))) continue;
            if (!email.isEmpty() && !o.optString("sendermail").toLowerCase(Locale.ROOT).contains(email)) continue;
            if (countries != null && countries.length() > 0 && !inArray(countries, o.optString("countrycode"))) continue;
            if (reminders && o.optString("inquirys_mail_log").isEmpty()) continue;
            if (tagids != null && tagids.length() > 0) {
                boolean any = false;
                JSONArray own = o.optJSONArray("tagids");
                for (int i = 0; own != null && i < own.length(); i++) {
                    any |= inArray(tagids, own.optString(i));
                }
                if (!any) continue;
            }
            matches.add(o);
        }
        JSONArray rows = new JSONArray();
        for (int i = (page - 1) * PAGE; i < matches.size() && i < page * PAGE; i++) {
            rows.put(row(store, matches.get(i), acc));
        }
        JSONObject data = new JSONObject().put("inquiry_list", rows).put("total", matches.size())
                .put("user_list", users(store, acc)).put("tag_infos", tags(store, acc))
                .put("country_infos", countryInfos)
                .put("inquirycount", unreadInquiry).put("purchasecount", unreadPurchase);
        if ("3".equals(type)) {
            data.put("inquiry_summary", new JSONObject().put("inquirycount", trashInquiry).put("purchasecount", trashPurchase));
        }
        return Store.ok(data);
    }

    // ---------------- one enquiry ----------------

    /** inquirydetail: the enquiry (now read), its mails, log, purchase assistant, signature and refusal reasons. */
    private static JSONObject detail(BackendServer s, Req req) throws Exception {
        Store store = s.store;
        JSONObject acc = req.account();
        JSONObject o = find(store, req);
        if (o == null) {
            return Store.fail(1, "询盘不存在");
        }
        synchronized (store) {
            o.put("isread", 1);
        }
        JSONObject inquiry = row(store, o, acc);
        String[] buyer = {"sendername", "whatsapp", "wechat", "skype", "facebook_url", "linkedin_url", "twitter_url",
                "instagram_url", "notes", "iq_source"};
        for (String k : buyer) {
            inquiry.put(k, o.optString(k));
        }
        if (o.optInt("type", 1) != 1) {
            inquiry.put("business_rating", "");
        }
        JSONArray reasons = new JSONArray();
        JSONArray all = store.table("inquiry_refuse_reasons");
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).optInt("type") == o.optInt("type", 1)) {
                reasons.put(all.getJSONObject(i).optString("text"));
            }
        }
        JSONObject sign = store.find("inquiry_signs", "account", acc.optString("id"));
        // seeded attachments name their file by path on this server
        JSONArray mails = new JSONArray(o.optJSONArray("mails") == null ? "[]" : o.optJSONArray("mails").toString());
        for (int i = 0; i < mails.length(); i++) {
            JSONArray files = mails.getJSONObject(i).optJSONArray("attachments");
            for (int j = 0; files != null && j < files.length(); j++) {
                for (String k : new String[]{"file_path", "download_url"}) {
                    if (files.getJSONObject(j).optString(k).startsWith("/")) {
                        files.getJSONObject(j).put(k, "http://127.0.0.1:" + s.port() + files.getJSONObject(j).optString(k));
                    }
                }
            }
        }
        JSONObject data = new JSONObject().put("inquiry", inquiry)
                .put("mails", mails)
                .put("logs", o.optJSONArray("logs") == null ? new JSONArray() : o.optJSONArray("logs"))
                .put("signinfo", sign == null ? "" : sign.optString("signinfo"))
                .put("refuse_reasons", reasons)
                .put("user_list", users(store, acc)).put("tag_infos", tags(store, acc));
        if (o.optJSONObject("purchase") != null) {
            data.put("purchase", o.optJSONObject("purchase"));
        }
        return Store.ok(data);
    }

    /**
     * setinquirytag type 1: confirm, paying the enquiry's points (also re-confirms a refused one out of the trash).
     * Short balance: a non-zero result whose message holds leftpoints. Success: message holds the new leftpoints.
     */
    private static JSONObject confirm(Store store, Req req) throws Exception {
        JSONObject o = find(store, req);
        if (o == null) {
            return Store.fail(1, "询盘不存在");
        }
        return confirm(store, req.account(), o);
    }

    /**
     * For the points actions: once an order bought for an enquiry (inquirypay with iid) is paid, the enquiry is
     * confirmed the same way, paying its points from the new balance. Returns the confirm reply (null: no such enquiry).
     */
    static JSONObject confirmPaid(Store store, JSONObject acc, String iid) throws Exception {
        JSONObject o = store.find("inquiries", "iid", iid);
        return o == null || !acc.optString("id").equals(o.optString("account")) ? null : confirm(store, acc, o);
    }

    private static JSONObject confirm(Store store, JSONObject acc, JSONObject o) throws Exception {
        synchronized (store) {
            BigDecimal left = new BigDecimal(acc.optString("leftpoints", "0").trim());
            if (!"1".equals(o.optString("ischeck"))) {
                BigDecimal cost = new BigDecimal(o.optString("points", "0").trim());
                if (left.compareTo(cost) < 0) {
                    return new JSONObject().put("result", 2).put("message", new JSONObject().put("leftpoints", left.toPlainString()));
                }
                left = left.subtract(cost);
                acc.put("leftpoints", left.toPlainString());
                HomeActions.spent(store, acc, cost.intValue());
                o.put("ischeck", "1");
                log(o, acc, "确认", "，消耗" + cost.toPlainString() + "积分");
            }
            if (o.optInt("trash") == 1) {
                o.put("trash", 0).remove("trash_reason");
                log(o, acc, "移出回收站", "");
            }
            return new JSONObject().put("result", 0).put("message", new JSONObject().put("leftpoints", left.toPlainString()))
                    .put("data", new JSONObject());
        }
    }

    /** setinquirytag type 2: refuse with the reasons in msg; the enquiry moves to the trash. */
    private static JSONObject refuse(Store store, Req req) throws Exception {
        JSONObject o = find(store, req);
        if (o == null) {
            return Store.fail(1, "询盘不存在");
        }
        synchronized (store) {
            o.put("trash", 1).put("trash_reason", "refused").put("refuse_msg", req.param("msg", ""));
            log(o, req.account(), "拒绝", "：" + req.param("msg", ""));
        }
        return Store.ok(null);
    }

    /** InquiryRecover: a trashed enquiry that was not refused goes back to the list (a refused one needs confirming). */
    private static JSONObject recover(Store store, Req req) throws Exception {
        JSONObject o = find(store, req);
        if (o == null || o.optInt("trash") != 1) {
            return Store.fail(1, "该信息不在回收站中");
        }
        if ("refused".equals(o.optString("trash_reason"))) {
            return Store.fail(1, "您已拒绝该信息，请重新确认");
        }
        synchronized (store) {
            o.put("trash", 0).remove("trash_reason");
            log(o, req.account(), "从回收站恢复", "");
        }
        return Store.ok(null);
    }

    /** deliver: the main account assigns the enquiry to a member of its company. */
    private static JSONObject deliver(Store store, Req req) throws Exception {
        JSONObject acc = req.account();
        if (!isMain(acc)) {
            return Store.fail(1, "只有主账号可以分配");
        }
        JSONObject o = find(store, req);
        if (o == null) {
            return Store.fail(1, "询盘不存在");
        }
        String uid = req.param("uid", "");
        JSONArray users = users(store, acc);
        for (int i = 0; i < users.length(); i++) {
            if (uid.equals(users.getJSONObject(i).optString("uid"))) {
                synchronized (store) {
                    o.put("uid", uid);
                    log(o, acc, "分配给", users.getJSONObject(i).optString("username"));
                }
                return Store.ok(null);
            }
        }
        return Store.fail(1, "该成员不存在");
    }

    /** inquirytagsave: the enquiry's tags become the given ids ("3,7,"), each one a tag of the account. */
    private static JSONObject saveTags(Store store, Req req) throws Exception {
        JSONObject acc = req.account();
        JSONObject o = find(store, req);
        if (o == null) {
            return Store.fail(1, "询盘不存在");
        }
        JSONObject all = tags(store, acc);
        JSONArray ids = new JSONArray();
        StringBuilder names = new StringBuilder();
        for (String id : req.param("tagids", "").split(",")) {
            if (id.trim().isEmpty()) continue;
            String name = null;
            for (Iterator<String> it = all.keys(); it.hasNext(); ) {
                String n = it.next();
                if (id.trim().equals(String.valueOf(all.optInt(n)))) name = n;
            }
            if (name == null) {
                return Store.fail(1, "标签不存在");
            }
            ids.put(Integer.parseInt(id.trim()));
            names.append(names.length() == 0 ? "" : "、").append(name);
        }
        synchronized (store) {
            o.put("tagids", ids);
            log(o, acc, "设置标签", names.length() == 0 ? "（无）" : names.toString());
        }
        return Store.ok(null);
    }

    /** fansinfosave: the buyer's contact fields of the enquiry. */
    private static JSONObject saveBuyer(Store store, Req req) throws Exception {
        JSONObject o = find(store, req);
        if (o == null) {
            return Store.fail(1, "询盘不存在");
        }
        String mail = req.param("sendermail", "");
        if (!mail.isEmpty() && !mail.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            return Store.fail(1, "邮箱格式不正确");
        }
        String[] fields = {"sendername", "sendermail", "senderphone", "whatsapp", "wechat", "skype", "facebook_url",
                "linkedin_url", "twitter_url", "instagram_url", "notes"};
        synchronized (store) {
            for (String f : fields) {
                if (req.param(f) != null) {
                    o.put(f, req.param(f));
                }
            }
            log(o, req.account(), "修改买家信息", "");
        }
        return Store.ok(null);
    }

    // ---------------- mails ----------------

    /** An attachment's file: <maoyt.stubfiles>/<account id>/mail/<id>/<file name>, served at /uploads/<account id>/mail/… */
    private static File mailFile(JSONObject f) {
        File dir = new File(new File(System.getProperty("maoyt.stubfiles", "target/stub-uploads"), f.optString("account")),
                "mail/" + f.optString("id"));
        dir.mkdirs();
        return new File(dir, f.optString("file_name"));
    }

    /** uploadmailattachment: keeps the file (part Filedata) and answers its descriptor, which sendmail gets back. */
    private static JSONObject upload(BackendServer s, Req req) throws Exception {
        byte[] file = req.files.get("Filedata");
        if (file == null) {
            return Store.fail(1, "没有文件");
        }
        String id = String.valueOf(s.store.newId());
        String name = new File(String.valueOf(req.fileNames.get("Filedata"))).getName();
        JSONObject stored = new JSONObject().put("id", id).put("account", req.account().optString("id")).put("file_name", name);
        Files.write(mailFile(stored).toPath(), file);
        synchronized (s.store) {
            s.store.table("mail_attachments").put(stored);
        }
        String url = "http://127.0.0.1:" + s.port() + "/uploads/" + stored.optString("account") + "/mail/" + id + "/" + name;
        return Store.ok(new JSONObject().put("id", id).put("file_name", name).put("file_size", (file.length + 1023) / 1024 + "KB")
                .put("file_type", name.contains(".") ? name.substring(name.lastIndexOf('.') + 1) : "")
                .put("file_path", url).put("download_url", url));
    }

    /** sendmail: the reply (HTML) and its uploaded attachments ({"0": descriptor, …}) become a mail of the enquiry. */
    private static JSONObject sendMail(Store store, Req req) throws Exception {
        JSONObject acc = req.account();
        JSONObject o = find(store, req);
        if (o == null) {
            return Store.fail(1, "询盘不存在");
        }
        String message = req.param("message", "");
        if (message.trim().isEmpty()) {
            return Store.fail(1, "回复内容不能为空");
        }
        JSONArray attachments = new JSONArray();
        String given = req.param("attachments", "");
        if (!given.isEmpty()) {
            JSONObject map = new JSONObject(given);
            for (int i = 0; map.has(String.valueOf(i)); i++) {
                JSONObject a = map.getJSONObject(String.valueOf(i));
                JSONObject stored = store.find("mail_attachments", "id", a.optString("id"));
                if (stored == null || !acc.optString("id").equals(stored.optString("account"))) {
                    return Store.fail(1, "附件不存在");
                }
                attachments.put(new JSONObject().put("file_name", a.optString("file_name")).put("file_size", a.optString("file_size"))
                        .put("file_path", a.optString("file_path")).put("download_url", a.optString("download_url"))
                        .put("file_type", a.optString("file_type")));
            }
        }
        JSONObject company = acc.optJSONObject("company");
        JSONObject mail = new JSONObject().put("subject", "Re: " + o.optString("topic"))
                .put("frommail", "sales@" + (company == null ? "" : company.optString("domain")).replace("www.", ""))
                .put("fromname", me(acc).optString("username")).put("tomail", o.optString("sendermail"))
                .put("toname", o.optString("sendername")).put("type", "0")
                .put("respusername", me(acc).optString("username")).put("sendtime", now())
                .put("message", message).put("attachments", attachments);
        synchronized (store) {
            JSONArray mails = o.optJSONArray("mails");
            if (mails == null) {
                o.put("mails", mails = new JSONArray());
            }
            mails.put(mail);
            log(o, acc, "回复邮件", attachments.length() > 0 ? "（" + attachments.length() + "个附件）" : "");
        }
        return Store.ok(null);
    }

    // ---------------- web-chat history ----------------

    private static JSONObject webimFail(String message) throws Exception {
        return Store.fail(1, message).put("msg", message);
    }

    /** webimhistory: the account's web-chat visitors, newest first; filters email, countrycode, hasattachment. */
    private static JSONObject webimHistory(Store store, Req req) throws Exception {
        JSONObject acc = req.account();
        JSONArray countries = jsonArray(req.param("countrycode"));
        String email = req.param("email", "").toLowerCase(Locale.ROOT);
        int attach = req.intParam("hasattachment", -1);
        int page = Math.max(1, req.intParam("page", 1));
        List<JSONObject> matches = new ArrayList<>();
        JSONObject countryInfos = new JSONObject();
        JSONArray t = store.table("webim_history");
        for (int i = 0; i < t.length(); i++) {
            JSONObject o = t.getJSONObject(i);
            if (!acc.optString("id").equals(o.optString("account"))) continue;
            if (!o.optString("countryname").isEmpty()) {
                countryInfos.put(o.optString("countryname"), o.optString("countrycode"));
            }
            if (!email.isEmpty() && !o.optString("sendermail").toLowerCase(Locale.ROOT).contains(email)) continue;
            if (countries != null && countries.length() > 0 && !inArray(countries, o.optString("countrycode"))) continue;
            if (attach != -1 && attach != o.optInt("hasattachment")) continue;
            matches.add(o);
        }
        matches.sort((a, b) -> b.optString("lasttime").compareTo(a.optString("lasttime")));
        JSONArray rows = new JSONArray();
        for (int i = (page - 1) * PAGE; i < matches.size() && i < page * PAGE; i++) {
            JSONObject o = matches.get(i);
            JSONArray msgs = o.optJSONArray("messages");
            JSONObject last = msgs == null || msgs.length() == 0 ? new JSONObject() : msgs.getJSONObject(msgs.length() - 1);
            rows.put(new JSONObject().put("id", o.optString("id")).put("sendername", o.optString("sendername"))
                    .put("sendermail", o.optString("sendermail")).put("lasttime", o.optString("lasttime"))
                    .put("message", new JSONObject().put("type", last.optString("type", "1")).put("content", last.optString("content")))
                    .put("countryname", o.optString("countryname")).put("ismobile", o.optString("ismobile", "0"))
                    .put("hasattachment", String.valueOf(o.optInt("hasattachment"))));
        }
        return Store.ok(new JSONObject().put("webimlist", rows).put("country_infos", countryInfos));
    }

    /** webimdetail: one visitor's details, messages and the product page the chat started from. */
    private static JSONObject webimDetail(BackendServer s, Req req) throws Exception {
        JSONObject o = s.store.find("webim_history", "id", req.param("id", ""));
        if (o == null || !req.account().optString("id").equals(o.optString("account"))) {
            return webimFail("记录不存在");
        }
        JSONObject info = new JSONObject().put("sendermail", o.optString("sendermail")).put("sendername", o.optString("sendername"))
                .put("ip", o.optString("ip")).put("senderphone", o.optString("senderphone"))
                .put("message", o.optJSONArray("messages") == null ? new JSONArray() : o.optJSONArray("messages"));
        JSONObject data = new JSONObject().put("inquiry_info", info);
        JSONObject product = o.optJSONObject("product_info");
        if (product != null) {
            String pic = product.optString("pic_url");
            data.put("product_info", new JSONObject().put("name", product.optString("name"))
                    .put("pic_url", pic.startsWith("/") ? "http://127.0.0.1:" + s.port() + pic : pic));
        }
        return Store.ok(data);
    }
}
