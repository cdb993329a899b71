package com.brivazo.tt.ui.adapter.album;

import java.io.Serializable;

/**
 * One picture of the phone's gallery: its media id, file path, and whether it is picked.
 */
public class ImageItem implements Serializable {

    private static final long serialVersionUID = 1L;

    private String imageId;
    private String imagePath;
    private boolean selected;

    public ImageItem(String imageId, String imagePath) {
        this.imageId = imageId;
        this.imagePath = imagePath;
    }

    public String getImageId() {
        return imageId;
    }

    public String getImagePath() {
        return imagePath;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
