/*
 * Part of the stand-in backend (see BackendServer): the point actions. Balance, top-up levels and their prices,
 * orders, pay status and the bill of each account. An order is created unpaid; its pay status is read from the
 * store; the account's points ("leftpoints" of its "accounts" record) and its bill change only when an order
 * becomes paid, and no action the app can call does that: only a test's own call of markPaid.
 */
package com.obtania.stub.backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

public final class PointActions {

    /** Bills per page of billlist. */
    static final int BILL_PAGE = 10;

    private PointActions() {
    }

    static void register(BackendServer s) {
        Store store = s.store;
        s.on("balance", req -> balance(req.account()));
        s.on("forpaylevel", req -> forpayLevel(store));
        s.on("pointlist", req -> pointList(store));
        s.on("getpayprice", req -> payPrice(store, req));
        s.on("gotopay", req -> createOrder(store, req, null));
        s.on("inquirypay", req -> createOrder(store, req, req.param("iid", "")));
        s.on("paystatus", req -> payStatus(store, req));
        s.on("billlist", req -> billList(store, req));
    }

    /**
     * For tests only (no HTTP action leads here): marks the order paid, adds its points to the account and writes
     * its bill; an order bought for an enquiry (inquirypay) then confirms that enquiry, paying its points.
     * Returns false when there is no such unpaid order.
     */
    public static boolean markPaid(BackendServer s, String payno) throws Exception {
        Store store = s.store;
        synchronized (store) {
            JSONObject order = store.find("point_orders", "payno", payno);
            if (order == null || order.optInt("paystatus") == 1) {
                return false;
            }
            JSONObject acc = store.find("accounts", "id", order.optString("account"));
            if (acc == null) {
                return false;
            }
            String now = now();
            order.put("paystatus", 1).put("paytime", now);
            acc.put("leftpoints", plain(new BigDecimal(acc.optString("leftpoints", "0").trim())
                    .add(BigDecimal.valueOf(order.optLong("point")))));
            store.table("point_bills").put(new JSONObject()
                    .put("id", store.newId())
                    .put("account", order.optString("account"))
                    .put("payno", payno)
                    .put("point", order.optLong("point"))
                    .put("price", order.optLong("price"))
                    .put("paytype", order.optString("paytype"))
                    .put("iid", order.optString("iid"))
                    .put("paytime", now));
            if (!order.optString("iid").isEmpty()) {
                EnquiryActions.confirmPaid(store, acc, order.optString("iid"));
            }
            return true;
        }
    }

    private static JSONObject balance(JSONObject acc) throws Exception {
        JSONObject data = new JSONObject().put("leftpoints", acc.optString("leftpoints", "0"));
        JSONObject home = acc.optJSONObject("home");
        JSONObject service = home == null ? null : home.optJSONObject("service");
        if (service != null && service.optJSONObject("business") != null) {
            data.put("business", service.optJSONObject("business"));
        }
        return Store.ok(data);
    }

    /** Levels and pay types as FORPAY_LEVEL gives them: every value a string. */
    private static JSONObject forpayLevel(Store store) throws Exception {
        JSONArray points = new JSONArray();
        JSONArray levels = store.table("point_levels");
        for (int i = 0; i < levels.length(); i++) {
            JSONObject l = levels.getJSONObject(i);
            points.put(new JSONObject().put("level", l.optString("level")).put("point", l.optString("point"))
                    .put("enable", l.optString("enable")));
        }
        JSONArray types = new JSONArray();
        JSONArray pt = store.table("point_paytypes");
        for (int i = 0; i < pt.length(); i++) {
            types.put(new JSONObject().put("typeid", pt.getJSONObject(i).optString("typeid")));
        }
        return Store.ok(new JSONObject().put("point", points).put("paytype", types));
    }

    /** Levels as POINT_LIST_URL gives them: numbers. */
    private static JSONObject pointList(Store store) throws Exception {
        JSONArray points = new JSONArray();
        JSONArray levels = store.table("point_levels");
        for (int i = 0; i < levels.length(); i++) {
            JSONObject l = levels.getJSONObject(i);
            points.put(new JSONObject().put("level", l.optInt("level")).put("point", l.optInt("point"))
                    .put("enable", l.optInt("enable")));
        }
        return Store.ok(new JSONObject().put("point", points));
    }

    private static JSONObject payPrice(Store store, Req req) throws Exception {
        JSONObject level = store.find("point_levels", "level", req.param("level", ""));
        if (level == null) {
            return Store.fail(1, "充值档位不存在");
        }
        return Store.ok(new JSONObject().put("totalpoints", level.optInt("point"))
                .put("totalprice", price(level)).put("discount", level.optString("discount", "1")));
    }

    /** The price to pay for a level: its price times its discount, rounded to whole yuan. */
    private static long price(JSONObject level) {
        return new BigDecimal(level.optString("price", "0")).multiply(new BigDecimal(level.optString("discount", "1")))
                .setScale(0, RoundingMode.HALF_UP).longValue();
    }

    /** gotopay / inquirypay: a new unpaid order and what the chosen pay SDK needs to start paying it. */
    private static JSONObject createOrder(Store store, Req req, String iid) throws Exception {
        JSONObject level = store.find("point_levels", "level", req.param("level", ""));
        if (level == null || !"1".equals(level.optString("enable"))) {
            return Store.fail(1, "该充值档位不可用");
        }
        String paytype = req.param("paytype", "");
        if (store.find("point_paytypes", "typeid", paytype) == null) {
            return Store.fail(1, "请选择支付方式");
        }
        JSONObject acc = req.account();
        String payno = "P" + new SimpleDateFormat("yyyyMMddHHmmss", Locale.ROOT).format(new Date()) + store.newId();
        long price = price(level);
        JSONObject order = new JSONObject()
                .put("payno", payno)
                .put("account", acc.optString("id"))
                .put("level", level.optString("level"))
                .put("point", level.optLong("point"))
                .put("price", price)
                .put("paytype", paytype)
                .put("iid", iid == null ? "" : iid)
                .put("paystatus", 0)
                .put("created", now());
        synchronized (store) {
            store.table("point_orders").put(order);
        }
        JSONObject data = new JSONObject().put("payno", payno).put("paytype", paytype);
        String subject = "充值" + level.optString("point") + "积分";
        if ("1".equals(paytype)) {
            // Alipay: an app-pay order string, URL-encoded once more (the app decodes it before payV2).
            JSONObject biz = new JSONObject().put("out_trade_no", payno).put("total_amount", price + ".00")
                    .put("subject", subject).put("product_code", "QUICK_MSECURITY_PAY");
            String unsigned = "app_id=2021000000000000&biz_content=" + enc(biz.toString())
                    + "&charset=utf-8&method=alipay.trade.app.pay&sign_type=RSA2&timestamp=" + enc(now())
                    + "&version=1.0";
            data.put("retstring", enc(unsigned + "&sign=" + enc(sha256(unsigned))));
        } else {
            // WeChat Pay: the fields of a PayReq.
            String nonce = UUID.randomUUID().toString().replace("-", "");
            String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
            JSONObject wx = new JSONObject().put("appid", "wx0000000000000000").put("partnerid", "1900000109")
                    .put("prepayid", "wx" + payno).put("noncestr", nonce).put("timestamp", timestamp);
            wx.put("sign", sha256(wx.toString()));
            data.put("retstring", wx);
        }
        return Store.ok(data);
    }

    private static JSONObject payStatus(Store store, Req req) throws Exception {
        JSONObject order = store.find("point_orders", "payno", req.param("payno", ""));
        if (order == null || !order.optString("account").equals(req.account().optString("id"))) {
            return Store.fail(1, "订单不存在");
        }
        return Store.ok(new JSONObject().put("payno", order.optString("payno"))
                .put("paystatus", order.optInt("paystatus")));
    }

    /** The account's bills, newest first, BILL_PAGE per page (page from 1). */
    private static JSONObject billList(Store store, Req req) throws Exception {
        String id = req.account().optString("id");
        JSONArray mine = new JSONArray();
        JSONArray all = store.table("point_bills");
        for (int i = all.length() - 1; i >= 0; i--) {
            JSONObject b = all.getJSONObject(i);
            if (id.equals(b.optString("account"))) {
                mine.put(b);
            }
        }
        int page = Math.max(1, req.intParam("page", 1));
        JSONArray list = new JSONArray();
        for (int i = (page - 1) * BILL_PAGE; i < mine.length() && i < page * BILL_PAGE; i++) {
            list.put(mine.getJSONObject(i));
        }
        return Store.ok(new JSONObject().put("bill_list", list).put("total", mine.length())
                .put("hasmore", page * BILL_PAGE < mine.length() ? 1 : 0));
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date());
    }

    private static String plain(BigDecimal d) {
        return d.stripTrailingZeros().scale() <= 0 ? d.setScale(0).toPlainString() : d.toPlainString();
    }

    private static String enc(String s) throws Exception {
        return URLEncoder.encode(s, "UTF-8");
    }

    private static String sha256(String s) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8))) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
