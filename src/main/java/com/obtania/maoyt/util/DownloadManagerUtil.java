/*
 * Keeps the application context, or the given context when it has none. It also keeps the system
 * DownloadManager, obtained from that context at construction.
 */
package com.obtania.maoyt.util;

import android.app.DownloadManager;
import android.content.Context;

/**
 * 下载管理工具类：持有系统 DownloadManager（下载完成由 receiver.DownloadReceiver 处理安装）。
 */
public class DownloadManagerUtil {
    private final Context mContext;
    private final DownloadManager downloadManager;

    public DownloadManagerUtil(Context context) {
        mContext = context.getApplicationContext() == null ? context : context.getApplicationContext();
        downloadManager = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);
    }
}
