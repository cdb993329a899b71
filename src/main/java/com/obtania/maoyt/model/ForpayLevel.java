package com.obtania.maoyt.model;

import java.util.List;

/**
 * 充值档位接口（FORPAY_LEVEL）的整条回复，由 Gson 解析：result、data.point[]（积分档位）、
 * data.paytype[]（可用的支付方式，typeid "1" 支付宝，"2" 微信）。字段都按字符串读。
 */
public class ForpayLevel {
    private int result;
    private Data data;

    public int getResult() {
        return result;
    }

    public Data getData() {
        return data;
    }

    public static class Data {
        private List<Point> point;
        private List<Paytype> paytype;

        public List<Point> getPoint() {
            return point;
        }

        public List<Paytype> getPaytype() {
            return paytype;
        }
    }

    /** 一个充值档位：point 积分数，level 档位号，enable "1" 可选、"0" 不可选。 */
    public static class Point {
        private String point;
        private String enable;
        private String level;

        public String getPoint() {
            return point;
        }

        public String getEnable() {
            return enable;
        }

        public String getLevel() {
            return level;
        }
    }

    public static class Paytype {
        private String typeid;

        public String getTypeid() {
            return typeid;
        }
    }
}
