/*
 * Adapts Glide to the preview library's media loader interface. Still images are loaded with
 * center cropping straight into the given ImageView, and stop and memory-clear requests are
 * forwarded to Glide.
 */
package com.obtania.maoyt.ui;

import android.content.Context;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.previewlibrary.loader.IZoomMediaLoader;
import com.previewlibrary.loader.MySimpleTarget;

public class ImagePreviewLoader implements IZoomMediaLoader {
    @Override
    public void displayImage(Fragment fragment, String path, ImageView imageView, MySimpleTarget simpleTarget) {
        // centerCrop scales the image to fill the view and cuts off whatever overflows.
        Glide.with(fragment.getContext())
                .load(path)
                .centerCrop()
                .into(imageView);
    }

    @Override
    public void displayGifImage(Fragment fragment, String path, ImageView imageView, final MySimpleTarget simpleTarget) {
    }

    @Override
    public void onStop(Fragment fragment) {
        Glide.with(fragment.getActivity()).onStop();
    }

    @Override
    public void clearMemory(Context c) {
        // Empties Glide's in-memory cache; Glide requires this call on the main thread.
        Glide.get(c).clearMemory();
    }
}
