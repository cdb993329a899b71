/*
 * Reacts to DownloadManager broadcasts. A completed download is looked up by its id and opened
 * with an ACTION_VIEW intent typed as an APK package, so the system installer can handle it. A
 * click on the download notification opens the system downloads list instead. Both paths start
 * activities from a receiver context, so each intent carries FLAG_ACTIVITY_NEW_TASK.
 */
package com.obtania.maoyt.receiver;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

/*
该广播接收者主要用于接收DownloadManager下载完成后发来的广播
 */
public class DownloadReceiver extends BroadcastReceiver {

    /**
     * Resolves the file's content URI through getUriForDownloadedFile and returns without
     * launching anything when the download has no file URI.
     */
    private static void installApk(Context context, long downId) {
        DownloadManager downManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        Intent install = new Intent(Intent.ACTION_VIEW);
        try {
            Uri downloadFileUri = downManager.getUriForDownloadedFile(downId);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                if (null == downloadFileUri)
                    return;
                // From Android N on, the installer needs FLAG_GRANT_READ_URI_PERMISSION to read
                // the content URI. setFlags replaces any earlier flags, so both flags are set in
                // one call.
                install.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
                install.setDataAndType(downloadFileUri, "application/vnd.android.package-archive");
            } else {
                if (null == downloadFileUri)
                    return;
                install.setDataAndType(downloadFileUri, "application/vnd.android.package-archive");
                install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
        } catch (Exception e) {
           e.getMessage();
        }
        context.startActivity(install);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
            long downloadApkId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            installApk(context, downloadApkId);
        } else if (intent.getAction().equals(DownloadManager.ACTION_NOTIFICATION_CLICKED)) {
            //处理通知栏中下载图标的点击事件
            Intent viewDownloadIntent = new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS);
            viewDownloadIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(viewDownloadIntent);
        }
    }
}
