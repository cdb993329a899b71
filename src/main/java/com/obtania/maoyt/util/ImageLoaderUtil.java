package com.obtania.maoyt.util;

import android.net.Uri;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.io.File;

/**
 * Loads pictures into ImageViews: local ones (a file path or a content/file Uri) and ones from
 * the network.
 */
public class ImageLoaderUtil {

    private static final ImageLoaderUtil INSTANCE = new ImageLoaderUtil();

    private ImageLoaderUtil() {
    }

    public static ImageLoaderUtil getInstance() {
        return INSTANCE;
    }

    /** A local picture; local files are read as they are, without the disk cache. */
    public void displayFromSDCard(String uri, ImageView imageView) {
        if (uri == null) {
            imageView.setImageDrawable(null);
            return;
        }
        Object source = uri.startsWith("/") ? new File(uri) : Uri.parse(uri);
        Glide.with(imageView.getContext()).load(source)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .into(imageView);
    }

    public void displayFromInternet(String url, ImageView imageView) {
        Glide.with(imageView.getContext()).load(url)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(imageView);
    }
}
