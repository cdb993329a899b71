/*
 * Plain data holder with 27 private fields, each with a getter and setter that store and return
 * the value unchanged, with no checks. An instance can be built empty, with only id, or with every
 * field in declaration order. The times and URLs are raw Strings that are never parsed, and no
 * field is checked against another.
 */
package com.obtania.maoyt;

/**
 * equals and hashCode are not overridden, so two instances with the same id are still different
 * keys in a HashSet or HashMap.
 */
public class TMessage {

    /**
     * A boxed Long, so it stays null until set. Unboxing getId() into a long then throws
     * NullPointerException.
     */
    private Long id;
    private String SELLER;
    private String BUYER;
    /**
     * TYPE, IM_CONTENT_TYPE, ISOFFLINE and ISUNREAD are ints that read 0 when never set, so 0
     * cannot be told apart from "not assigned".
     */
    private int TYPE;
    private String IM_CONTENT;
    /**
     * SEND_TIME, RECEIVE_TIME and CREATE_TIME are Strings, so comparing or sorting them follows
     * character order, not time order, unless they all share one fixed-width format.
     */
    private String SEND_TIME;
    private String RECEIVE_TIME;
    private int IM_CONTENT_TYPE;
    private String FILE_URL;
    private String THUMBNAIL_FILE_URL;
    private int ISOFFLINE;
    /**
     * OFFLINE_NUM and UNREADCOUNT are Integer, unlike the int fields, so each may hold null as
     * well as a number.
     */
    private Integer OFFLINE_NUM;
    private int ISUNREAD;
    private String BUYER_EMAIL;
    private String BUYER_NAME;
    private String BUYER_COMPANY;
    private String BUYER_COUNTRY;
    private String BUYER_IP;
    private String BUYER_INPAGE;
    private String BUYER_USEDEVICE;
    private String PRODUCT_ID;
    private String PRODUCT_NAME;
    private String PRODUCT_PIC_URL;
    private String PRODUCT_H5_URL;
    private String CREATE_TIME;
    private String REMARK;
    private Integer UNREADCOUNT;

    /**
     * Leaves every object field null and every int field 0.
     */
    public TMessage() {
    }

    /**
     * Sets only id; every other field keeps its default.
     */
    public TMessage(Long id) {
        this.id = id;
    }

    /**
     * The parameters follow the field order exactly. Many of them are neighbouring Strings, so
     * passing two in swapped order, e.g. BUYER_NAME and BUYER_COMPANY, still compiles and stores
     * each in the other's field.
     */
    public TMessage(Long id, String SELLER, String BUYER, int TYPE, String IM_CONTENT, String SEND_TIME, String RECEIVE_TIME, int IM_CONTENT_TYPE, String FILE_URL, String THUMBNAIL_FILE_URL, int ISOFFLINE, Integer OFFLINE_NUM, int ISUNREAD, String BUYER_EMAIL, String BUYER_NAME, String BUYER_COMPANY, String BUYER_COUNTRY, String BUYER_IP, String BUYER_INPAGE, String BUYER_USEDEVICE, String PRODUCT_ID, String PRODUCT_NAME, String PRODUCT_PIC_URL, String PRODUCT_H5_URL, String CREATE_TIME, String REMARK, Integer UNREADCOUNT) {
        this.id = id;
        this.SELLER = SELLER;
        this.BUYER = BUYER;
        this.TYPE = TYPE;
        this.IM_CONTENT = IM_CONTENT;
        this.SEND_TIME = SEND_TIME;
        this.RECEIVE_TIME = RECEIVE_TIME;
        this.IM_CONTENT_TYPE = IM_CONTENT_TYPE;
        this.FILE_URL = FILE_URL;
        this.THUMBNAIL_FILE_URL = THUMBNAIL_FILE_URL;
        this.ISOFFLINE = ISOFFLINE;
        this.OFFLINE_NUM = OFFLINE_NUM;
        this.ISUNREAD = ISUNREAD;
        this.BUYER_EMAIL = BUYER_EMAIL;
        this.BUYER_NAME = BUYER_NAME;
        this.BUYER_COMPANY = BUYER_COMPANY;
        this.BUYER_COUNTRY = BUYER_COUNTRY;
        this.BUYER_IP = BUYER_IP;
        this.BUYER_INPAGE = BUYER_INPAGE;
        this.BUYER_USEDEVICE = BUYER_USEDEVICE;
        this.PRODUCT_ID = PRODUCT_ID;
        this.PRODUCT_NAME = PRODUCT_NAME;
        this.PRODUCT_PIC_URL = PRODUCT_PIC_URL;
        this.PRODUCT_H5_URL = PRODUCT_H5_URL;
        this.CREATE_TIME = CREATE_TIME;
        this.REMARK = REMARK;
        this.UNREADCOUNT = UNREADCOUNT;
    }

    /**
     * Getters hand back the stored reference itself. String, Long and Integer are immutable, so no
     * caller can change a field through a returned value.
     */
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getSELLER() {
        return SELLER;
    }

    public void setSELLER(String SELLER) {
        this.SELLER = SELLER;
    }

    public String getBUYER() {
        return BUYER;
    }

    public void setBUYER(String BUYER) {
        this.BUYER = BUYER;
    }

    public int getTYPE() {
        return TYPE;
    }

    public void setTYPE(int TYPE) {
        this.TYPE = TYPE;
    }

    public String getIM_CONTENT() {
        return IM_CONTENT;
    }

    public void setIM_CONTENT(String IM_CONTENT) {
        this.IM_CONTENT = IM_CONTENT;
    }

    public String getSEND_TIME() {
        return SEND_TIME;
    }

    public void setSEND_TIME(String SEND_TIME) {
        this.SEND_TIME = SEND_TIME;
    }

    public String getRECEIVE_TIME() {
        return RECEIVE_TIME;
    }

    public void setRECEIVE_TIME(String RECEIVE_TIME) {
        this.RECEIVE_TIME = RECEIVE_TIME;
    }

    public int getIM_CONTENT_TYPE() {
        return IM_CONTENT_TYPE;
    }

    public void setIM_CONTENT_TYPE(int IM_CONTENT_TYPE) {
        this.IM_CONTENT_TYPE = IM_CONTENT_TYPE;
    }

    public String getFILE_URL() {
        return FILE_URL;
    }

    public void setFILE_URL(String FILE_URL) {
        this.FILE_URL = FILE_URL;
    }

    public String getTHUMBNAIL_FILE_URL() {
        return THUMBNAIL_FILE_URL;
    }

    public void setTHUMBNAIL_FILE_URL(String THUMBNAIL_FILE_URL) {
        this.THUMBNAIL_FILE_URL = THUMBNAIL_FILE_URL;
    }

    public int getISOFFLINE() {
        return ISOFFLINE;
    }

    public void setISOFFLINE(int ISOFFLINE) {
        this.ISOFFLINE = ISOFFLINE;
    }

    public Integer getOFFLINE_NUM() {
        return OFFLINE_NUM;
    }

    public void setOFFLINE_NUM(Integer OFFLINE_NUM) {
        this.OFFLINE_NUM = OFFLINE_NUM;
    }

    public int getISUNREAD() {
        return ISUNREAD;
    }

    public void setISUNREAD(int ISUNREAD) {
        this.ISUNREAD = ISUNREAD;
    }

    public String getBUYER_EMAIL() {
        return BUYER_EMAIL;
    }

    public void setBUYER_EMAIL(String BUYER_EMAIL) {
        this.BUYER_EMAIL = BUYER_EMAIL;
    }

    public String getBUYER_NAME() {
        return BUYER_NAME;
    }

    public void setBUYER_NAME(String BUYER_NAME) {
        this.BUYER_NAME = BUYER_NAME;
    }

    public String getBUYER_COMPANY() {
        return BUYER_COMPANY;
    }

    public void setBUYER_COMPANY(String BUYER_COMPANY) {
        this.BUYER_COMPANY = BUYER_COMPANY;
    }

    public String getBUYER_COUNTRY() {
        return BUYER_COUNTRY;
    }

    public void setBUYER_COUNTRY(String BUYER_COUNTRY) {
        this.BUYER_COUNTRY = BUYER_COUNTRY;
    }

    public String getBUYER_IP() {
        return BUYER_IP;
    }

    public void setBUYER_IP(String BUYER_IP) {
        this.BUYER_IP = BUYER_IP;
    }

    public String getBUYER_INPAGE() {
        return BUYER_INPAGE;
    }

    public void setBUYER_INPAGE(String BUYER_INPAGE) {
        this.BUYER_INPAGE = BUYER_INPAGE;
    }

    public String getBUYER_USEDEVICE() {
        return BUYER_USEDEVICE;
    }

    public void setBUYER_USEDEVICE(String BUYER_USEDEVICE) {
        this.BUYER_USEDEVICE = BUYER_USEDEVICE;
    }

    public String getPRODUCT_ID() {
        return PRODUCT_ID;
    }

    public void setPRODUCT_ID(String PRODUCT_ID) {
        this.PRODUCT_ID = PRODUCT_ID;
    }

    public String getPRODUCT_NAME() {
        return PRODUCT_NAME;
    }

    public void setPRODUCT_NAME(String PRODUCT_NAME) {
        this.PRODUCT_NAME = PRODUCT_NAME;
    }

    public String getPRODUCT_PIC_URL() {
        return PRODUCT_PIC_URL;
    }

    public void setPRODUCT_PIC_URL(String PRODUCT_PIC_URL) {
        this.PRODUCT_PIC_URL = PRODUCT_PIC_URL;
    }

    public String getPRODUCT_H5_URL() {
        return PRODUCT_H5_URL;
    }

    public void setPRODUCT_H5_URL(String PRODUCT_H5_URL) {
        this.PRODUCT_H5_URL = PRODUCT_H5_URL;
    }

    public String getCREATE_TIME() {
        return CREATE_TIME;
    }

    public void setCREATE_TIME(String CREATE_TIME) {
        this.CREATE_TIME = CREATE_TIME;
    }

    public String getREMARK() {
        return REMARK;
    }

    public void setREMARK(String REMARK) {
        this.REMARK = REMARK;
    }

    /**
     * May return null. Unboxing it, as in int n = msg.getUNREADCOUNT(), throws
     * NullPointerException when the count was never set.
     */
    public Integer getUNREADCOUNT() {
        return UNREADCOUNT;
    }

    public void setUNREADCOUNT(Integer UNREADCOUNT) {
        this.UNREADCOUNT = UNREADCOUNT;
    }
}
