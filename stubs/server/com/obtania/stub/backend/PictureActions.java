/*
 * Part of the stand-in backend (see BackendServer): the picture actions.
 * Each account's pictures (table pictures: id, account, picname, pcid = group id or "0" for none, isused "0"/"1",
 * addtime, file) and groups (table picture_centers: id, account, name). picturelist pages them newest first
 * (PAGE_SIZE a page) by group and used/unused, with the account's totals and groups; picturedelete and
 * picturechange take the ids comma-joined in picids[]; pictureupload stores the multipart file "Filedata" in
 * <maoyt.stubfiles>/<account id>/ and adds it, ungrouped and unused.
 */
package com.obtania.stub.backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

final class PictureActions {

    static final int PAGE_SIZE = 20;

    private PictureActions() {
    }

    static void register(BackendServer s) {
        Store st = s.store;
        s.on("picturelist", req -> {
            JSONObject acc = req.account();
            String id = acc.optString("id");
            String pcid = req.param("pcid");
            String status = req.param("status", "-1");
            int page = Math.max(1, req.intParam("page", 1));
            JSONArray pictures = new JSONArray();
            JSONArray groups = new JSONArray();
            int total = 0, unused = 0, matching = 0;
            synchronized (st) {
                JSONArray t = st.table("pictures");
                for (int i = t.length() - 1; i >= 0; i--) {
                    JSONObject p = t.optJSONObject(i);
                    if (p == null || !id.equals(p.optString("account"))) {
                        continue;
                    }
                    total++;
                    if (!"1".equals(p.optString("isused"))) {
                        unused++;
                    }
                    if ((pcid == null || pcid.equals(p.optString("pcid", "0")))
                            && ("-1".equals(status) || status.equals(p.optString("isused", "0")))) {
                        if (matching >= (page - 1) * PAGE_SIZE && matching < page * PAGE_SIZE) {
                            pictures.put(view(s, p));
                        }
                        matching++;
                    }
                }
                JSONArray c = st.table("picture_centers");
                for (int i = 0; i < c.length(); i++) {
                    JSONObject g = c.optJSONObject(i);
                    if (g != null && id.equals(g.optString("account"))) {
                        groups.put(new JSONObject().put("id", g.optString("id")).put("name", g.optString("name")));
                    }
                }
            }
            return Store.ok(new JSONObject().put("pictures", pictures).put("picture_centers", groups)
                    .put("total", String.valueOf(total)).put("total_unused", String.valueOf(unused))
                    .put("count", matching).put("page", page));
        });
        s.on("picturedelete", req -> {
            JSONObject acc = req.account();
            int deleted = 0;
            synchronized (st) {
                for (JSONObject p : mine(st, acc, req.param("picids[]", ""))) {
                    JSONArray t = st.table("pictures");
                    t.remove(indexOf(t, p));
                    if (!p.optString("file").isEmpty()) {
                        Files.deleteIfExists(new File(dir(acc), p.optString("file")).toPath());
                    }
                    deleted++;
                }
            }
            return deleted == 0 ? Store.fail(1, "请选择要删除的图片") : Store.ok(new JSONObject().put("deleted", deleted));
        });
        s.on("picturechange", req -> {
            JSONObject acc = req.account();
            String pcid = req.param("pcid", "");
            synchronized (st) {
                JSONObject group = st.find("picture_centers", "id", pcid);
                if (!"0".equals(pcid) && (group == null || !acc.optString("id").equals(group.optString("account")))) {
                    return Store.fail(1, "分组不存在");
                }
                List<JSONObject> moved = mine(st, acc, req.param("picids[]", ""));
                if (moved.isEmpty()) {
                    return Store.fail(1, "请选择要调整分组的图片");
                }
                for (JSONObject p : moved) {
                    p.put("pcid", pcid);
                }
                return Store.ok(new JSONObject().put("changed", moved.size()));
            }
        });
        s.on("pictureupload", req -> {
            JSONObject acc = req.account();
            byte[] bytes = req.files.get("Filedata");
            if (bytes == null || bytes.length == 0) {
                return Store.fail(1, "请选择要上传的图片");
            }
            String name = new File(req.fileNames.get("Filedata")).getName();
            if (name.isEmpty()) {
                name = "picture";
            }
            synchronized (st) {
                int pid = st.newId();
                String file = pid + "-" + name.replaceAll("[^\\w.-]", "_");
                File d = dir(acc);
                d.mkdirs();
                Files.write(new File(d, file).toPath(), bytes);
                JSONObject p = new JSONObject().put("id", String.valueOf(pid)).put("account", acc.optString("id"))
                        .put("picname", name).put("pcid", "0").put("isused", "0")
                        .put("addtime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date()))
                        .put("file", file);
                st.table("pictures").put(p);
                return Store.ok(view(s, p));
            }
        });
    }

    /** Where the account's uploaded files are kept. */
    static File dir(JSONObject acc) {
        return new File(System.getProperty("maoyt.stubfiles", "target/stub-uploads"), acc.optString("id"));
    }

    /** The picture as the app reads it, with the addresses of its file. */
    private static JSONObject view(BackendServer s, JSONObject p) throws Exception {
        String url = "http://127.0.0.1:" + s.port() + "/uploads/" + p.optString("account") + "/" + p.optString("file");
        return new JSONObject().put("id", p.optString("id")).put("picname", p.optString("picname"))
                .put("pcid", p.optString("pcid", "0")).put("isused", p.optString("isused", "0"))
                .put("addtime", p.optString("addtime")).put("picurl_d", url).put("picurl_l", url);
    }

    /** The account's pictures among the comma-joined ids. */
    private static List<JSONObject> mine(Store st, JSONObject acc, String ids) {
        List<String> wanted = Arrays.asList(ids.split("\\s*,\\s*"));
        List<JSONObject> found = new ArrayList<>();
        JSONArray t = st.table("pictures");
        for (int i = 0; i < t.length(); i++) {
            JSONObject p = t.optJSONObject(i);
            if (p != null && acc.optString("id").equals(p.optString("account")) && wanted.contains(p.optString("id"))) {
                found.add(p);
            }
        }
        return found;
    }

    private static int indexOf(JSONArray t, JSONObject o) {
        for (int i = 0; i < t.length(); i++) {
            if (t.opt(i) == o) {
                return i;
            }
        }
        return -1;
    }
}
