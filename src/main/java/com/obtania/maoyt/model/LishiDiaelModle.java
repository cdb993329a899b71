/*
 * Maps the detail of one web chat history entry. The inquiry part carries the sender's contact
 * data and the message list, and the product part a picture address and a name. Field names keep
 * the underscored key names. There are no setters or constructors, so instances are only filled by
 * reflection, never by code here.
 */
package com.obtania.maoyt.model;

import java.util.List;

/**
 * 网页聊天历史详情
 */
public class LishiDiaelModle {

    private InquiryInfo inquiry_info;
    private ProductInfo product_info;

    public InquiryInfo getInquiry_info() {
        return inquiry_info;
    }

    public ProductInfo getProduct_info() {
        return product_info;
    }

    public static class InquiryInfo {
        private String sendermail;
        private String sendername;
        private String ip;
        private String senderphone;
        /**
         * Nothing initialises this list, so it is null when the data lacks the key.
         */
        private List<MessageItem> message;

        public String getSendermail() {
            return sendermail;
        }

        public String getSendername() {
            return sendername;
        }

        public String getIp() {
            return ip;
        }

        public String getSenderphone() {
            return senderphone;
        }

        public List<MessageItem> getMessage() {
            return message;
        }
    }

    /** 一条聊天消息：from 0 买家，1 卖家；type 4 图片，6 文件，其他为文字 */
    public static class MessageItem {
        /**
         * Held as a string, so the sender codes in the class comment arrive as text such as "0" or
         * "1", not as numbers.
         */
        private String from;
        private String type;
        private String content;
        private String time;

        public String getFrom() {
            return from;
        }

        public String getType() {
            return type;
        }

        public String getContent() {
            return content;
        }

        public String getTime() {
            return time;
        }
    }

    public static class ProductInfo {
        private String pic_url;
        private String name;

        public String getPic_url() {
            return pic_url;
        }

        public String getName() {
            return name;
        }
    }
}
