package com.brivazo.tt.ui.adapter.album;

import java.util.ArrayList;
import java.util.List;

/**
 * One folder of the phone's gallery and its pictures, newest first.
 */
public class ImageBucket {

    private final String bucketName;
    private final List<ImageItem> imageList = new ArrayList<>();

    public ImageBucket(String bucketName) {
        this.bucketName = bucketName;
    }

    public String getBucketName() {
        return bucketName;
    }

    public List<ImageItem> getImageList() {
        return imageList;
    }

    public int getCount() {
        return imageList.size();
    }
}
