/*
 * Loads a picture with Glide into this view and reports the start, success, failure and
 * cancellation of the load to a callback. Each setImageUrl call first clears the previous request,
 * so at most one load per view is live. Each call binds that request to the callback in effect at
 * call time. Callers therefore set the callback before calling setImageUrl.
 */
package com.obtania.maoyt.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

/**
 * Image of a chat bubble. setImageUrl loads a remote or local picture and reports each step of
 * the load to the callback that is set at that moment.
 */
public class BubbleImageView extends AppCompatImageView {

    /**
     * May be null; every report checks for that.
     */
    private ImageLoaddingCallback imageLoaddingCallback;
    /**
     * Glide target of the latest request, kept so the next call can clear it.
     */
    private CustomTarget<Bitmap> loading;

    public BubbleImageView(Context context) {
        super(context);
    }

    public BubbleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setImageLoaddingCallback(ImageLoaddingCallback callback) {
        this.imageLoaddingCallback = callback;
    }

    public void setImageUrl(final String url) {
        // Captured now, so every event of this load reaches the callback set at call time, even if
        // another callback is set before the load ends.
        final ImageLoaddingCallback callback = imageLoaddingCallback;
        // A load still running for an earlier url must not overwrite this one.
        if (loading != null) {
            // Clearing makes Glide call onLoadCleared on the old target, so the old callback
            // receives onLoadingCanceled.
            Glide.with(getContext()).clear(loading);
        }
        // A null or empty url fails at once, with no start report, after the previous load has
        // been cleared. The view keeps whatever image it had.
        if (TextUtils.isEmpty(url)) {
            if (callback != null) {
                callback.onLoadingFailed(url, this);
            }
            return;
        }
        if (callback != null) {
            callback.onLoadingStarted(url, this);
        }
        // asBitmap decodes a single still Bitmap, so an animated source shows only one frame.
        loading = Glide.with(getContext()).asBitmap().load(url).into(new CustomTarget<Bitmap>() {
            @Override
            public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                // The bitmap is set before the callback runs, so onLoadingComplete sees it already
                // in place.
                setImageBitmap(resource);
                if (callback != null) {
                    callback.onLoadingComplete(url, BubbleImageView.this, resource);
                }
            }

            @Override
            public void onLoadFailed(@Nullable Drawable errorDrawable) {
                // No error image is set here; the callback decides what to show.
                if (callback != null) {
                    callback.onLoadingFailed(url, BubbleImageView.this);
                }
            }

            @Override
            public void onLoadCleared(@Nullable Drawable placeholder) {
                // Reached when this request is cleared, including by the next setImageUrl call on
                // this view.
                if (callback != null) {
                    callback.onLoadingCanceled(url, BubbleImageView.this);
                }
            }
        });
    }

    public interface ImageLoaddingCallback {
        void onLoadingStarted(String imageUri, android.view.View view);

        void onLoadingComplete(String imageUri, android.view.View view, Bitmap loadedImage);

        void onLoadingCanceled(String imageUri, android.view.View view);

        void onLoadingFailed(String imageUri, android.view.View view);
    }
}
