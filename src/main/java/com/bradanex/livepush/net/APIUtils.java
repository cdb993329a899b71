/*
 * Builds each service request and runs it on a shared daemon thread pool over HttpURLConnection,
 * then parses the JSON answers into beans. Control runs call or uploadFile, then run, then
 * execute. execute writes a JSON body, a multipart file or no body, turns codes outside 2xx into
 * IOException, and records the server clock offset from each successful body. The parsing helpers
 * built on checkOK and dataOf turn an error answer into null, -1, an error text or placeholder
 * rows rather than an exception. The executor and the volatile offset are the only state shared
 * across calls.
 */
package com.bradanex.livepush.net;

import com.bradanex.livepush.bean.CreateLiveBean;
import com.bradanex.livepush.bean.LiveBean;
import com.bradanex.livepush.bean.ProductBean;
import com.bradanex.livepush.bean.ProductCategoryBean;
import com.bradanex.livepush.bean.StartLivePushBean;
import com.obtania.maoyt.util.StringUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The live service calls. Every answer is {@code {result, message, data}} with result 0 for
 * success. A request runs on a worker thread: onStart runs on the caller's thread first, then
 * onResponse or onError and at last onFinally are handed to callback.post, which puts them on the
 * screen's thread.
 */
public class APIUtils {

    /** The live service lives on the app's backend, so it takes the app's one address setting. */
    private static final String BASE_URL = StringUtil.BASE_URL;

    /**
     * Page length sent with every history request.
     */
    private static final int PAGE_SIZE = 10;

    /**
     * A cached pool makes one thread per concurrent request and reuses idle ones; daemon threads
     * do not keep the process alive.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "livepush-net");
        t.setDaemon(true);
        return t;
    });

    /** Seconds the server clock is ahead of this device, from the last answer that told it. */
    private static volatile long timeOffset = 0;

    // ------------------------------------------------------------------ company id

    public static void getCid(String token, NetCallback callback) {
        // A GET request, so the token goes in the query string, encoded by encode, which turns
        // null into an empty value.
        call(new Request(false, BASE_URL + "livecid&token=" + encode(token)), callback);
    }

    /** The company id of a getCid answer, or -1 when the answer is an error. */
    public static long extractCid(String result) {
        JSONObject data = dataOf(result);
        // A success whose data lacks cid also gives -1, through optLong's fallback.
        return null == data ? -1 : data.optLong("cid", -1);
    }

    // ------------------------------------------------------------------ lives

    public static void getLiveList(long cid, NetCallback callback) {
        call(jsonPost("livelist").addJson("cid", cid), callback);
    }

    /** One page (from 1) of ended lives, newest first. */
    public static void getLiveHistoryList(long cid, int pageNum, NetCallback callback) {
        // The page number is passed as given; only the page size is fixed.
        call(jsonPost("livehistory").addJson("cid", cid).addJson("page", pageNum)
                .addJson("pagesize", PAGE_SIZE), callback);
    }

    public static void deleteLive(long cid, LiveBean bean, NetCallback callback) {
        // Only the live's id is sent, so bean must not be null.
        call(jsonPost("livedelete").addJson("cid", cid).addJson("id", bean.id), callback);
    }

    public static void createLivePush(CreateLiveBean bean, NetCallback callback) {
        call(liveBody(jsonPost("livecreate"), bean), callback);
    }

    /** Replaces name, pictures, start time and products of a waiting live. */
    public static void adjustLive(CreateLiveBean bean, NetCallback callback) {
        // Same body as create, plus the id that picks which live to change.
        call(liveBody(jsonPost("liveadjust"), bean).addJson("id", bean.id), callback);
    }

    /** Asks for the stream server and key of a live; the push screen starts streaming with them. */
    public static void startLivePush(long cid, long liveId, NetCallback callback) {
        call(jsonPost("livestart").addJson("cid", cid).addJson("id", liveId), callback);
    }

    /** Ends a live: it moves to the history. */
    public static void endLivePush(long cid, long liveId, NetCallback callback) {
        call(jsonPost("liveend").addJson("cid", cid).addJson("id", liveId), callback);
    }

    /** The stream server and key of a startLivePush answer, or null when it has none. */
    public static StartLivePushBean extractStartLivePush(String result) {
        JSONObject data = dataOf(result);
        if (null == data) return null;
        StartLivePushBean bean = new StartLivePushBean();
        bean.pushServerUrl = data.optString("stream_server", "");
        bean.pushKey = data.optString("stream_key", "");
        // Both values must be non-empty, so the push screen never gets only half of the details.
        if (bean.pushServerUrl.length() <= 0 || bean.pushKey.length() <= 0) return null;
        return bean;
    }

    private static Request liveBody(Request request, CreateLiveBean bean) {
        JSONArray products = new JSONArray();
        // The loop follows productIdList, and productDetails is matched by index and may be
        // shorter. For example, 3 ids and 2 details give a third entry that holds only pid.
        for (int i = 0; i < bean.productIdList.size(); i++) {
            JSONObject detail = null;
            Object tag = i < bean.productDetails.size() ? bean.productDetails.get(i) : null;
            try {
                // The detail is the JSON text made in extractProductList. Text that does not parse
                // leaves detail null, and it is replaced by an empty object below.
                if (null != tag) detail = new JSONObject(tag.toString());
            } catch (Exception ignored) {
            }
            try {
                if (null == detail) detail = new JSONObject();
                // pid is written last, so it overrides any pid already in the detail text.
                detail.put("pid", bean.productIdList.get(i));
            } catch (Exception ignored) {
            }
            products.put(detail);
        }
        return request.addJson("cid", bean.cid)
                .addJson("name", bean.name)
                .addJson("img_first", bean.image1)
                .addJson("img_cover", bean.image2)
                .addJson("plan_time", bean.getTimeStr())
                .addJson("products", products);
    }

    /** Null when the answer is a success, else the text to show. */
    public static String checkOK(String result) {
        try {
            JSONObject json = new JSONObject(result);
            // A missing or non-numeric result reads as -1, so it counts as an error.
            int code = json.optInt("result", -1);
            if (0 == code) return null;
            String msg = json.optString("message", "");
            // For example, result 3 with no message gives the generic text ending in "(3)".
            return msg.length() > 0 ? msg : "请求失败(" + code + ")";
        } catch (Exception e) {
            // Text that is not a JSON object is reported with a fixed parse-error text.
            return "数据解析失败";
        }
    }

    /** The waiting and running lives as list rows: their title, the lives (or a placeholder), the history title. */
    public static ArrayList<LiveBean> convertLiveBeans(boolean isHistory, String result) {
        return convertLiveBeans(isHistory, true, result);
    }

    /**
     * For the history, one page of ended lives; the first page shows a placeholder when it is
     * empty, a later empty page gives an empty list. The last live of a section or page gets the
     * bottom background.
     */
    public static ArrayList<LiveBean> convertLiveBeans(boolean isHistory, boolean isFirstPage, String result) {
        ArrayList<LiveBean> lives = new ArrayList<>();
        JSONObject data = dataOf(result);
        // An error answer, or data without a list, gives no lives instead of an exception.
        JSONArray list = null == data ? null : data.optJSONArray("list");
        for (int i = 0; null != list && i < list.length(); i++) {
            JSONObject object = list.optJSONObject(i);
            if (null == object) continue;
            LiveBean bean = new LiveBean();
            LiveBean.extractInfo(object, bean);
            lives.add(bean);
        }
        // Only the last real live is marked, before any title or placeholder rows are added around
        // it.
        if (lives.size() > 0) lives.get(lives.size() - 1).isLastPositionInUI = true;

        ArrayList<LiveBean> rows = new ArrayList<>();
        if (isHistory) {
            if (lives.isEmpty() && isFirstPage) rows.add(getEmptyLiveBean(true));
            rows.addAll(lives);
            return rows;
        }
        // For example, two lives give four rows: title, live, live, history title. No lives give
        // three: title, placeholder, history title.
        rows.add(title(LiveBean.TYPE_TITLE, "当前直播"));
        if (lives.isEmpty()) {
            rows.add(getEmptyLiveBean(false));
        } else {
            rows.addAll(lives);
        }
        rows.add(title(LiveBean.TYPE_TITLE_HISTORY, "历史直播"));
        return rows;
    }

    private static LiveBean title(int type, String name) {
        LiveBean bean = new LiveBean();
        bean.type = type;
        bean.name = name;
        return bean;
    }

    /** The placeholder row of an empty section. */
    public static LiveBean getEmptyLiveBean(boolean isHistory) {
        LiveBean bean = new LiveBean();
        bean.type = LiveBean.TYPE_CONTENT_EMPTY;
        bean.name = isHistory ? "暂无直播历史" : "暂无待开始或进行中的直播";
        // The placeholder is the only row of its section, so it takes the bottom background.
        bean.isLastPositionInUI = true;
        return bean;
    }

    public static LiveBean convertCreateResult(String response) {
        return LiveBean.convertResponse(response);
    }

    /** Seconds the server clock is ahead of this device (0 until an answer has told it). */
    public static long getTimeOffset() {
        return timeOffset;
    }

    // ------------------------------------------------------------------ products

    public static void getProductList(String token, NetCallback callback) {
        // Sent as a GET with the encoded token, like getCid.
        call(new Request(false, BASE_URL + "liveproducts&token=" + encode(token)), callback);
    }

    /**
     * Fills the lists from a product answer: categories start with "all" ({@link
     * ProductCategoryBean#CATEGORY_ALL}); each product's tag is its detail as JSON text, which a
     * created live sends back. Returns the error text, or null.
     */
    public static String extractProductList(ArrayList<ProductBean> products,
                                            ArrayList<ProductCategoryBean> categories, String body) {
        String error = checkOK(body);
        if (null != error) return error;
        // checkOK passed, so dataOf returns the data object or an empty one here, never null.
        JSONObject data = dataOf(body);
        ProductCategoryBean all = new ProductCategoryBean();
        // Added before the server categories, so "all" is always first.
        all.id = ProductCategoryBean.CATEGORY_ALL;
        all.name = "全部分类";
        categories.add(all);
        JSONArray list = data.optJSONArray("categories");
        for (int i = 0; null != list && i < list.length(); i++) {
            JSONObject object = list.optJSONObject(i);
            if (null == object) continue;
            ProductCategoryBean category = new ProductCategoryBean();
            // Missing fields fall back to -2 for the id and "--" for the name.
            category.id = object.optLong("id", -2);
            category.name = object.optString("name", "--");
            categories.add(category);
        }
        list = data.optJSONArray("products");
        for (int i = 0; null != list && i < list.length(); i++) {
            JSONObject object = list.optJSONObject(i);
            if (null == object) continue;
            ProductBean product = new ProductBean();
            product.id = object.optLong("id", -1);
            product.categoryId = object.optLong("category_id", -1);
            product.name = object.optString("name", "--");
            // A missing image stays null on the bean but is written as an empty string in the tag.
            product.imageUrl = object.optString("image", null);
            try {
                JSONObject detail = new JSONObject();
                detail.put("pid", product.id);
                detail.put("name", product.name);
                detail.put("image", null == product.imageUrl ? "" : product.imageUrl);
                // This text is what liveBody parses later when a live is created or adjusted.
                product.tag = detail.toString();
            } catch (Exception ignored) {
            }
            products.add(product);
        }
        return null;
    }

    // ------------------------------------------------------------------ upload

    /** Posts the file as multipart part "file"; progress (0-100) is handed to callback.post. */
    public static void uploadFile(String url, String path, NetProgressCallback callback) {
        // onStart runs on the caller's thread before the file check, just as in call.
        callback.onStart();
        File file = null == path ? null : new File(path);
        // A null path or a path that is not a regular file is reported through post without any
        // network work.
        if (null == file || !file.isFile()) {
            callback.post(() -> callback.onError("图片文件不存在"));
            callback.post(callback::onFinally);
            return;
        }
        // The same object serves as both the result and the progress callback.
        run(new UploadRequest(url, file), callback, callback);
    }

    /** The URL of an upload answer; for an error answer, its text. */
    public static String extractImageUrl(String response) {
        String error = checkOK(response);
        if (null != error) return error;
        JSONObject data = dataOf(response);
        // Both an error text and a URL come back as strings, so callers need checkOK to tell them
        // apart. A success without url gives null.
        return null == data ? null : data.optString("url", null);
    }

    // ------------------------------------------------------------------ transport

    public static void call(Request request, NetCallback callback) {
        callback.onStart();
        // An empty address fails through post without touching the network.
        if (request.isUrlEmpty()) {
            callback.post(() -> callback.onError("请求地址为空"));
            callback.post(callback::onFinally);
            return;
        }
        run(request, callback, null);
    }

    private static void run(Request request, NetCallback callback, NetProgressCallback progress) {
        EXECUTOR.execute(() -> {
            try {
                // execute throws for transport failures and non-2xx codes, and every exception
                // here becomes one onError.
                final String body = execute(request, progress, callback);
                callback.post(() -> callback.onResponse(body));
            } catch (Exception e) {
                // For example, a 500 status gives the prefixed text followed by "HTTP 500".
                final String msg = (null == e.getMessage() || e.getMessage().length() <= 0)
                        ? "网络错误，请稍后再试" : "网络错误: " + e.getMessage();
                callback.post(() -> callback.onError(msg));
            }
            // onFinally is posted after the result in both branches, so it comes last when post
            // keeps order.
            callback.post(callback::onFinally);
        });
    }

    private static String execute(Request request, NetProgressCallback progress, NetCallback callback) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(request.getUrl()).openConnection();
        try {
            // 15 seconds for the connect, and 15 seconds for each read.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            conn.setUseCaches(false);
            conn.setRequestMethod(request.isPost ? "POST" : "GET");
            // Headers are set before any body is written, because request properties cannot change
            // once output starts.
            for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
                conn.setRequestProperty(header.getKey(), header.getValue());
            }
            if (request instanceof UploadRequest) {
                writeMultipart(conn, (UploadRequest) request, progress, callback);
            } else if (request.isPost) {
                // A non-upload POST sends the JSON as UTF-8; a GET sends no body.
                byte[] body = request.getJson().toString().getBytes(StandardCharsets.UTF_8);
                conn.setDoOutput(true);
                // A fixed length lets the body stream out without being buffered first.
                conn.setFixedLengthStreamingMode(body.length);
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(body);
                }
            }
            int code = conn.getResponseCode();
            // A status outside 200-299 throws before the body is read, so its text is never
            // parsed.
            if (code < 200 || code >= 300) throw new IOException("HTTP " + code);
            String text = readAll(conn.getInputStream());
            // Every successful body updates the offset, whichever call made it.
            noteServerTime(text);
            return text;
        } finally {
            conn.disconnect();
        }
    }

    private static void writeMultipart(HttpURLConnection conn, UploadRequest request,
                                       NetProgressCallback progress, NetCallback callback) throws IOException {
        // Opening boundary line, then the disposition with the form key and file name, then the
        // content type, then a blank line before the bytes.
        String head = request.twoHyphens + request.boundary + request.endTag
                + "Content-Disposition: form-data; name=\"" + request.key + "\"; filename=\""
                + request.saveFileName + "\"" + request.endTag
                + "Content-Type: application/octet-stream" + request.endTag + request.endTag;
        // Closes the body with the final boundary, which ends with two hyphens.
        String tail = request.endTag + request.twoHyphens + request.boundary + request.twoHyphens + request.endTag;
        byte[] headBytes = head.getBytes(StandardCharsets.UTF_8);
        byte[] tailBytes = tail.getBytes(StandardCharsets.UTF_8);
        final long total = request.uploadFile.length();
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + request.boundary);
        // The declared length must equal the bytes written. For example, a 150-byte head, a
        // 10000-byte file and a 40-byte tail give 10190.
        conn.setFixedLengthStreamingMode(headBytes.length + total + tailBytes.length);
        try (OutputStream out = conn.getOutputStream(); InputStream in = new FileInputStream(request.uploadFile)) {
            out.write(headBytes);
            byte[] buf = new byte[8192];
            long soFar = 0;
            int lastPercent = -1;
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
                soFar += n;
                final long done = soFar;
                // An empty file reports 100. For example, 8192 of 20000 bytes is 40.96, posted as
                // 40.
                final float percent = total <= 0 ? 100f : done * 100f / total;
                // A post goes out only when the whole percent changes, which caps the posts at
                // about one per percent.
                if (request.needProgress && null != progress && (int) percent != lastPercent) {
                    lastPercent = (int) percent;
                    callback.post(() -> progress.onProgress(total, done, percent));
                }
            }
            out.write(tailBytes);
        }
    }

    private static void noteServerTime(String text) {
        try {
            long serverTime = new JSONObject(text).optLong("servertime", 0);
            // Seconds on both sides. For example, servertime 1000 with a device clock of 990000 ms
            // gives an offset of 10. A missing or zero servertime keeps the old offset.
            if (serverTime > 0) timeOffset = serverTime - System.currentTimeMillis() / 1000;
        } catch (Exception ignored) {
        }
    }

    private static Request jsonPost(String action) {
        return new Request(true, BASE_URL + action).setHeaderJsonType();
    }

    private static JSONObject dataOf(String result) {
        // Error answers map to null, so callers need only one null check.
        if (null != checkOK(result)) return null;
        try {
            JSONObject data = new JSONObject(result).optJSONObject("data");
            // A success without a data object yields an empty object, so callers get the opt
            // fallbacks instead of null.
            return null == data ? new JSONObject() : data;
        } catch (Exception e) {
            return null;
        }
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(null == value ? "" : value, "UTF-8");
        } catch (Exception e) {
            // If encoding fails, the parameter is sent empty.
            return "";
        }
    }

    private static String readAll(InputStream in) throws IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            // Reads until end of stream, then decodes the whole body as UTF-8 at once.
            for (int n; (n = input.read(buf)) > 0; ) out.write(buf, 0, n);
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
