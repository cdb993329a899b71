/*
 * Part of the stand-in backend (see BackendServer): the live selling actions.
 * A company's (account cid) lives (table lives: id, cid, name, status 0 waiting / 1 live / 2 ended, img_first,
 * img_cover, plan_time, start_time, end_time, views, ups, products = JSON text of [{pid, ...}], stream_key),
 * product categories (live_categories: id, cid, name) and products (live_products: id, cid, category_id, name,
 * image). The live calls post JSON and are keyed by cid; livecid and liveproducts take the token. A live starts
 * with plan_time from now to five days ahead and 1 to 100 of the company's products; only a waiting live may be
 * adjusted. livestart hands out the stream server (/live/ingest here) and key; the broadcaster's heartbeats on
 * /live/ingest put the live on air, and answer an error once it has ended (liveend, from the app or the PC).
 * Answers carry "servertime" (seconds) so the app knows the server clock; a picture stored as a path ("/uploads/..")
 * is answered as its address on this server.
 */
package com.obtania.stub.backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

final class LiveActions {

    static final int MAX_PRODUCTS = 100;
    static final long START_WINDOW_MS = 5L * 24 * 3600 * 1000;

    private LiveActions() {
    }

    static void register(BackendServer s) {
        Store st = s.store;
        s.on("livecid", req -> ok(new JSONObject().put("cid", req.account().optLong("cid", -1))));
        s.onOpen("livelist", req -> {
            long cid = cid(st, req);
            if (cid <= 0) return noCompany();
            JSONArray list = new JSONArray();
            for (JSONObject live : lives(st, cid)) {
                if (2 != live.optInt("status")) list.put(view(s, live));
            }
            return ok(new JSONObject().put("list", list));
        });
        s.onOpen("livehistory", req -> {
            long cid = cid(st, req);
            if (cid <= 0) return noCompany();
            int page = Math.max(1, req.intParam("page", 1));
            int size = Math.max(1, req.intParam("pagesize", 10));
            List<JSONObject> ended = new ArrayList<>();
            for (JSONObject live : lives(st, cid)) {
                if (2 == live.optInt("status")) ended.add(live);
            }
            ended.sort((a, b) -> b.optString("end_time").compareTo(a.optString("end_time")));
            JSONArray list = new JSONArray();
            for (int i = (page - 1) * size; i < Math.min(ended.size(), page * size); i++) list.put(view(s, ended.get(i)));
            return ok(new JSONObject().put("list", list).put("page", page).put("count", ended.size()));
        });
        s.onOpen("livedelete", req -> {
            long cid = cid(st, req);
            if (cid <= 0) return noCompany();
            synchronized (st) {
                JSONObject live = live(st, cid, req.param("id"));
                if (live == null) return Store.fail(1, "直播不存在");
                if (1 == live.optInt("status")) return Store.fail(2, "直播进行中，不能删除");
                st.remove("lives", "id", live.optString("id"));
            }
            return ok(null);
        });
        s.onOpen("livecreate", req -> {
            long cid = cid(st, req);
            if (cid <= 0) return noCompany();
            synchronized (st) {
                String error = check(st, cid, req);
                if (error != null) return Store.fail(1, error);
                JSONObject live = new JSONObject().put("id", String.valueOf(st.newId())).put("cid", cid).put("status", 0)
                        .put("views", 0).put("ups", 0);
                fill(live, req);
                st.table("lives").put(live);
                return ok(view(s, live));
            }
        });
        s.onOpen("liveadjust", req -> {
            long cid = cid(st, req);
            if (cid <= 0) return noCompany();
            synchronized (st) {
                JSONObject live = live(st, cid, req.param("id"));
                if (live == null) return Store.fail(1, "直播不存在");
                if (0 != live.optInt("status")) return Store.fail(2, "只能调整待开始的直播");
                String error = check(st, cid, req);
                if (error != null) return Store.fail(1, error);
                fill(live, req);
                return ok(view(s, live));
            }
        });
        s.onOpen("livestart", req -> {
            long cid = cid(st, req);
            if (cid <= 0) return noCompany();
            synchronized (st) {
                JSONObject live = live(st, cid, req.param("id"));
                if (live == null) return Store.fail(1, "直播不存在");
                if (2 == live.optInt("status")) return Store.fail(2, "直播已结束");
                if (live.optString("stream_key").isEmpty()) live.put("stream_key", "sk_" + Store.newToken());
                return ok(new JSONObject().put("id", live.optString("id"))
                        .put("stream_server", "http://127.0.0.1:" + s.port() + "/live/ingest")
                        .put("stream_key", live.optString("stream_key"))
                        .put("view_playback_url", watchUrl(s, live)));
            }
        });
        s.onOpen("liveend", req -> {
            long cid = cid(st, req);
            if (cid <= 0) return noCompany();
            synchronized (st) {
                JSONObject live = live(st, cid, req.param("id"));
                if (live == null) return Store.fail(1, "直播不存在");
                if (0 == live.optInt("status")) return Store.fail(2, "直播尚未开始");
                if (1 == live.optInt("status")) live.put("status", 2).put("end_time", now());
                return ok(view(s, live));
            }
        });
        s.onOpen("/live/ingest", req -> {
            synchronized (st) {
                String key = req.param("key", "");
                JSONObject live = key.isEmpty() ? null : st.find("lives", "stream_key", key);
                if (live == null) return Store.fail(404, "stream key not found");
                if (2 == live.optInt("status")) return Store.fail(1, "stream closed by server");
                if (0 == live.optInt("status")) live.put("status", 1).put("start_time", now());
                return ok(null);
            }
        });
        s.on("liveproducts", req -> {
            long cid = req.account().optLong("cid", -1);
            String keyword = req.param("keyword", "").toLowerCase(Locale.ROOT);
            String category = req.param("category_id", "");
            JSONArray categories = new JSONArray();
            JSONArray products = new JSONArray();
            synchronized (st) {
                JSONArray t = st.table("live_categories");
                for (int i = 0; i < t.length(); i++) {
                    JSONObject c = t.optJSONObject(i);
                    if (c != null && cid == c.optLong("cid")) {
                        categories.put(new JSONObject().put("id", c.optLong("id")).put("name", c.optString("name")));
                    }
                }
                t = st.table("live_products");
                for (int i = 0; i < t.length(); i++) {
                    JSONObject p = t.optJSONObject(i);
                    if (p == null || cid != p.optLong("cid")) continue;
                    if (!category.isEmpty() && !category.equals(p.optString("category_id"))) continue;
                    if (!keyword.isEmpty() && !p.optString("name").toLowerCase(Locale.ROOT).contains(keyword)) continue;
                    products.put(new JSONObject().put("id", p.optLong("id")).put("category_id", p.optLong("category_id"))
                            .put("name", p.optString("name")).put("image", p.optString("image")));
                }
            }
            return ok(new JSONObject().put("categories", categories).put("products", products));
        });
        s.on("liveimg", req -> {
            byte[] bytes = req.files.get("file");
            if (bytes == null || bytes.length == 0) return Store.fail(1, "请选择图片");
            String name = req.fileNames.get("file");
            String ext = name != null && name.lastIndexOf('.') > 0 ? name.substring(name.lastIndexOf('.')) : ".jpg";
            JSONObject acc = req.account();
            File dir = PictureActions.dir(acc);
            dir.mkdirs();
            String file = "live_" + st.newId() + ext;
            Files.write(new File(dir, file).toPath(), bytes);
            return ok(new JSONObject().put("url", "http://127.0.0.1:" + s.port() + "/uploads/" + acc.optString("id") + "/" + file));
        });
        s.on("AddWatchPage", req -> {
            JSONObject acc = req.account();
            JSONObject note = new JSONObject().put("account", acc.optString("id")).put("cid", acc.optLong("cid")).put("time", now());
            synchronized (st) {
                st.table("live_watch_pages").put(note);
            }
            return ok(note);
        });
    }

    /** The company of a live call, or -1 when the cid is no known company. */
    private static long cid(Store st, Req req) {
        long cid;
        try {
            cid = Long.parseLong(req.param("cid", "-1"));
        } catch (NumberFormatException e) {
            return -1;
        }
        return st.find("accounts", "cid", cid) == null ? -1 : cid;
    }

    private static JSONObject noCompany() {
        return Store.fail(1, "公司不存在或未开通直播");
    }

    private static List<JSONObject> lives(Store st, long cid) {
        List<JSONObject> out = new ArrayList<>();
        synchronized (st) {
            JSONArray t = st.table("lives");
            for (int i = 0; i < t.length(); i++) {
                JSONObject live = t.optJSONObject(i);
                if (live != null && cid == live.optLong("cid")) out.add(live);
            }
        }
        out.sort((a, b) -> a.optString("plan_time").compareTo(b.optString("plan_time")));
        return out;
    }

    private static JSONObject live(Store st, long cid, String id) {
        JSONObject live = id == null ? null : st.find("lives", "id", id);
        return live != null && cid == live.optLong("cid") ? live : null;
    }

    /** Null when name, pictures, start time and products of a create/adjust are acceptable. */
    private static String check(Store st, long cid, Req req) {
        if (req.param("name", "").trim().isEmpty()) return "请输入直播名称";
        if (!req.param("img_first", "").startsWith("http")) return "请上传直播头图";
        if (!req.param("img_cover", "").startsWith("http")) return "请上传直播封面";
        Date plan;
        try {
            plan = format().parse(req.param("plan_time", ""));
        } catch (Exception e) {
            return "开始时间格式错误";
        }
        long now = System.currentTimeMillis();
        if (plan.getTime() < now - 2 * 60 * 1000L || plan.getTime() > now + START_WINDOW_MS + 60 * 1000L) {
            return "开始时间须在当前时间至5天内";
        }
        JSONArray products = req.json.optJSONArray("products");
        if (products == null || products.length() == 0) return "请选择要直播的产品";
        if (products.length() > MAX_PRODUCTS) return "最多只能选择" + MAX_PRODUCTS + "个产品";
        for (int i = 0; i < products.length(); i++) {
            JSONObject p = products.optJSONObject(i);
            JSONObject known = p == null ? null : st.find("live_products", "id", p.optLong("pid"));
            if (known == null || cid != known.optLong("cid")) return "产品不存在: " + (p == null ? "" : p.optLong("pid"));
        }
        return null;
    }

    private static void fill(JSONObject live, Req req) throws Exception {
        live.put("name", req.param("name").trim())
                .put("img_first", req.param("img_first"))
                .put("img_cover", req.param("img_cover"))
                .put("plan_time", req.param("plan_time"))
                .put("products", req.json.optJSONArray("products").toString());
    }

    private static JSONObject view(BackendServer s, JSONObject live) throws Exception {
        JSONObject v = new JSONObject(live.toString());
        v.remove("stream_key");
        for (String key : new String[]{"img_first", "img_cover"}) {
            if (v.optString(key).startsWith("/")) v.put(key, "http://127.0.0.1:" + s.port() + v.optString(key));
        }
        v.put("view_playback_url", watchUrl(s, live));
        return v;
    }

    private static String watchUrl(BackendServer s, JSONObject live) {
        return "http://127.0.0.1:" + s.port() + "/live/watch?id=" + live.optString("id");
    }

    private static JSONObject ok(Object data) throws Exception {
        return Store.ok(data).put("servertime", System.currentTimeMillis() / 1000);
    }

    private static SimpleDateFormat format() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
    }

    private static String now() {
        return format().format(new Date());
    }
}
