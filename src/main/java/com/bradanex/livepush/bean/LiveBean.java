/*
 * Live session model built from server JSON. extractInfo fills a bean from a session object,
 * mapping its status to a row type, computing elapsed duration from start and end times and
 * collecting products. convertResponse builds a waiting-state bean from the "data" object of a
 * creation response, with placeholder push fields. Both share extractProductIds. The TYPE
 * constants classify list rows.
 */
package com.bradanex.livepush.bean;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class LiveBean implements Serializable {

    public static final int TYPE_CONTENT = 0;

    public static final int TYPE_CONTENT_HISTORY = 1;

    public static final int TYPE_TITLE = 2;

    public static final int TYPE_CONTENT_WAIT = 3;

    public static final int TYPE_CONTENT_EMPTY = 4;

    public static final int TYPE_TITLE_HISTORY = 5;

    /**
     * The default -2 differs from the -1 used when JSON has no id.
     */
    public long id = -2;

    public int type;

    public String name;

    public long duration;

    public String durationStr = "0";

    public String livePushUrl;

    public String livePushKey;

    public String watchLiveUrl;

    public String imageUrl;

    public String imageCoverUrl;

    public String planTime;

    public String startTime;

    public final List<Long> productIds = new ArrayList<>();

    public final List<Object> productDetails = new ArrayList<>();

    public int watchCount = 0;

    public int likeCount = 0;

    public boolean isLastPositionInUI = false;

    public static void extractInfo(JSONObject object, LiveBean bean) {
        bean.id = object.optLong("id", -1);
        bean.name = object.optString("name", "--");

        int status = object.optInt("status", 4);
        // Status 0 gives waiting, 1 gives live content, and any other value, including the missing
        // default 4, gives history.
        bean.type = status == 0 ? TYPE_CONTENT_WAIT : (1 == status ? TYPE_CONTENT : TYPE_CONTENT_HISTORY);

        //推流密钥
        bean.livePushKey = object.optString("stream_key", null);
        //推流地址
        bean.livePushUrl = object.optString("stream_server", null);
        bean.watchLiveUrl = object.optString("view_playback_url", null);
        //头图URL
        bean.imageUrl = object.optString("img_first", null);
        //封面图URL
        bean.imageCoverUrl = object.optString("img_cover", null);
        //预计开播时间--创建直播间用的
        bean.planTime = object.optString("plan_time", "--");
        //实际开播时间
        bean.startTime = object.optString("start_time", "--");
        //已开播时长
        try {
            String s = object.optString("end_time", "--");
            // Duration is computed only when both times are present; e.g. start 10:00:00 and end
            // 11:01:05 give 3665 s, "01:01:05". Otherwise, or on parse failure, duration stays 0
            // and durationStr "0".
            if (!"--".equals(s) && !"--".equals(bean.startTime)) {
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                long l = format.parse(bean.startTime).getTime();
                bean.duration = (format.parse(s).getTime() - l) / 1000;
                bean.durationStr = convertTime(bean.duration);
            }
        } catch (Exception ignored) {
        }

        bean.watchCount = object.optInt("views", 0);
        //获赞,点赞量
        bean.likeCount = object.optInt("ups", 0);

        //商品信息
        extractProductIds(object, bean);
    }

    public static void extractProductIds(JSONObject object, LiveBean bean) {
        try {
            // Read as text and reparsed, so either a string holding a JSON array or an array value
            // is accepted.
            String products = object.optString("products", null);
            if (null != products) {
                JSONArray jsonArray = new JSONArray(products);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.optJSONObject(i);
                    // Entries that are not objects, or whose pid is missing or not positive, are
                    // skipped. productIds and productDetails therefore stay index-aligned, with
                    // each detail stored as the entry's JSON text. Calling this twice appends
                    // duplicates.
                    if (null == jsonObject) continue;
                    long pid = jsonObject.optLong("pid", -1);
                    if (pid <= 0) continue;
                    bean.productIds.add(pid);
                    bean.productDetails.add(jsonObject.toString());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static LiveBean convertResponse(String response) {
        LiveBean liveBean = new LiveBean();
        try {
            JSONObject json = new JSONObject(response);
            // A missing "data" object makes the next line throw; the exception is caught and the
            // bean keeps its defaults, such as id -2.
            JSONObject object = json.optJSONObject("data");

            liveBean.id = object.optLong("id", -1);
            liveBean.type = TYPE_CONTENT_WAIT;
            liveBean.name = object.optString("name", "--");

            //头图URL
            liveBean.imageUrl = object.optString("img_first", null);
            //封面图URL
            liveBean.imageCoverUrl = object.optString("img_cover", null);

            //预计开播时间--创建直播间用的
            liveBean.planTime = object.optString("plan_time", null);
            liveBean.startTime = "--";
            //已开播时长
            liveBean.duration = 0;
            liveBean.durationStr = "0";
            liveBean.watchLiveUrl = "";

            // Push key and URL are set to placeholder text rather than read from the response.
            liveBean.livePushKey = liveBean.livePushUrl = "url is empty from create";

            extractProductIds(object, liveBean);
            liveBean.isLastPositionInUI = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return liveBean;
    }

    /**
     * Formats seconds as HH:mm:ss with hours uncapped; e.g. 125 gives "00:02:05", 3725 gives
     * "01:02:05".
     */
    private static String convertTime(long second) {
        if (second < 60) return String.format(Locale.CHINA, "00:00:%02d", second);
        long minute = second / 60;
        if (minute < 60) {
            return String.format(Locale.CHINA, "00:%02d:%02d", minute, second % 60);
        }
        long hour = second / 60 / 60;
        return String.format(Locale.CHINA, "%02d:%02d:%02d", hour, second % 3600 / 60, second % 60);
    }
}
