/*
 * Stand-in for krt refreshcontainerlib (served by no registry): the head shown while pulling down
 * to refresh.
 */
package com.krt.refreshcontainerlib.extra.view;

import android.content.Context;

public class OrdinaryRefreshView extends OrdinaryStateView {

    public OrdinaryRefreshView(Context context) {
        super(context);
    }

    @Override
    protected String textOf(int state) {
        return STATE_WORKING == state ? "正在刷新…" : (STATE_READY == state ? "松开刷新" : "下拉刷新");
    }
}
