package com.obtania.maoyt.model;

/**
 * 国家筛选项
 */
public class ContryModel {

    private int contryId;
    private String contryName;

    public int getContryId() {
        return contryId;
    }

    public void setContryId(int contryId) {
        this.contryId = contryId;
    }

    public String getContryName() {
        return contryName;
    }

    public void setContryName(String contryName) {
        this.contryName = contryName;
    }
}
