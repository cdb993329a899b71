/*
 * Plain data holder with 11 private fields and a getter and setter for each, built empty, with
 * only id, or with all fields in declaration order. Values pass through unchanged: TIME is a raw
 * String, and FILE_SIZE is a boxed Long that stays null until set.
 */
package com.obtania.maoyt;

/**
 * equals and hashCode are not overridden, so two instances compare by identity even when all their
 * fields match.
 */
public class TMessage2 {

    private Long id;
    private String SELLER;
    private String BUYER;
    private int TYPE;
    private String IM_CONTENT;
    /**
     * TYPE and IM_CONTENT_TYPE are ints and read 0 when never set.
     */
    private int IM_CONTENT_TYPE;
    private String TIME;
    private String FILE_URL;
    private String FILE_PATH;
    /**
     * Boxed, so getFILE_SIZE() may return null, and unboxing it into a long then throws
     * NullPointerException.
     */
    private Long FILE_SIZE;
    private String FILE_EXT;

    public TMessage2() {
    }

    public TMessage2(Long id) {
        this.id = id;
    }

    /**
     * The parameters follow the field order. FILE_URL, FILE_PATH and FILE_EXT are neighbouring
     * Strings, so passing them in swapped order compiles without error.
     */
    public TMessage2(Long id, String SELLER, String BUYER, int TYPE, String IM_CONTENT, int IM_CONTENT_TYPE, String TIME, String FILE_URL, String FILE_PATH, Long FILE_SIZE, String FILE_EXT) {
        this.id = id;
        this.SELLER = SELLER;
        this.BUYER = BUYER;
        this.TYPE = TYPE;
        this.IM_CONTENT = IM_CONTENT;
        this.IM_CONTENT_TYPE = IM_CONTENT_TYPE;
        this.TIME = TIME;
        this.FILE_URL = FILE_URL;
        this.FILE_PATH = FILE_PATH;
        this.FILE_SIZE = FILE_SIZE;
        this.FILE_EXT = FILE_EXT;
    }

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

    public int getIM_CONTENT_TYPE() {
        return IM_CONTENT_TYPE;
    }

    public void setIM_CONTENT_TYPE(int IM_CONTENT_TYPE) {
        this.IM_CONTENT_TYPE = IM_CONTENT_TYPE;
    }

    public String getTIME() {
        return TIME;
    }

    public void setTIME(String TIME) {
        this.TIME = TIME;
    }

    public String getFILE_URL() {
        return FILE_URL;
    }

    public void setFILE_URL(String FILE_URL) {
        this.FILE_URL = FILE_URL;
    }

    public String getFILE_PATH() {
        return FILE_PATH;
    }

    public void setFILE_PATH(String FILE_PATH) {
        this.FILE_PATH = FILE_PATH;
    }

    public Long getFILE_SIZE() {
        return FILE_SIZE;
    }

    public void setFILE_SIZE(Long FILE_SIZE) {
        this.FILE_SIZE = FILE_SIZE;
    }

    public String getFILE_EXT() {
        return FILE_EXT;
    }

    public void setFILE_EXT(String FILE_EXT) {
        this.FILE_EXT = FILE_EXT;
    }

}
