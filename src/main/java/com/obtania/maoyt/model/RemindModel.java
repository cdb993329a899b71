/*
 * Carries five String fields, each behind a plain getter and setter; their names and types match
 * the iid, topic, sendtime, inquiryslog and sendercountry fields of PullBean.
 */
package com.obtania.maoyt.model;

/**
 * 提醒模型
 */
public class RemindModel {

    /**
     * Every field starts null, and no setter checks or changes its argument.
     */
    private String iid;
    private String topic;//询盘主题
    private String sendtime;//时间
    private String inquiryslog;//快照
    private String sendercountry;//发送者国家

    public String getIid() {
        return iid;
    }

    public void setIid(String iid) {
        this.iid = iid;
    }

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public String getSendtime() {
        return sendtime;
    }

    public void setSendtime(String sendtime) {
        this.sendtime = sendtime;
    }

    public String getInquiryslog() {
        return inquiryslog;
    }

    public void setInquiryslog(String inquiryslog) {
        this.inquiryslog = inquiryslog;
    }

    public String getSendercountry() {
        return sendercountry;
    }

    public void setSendercountry(String sendercountry) {
        this.sendercountry = sendercountry;
    }
}
