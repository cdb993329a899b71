/*
 * Builds, in code, a centred vertical layout of a spinner above a text label, hidden until
 * showProgress is called. Callers toggle the visibility of the whole layout, and setProgress
 * writes a percentage into the label only while text display is on.
 */
package com.obtania.maoyt.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Small spinner laid over a chat image while it loads, with an optional progress text.
 */
public class MGProgressbar extends LinearLayout {

    private final ProgressBar progressBar;
    private final TextView progressText;
    /**
     * On by default. setShowText(false) both hides the label and stops setProgress from writing
     * it.
     */
    private boolean showText = true;

    public MGProgressbar(Context context) {
        this(context, null);
    }

    public MGProgressbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        // Default ProgressBar style, an indeterminate spinner; the percent goes only to the label.
        progressBar = new ProgressBar(context);
        progressText = new TextView(context);
        addView(progressBar, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(progressText, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        // Starts hidden, so a new instance shows nothing until showProgress is called.
        setVisibility(View.GONE);
    }

    public void setShowText(boolean showText) {
        this.showText = showText;
        progressText.setVisibility(showText ? View.VISIBLE : View.GONE);
    }

    public void setProgress(int percent) {
        if (showText) {
            // For example, 42 becomes "42%"; no range check is made.
            progressText.setText(percent + "%");
        }
    }

    public void showProgress() {
        setVisibility(View.VISIBLE);
    }

    public void hideProgress() {
        setVisibility(View.GONE);
    }
}
