/*
 * Draws a filled circle whose radius follows a vertical drag: dragging up grows it, dragging down
 * shrinks it, and at full size the whole view is painted. verticalRate in 0..1 is the shared
 * state. onLayout derives maxRadius and the drag scale from the view size, while touch moves and
 * setCurrentVerticalRate update the rate and redraw. A listener hears each rate change and the
 * finger lifting.
 */
package com.draletro.torch.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class CircleLightView extends View {

    /**
     * This is the shorter side of the view, set in onLayout, so it stays 0 until the first layout.
     */
    private float maxRadius;

    private float radius;

    private Paint paint;

    private int viewWidth, viewHeight;

    // 默认初始高度比率0.35
    private float verticalRate = 0.35f;

    private float lastTouchY;

    /**
     * This is the number of pixels of drag that spans the full 0..1 range. The int math truncates,
     * so a height of 1001 gives 3003 / 5 = 600.
     */
    private float dragScale;

    private int color = Color.WHITE;

    private OnFingerMoveListener listener;

    public CircleLightView(Context context) {
        this(context, null);
    }

    public CircleLightView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleLightView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaint();
    }

    private void initPaint() {
        paint = new Paint();
        paint.setColor(color);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
    }

    private void setRadiusRate(float rate) {
        // Before the first layout maxRadius is 0, so the radius stays 0 whatever the rate.
        radius = rate * maxRadius;
        invalidate();
    }

    public float getCurrentVerticalRate() {
        return verticalRate;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A rate of 1 makes the radius equal maxRadius, so the view is flooded with the color
        // instead of drawing a circle.
        if (radius < maxRadius)
            canvas.drawCircle(viewWidth / 2, viewHeight / 2, radius, paint);
        else {
            canvas.drawColor(color);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        viewWidth = getWidth();
        viewHeight = getHeight();
        // 最大半径
        maxRadius = Math.min(viewHeight, viewWidth);
        dragScale = viewHeight * 3 / 5;

        // 初始原始半径
        radius = verticalRate * maxRadius;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN://手指压下
                lastTouchY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE://手指移动
                float currentY = event.getY();
                // Screen y grows downward, so an upward drag raises the rate. With a dragScale of
                // 600, a move from y 500 to 440 adds 60 / 600 = 0.1.
                verticalRate -= (currentY - lastTouchY) / dragScale;
                verticalRate = verticalRate <= 0 ? 0 : verticalRate;
                verticalRate = verticalRate > 1 ? 1 : verticalRate;
                setRadiusRate(verticalRate);
                if (listener != null)
                    listener.onRateChanged(verticalRate);
                // Each step is measured from the previous event, so any overshoot past 0 or 1 is
                // dropped, and reversing direction responds at once.
                lastTouchY = currentY;
                break;
            case MotionEvent.ACTION_UP://手指抬起
                if (listener != null)
                    listener.onFingerUp();
                break;
        }
        // Consuming ACTION_DOWN makes the view keep receiving the move and up events of the
        // gesture.
        return true;
    }

    public void setCurrentVerticalRate(float rate) {
        // Out-of-range values are clamped; 1.5 stores 1 and redraws the full radius.
        if (rate > 1) {
            verticalRate = 1;
        } else if (rate < 0) {
            verticalRate = 0;
        } else {
            verticalRate = rate;
        }
        // Unlike a drag, this setter redraws without notifying the listener.
        setRadiusRate(verticalRate);
    }

    public void setOnFingerMoveListener(OnFingerMoveListener l) {
        listener = l;
    }

    /**
     * onRateChanged gets the clamped rate on every move. onFingerUp fires only on ACTION_UP, not
     * on ACTION_CANCEL.
     */
    public interface OnFingerMoveListener {
        void onRateChanged(float rate);

        void onFingerUp();
    }
}
