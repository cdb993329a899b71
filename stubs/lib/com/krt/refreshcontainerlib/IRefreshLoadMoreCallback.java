/*
 * Stand-in for krt refreshcontainerlib (served by no registry): what a RefreshContainer asks its
 * owner to do.
 */
package com.krt.refreshcontainerlib;

public interface IRefreshLoadMoreCallback {
    void onRefresh();

    void onLoadMore();
}
