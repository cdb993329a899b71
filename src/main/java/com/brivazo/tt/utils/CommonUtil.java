/*
 * Helpers for the chat screen: GIF detection from a URL, a save path for pictures, and the size of
 * an emoji cell.
 */
package com.brivazo.tt.utils;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import java.io.File;
import java.util.Locale;

/**
 * 聊天界面的杂项工具。
 */
public class CommonUtil {

    /** 地址是否指向 GIF 图 */
    public static boolean gifCheck(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        String path = url.toLowerCase(Locale.ROOT);
        // The query is cut off first, so a path ending in "a.GIF?w=1" becomes "a.gif" and counts
        // as a GIF.
        int q = path.indexOf('?');
        if (q >= 0) {
            path = path.substring(0, q);
        }
        return path.endsWith(".gif");
    }

    /** 拍照等图片的保存路径（外部存储的 Pictures/maoyt 下） */
    public static String getImageSavePath(String fileName) {
        // The folder is created on demand, before the file path is built.
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "maoyt");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return new File(dir, fileName).getAbsolutePath();
    }

    /** 表情格子的边长（像素），按屏幕宽度七等分 */
    public static int getElementSzie(Context context) {
        int width = context.getResources().getDisplayMetrics().widthPixels;
        float density = context.getResources().getDisplayMetrics().density;
        // The screen width in pixels divided by seven, capped at 48dp: 1080 px at density 3 gives
        // min(154, 144) = 144.
        return Math.min(width / 7, (int) (48 * density));
    }
}
