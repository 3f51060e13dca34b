/*
 * Lets the user pick a start and end position within a time range of length duration, by dragging
 * two handle drawables along the view's padded width. Positions map linearly to x coordinates
 * through updateRect, and screenDistanceToTime converts pixel displacements back to position
 * units. A touch that lands on a handle's widened touch rect captures that handle by pointer id,
 * so two fingers can drag both handles at once. Each move is clamped to the padding and against
 * the other handle, then reported through onTrimPositionsChanged; lifting the last capturing
 * pointer, or a cancel, reports the final pair again together with onTrimPositionsChangeFinished.
 * setVideo supplies duration and initial positions, and it neither redraws nor clamps them.
 */
package com.soldevik.ui.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.soldevik.R;

/**
 * Custom view for video trimming positions selection<br/>
 */
public class TrimView extends View {

    /**
     * Both widths are in dp and are scaled to pixels by display density in init.
     */
    private static final float TOUCH_AREA_WIDTH = 30;
    private static final float LINE_WIDTH = 2;
    private static final int DIM_COLOR = 0xAA000000;

    private static final int TOUCH_MODE_IDLE = 0;
    private static final int TOUCH_MODE_DRAG = 1;

    private Drawable trimIndicator;
    private Rect rect;
    private int touchAreaWidth;

    private int touchMode = TOUCH_MODE_IDLE;

    /**
     * Positions use the same units as duration, where 0 maps to the left end of the track and
     * duration to the right end; duration starts at 1 so the divisions in updateRect and
     * screenDistanceToTime have a non-zero value before setVideo.
     */
    private int duration = 1;
    private int leftPosition;
    private int rightPosition;

    /**
     * Id of the pointer dragging each handle, or null when that handle is free; onMove reads these
     * to decide which handles to move.
     */
    private Integer leftItemEventPointerId = null;
    private Integer rightItemEventPointerId = null;

    /**
     * Horizontal offset from the finger to the handle centre at grab time, so a drag keeps that
     * offset instead of snapping the handle centre under the finger.
     */
    private int leftItemDeltaX;
    private int rightItemDeltaX;

    private Paint linePaint;

    private OnTrimPositionsChangeListener onTrimPositionsChangeListener;

    public TrimView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();

    }

    public TrimView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TrimView(Context context) {
        super(context);
        init();
    }

    private void init() {
        trimIndicator = getResources().getDrawable(R.drawable.btn_trim_indicator_normal);
        // rect is a scratch rectangle shared by onDraw, checkHit and onMove; its contents hold
        // only for the handle last passed to updateRect or updateTouchRect.
        rect = new Rect(0, 0, trimIndicator.getIntrinsicWidth(), trimIndicator.getIntrinsicHeight());
        float dp = getResources().getDisplayMetrics().density;

        linePaint = new Paint();

        linePaint.setColor(0xFFFFF400);
        linePaint.setStrokeWidth(LINE_WIDTH * dp);

        touchAreaWidth = (int) (TOUCH_AREA_WIDTH * dp);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Dims from the left padding to the left handle's centre, so the unselected region before
        // the start is darkened.
        updateRect(leftPosition, rect);
        canvas.save();
        canvas.clipRect(getPaddingLeft(), getPaddingTop(), rect.centerX(), getHeight() - getPaddingBottom());
        canvas.drawColor(DIM_COLOR);
        canvas.restore();
        trimIndicator.setBounds(rect);
        trimIndicator.draw(canvas);
        int lineX1 = rect.centerX();


        // rect is reused for the right handle, so lineX1 must be read before this call; the dim
        // then covers from the right handle's centre to the right padding.
        updateRect(rightPosition, rect);
        canvas.save();
        canvas.clipRect(rect.centerX(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
        canvas.drawColor(DIM_COLOR);
        canvas.restore();
        trimIndicator.setBounds(rect);
        trimIndicator.draw(canvas);
        int lineX2 = rect.centerX();

        // These come from the right handle, but updateRect centres every handle vertically at the
        // same intrinsic height, so they match the left handle too.
        int top1 = rect.top;
        int bottom1 = rect.bottom;

        // Each handle centre gets a line from the handle up to the top edge, and a line at y=1
        // joins the two centres; the bottom is drawn as a mirror image, which frames the selected
        // span.
        canvas.drawLine(lineX1, top1, lineX1, 0, linePaint);
        canvas.drawLine(lineX1, 1, lineX2, 1, linePaint);
        canvas.drawLine(lineX2, 0, lineX2, top1, linePaint);

        int height = getHeight();
        canvas.drawLine(lineX1, bottom1, lineX1, height, linePaint);
        canvas.drawLine(lineX1, height - 1, lineX2, height - 1, linePaint);
        canvas.drawLine(lineX2, height, lineX2, bottom1, linePaint);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The masked action drops the pointer index bits, so secondary fingers arrive as
        // ACTION_POINTER_DOWN and ACTION_POINTER_UP.
        final int action = event.getActionMasked();
        int activePointerIndex;

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                activePointerIndex = event.getActionIndex();
                // A false return for a missed ACTION_DOWN means the view receives no more events
                // from that gesture.
                return checkHit(event, activePointerIndex);
            case MotionEvent.ACTION_MOVE:
                return onMove(event);
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                return onTouchFinished();
            case MotionEvent.ACTION_POINTER_DOWN:
                activePointerIndex = event.getActionIndex();
                return checkHit(event, activePointerIndex);
            case MotionEvent.ACTION_POINTER_UP:
                activePointerIndex = event.getActionIndex();
                return onPointerUp(event, activePointerIndex);
        }
        return false;
    }

    private boolean checkHit(MotionEvent event, int pointerIndex) {
        int x = (int) event.getX(pointerIndex);
        int y = (int) event.getY(pointerIndex);
        boolean hit;

        // The left handle is tested first, so where both touch rects contain the point a free left
        // handle wins; if the left handle is already captured, the same point is tested against
        // the right handle.
        updateTouchRect(leftPosition, rect);
        if (rect.contains(x, y) && leftItemEventPointerId == null) {
            hit = true;
            leftItemEventPointerId = event.getPointerId(pointerIndex);
            touchMode = TOUCH_MODE_DRAG;
            leftItemDeltaX = rect.centerX() - x;
            // Stops the parent from intercepting the rest of the gesture while a handle is
            // dragged.
            getParent().requestDisallowInterceptTouchEvent(true);
        } else {
            updateTouchRect(rightPosition, rect);
            if (rect.contains(x, y) && rightItemEventPointerId == null) {
                hit = true;
                rightItemEventPointerId = event.getPointerId(pointerIndex);
                touchMode = TOUCH_MODE_DRAG;
                rightItemDeltaX = rect.centerX() - x;
                getParent().requestDisallowInterceptTouchEvent(true);
            } else {
                hit = false;
            }
        }
        return hit;
    }

    private boolean onMove(MotionEvent event) {
        if (touchMode == TOUCH_MODE_IDLE) {
            return false;
        }

        int newX;
        int delta;
        int trimWidth = trimIndicator.getIntrinsicWidth();

        if (leftItemEventPointerId != null) {
            int pointerIndex = event.findPointerIndex(leftItemEventPointerId);

            newX = (int) event.getX(pointerIndex);
            updateRect(leftPosition, rect);
            // Finger displacement relative to where the finger would sit given the handle's
            // current centre and the grab offset.
            delta = newX - (rect.centerX() - leftItemDeltaX);

            // Example: rect.left 240, no padding, and delta -300 would push the handle off screen,
            // so delta becomes -240 and the handle's left edge lands on the padding.
            if (rect.left + delta < getPaddingLeft()) {
                delta = getPaddingLeft() - rect.left;
            } else {
                // Otherwise the left touch rect may not overlap the right one; with x1 = 280, x2 =
                // 700 and delta 500, delta is cut to 420 so the rects just touch.
                updateTouchRect(leftPosition, rect);
                int x1 = rect.right;
                updateTouchRect(rightPosition, rect);
                int x2 = rect.left;
                if (x1 + delta > x2) {
                    delta = x2 - x1;
                }
            }

            // The compound assignment narrows the long result back into the int field.
            leftPosition += screenDistanceToTime(delta, trimWidth);
        }
        if (rightItemEventPointerId != null) {
            int pointerIndex = event.findPointerIndex(rightItemEventPointerId);

            newX = (int) event.getX(pointerIndex);
            updateRect(rightPosition, rect);
            delta = newX - (rect.centerX() - rightItemDeltaX);

            // Mirror of the left-handle clamps: the right handle may not pass the right padding,
            // and its touch rect may not cross the left handle's.
            if (rect.right + delta > getWidth() - getPaddingRight()) {
                delta = getWidth() - getPaddingRight() - rect.right;
            } else {
                updateTouchRect(rightPosition, rect);
                int x1 = rect.left;
                updateTouchRect(leftPosition, rect);
                int x2 = rect.right;
                if (x1 + delta < x2) {
                    delta = x2 - x1;
                }
            }

            rightPosition += screenDistanceToTime(delta, trimWidth);
        }
        // The listener hears every move, including moves clamped to zero.
        if (onTrimPositionsChangeListener != null) {
            onTrimPositionsChangeListener.onTrimPositionsChanged(leftPosition, rightPosition);
        }
        invalidate();
        return true;
    }

    /**
     * Converts the coordinates on the screen to the appropriate time interval in a video
     * @param screenDistance
     * @param trimWidth
     */
    private long screenDistanceToTime(int screenDistance, int trimWidth) {
        // Inverse of updateRect's scale. The track is the padded width minus one handle width;
        // with a 960 px track and duration 10000, 420 px gives 4375, truncated toward zero.
        return (long) (((float) screenDistance / (getWidth() - getPaddingLeft() - getPaddingRight() - trimWidth)) * duration);
    }

    private boolean onPointerUp(MotionEvent event, int pointerIndex) {
        boolean res = false;
        // Only a pointer that captured a handle releases it; other fingers lifting change nothing
        // unless no handle remains captured.
        if (leftItemEventPointerId != null && leftItemEventPointerId == event.getPointerId(pointerIndex)) {
            res = true;
            leftItemEventPointerId = null;
        } else if (rightItemEventPointerId != null && rightItemEventPointerId == event.getPointerId(pointerIndex)) {
            res = true;
            rightItemEventPointerId = null;
        }
        if (leftItemEventPointerId == null && rightItemEventPointerId == null) {
            res |= onTouchFinished();
        }
        return res;
    }

    private boolean onTouchFinished() {
        boolean done = false;
        // Only a drag that captured a handle reports and resets, so a tap that missed both handles
        // returns false.
        if (touchMode != TOUCH_MODE_IDLE) {
            if (onTrimPositionsChangeListener != null) {
                onTrimPositionsChangeListener.onTrimPositionsChanged(leftPosition, rightPosition);
                onTrimPositionsChangeListener.onTrimPositionsChangeFinished(leftPosition, rightPosition);
            }

            leftItemEventPointerId = null;
            rightItemEventPointerId = null;
            touchMode = TOUCH_MODE_IDLE;
            done = true;
        }
        return done;
    }

    private void updateRect(long position, Rect rect) {
        int trimWidth = trimIndicator.getIntrinsicWidth();
        int trimHeight = trimIndicator.getIntrinsicHeight();

        // Example: width 1000, no padding, trimWidth 40 and duration 10000 give a 960 px track;
        // position 2500 gives 240 + 20 = centre 260 and rect 240..280, and position 0 puts the
        // left edge at the padding.
        int newPos = (int) (((float) (getWidth() - getPaddingLeft() - getPaddingRight() - trimWidth) / duration) * position)
                + getPaddingLeft() + trimWidth / 2;

        rect.set(newPos - trimWidth / 2, (getHeight() - trimHeight) / 2, newPos + trimWidth / 2, (getHeight() + trimHeight) / 2);
    }

    private void updateTouchRect(long position, Rect rect) {
        updateRect(position, rect);
        // Widens the hit area to at least touchAreaWidth around the centre and to the full view
        // height, so a handle can be grabbed above or below its drawable.
        rect.union(rect.centerX() - touchAreaWidth / 2, 0, rect.centerX() + touchAreaWidth / 2, getHeight());
    }


    public void setVideo(int duration, int leftPosition, int rightPosition) {
        this.duration = duration;
        this.leftPosition = leftPosition;
        this.rightPosition = rightPosition;
    }


    public void setOnTrimPositionsChangeListener(OnTrimPositionsChangeListener onTrimPositionsChangeListener) {
        this.onTrimPositionsChangeListener = onTrimPositionsChangeListener;
    }

    public interface OnTrimPositionsChangeListener {

        void onTrimPositionsChanged(int trimLeftPosition, int trimRightPosition);

        void onTrimPositionsChangeFinished(int trimLeftPosition, int trimRightPosition);
    }
}
