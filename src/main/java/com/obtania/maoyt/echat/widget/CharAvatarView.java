/*
 * Image view that, once setText is called, paints a filled circle with a single uppercase
 * character centered in it. It is used as a fallback avatar. onMeasure makes the view square by
 * measuring with the width spec for both sides. The circle color is picked from a palette by the
 * character's hash code. Until setText runs, onDraw adds nothing beyond the normal image drawing,
 * so a bitmap set on the view shows alone.
 */
package com.obtania.maoyt.echat.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.obtania.maoyt.R;

public class CharAvatarView extends AppCompatImageView {
    private boolean linestate = true;
    private static final String TAG = "CharAvatarView";
    private String text;
    private int charHash;
    /**
     * Palette indexed by charHash modulo its length. With a single entry, every character gets
     * index 0.
     */
    private static final int[] colors = {
            0xFFEFF9F4
    };
    float width, height;
    private Rect mRect;

    public CharAvatarView(Context context) {
        this(context, null);
    }

    public CharAvatarView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CharAvatarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private Paint mPaintBackground;
    private Paint mPaintText;

    private void init() {
        mPaintBackground = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaintText = new Paint(Paint.ANTI_ALIAS_FLAG);
        mRect = new Rect();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Passing the width spec as the height spec makes the height follow the width, which keeps
        // the circle drawn in onDraw inside the view.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        width = getWidth();
        height = getHeight();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (text != null) {
            // With a one-element palette, charHash % 1 is 0 even for a negative hash, so the index
            // stays in range.
            int colorIdx = charHash % colors.length;

            int color = colors[colorIdx];
            mPaintBackground.setColor(color);
            canvas.drawCircle(getWidth() / 2, getWidth() / 2, getWidth() / 2,
                    mPaintBackground);

            mPaintText.setColor(getResources().getColor(R.color.login_bt));
            // The text size is half the width. For example, a 120 px view gets 60 px text.
            mPaintText.setTextSize(getWidth()/2);
            mPaintText.setStrokeWidth(3);
            mPaintText.getTextBounds(text, 0, 1, mRect);
            Paint.FontMetricsInt fontMetrics = mPaintText.getFontMetricsInt();
            // Centers the glyphs vertically. With a height of 100 and font metrics top -40 and
            // bottom 10, the baseline is (100 - 10 + 40) / 2 = 65.
            int baseline = (getMeasuredHeight() - fontMetrics.bottom - fontMetrics.top) / 2;
            mPaintText.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(text, getWidth() / 2, baseline, mPaintText);
        }
    }

    public void setText(String text) {
        // Null or empty input becomes "?", so the first-character access below always has a
        // character to read.
        if (text == null || text.length() <= 0) {
            text = "?";
        }
        // Only the first character is kept and upper-cased. For example, "alice" becomes "A".
        // invalidate then redraws with the new text.
        this.text = String.valueOf(text.toCharArray()[0]);
        this.text = this.text.toUpperCase();
        charHash = this.text.hashCode();
        invalidate();
    }
}
