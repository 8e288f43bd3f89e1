/*
 * Touch events move a fractional position measured in items, each item a fifth of the view's
 * width, and drawing places item i at the view centre plus (i - position) item widths. On release
 * a fast swipe is handed to a Scroller, which works in pixels and is stepped each animation frame
 * by scrollStep. When the fling ends, or when the release was slow, snap slides to the nearest
 * whole item and select reports it. The snapping flag tells scrollStep whether a finished scroll
 * was the fling or the snap, which decides what comes next.
 */
package com.draletro.torch.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

/**
 * A horizontal picker. A drag or fling moves the items; when the motion stops the item nearest the
 * centre is selected. The scroll listener hears each change of the centred item while moving.
 */
public abstract class PickerView<T> extends View {
    /**
     * Items across the view's width; also bounds which items are drawn.
     */
    private static final int VISIBLE_ITEMS = 5;
    /**
     * Length of the snap slide in milliseconds, the unit Scroller uses.
     */
    private static final int SNAP_DURATION = 200;

    private List<T> data = new ArrayList<>();
    // The centred position in items; fractional while moving
    private float position;
    /**
     * Index of the item nearest position; moveTo keeps it equal to Math.round(position) while
     * moving, and select then sets position to it.
     */
    private int centred;
    /**
     * X of the previous touch event, so each move adds only the distance since that event.
     */
    private float lastX;
    /**
     * True while the scroller runs the snap slide rather than a fling.
     */
    private boolean snapping;
    private final Scroller scroller;
    private final int minFlingVelocity;
    private VelocityTracker velocityTracker;
    private PickerSelectListener selectListener;
    private PickerScrollListener scrollListener;

    /**
     * Runs once per animation frame while the scroller is going; scroller offsets are pixels, so
     * they are divided by the item width back into items. A finished fling leads to snap and a
     * finished snap to select.
     */
    private final Runnable scrollStep = new Runnable() {
        @Override
        public void run() {
            if (scroller.computeScrollOffset()) {
                moveTo(scroller.getCurrX() / itemWidth());
                postOnAnimation(this);
            } else if (snapping) {
                select();
            } else {
                snap();
            }
        }
    };

    public PickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new Scroller(context);
        // Releases slower than this, in pixels per second, snap instead of flinging.
        minFlingVelocity = ViewConfiguration.get(context).getScaledMinimumFlingVelocity();
    }

    /**
     * Shows the items, centred on the middle one.
     */
    public void setData(List<? extends T> items) {
        // Copied so later changes to the caller's list don't change the shown items.
        data = new ArrayList<>(items);
        // For 4 items, 4 / 2 = 2, so the third item starts centred; an empty list gives 0.
        centred = data.size() / 2;
        position = centred;
        invalidate();
    }

    public void setOnSelectedListener(PickerSelectListener listener) {
        selectListener = listener;
    }

    public void setOnScrollListener(PickerScrollListener listener) {
        scrollListener = listener;
    }

    /**
     * Draws one item centred on centerX; distance is how many items it is from the centre.
     */
    protected abstract void drawItem(Canvas canvas, T item, float centerX, float distance);

    private float itemWidth() {
        // For a view 500 px wide each item spans 100 px.
        return getWidth() / (float) VISIBLE_ITEMS;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (int i = 0; i < data.size(); i++) {
            // Negative for items left of the centre; at position 2.4, item 1 has distance -1.4.
            float distance = i - position;
            // VISIBLE_ITEMS / 2 is integer division, 2, so items up to 3 from the centre are
            // drawn; the extra one covers items sliding in at the edges.
            if (Math.abs(distance) <= VISIBLE_ITEMS / 2 + 1) {
                // With width 500 and distance -1.4 the item is drawn centred at 250 - 1.4 * 100 =
                // 110 px; the distance passed on is always positive.
                drawItem(canvas, data.get(i), getWidth() / 2f + distance * itemWidth(), Math.abs(distance));
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false with no items declines the gesture, so its later events don't arrive
        // here.
        if (data.isEmpty()) {
            return false;
        }
        if (velocityTracker == null) {
            // Obtained at the first event and recycled on up or cancel, so one tracker covers one
            // gesture.
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A new touch stops any fling or snap in progress, and its pending frame, so the
                // finger takes over from where the items are.
                scroller.forceFinished(true);
                removeCallbacks(scrollStep);
                snapping = false;
                lastX = event.getX();
                break;
            case MotionEvent.ACTION_MOVE:
                // Moving the finger left raises position, bringing later items to the centre; a
                // 100 px drag on a 500 px view moves one item.
                moveTo(position + (lastX - event.getX()) / itemWidth());
                lastX = event.getX();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // 1000 gives the velocity in pixels per second, the unit of minFlingVelocity.
                velocityTracker.computeCurrentVelocity(1000);
                int velocity = (int) velocityTracker.getXVelocity();
                velocityTracker.recycle();
                velocityTracker = null;
                if (Math.abs(velocity) > minFlingVelocity) {
                    // Flings from the current pixel offset with the velocity negated, so a
                    // leftward swipe (negative velocity) raises the position as a drag does; the
                    // range keeps it between the first and last item.
                    scroller.fling(Math.round(position * itemWidth()), 0, -velocity, 0,
                            0, Math.round((data.size() - 1) * itemWidth()), 0, 0);
                    postOnAnimation(scrollStep);
                } else {
                    snap();
                }
                break;
        }
        return true;
    }

    private void moveTo(float newPosition) {
        // Clamped to the first and last item.
        position = Math.max(0, Math.min(data.size() - 1, newPosition));
        // Rounds half up: 2.5 makes item 3 the nearest.
        int nearest = Math.round(position);
        // The scroll listener fires only when the nearest item changes, not on every move.
        if (nearest != centred) {
            centred = nearest;
            if (scrollListener != null) {
                scrollListener.onScrolled();
            }
        }
        invalidate();
    }

    /**
     * Slides the centred item to the middle, then selects it.
     */
    private void snap() {
        // Both ends are whole pixels because Scroller works in ints; at position 2.4 and 100 px
        // per item the slide goes from 240 to 200.
        int from = Math.round(position * itemWidth());
        int to = Math.round(centred * itemWidth());
        // Already aligned, so it selects at once without an animation.
        if (from == to) {
            select();
            return;
        }
        snapping = true;
        scroller.startScroll(from, 0, to - from, 0, SNAP_DURATION);
        postOnAnimation(scrollStep);
    }

    private void select() {
        snapping = false;
        // Drops any leftover fraction so the centred item sits exactly in the middle.
        position = centred;
        invalidate();
        if (selectListener != null) {
            // Reports the index into the list last passed to setData.
            selectListener.onSelected(this, centred);
        }
    }

    public interface PickerSelectListener {
        void onSelected(PickerView<?> pickerView, int position);
    }

    public interface PickerScrollListener {
        void onScrolled();
    }
}
