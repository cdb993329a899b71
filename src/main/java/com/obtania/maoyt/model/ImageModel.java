/*
 * Holds one local picture picked for sending: its path, file name, extension and a pick flag. It
 * is Serializable so an ArrayList of them can travel as an Intent extra to the preview screen and
 * back to the caller.
 */
package com.obtania.maoyt.model;

import java.io.Serializable;

/**
 * 待发送的本地图片：路径、文件名、扩展名，以及是否选中
 */
public class ImageModel implements Serializable {

    private static final long serialVersionUID = 1L;

    private String url;
    private String name;
    private String type;
    /**
     * Defaults to false; the three-argument constructor leaves it alone, so only setChoose changes
     * it.
     */
    private boolean choose;

    public ImageModel() {
    }

    public ImageModel(String url, String name, String type) {
        this.url = url;
        this.name = name;
        this.type = type;
    }

    public String getUrl() {
        return url;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public boolean isChoose() {
        return choose;
    }

    public void setChoose(boolean choose) {
        this.choose = choose;
    }
}
