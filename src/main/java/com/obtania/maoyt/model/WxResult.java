/*
 * Holds the six values needed to start a WeChat payment request, read only through getters. Every
 * value is a string, timestamp included.
 */
package com.obtania.maoyt.model;

/**
 * 微信支付下单信息（下单接口 data.retstring 对象，由 Gson 解析），填入 PayReq。
 */
public class WxResult {
    private String appid;
    private String partnerid;
    private String prepayid;
    private String noncestr;
    private String timestamp;
    private String sign;

    public String getAppid() {
        return appid;
    }

    public String getPartnerid() {
        return partnerid;
    }

    public String getPrepayid() {
        return prepayid;
    }

    public String getNoncestr() {
        return noncestr;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public String getSign() {
        return sign;
    }
}
