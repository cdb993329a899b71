/*
 * Stand-in for the Alipay SDK's PayTask (served as com.alipay.sdk:alipaysdk-android, whose own class can't run on
 * the JVM under Robolectric: it looks for the Alipay app or opens Alipay's pay pages). A billing stand-in: it pays
 * nothing. payV2 keeps the order string it was given and answers "6001" (the user left the payment), unless a test
 * has itself set the answer of the next call with answerNext(...). Whether an order is paid is the backend's
 * business, never this class's.
 */
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PayTask {

    private static final List<String> ORDERS = new ArrayList<>();
    private static String nextStatus;

    private final Activity activity;

    public PayTask(Activity activity) {
        this.activity = activity;
    }

    /** Shows the payment to the user and returns resultStatus / result / memo, as the SDK does. */
    public synchronized Map<String, String> payV2(String orderInfo, boolean showLoading) {
        String status;
        synchronized (PayTask.class) {
            ORDERS.add(orderInfo);
            status = nextStatus == null ? "6001" : nextStatus;
            nextStatus = null;
        }
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", status);
        result.put("result", "9000".equals(status) ? tradeNo(orderInfo) : "");
        result.put("memo", "6001".equals(status) ? "用户中途取消" : "");
        return result;
    }

    /** The out_trade_no of an order string (in its URL-encoded biz_content), or "". */
    private static String tradeNo(String orderInfo) {
        String text;
        try {
            text = java.net.URLDecoder.decode(orderInfo == null ? "" : orderInfo, "UTF-8");
        } catch (Exception e) {
            text = String.valueOf(orderInfo);
        }
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("\"out_trade_no\"\\s*:\\s*\"([^\"]*)\"")
                .matcher(text);
        return m.find() ? m.group(1) : "";
    }

    /** For tests: the resultStatus the next payV2 call answers ("9000" paid, "6001" cancelled, "4000" failed). */
    public static synchronized void answerNext(String resultStatus) {
        nextStatus = resultStatus;
    }

    /** For tests: the order strings payV2 was given, oldest first. */
    public static synchronized List<String> orders() {
        return new ArrayList<>(ORDERS);
    }
}
