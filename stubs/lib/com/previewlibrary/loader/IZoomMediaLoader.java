/*
 * Stand-in for the image preview library's loader interface (served by no registry). The preview
 * screens hand each picture to the app's loader through it; the app's ui.ImagePreviewLoader
 * implements it with Glide, which puts the image into the given ImageView.
 */
package com.previewlibrary.loader;

import android.content.Context;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

public interface IZoomMediaLoader {
    void displayImage(Fragment fragment, String path, ImageView imageView, MySimpleTarget simpleTarget);

    void displayGifImage(Fragment fragment, String path, ImageView imageView, MySimpleTarget simpleTarget);

    void onStop(Fragment fragment);

    void clearMemory(Context c);
}
