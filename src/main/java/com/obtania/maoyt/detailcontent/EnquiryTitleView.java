/*
 * Custom RelativeLayout that shows a single line of text in a TextView it creates itself. Text
 * given through setText is stored, and it is only drawn once the view has had its first global
 * layout pass. A layout listener sets mInitialized on that first pass and then draws any text
 * stored so far, so text set before that pass is held rather than lost.
 */
package com.obtania.maoyt.detailcontent;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obtania.maoyt.R;
import com.obtania.maoyt.util.LogUtil;

public class EnquiryTitleView extends RelativeLayout {
    private TextView textview1, textview2;
    private LayoutInflater mInflater;
    /**
     * Set once by the first global layout callback and never reset; drawTags does nothing while it
     * is false.
     */
    private boolean mInitialized = false;
    private Display mDisplay;
    private ViewTreeObserver mViewTreeObserber;
    private String desplayText;
    private final String TAG = "EnquiryTitleView";
    private Context ctx;

    public EnquiryTitleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize(context, attrs, defStyle);
    }

    public EnquiryTitleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context, attrs, 0);
    }


    private void initialize(Context context, AttributeSet attrs, int defStyle) {
        mInflater = (LayoutInflater)context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        mDisplay = ((WindowManager) context.getSystemService(
                Context.WINDOW_SERVICE)).getDefaultDisplay();
        ctx = context;

        // Draw the text once the first layout pass has happened
        mViewTreeObserber = this.getViewTreeObserver();
        mViewTreeObserber.addOnGlobalLayoutListener(
                () -> {
                    // The listener stays registered and fires on every layout pass, so this flag
                    // limits drawing to the first one.
                    if (!mInitialized) {
                        mInitialized = true;
                        drawTags();
                    }

                });

    }

    /**
     * Before the first layout pass this only stores the text; after that pass it also draws at
     * once.
     */
    public void setText(String text) {
        this.desplayText = text;
        drawTags();
    }

    /**
     * Each call that gets past the check adds one more TextView to this layout, while empty or
     * null text adds nothing. The text is 14sp on a single line, cut with an ellipsis at the end.
     */
    private void drawTags() {
        if(!TextUtils.isEmpty(this.desplayText)&&mInitialized){
            textview1 = new TextView(ctx);
            textview1.setSingleLine(true);
            textview1.setTextColor(getResources().getColor(R.color.titletextcolor));
            textview1.setTextSize(14);
            textview1.setEllipsize(TextUtils.TruncateAt.END);
            int a = (int) textview1.getPaint().measureText("a");
            LogUtil.i(TAG, "width" + textview1.getWidth());
            LogUtil.i(TAG, "a" + textview1.getWidth());

            textview1.setText(this.desplayText);
            LogUtil.i(TAG, textview1.getText().toString());
            this.addView(textview1);
            LogUtil.i(TAG, "width" + textview1.getWidth());
            LogUtil.i(TAG, "a" + textview1.getWidth());
        }
    }
}
