/*
 * Stand-in for baoyz SwipeMenuListView's adapter base (no registry serves the library): the adapter a
 * SwipeMenuListView's rows come from.
 */
package com.baoyz.swipemenulistview;

import android.widget.BaseAdapter;

public abstract class BaseSwipListAdapter extends BaseAdapter {
}
