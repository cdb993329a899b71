/*
 * Stand-in for krt refreshcontainerlib (served by no registry): the foot shown while pulling up to
 * load more.
 */
package com.krt.refreshcontainerlib.extra.view;

import android.content.Context;

public class OrdinaryLoadMoreView extends OrdinaryStateView {

    public OrdinaryLoadMoreView(Context context) {
        super(context);
    }

    @Override
    protected String textOf(int state) {
        return STATE_WORKING == state ? "正在加载…" : (STATE_READY == state ? "松开加载更多" : "上拉加载更多");
    }
}
