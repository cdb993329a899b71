/*
 * Stand-in for baoyz SwipeMenuListView's menu creator (no registry serves the library): fills the menu each row of a
 * SwipeMenuListView shows when it is swiped.
 */
package com.baoyz.swipemenulistview;

public interface SwipeMenuCreator {
    void create(SwipeMenu menu);
}
