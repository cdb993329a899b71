/*
 * Wraps the result map of the payment call by reading two of its keys.
 */
package com.obtania.maoyt.model;

import java.util.Map;

/**
 * 支付宝 payV2 返回的结果表：resultStatus（"9000" 成功，"6001" 用户取消，其他为失败）与 result
 * （同步返回的订单信息）。
 */
public class PayResult {
    private String resultStatus;
    private String result;

    public PayResult(Map<String, String> rawResult) {
        // A null map leaves both fields null, so getResultStatus then returns null.
        if (rawResult == null) {
            return;
        }
        // A key missing from the map also gives null.
        resultStatus = rawResult.get("resultStatus");
        result = rawResult.get("result");
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getResult() {
        return result;
    }
}
