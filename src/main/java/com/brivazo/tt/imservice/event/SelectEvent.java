package com.brivazo.tt.imservice.event;

import com.brivazo.tt.ui.adapter.album.ImageItem;

import java.util.List;

/**
 * The pictures picked in the album picker, posted when the pick is confirmed.
 */
public class SelectEvent {

    private final List<ImageItem> list;

    public SelectEvent(List<ImageItem> list) {
        this.list = list;
    }

    public List<ImageItem> getList() {
        return list;
    }
}
