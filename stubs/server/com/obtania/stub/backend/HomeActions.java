/*
 * Part of the stand-in backend (see BackendServer): the home actions.
 */
package com.obtania.stub.backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.time.LocalDate;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class HomeActions {

    private HomeActions() {
    }

    static void register(BackendServer s) {
        // ---- start: what MainActivity and FragmentMain ask at start (inquirylist, picturelist and tellinfo are
        // answered by EnquiryActions, PictureActions and VoipActions) ----
        s.on("versioncheck", req -> Store.ok(withBase(s, new JSONObject(s.store.db.optJSONObject("app_version").toString()), "downurl")));
        s.on("getdeviceinfo", req -> {
            JSONObject acc = req.account();
            acc.put("devicebrand", req.param("devicebrand", "0"));
            acc.put("devicetoken", req.param("devicetoken", ""));
            return Store.ok(null);
        });
        s.on("pointinfo", req -> Store.ok(new JSONObject().put("leftpoints", req.account().optString("leftpoints", "0"))));
        s.on("index", req -> index(s, req.account()));
        s.on("operationinfo", req -> operation(s.store, req));
        // ---- end start ----
        // ---- home: notices, service-visit records, the report ----
        s.on("noticelist", req -> noticeList(s.store, req));
        s.on("noticeinfo", req -> noticeInfo(s.store, req));
        s.on("visitlist", req -> visitList(s.store, req.account()));
        s.on("visitdetail", req -> visitDetail(s.store, req));
        s.on("visitconfirm", req -> visitConfirm(s.store, req));
        s.on("report", req -> report(s.store, req.account()));
    }

    /** The base address of this server, for links the app opens. */
    private static String base(BackendServer s) {
        return "http://127.0.0.1:" + s.port();
    }

    private static JSONObject withBase(BackendServer s, JSONObject o, String... keys) throws Exception {
        for (String k : keys) {
            String v = o.optString(k, "");
            if (v.startsWith("/")) {
                o.put(k, base(s) + v);
            }
        }
        return o;
    }

    /** The enquiry summary of the home page and the personal centre, counted from the account's enquiries. */
    static JSONObject inquirySummary(Store store, JSONObject acc) throws Exception {
        int unread = 0, today = 0, week = 0;
        List<JSONObject> list = enquiries(store, acc);
        for (JSONObject o : list) {
            long daysAgo = LocalDate.now().toEpochDay() - date(o.optString("sendtime")).toEpochDay();
            if (o.optInt("isread") == 0) unread++;
            if (daysAgo == 0) today++;
            if (daysAgo >= 1 && daysAgo <= 7) week++;
        }
        return new JSONObject().put("unread", unread).put("today", today).put("total", list.size()).put("week", week);
    }

    /** The seven days before today, oldest first, as MM-dd keys: enquiries sent, or site visitors, on each day. */
    private static JSONObject lastWeek(List<JSONObject> enquiries, List<JSONObject> traffic) throws Exception {
        JSONObject o = new JSONObject();
        LocalDate today = LocalDate.now();
        for (int d = 7; d >= 1; d--) {
            LocalDate day = today.minusDays(d);
            int n = 0;
            for (JSONObject e : enquiries) if (day.equals(date(e.optString("sendtime")))) n++;
            for (JSONObject t : traffic) if (t.optInt("days_ago") == d) n += t.optInt("uv");
            o.put(day.format(DateTimeFormatter.ofPattern("MM-dd")), n);
        }
        return o;
    }

    /** Visitors of the site yesterday, in the last seven days and in all the records. */
    private static JSONObject trafficSummary(Store store, JSONObject acc) throws Exception {
        int yesterday = 0, week = 0, total = 0;
        for (JSONObject t : rows(store, "site_traffic", acc)) {
            int d = t.optInt("days_ago");
            if (d == 1) yesterday += t.optInt("uv");
            if (d >= 1 && d <= 7) week += t.optInt("uv");
            total += t.optInt("uv");
        }
        return new JSONObject().put("yesterday", yesterday).put("week", week).put("total", total);
    }

    /** The handling rates (percent) of the enquiries sent between start_time and end_time (yyyy-MM-dd, inclusive). */
    private static JSONObject operation(Store store, Req req) throws Exception {
        LocalDate start = date(req.param("start_time", "")), end = date(req.param("end_time", ""));
        int n = 0, read = 0, replied = 0, purchase = 0, tagged = 0, inMails = 0, replyMails = 0;
        for (JSONObject o : enquiries(store, req.account())) {
            LocalDate d = date(o.optString("sendtime"));
            if ((start != null && d.isBefore(start)) || (end != null && d.isAfter(end))) continue;
            n++;
            read += o.optInt("isread");
            purchase += o.optInt("type", 1) == 1 ? 0 : 1;
            tagged += o.optJSONArray("tagids") != null && o.optJSONArray("tagids").length() > 0 ? 1 : 0;
            int replies = 0;
            JSONArray mails = o.optJSONArray("mails");
            for (int i = 0; mails != null && i < mails.length(); i++) {
                if ("1".equals(mails.getJSONObject(i).optString("type"))) inMails++;
                else replies++;
            }
            replyMails += replies;
            replied += replies > 0 ? 1 : 0;
        }
        return Store.ok(new JSONObject().put("view_rate", percent(read, n)).put("reply_rate", percent(replied, n))
                .put("purchase_rate", percent(purchase, n)).put("mail_reply_rate", Math.min(100, percent(replyMails, inMails)))
                .put("tag_rate", percent(tagged, n)));
    }

    private static int percent(int part, int whole) {
        return whole == 0 ? 0 : Math.round(100f * part / whole);
    }

    /** Records points that one of the store's actions spent for the account; the home's points chart counts them. */
    static void spent(Store store, JSONObject acc, Object points) throws Exception {
        store.table("point_spends").put(new JSONObject().put("account", acc.optString("id")).put("points", points)
                .put("time", LocalDate.now() + " " + java.time.LocalTime.now().withNano(0)));
    }

    /** The home page: user, company, summaries, the week's charts, the service team and the latest notices. */
    private static JSONObject index(BackendServer s, JSONObject acc) throws Exception {
        JSONObject home = acc.optJSONObject("home");
        DateTimeFormatter md = DateTimeFormatter.ofPattern("MM-dd");
        LocalDate today = LocalDate.now();
        JSONObject data = new JSONObject();
        data.put("user", acc.optJSONObject("user"));
        data.put("company", withBase(s, new JSONObject(acc.optJSONObject("company").toString()), "mobile_url", "logo_url"));
        data.put("summary", new JSONObject().put("inquiry_summary", inquirySummary(s.store, acc))
                .put("traffic_summary", trafficSummary(s.store, acc)));
        data.put("report", new JSONObject()
                .put("trafficstarttime", today.minusDays(7).toString())
                .put("trafficendtime", today.minusDays(1).toString())
                .put("inquiry", lastWeek(enquiries(s.store, acc), new ArrayList<>()))
                .put("traffic", lastWeek(new ArrayList<>(), rows(s.store, "site_traffic", acc))));
        if (home.optJSONObject("service") != null) {
            data.put("service", home.optJSONObject("service"));
        }
        // the points the account's actions spent on each day of last week, like the other charts
        JSONObject points = new JSONObject();
        int consumed = 0;
        List<JSONObject> spends = rows(s.store, "point_spends", acc);
        for (int d = 7; d >= 1; d--) {
            LocalDate day = today.minusDays(d);
            int n = 0;
            for (JSONObject o : spends) if (day.equals(date(o.optString("time")))) n += o.optInt("points");
            points.put(day.format(md), n);
            consumed += n;
        }
        data.put("pointconsume", points);
        data.put("consumesumpoints", consumed);
        List<JSONObject> notices = new ArrayList<>();
        JSONArray table = s.store.table("notices");
        for (int i = 0; i < table.length(); i++) notices.add(table.getJSONObject(i));
        notices.sort((a, b) -> b.optString("pubtime").compareTo(a.optString("pubtime")));  // the newest three
        JSONArray latest = new JSONArray();
        for (JSONObject n : notices.subList(0, Math.min(3, notices.size()))) {
            latest.put(new JSONObject().put("id", n.opt("id")).put("type", n.opt("type")).put("subject", n.opt("subject")));
        }
        data.put("message", latest);
        data.put("message_type", s.store.table("notice_types"));
        data.put("visit_un_confirm", unconfirmedVisits(s.store, acc));
        return Store.ok(data);
    }

    // ---- home ----

    private static boolean owns(JSONObject acc, JSONObject o) {
        return o != null && acc.optString("id").equals(o.optString("account"));
    }

    /** Notices of one type (all when no type is given), as NoticeListActivity reads them. */
    private static JSONObject noticeList(Store store, Req req) throws Exception {
        String type = req.param("type", "");
        JSONArray list = new JSONArray();
        JSONArray t = store.table("notices");
        for (int i = 0; i < t.length(); i++) {
            JSONObject n = t.getJSONObject(i);
            if (type.isEmpty() || type.equals(n.optString("type"))) {
                list.put(new JSONObject().put("id", n.opt("id")).put("type", n.opt("type"))
                        .put("subject", n.opt("subject")).put("pubtime", n.opt("pubtime")));
            }
        }
        return Store.ok(new JSONObject().put("message", list));
    }

    /** One notice's body (HTML) under data.message. */
    private static JSONObject noticeInfo(Store store, Req req) throws Exception {
        JSONObject n = store.find("notices", "id", req.param("id", ""));
        if (n == null) {
            return Store.fail(1, "该通告不存在");
        }
        return Store.ok(new JSONObject().put("message", n.optString("message")).put("subject", n.optString("subject"))
                .put("pubtime", n.optString("pubtime")));
    }

    private static boolean confirmed(JSONObject visit) {
        return visit.optInt("status") == 1;
    }

    /** A confirmed visit's status starts with 已, as the app tests it. */
    private static String statusName(JSONObject visit) {
        return confirmed(visit) ? "已确认" : "待确认";
    }

    /** The account's service visits, newest first. */
    private static List<JSONObject> visits(Store store, JSONObject acc) {
        List<JSONObject> list = new ArrayList<>();
        JSONArray t = store.table("service_visits");
        for (int i = 0; i < t.length(); i++) {
            if (owns(acc, t.optJSONObject(i))) list.add(t.optJSONObject(i));
        }
        list.sort((a, b) -> b.optString("service_time").compareTo(a.optString("service_time")));
        return list;
    }

    static int unconfirmedVisits(Store store, JSONObject acc) {
        int n = 0;
        for (JSONObject v : visits(store, acc)) {
            if (!confirmed(v)) n++;
        }
        return n;
    }

    private static JSONObject visitList(Store store, JSONObject acc) throws Exception {
        JSONArray list = new JSONArray();
        for (JSONObject v : visits(store, acc)) {
            list.put(new JSONObject().put("vid", v.optLong("vid")).put("service_time", v.optString("service_time"))
                    .put("service_uid_name", v.optString("service_uid_name"))
                    .put("service_content", v.optString("service_content")).put("status_name", statusName(v)));
        }
        return Store.ok(new JSONObject().put("visit_list", list));
    }

    private static JSONObject ownVisit(Store store, Req req) {
        JSONObject v = store.find("service_visits", "vid", req.param("vid", ""));
        return owns(req.account(), v) ? v : null;
    }

    private static JSONObject visitDetail(Store store, Req req) throws Exception {
        JSONObject v = ownVisit(store, req);
        if (v == null) {
            return Store.fail(1, "该服务记录不存在");
        }
        JSONObject info = new JSONObject().put("vid", v.optLong("vid")).put("status_name", statusName(v));
        for (String k : new String[]{"service_time", "service_uid_name", "service_content", "details_content", "remind_content"}) {
            info.put(k, v.optString(k));
        }
        info.put("edit", 1).put("score_list", store.db.optJSONArray("visit_scores"));
        if (confirmed(v)) {
            info.put("score", v.opt("score")).put("score_content", v.optString("score_content"));
        }
        return Store.ok(new JSONObject().put("visit_info", info));
    }

    /** Confirms a visit with a score from the score list and a remark of at most 200 characters. */
    private static JSONObject visitConfirm(Store store, Req req) throws Exception {
        synchronized (store) {
            JSONObject v = ownVisit(store, req);
            if (v == null) {
                return Store.fail(1, "该服务记录不存在");
            }
            if (confirmed(v)) {
                return Store.fail(2, "该服务记录已确认");
            }
            String score = req.param("score", "").trim();
            JSONArray scores = store.db.optJSONArray("visit_scores");
            boolean known = false;
            for (int i = 0; scores != null && i < scores.length(); i++) {
                known |= score.equals(scores.optString(i));
            }
            if (!known) {
                return Store.fail(3, "请选择服务评分");
            }
            String remark = req.param("score_content", "");
            if (remark.length() > 200) {
                return Store.fail(4, "评价内容不能超过200字");
            }
            v.put("status", 1).put("score", Integer.parseInt(score)).put("score_content", remark)
                    .put("confirm_time", LocalDate.now().toString());
            return Store.ok(new JSONObject().put("vid", v.optLong("vid")).put("status_name", statusName(v)));
        }
    }

    // ---- the report: figures computed from the account's enquiries, site traffic and products ----

    private static final int REPORT_MONTHS = 6;

    private static List<YearMonth> reportMonths() {
        List<YearMonth> months = new ArrayList<>();
        for (int i = REPORT_MONTHS - 1; i >= 0; i--) months.add(YearMonth.now().minusMonths(i));
        return months;
    }

    private static LocalDate date(String text) {
        try {
            return LocalDate.parse(text.trim().substring(0, 10));
        } catch (Exception e) {
            return null;
        }
    }

    /** The account's enquiries (trash left out) with a readable send date. */
    private static List<JSONObject> enquiries(Store store, JSONObject acc) {
        List<JSONObject> list = new ArrayList<>();
        JSONArray t = store.table("inquiries");
        for (int i = 0; i < t.length(); i++) {
            JSONObject o = t.optJSONObject(i);
            if (owns(acc, o) && o.optInt("trash") == 0 && date(o.optString("sendtime")) != null) list.add(o);
        }
        return list;
    }

    private static List<JSONObject> rows(Store store, String table, JSONObject acc) {
        List<JSONObject> list = new ArrayList<>();
        JSONArray t = store.table(table);
        for (int i = 0; i < t.length(); i++) {
            if (owns(acc, t.optJSONObject(i))) list.add(t.optJSONObject(i));
        }
        return list;
    }

    /** [[name, percent], ...] of the counts, largest first; null when there is nothing to count. */
    private static Object shares(Map<String, Integer> counts) throws Exception {
        int total = 0;
        for (int c : counts.values()) total += c;
        if (total == 0) return JSONObject.NULL;
        List<Map.Entry<String, Integer>> list = new ArrayList<>(counts.entrySet());
        list.sort((a, b) -> b.getValue() - a.getValue());
        JSONArray out = new JSONArray();
        for (Map.Entry<String, Integer> e : list) {
            out.put(new JSONArray().put(e.getKey()).put(Math.round(1000.0 * e.getValue() / total) / 10.0));
        }
        return out;
    }

    private static JSONObject report(Store store, JSONObject acc) throws Exception {
        LocalDate today = LocalDate.now();
        List<YearMonth> months = reportMonths();
        JSONArray monthNames = new JSONArray();
        for (YearMonth m : months) monthNames.put(m.toString());
        List<JSONObject> enquiries = enquiries(store, acc);
        List<JSONObject> traffic = rows(store, "site_traffic", acc);

        // per month
        JSONArray inquiryNum = new JSONArray(), buyers = new JSONArray(), uvAll = new JSONArray(), uvForeign = new JSONArray();
        Map<String, Integer> areas = new LinkedHashMap<>(), cates = new LinkedHashMap<>(), stars = new LinkedHashMap<>();
        for (YearMonth m : months) {
            int n = 0;
            Set<String> mails = new HashSet<>();
            for (JSONObject e : enquiries) {
                if (!m.equals(YearMonth.from(date(e.optString("sendtime"))))) continue;
                n++;
                mails.add(e.optString("sendermail").toLowerCase());
                areas.merge(e.optString("sendercountry", "未知").isEmpty() ? "未知" : e.optString("sendercountry", "未知"), 1, Integer::sum);
                String cate = e.optString("category", "");
                cates.merge(cate.isEmpty() ? (e.optInt("type", 1) == 1 ? "询盘" : "采购需求") : cate, 1, Integer::sum);
                int star = Math.max(1, Math.min(5, e.optInt("star", 1)));
                stars.merge(star + "星", 1, Integer::sum);
            }
            inquiryNum.put(n);
            buyers.put(mails.size());
            int all = 0, foreign = 0;
            for (JSONObject t : traffic) {
                if (m.equals(YearMonth.from(today.minusDays(t.optInt("days_ago"))))) {
                    all += t.optInt("uv");
                    foreign += t.optInt("foreign");
                }
            }
            uvAll.put(all);
            uvForeign.put(foreign);
        }
        JSONArray cateNames = new JSONArray(), cateCounts = new JSONArray();
        for (Map.Entry<String, Integer> e : cates.entrySet()) {
            cateNames.put(e.getKey());
            cateCounts.put(e.getValue());
        }

        // products: how many exist at each month's end, their detail level and photos, and how many changed that month
        List<JSONObject> products = rows(store, "site_products", acc);
        JSONArray productNum = new JSONArray(), detail = new JSONArray(), photos = new JSONArray(), updates = new JSONArray();
        for (YearMonth m : months) {
            LocalDate end = m.atEndOfMonth().isAfter(today) ? today : m.atEndOfMonth();
            int n = 0, levels = 0, pics = 0, changed = 0;
            for (JSONObject p : products) {
                LocalDate added = today.minusDays(p.optInt("added_days_ago"));
                LocalDate updated = today.minusDays(p.optInt("updated_days_ago"));
                if (!added.isAfter(end)) {
                    n++;
                    levels += p.optInt("detail_level");
                    pics += p.optInt("photos");
                }
                if (m.equals(YearMonth.from(added)) || m.equals(YearMonth.from(updated))) changed++;
            }
            productNum.put(n);
            detail.put(n == 0 ? 0 : Math.round(10.0 * levels / n) / 10.0);
            photos.put(pics);
            updates.put(changed);
        }

        JSONObject month = new JSONObject()
                .put("inquiry_month", new JSONObject().put("inquiry_num_categories", monthNames).put("inquiry_num_series", inquiryNum))
                .put("inquiry_area", new JSONObject().put("inquiry_area_series", shares(areas)))
                .put("buyer_month", new JSONObject().put("inquiry_buyer_categories", monthNames).put("inquiry_buyer_series", buyers))
                .put("uv_month", new JSONObject().put("traffic_categories", monthNames).put("traffic_series", new JSONArray()
                        .put(new JSONObject().put("name", "全部访客").put("data", uvAll))
                        .put(new JSONObject().put("name", "国外访客").put("data", uvForeign))))
                .put("inquiry_cate", new JSONObject().put("inquiry_cate_categories", cateNames).put("inquiry_cate_series", cateCounts))
                .put("inquiry_star", new JSONObject().put("inquiry_star_series", shares(stars)))
                .put("product_add", new JSONObject().put("site_content_num_categories", monthNames).put("site_content_num_series", productNum))
                .put("product_remark", new JSONObject().put("site_detail_level_categories", monthNames).put("site_detail_level_series", detail))
                .put("product_picture", new JSONObject().put("site_photo_num_categories", monthNames).put("site_photo_num_series", photos))
                .put("product_update", new JSONObject().put("site_content_update_categories", monthNames).put("site_content_update_series", updates));
        JSONObject week = new JSONObject().put("inquiry", lastWeek(enquiries, new ArrayList<>()))
                .put("traffic", lastWeek(new ArrayList<>(), traffic));
        return Store.ok(new JSONObject().put("week", week).put("month", month));
    }
}
