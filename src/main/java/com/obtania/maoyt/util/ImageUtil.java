/*
 * Static image helpers. They scale a bitmap so its longer side is at most 1280 pixels, list the
 * jpeg Uris of one MediaStore bucket, and recognise gif or webp by a URL's path with the query
 * removed.
 */
package com.obtania.maoyt.util;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

/**
 * 图片工具：压缩、相册目录查询、gif/webp 判断。
 */
public class ImageUtil {

    /** 聊天文件下载目录 */
    public static String CHAT_FILE_DIR = new File(Environment.getExternalStorageDirectory(), "Maoyt/ChatFile").getAbsolutePath();

    /** 长边最大像素 */
    private static final int MAX_SIDE = 1280;

    /** 把长边大于 1280 像素的图片按比例缩小，否则原样返回。 */
    public static Bitmap comp(Bitmap image) {
        if (image == null) {
            return null;
        }
        int w = image.getWidth();
        int h = image.getHeight();
        int side = Math.max(w, h);
        if (side <= MAX_SIDE) {
            // The same bitmap comes back unscaled, so callers cannot assume they hold a separate
            // copy.
            return image;
        }
        // For example, 2560x1440 gives a scale of 0.5 and a 1280x720 result. Math.max(1, ...)
        // keeps a very thin image at least one pixel on each side.
        float scale = (float) MAX_SIDE / side;
        return Bitmap.createScaledBitmap(image, Math.max(1, Math.round(w * scale)), Math.max(1, Math.round(h * scale)), true);
    }

    /** 相册中某目录（如 "Maoyt"）的 jpeg 图片，新的在前。 */
    public static ArrayList<Uri> doImageSqlite(String folder, Context context) {
        ArrayList<Uri> list = new ArrayList<>();
        Uri images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        String[] projection = {MediaStore.Images.Media._ID};
        // Matches the bucket name and the exact mime type, so png files in the same folder are not
        // listed.
        String selection = MediaStore.Images.Media.BUCKET_DISPLAY_NAME + "=? and " + MediaStore.Images.Media.MIME_TYPE + "=?";
        try (Cursor c = context.getContentResolver().query(images, projection, selection,
                new String[]{folder, "image/jpeg"}, MediaStore.Images.Media.DATE_MODIFIED + " desc")) {
            while (c != null && c.moveToNext()) {
                String id = c.getString(c.getColumnIndexOrThrow(MediaStore.Images.Media._ID));
                list.add(Uri.parse("content://media" + images.getPath() + "/" + id));
            }
        } catch (Exception e) {
            // On failure, the rows collected so far are still returned. A null cursor gives an
            // empty list.
            LogUtil.e("ImageUtil", e.getMessage());
        }
        return list;
    }

    private static String path(String url) {
        if (url == null) {
            return "";
        }
        String p = url.toLowerCase(Locale.ROOT);
        // The query is cut off, so "a.GIF?x=1" still counts as a gif. A null URL becomes "" and
        // matches nothing.
        int q = p.indexOf('?');
        return q >= 0 ? p.substring(0, q) : p;
    }

    public static boolean gifCheck(String url) {
        return path(url).endsWith(".gif");
    }

    public static boolean isGifWebpCheck(String url) {
        String p = path(url);
        return p.endsWith(".gif") || p.endsWith(".webp");
    }
}
