/*
 * Offers an app update in two dialogs, then downloads and installs the package. checkUpdateInfo
 * stores the version strings and shows a notice; choosing download opens a progress dialog and
 * starts a background thread that streams the file to a fixed path. That thread reports progress
 * and completion to a Handler through the shared progress field, and the Handler updates the bar
 * or, on completion, installs the file only if it has this app's package name and signatures. The
 * cancel button sets a flag that the download loop checks after each chunk.
 */
package com.obtania.maoyt.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.obtania.maoyt.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;

/**
 * 应用更新的工具
 */
public class UpdateAppUtil {
    private String lastversion;
    private String newversion;
    private String updateMsg = "有最新版本哦，亲快下载吧~";

    private final String apkUrl = "";

    private Dialog noticeDialog;//提示dialog
    private Dialog downloadDialog;//下载更新的dialog

    private static final String savePath = "/sdcard/update/";

    private static final String saveFileName = savePath + "update.apk";

    private ProgressBar mProgress;//下载进度条

    private static final int DOWN_UPDATE = 1;//更新
    private static final int DOWN_OVER = 2;//完成

    private int progress;//进度
    private Thread downLoadThread;

    /**
     * volatile so the download thread sees a cancel set from the dialog's button on another
     * thread.
     */
    private volatile boolean interceptFlag = false;

    private Context mContext;

    public UpdateAppUtil(Context context) {
        mContext = context;
    }

    /**
     * Both strings feed the dialog titles, and newversion also forms the download address, so both
     * must be set before the download starts.
     */
    public void checkUpdateInfo(String lastversion, String newversion) {
        this.lastversion = lastversion;
        this.newversion = newversion;
        showNoticeDialog();
    }

    private void showNoticeDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle("软件版本更新" + ":" + "从版本" + lastversion + "更新到" + newversion);
        builder.setMessage(updateMsg);
        builder.setPositiveButton("下载", (dialog, which) -> {
            dialog.dismiss();
            showDownloadDialog();
        });
        builder.setNegativeButton("以后再说", (dialog, which) -> dialog.dismiss());
        noticeDialog = builder.create();
        noticeDialog.show();
    }

    private void showDownloadDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle("正在下载" + newversion + "版本!");
        View view = LayoutInflater.from(mContext).inflate(R.layout.progress, null);
        mProgress = (ProgressBar) view.findViewById(R.id.progress);
        builder.setView(view);
        builder.setNegativeButton("取消", (dialog, which) -> {
            dialog.dismiss();
            interceptFlag = true;
        });
        downloadDialog = builder.create();
        downloadDialog.show();
        downloadApk();
    }

    private Runnable mdownApkRunnable = () -> {
        HttpURLConnection conn = null;
        InputStream is = null;
        FileOutputStream fos = null;
        try {
            // The download address is newversion followed by ".apk", so newversion must hold a
            // full URL prefix.
            URL url = new URL(newversion + ".apk");
            conn = (HttpURLConnection) url
                    .openConnection();
            conn.setDoInput(true);
            conn.setDoOutput(false);
            conn.setUseCaches(false);
            conn.setRequestMethod("GET");
            // Is -1 when the server sends no length; progress then keeps its last value because of
            // the length check below.
            int length = conn.getContentLength();
            is = conn.getInputStream();
            File file = new File(savePath);
            if (!file.exists()) {
                // mkdir creates only the last directory level of savePath.
                file.mkdir();
            }
            File apkFile = new File(saveFileName);
            fos = new FileOutputStream(apkFile);
            int count = 0;
            byte buf[] = new byte[1024];
            do {
                int numread = is.read(buf);
                count += numread;
                if (length > 0) {
                    // Percent of bytes read so far, for example 512 of 2048 bytes gives 25.
                    progress = (int) (((float) count / length) * 100);
                }
                // 更新进度
                this.mHandler.sendEmptyMessage(DOWN_UPDATE);
                // read returns -1 at end of stream, and DOWN_OVER then starts the install on the
                // Handler's thread.
                if (numread <= 0) {
                    //下载完成
                    this.mHandler.sendEmptyMessage(DOWN_OVER);
                    break;
                }
                // After a cancel the loop ends without sending DOWN_OVER, so nothing is installed
                // and the partial file stays on disk.
                fos.write(buf, 0, numread);
            } while (!interceptFlag);// 点击取消停止下载
        } catch (MalformedURLException e) {
            e.printStackTrace();

        } catch (IOException e) {
            e.printStackTrace();
            // Posted to the Handler because dismissing a dialog and showing a toast must run on
            // its UI thread.
            this.mHandler.post(() -> {
                downloadDialog.dismiss();
                Toast.makeText(mContext, "下载失败", Toast.LENGTH_SHORT).show();
            });
        } finally {
            // The streams and the connection are released on every exit path, including cancel and
            // failure.
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
    };

    private void downloadApk() {
        downLoadThread = new Thread(mdownApkRunnable);
        downLoadThread.start();
    }

    /**
     * Built with the no-argument constructor, so it uses the Looper of the thread that creates
     * UpdateAppUtil; that thread should be the main thread for the bar update and install to work.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case DOWN_UPDATE:
                    mProgress.setProgress(progress);
                    break;
                case DOWN_OVER:
                    installApk();
                    break;
            }
        }
    };

    private void installApk() {
        File apkfile = new File(saveFileName);
        if (!apkfile.exists()) {
            return;
        }
        // A file whose package name or signatures differ from the installed app is deleted and
        // never opened.
        if (!isSignedAsThisApp(apkfile)) {
            apkfile.delete();
            return;
        }
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setDataAndType(Uri.parse("file://" + apkfile.toString()), "application/vnd.android.package-archive");
        mContext.startActivity(i);
    }

    private boolean isSignedAsThisApp(File apkFile) {
        PackageManager pm = mContext.getPackageManager();
        PackageInfo archive = pm.getPackageArchiveInfo(apkFile.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        // Returns false when the archive cannot be parsed, has no signatures, or declares another
        // package name.
        if (archive == null || archive.signatures == null || archive.signatures.length == 0
                || !mContext.getPackageName().equals(archive.packageName)) {
            return false;
        }
        try {
            PackageInfo installed = pm.getPackageInfo(mContext.getPackageName(), PackageManager.GET_SIGNATURES);
            // Arrays.equals compares element by element, so both sides must list the same
            // signatures in the same order.
            return installed.signatures != null && Arrays.equals(installed.signatures, archive.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
