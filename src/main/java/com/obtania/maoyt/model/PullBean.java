/*
 * Holds one record of string fields such as topic, send time, sender contact details and button
 * labels, plus an int flag and a nested ButtonInfo, each read and written through its own getter
 * and setter. No setter validates, trims or converts its argument, so numeric-looking values like
 * unreadcount, star and point stay strings and every caller parses them itself. Nothing is shared
 * between instances and no call order is required.
 */
package com.obtania.maoyt.model;

/**
 * Fields left unset read back as their Java defaults: null for every String except inquiry_tip, 0
 * for canconfirm, and null for butinfo.
 */
public class PullBean {
	private String tags;
	/**
	 * Kept as text: a count of 3 is held as "3", and the caller has to turn it into a number and
	 * handle a null or non-numeric value.
	 */
	private String unreadcount;
	private String isread;
	private String star;
	private String iid;
	private String topic;
	private String type;
	private String sendtime;
	private String ip;
	private String uid;
	private String ischeck;
	private String point;
	private String inquiryslog;//咨询快照
	private String  sendercountry;//发送者国家
	private String  senderemail;//发送者邮箱
	private String  senderphone;//发送者电话
	/**
	 * An int rather than a String, so a value that was never set cannot be told apart from an
	 * explicit 0.
	 */
	private int canconfirm;//是否可以确认下单
	private String businessrating;//商机评级
	private String typecate;//分类
	private String iq_source;
	private String sub_type;
	/**
	 * Starts as the empty string, so getInquiry_tip returns "" rather than null until a setter
	 * call replaces it, possibly with null.
	 */
	private String inquiry_tip="";
	private String btn_1;//按钮1
	private String btn_2;//按钮2
	private String hobby_99;
	private String hobby_0;
	private String appid;
	private String buyerid;
	/**
	 * The reference is stored as passed, so changes made to the ButtonInfo after setButinfo show
	 * through getButinfo.
	 */
	private ButtonInfo butinfo;

	public ButtonInfo getButinfo() {
		return butinfo;
	}
	public void setButinfo(ButtonInfo butinfo) {
		this.butinfo = butinfo;
	}
	public String getInquiry_tip() {
		return inquiry_tip;
	}

	public void setInquiry_tip(String inquiry_tip) {
		this.inquiry_tip = inquiry_tip;
	}

	public String getTags() {
		return tags;
	}

	public void setTags(String tags) {
		this.tags = tags;
	}


	public String getUnreadcount() {
		return unreadcount;
	}

	public void setUnreadcount(String unreadcount) {
		this.unreadcount = unreadcount;
	}

	public String getSenderemail() {
		return senderemail;
	}

	public String getSenderphone() {
		return senderphone;
	}

	public void setSenderphone(String senderphone) {
		this.senderphone = senderphone;
	}

	public void setSenderemail(String senderemail) {
		this.senderemail = senderemail;
	}

	public String getSendercountry() {
		return sendercountry;
	}

	public void setSendercountry(String sendercountry) {
		this.sendercountry = sendercountry;
	}

	public String getIsread() {
		return isread;
	}

	public void setIsread(String isread) {
		this.isread = isread;
	}

	public String getStar() {
		return star;
	}

	public void setStar(String star) {
		this.star = star;
	}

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

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getSendtime() {
		return sendtime;
	}

	public void setSendtime(String sendtime) {
		this.sendtime = sendtime;
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getIscheck() {
		return ischeck;
	}

	public void setIscheck(String ischeck) {
		this.ischeck = ischeck;
	}

	public String getPoint() {
		return point;
	}

	public void setPoint(String point) {
		this.point = point;
	}

	public String getInquiryslog() {
		return inquiryslog;
	}

	public void setInquiryslog(String inquiryslog) {
		this.inquiryslog = inquiryslog;
	}

	public int getCanconfirm() {
		return canconfirm;
	}

	public void setCanconfirm(int canconfirm) {
		this.canconfirm = canconfirm;
	}

	public String getBusinessrating() {
		return businessrating;
	}

	public void setBusinessrating(String businessrating) {
		this.businessrating = businessrating;
	}

	public String getTypecate() {
		return typecate;
	}

	public void setTypecate(String typecate) {
		this.typecate = typecate;
	}

	public String getIq_source() {
		return iq_source;
	}

	public void setIq_source(String iq_source) {
		this.iq_source = iq_source;
	}

	public String getSub_type() {
		return sub_type;
	}

	public void setSub_type(String sub_type) {
		this.sub_type = sub_type;
	}

	public String getBtn_1() {
		return btn_1;
	}

	public void setBtn_1(String btn_1) {
		this.btn_1 = btn_1;
	}

	public String getBtn_2() {
		return btn_2;
	}

	public void setBtn_2(String btn_2) {
		this.btn_2 = btn_2;
	}

	public String getHobby_99() {
		return hobby_99;
	}

	public void setHobby_99(String hobby_99) {
		this.hobby_99 = hobby_99;
	}

	public String getHobby_0() {
		return hobby_0;
	}

	public void setHobby_0(String hobby_0) {
		this.hobby_0 = hobby_0;
	}

	public String getAppid() {
		return appid;
	}

	public void setAppid(String appid) {
		this.appid = appid;
	}

	public String getBuyerid() {
		return buyerid;
	}

	public void setBuyerid(String buyerid) {
		this.buyerid = buyerid;
	}

	/**
	 * A plain holder whose text and url are public, mutable and start as empty strings, so a new
	 * instance has neither field null.
	 */
	public static class ButtonInfo {

		public String text = "";
		public String url = "";
	}
}
