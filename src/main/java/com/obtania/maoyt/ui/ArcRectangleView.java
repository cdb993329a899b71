/*
 * Fills a red path that runs from the view's centre to a point mRadius to its left, then to that
 * point mirrored through the view, then closes back. For a 100×100 view with mRadius 20, the path
 * is (50,50) → (30,50) → (70,50).
 */
package com.obtania.maoyt.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.obtania.maoyt.R;

public class ArcRectangleView extends View {

    private Paint mPaint;
    private float mRadius;

    public ArcRectangleView(Context context) {
        super(context);
        init();
    }

    public ArcRectangleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // The radius comes from a dimension resource, already converted to pixels.
        mRadius = getResources().getDimension(R.dimen.message_item_popup_width_double_short);
        mPaint = new Paint();
        mPaint.setColor(Color.RED);
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        int centerX = width / 2;
        int centerY = height / 2;
        // −180° in radians has cosine −1 and sine near 0, so startX = centerX − mRadius and startY
        // ≈ centerY.
        float startX = centerX + mRadius * ((float) Math.cos(-180.0f * Math.PI / 180.0));
        float startY = centerY + mRadius * ((float) Math.sin(-180.0f * Math.PI / 180.0));
        Path path = new Path();
        path.moveTo(centerX, centerY);
        path.lineTo(startX, startY);
        // (width − startX, height − startY) reflects the start point through the view's centre.
        path.lineTo(width - startX, height - startY);
        path.close();
        canvas.drawPath(path, mPaint);
    }
}
