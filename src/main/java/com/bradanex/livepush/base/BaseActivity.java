/*
 * Base activity giving subclasses a lazily created loading dialog, a toast shortcut, Glide image
 * loading and dp-to-pixel conversion. It also reads the user token from the inherited cache. The
 * loading dialog and its tip text view are created once and reused, so showLoading may be called
 * repeatedly, and dismissLoading is a no-op before the first show.
 */
package com.bradanex.livepush.base;

import android.app.Dialog;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.obtania.maoyt.ParentActivity;
import com.obtania.maoyt.R;

public class BaseActivity extends ParentActivity {

    private Dialog loading;
    private TextView loadingText;

    private float density = 0;

    protected void showLoading() {
        showLoading(null);
    }

    protected void showLoading(String msg) {
        // The dialog is created with empty text on first use and reused afterwards.
        if (null == loading)
            loading = createLoadingDialog(this, "");
        loading.show();
        // A null or empty message leaves whatever tip text was set by an earlier call.
        if (null != msg && msg.length() > 0) {
            // The tip view is looked up once, after show(), so the dialog's decor view already
            // exists.
            if (null == loadingText) {
                Window window = loading.getWindow();
                if (null != window && null != window.getDecorView())
                    loadingText = (TextView) window.getDecorView().findViewById(R.id.tipTextView);
            }
            if (null != loadingText)
                loadingText.setText(msg);
        }
    }

    protected void dismissLoading() {
        if (null != loading)
            loading.dismiss();
    }

    protected void toast(String text) {
        showToast(text);
    }

    protected void loadImage(ImageView imageView, String url) {
        ((RequestBuilder) ((RequestBuilder) ((RequestBuilder) Glide.with(this).load(url).centerCrop())
                .placeholder(R.mipmap.icon_image_ph)).error(R.mipmap.icon_image_error)).into(imageView);
    }

    protected int dp2px(int dpValue) {
        // Density is read once and cached; e.g. density 1.5 with 3 dp gives 4.5, which the int
        // cast truncates to 4 px.
        if (density <= 0)
            density = getResources().getDisplayMetrics().density;
        return (int) (density * dpValue);
    }

    protected String getToken() {
        // Returns null when the inherited cache is not set.
        if (null != cache) {
            return cache.getAsString(USERTOKEN);
        }
        return null;
    }
}
