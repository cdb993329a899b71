/*
 * Animates a simulated voice level as ten rounded bars on each side of the view's center, split by
 * a gap as wide as the measured text. startRecord submits one runnable to a cached thread pool.
 * While isStart holds, that runnable pushes a random height onto the height list, sleeps, and
 * calls postInvalidate so onDraw repaints. stopRecord clears the flag and restores the flat
 * default heights. The worker and the UI thread share the list, and both lock the view itself
 * around it.
 */
package com.obtania.maoyt.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.obtania.maoyt.R;

import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class LineWaveVoiceView extends View {
    // 等待波形
    private final static int[] DEFAULT_WAVE_HEIGHT = new int[]{3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3};

    private static final int LINE_WIDTH = 4;
    //最小的波形振幅
    private static final int MIN_WAVE_HEIGHT = 2;
    //最大的波形振幅
    private static final int MAX_WAVE_HEIGHT = 4;
    //默认显示文字
    private static final String DEFAULT_TEXT = "";
    //默认的更新时间（毫秒）
    private static final int UPDATE_INTERVAL_TIME = 100;
    //控制波形颜色
    private int lineColor;
    //控制波形宽度
    private float lineWidth;
    //控制波形更新速度
    private int updateSpeed;
    //最大分贝
    private float maxDb;
    //热点文本paint
    private Paint paint = new Paint();
    //缓存线程池
    private ExecutorService executorService = Executors.newCachedThreadPool();
    //矩形,中间右边
    private RectF rectRight = new RectF();
    //矩形,中间左边
    private RectF rectLeft = new RectF();
    //热点文本
    private String text = DEFAULT_TEXT;
    //记录波形列表
    private LinkedList<Integer> mWaveList = new LinkedList<>();
    //任务帧
    private Runnable task;
    //是否开启
    public boolean isStart = false;

    //子线程，刷新波形后通过postInvalidate重绘
    private class LineJitterTask implements Runnable {
        @Override
        public void run() {
            // The flag is checked once per frame, before each refresh, so the loop ends on the
            // first check after stopRecord.
            while (isStart) {
                refreshElement();
                try {
                    Thread.sleep(updateSpeed);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                postInvalidate();
            }
        }
    }


    public LineWaveVoiceView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LineWaveVoiceView(Context context) {
        this(context, null);
    }

    public LineWaveVoiceView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(attrs, context);
        resetView(mWaveList, DEFAULT_WAVE_HEIGHT);
        task = new LineJitterTask();
    }

    private void initView(AttributeSet attrs, Context context) {
        // Attributes missing from the layout fall back to black bars, a bar width of 4 pixels and
        // a 100 ms interval.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.LineWaveVoiceView);
        lineColor = typedArray.getColor(R.styleable.LineWaveVoiceView_line_color, context.getResources().getColor(R.color.black));
        lineWidth = typedArray.getDimension(R.styleable.LineWaveVoiceView_line_width, 4);
        updateSpeed = typedArray.getColor(R.styleable.LineWaveVoiceView_update_speed, UPDATE_INTERVAL_TIME);
        typedArray.recycle();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        //获取View中心点
        int centerX = getWidth() / 2;
        int centerY = getHeight() / 2;

        //1.画paint
        paint.setStrokeWidth(0);

        // The text is never drawn here; its measured width only sets the gap between the two bar
        // groups.
        float  text_width= paint.measureText(text);
        paint.setColor(lineColor);
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);

        //2.画线
        synchronized (this) {
        // Right bar i spans lineWidth*(1+2i) to lineWidth*(2+2i) past the gap edge, which leaves
        // one bar width of space between bars. Its height is lineWidth times entry i, centered
        // vertically. With lineWidth 4 and empty text, bar 0 spans centerX+4 to centerX+8, and an
        // entry of 10 makes it 40 pixels tall. The left side mirrors this.
        for (int i = 0; i < 10; i++) {
            // 右边
            rectRight.left = centerX + text_width/2 + lineWidth * (1 + i * 2);
            rectRight.top = centerY - lineWidth * mWaveList.get(i) / 2f;
            rectRight.right = centerX + text_width/2 + lineWidth * (2 + i * 2);
            rectRight.bottom = centerY + lineWidth * mWaveList.get(i) / 2f;
            // 左边
            rectLeft.left = centerX - text_width/2 - lineWidth * (2 + i * 2);
            rectLeft.top = centerY - lineWidth * mWaveList.get(i) / 2f;
            rectLeft.right = centerX - text_width/2 - lineWidth * (1 + i * 2);
            rectLeft.bottom = centerY + lineWidth * mWaveList.get(i) / 2f;

            canvas.drawRoundRect(rectRight, 6, 6, paint);
            canvas.drawRoundRect(rectLeft, 6, 6, paint);
        }
        }
    }

    /**
     * 初始化或重置波形
     * @param mList
     * @param heights
     */
    private void resetView(List<Integer> mList, int[] heights) {
        mList.clear();
        for (int i : heights) {
            mList.add(i);
        }
    }

    /**
     * 开启录音
     */
    synchronized public void startRecord() {
        // A second call while running returns without submitting another worker.
        if (isStart) {
            return;
        }
        isStart = true;
        executorService.execute(task);
    }

    /**
     * 刷新波形
     */
    synchronized private void refreshElement() {
        Random random = new Random();
        // maxDb is a random integer from 2 to 6, so the new height is an even number from 6 to 14.
        // For example, nextInt returning 3 gives maxDb 5 and a height of 2 + 10 = 12.
        maxDb = random.nextInt(5) + MIN_WAVE_HEIGHT;
        int maxLength = MIN_WAVE_HEIGHT + Math.round(maxDb * 2);
        // Inserting at the front and dropping the last entry keeps fourteen heights, so each frame
        // shifts the wave one bar outward from the center.
        mWaveList.add(0, maxLength);
        mWaveList.removeLast();
    }

    /**
     * 停止录音
     */
    synchronized public void stopRecord() {
        isStart = false;
        // resetView clears the list again and refills it, so the next draw shows the flat default
        // bars.
        mWaveList.clear();
        resetView(mWaveList, DEFAULT_WAVE_HEIGHT);
        postInvalidate();
    }

    /**
     * 设置中间显示的文本
     *
     * @param text
     */
    synchronized public void setText(String text) {
        this.text = text;
        postInvalidate();
    }

    public void setUpdateSpeed(int updateSpeed) {
        this.updateSpeed = updateSpeed;
    }
}
