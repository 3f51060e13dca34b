/*
 * Lays out its children side by side as an endless horizontal ring that can be dragged. A
 * ViewDragHelper captures whichever child is touched, and each drag or fling step moves every
 * child together, then moves children that leave one edge around to the other so the strip keeps
 * filling the view. The left edge of child 0 is stored in offset, so onLayout can rebuild the same
 * arrangement. As a content-layout listener it tracks which target is open. While one is open,
 * touches outside the matching SwipeButton are taken and ignored, and every other child is covered
 * by a black paint whose alpha follows the open phase.
 */
package com.soldevik.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

public class LoopedLayout extends ViewGroup implements ContentLayout.OnContentLayoutListener {

    static final String TAG = "LoopedLayout";

    /**
     * Lets any child be captured and moved horizontally without limits, and moves the rest of the
     * ring along with it.
     */
    private class ViewDragCallback extends ViewDragHelper.Callback {
        /**
         * Sum of the wrap-around shifts applied to the captured child since it was captured; each
         * later step adds it to the shift of every child.
         */
        private int correction = 0;

        @Override
        public boolean tryCaptureView(View view, int i) {
            // Any child may start a drag, since the whole ring moves together.
            return true;
        }

        @Override
        public void onViewCaptured(View capturedChild, int activePointerId) {
            correction = 0;
        }

        @Override
        public void onViewPositionChanged(View changedView, int left, int top,
                int dx, int dy) {
            // The helper has already moved changedView by dx, so the other children get dx here
            // and the captured child gets only the correction.
            int shift = dx + correction;

            // simply shift every child
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                if (child != changedView) {
                    child.offsetLeftAndRight(shift);
                } else {
                    child.offsetLeftAndRight(correction);
                }
            }

            // now check for any child out of bounds to the left
            int childCount = getChildCount();
            // Finds the leftmost child, which is where the wrap checks start.
            int minAt = 0;
            int min = Integer.MAX_VALUE;
            for (int i = 0; i < childCount; i++) {
                int left2 = getChildAt(i).getLeft();
                if (left2 < min) {
                    min = left2;
                    minAt = i;
                }
            }

            // Right edge of the child just before the leftmost one in index order.
            int right = getChildAt((minAt + childCount - 1) % childCount)
                    .getRight();
            int index = minAt;
            // Example with a view 300 wide and three children 200 wide at lefts 20, 220 and 420:
            // right is 620, so child 2 moves by 20 - 620 = -600 to -180..20 and the gap is filled.
            while (min > 0) {
                index = (index + childCount - 1) % childCount;
                View child = getChildAt(index);

                // The shift that puts this child's right edge exactly at the current leftmost
                // edge.
                int width = min - right;
                child.offsetLeftAndRight(width);
                // Records wraps of the captured child, which the helper moves itself on later
                // steps.
                if (child == changedView) {
                    correction += width;
                }
                min = child.getLeft();
                right = getChildAt((index + childCount - 1) % childCount).getRight();
            }

            // now for child out of bounds to the right
            while (right < getWidth()) {
                View child = getChildAt(index);
                int width = right - min;
                child.offsetLeftAndRight(width);
                if (child == changedView) {
                    correction += width;
                }
                right = child.getRight();
                index = (index + 1) % childCount;
                min = getChildAt(index).getLeft();
            }

            // Saved so that a later onLayout places the children where the drag left them.
            offset = getChildAt(0).getLeft();

            invalidate();
        }

        @Override
        public void onViewReleased(View releasedChild, float xvel, float yvel) {
            // Fling view
            dragger.flingCapturedView(Integer.MIN_VALUE, 0, Integer.MAX_VALUE, 0);
            // Invalidating makes computeScroll run, which keeps stepping the fling.
            invalidate();
        }

        @Override
        public int getViewHorizontalDragRange(View child) {
            // A range above zero lets the helper count horizontal motion past the slop as a drag.
            return child.getWidth();
        }

        @Override
        public int clampViewPositionHorizontal(View child, int left, int dx) {
            // No bounds: wrapping in onViewPositionChanged keeps the ring in view.
            return left;
        }

        @Override
        public int clampViewPositionVertical(View child, int top, int dy) {
            // Keeping the current top rules out vertical movement.
            return child.getTop();
        }
    }

    /**
     * Left edge of child 0 after the latest drag step; 0 until the first drag.
     */
    private int offset;

    /**
     * Resource id of the opened target, or 0 when nothing is open; a nonzero value turns off
     * dragging and turns on dimming.
     */
    private int openedViewId;

    /**
     * Child SwipeButton whose target matches the opened one; touches on it pass through and it is
     * not dimmed.
     */
    private SwipeButton activeSwipeButton;

    /**
     * Below 1, so the helper waits for a longer move than the normal touch slop before it starts a
     * drag.
     */
    private static final float TOUCH_SLOP_SENSITIVITY = 0.4f;

    private final ViewDragCallback draggerCallback = new ViewDragCallback();
    private final ViewDragHelper dragger = ViewDragHelper.create(this,
            TOUCH_SLOP_SENSITIVITY,
            draggerCallback);

    @Override
    public void computeScroll() {
        // True while a fling is still settling; each frame moves the captured child, which runs
        // onViewPositionChanged.
        if (dragger.continueSettling(true)) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_POINTER_DOWN
                || action == MotionEvent.ACTION_POINTER_UP) {
            // swallow secondary pointers while a swipe button is active
            if (activeSwipeButton != null) {
                // Consuming these keeps extra fingers away from the children.
                return true;
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean result;
        // While a target is open, every gesture is taken from the children except those that begin
        // on the active button.
        if (openedViewId != 0) {
            if (activeSwipeButton != null && hit(activeSwipeButton, ev)) {
                result = false;
            } else {
                result = true;
            }
        } else {
            // Otherwise intercept once the helper detects a drag, and keep intercepting while it
            // drags or settles.
            boolean intercept = dragger.shouldInterceptTouchEvent(ev);
            boolean dragging = dragger.getViewDragState() != ViewDragHelper.STATE_IDLE;
            result = intercept || dragging;
        }
        return result;
    }

    /**
     * Compares event coordinates in this layout with the view's bounds in the same space; points
     * on the edges do not count.
     */
    private boolean hit(View view, MotionEvent ev) {
        return view.getLeft() < ev.getX() &&
                ev.getX() < view.getRight() &&
                view.getTop() < ev.getY() &&
                ev.getY() < view.getBottom();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // While a target is open, events are consumed but do not drag the ring.
        if (openedViewId == 0) {
            dragger.processTouchEvent(event);
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_MOVE:
                    // Once the slop is passed, ancestors stop intercepting this gesture.
                    if (dragger.checkTouchSlop(ViewDragHelper.DIRECTION_HORIZONTAL)) {
                        requestDisallowInterceptTouchEvent(true);
                    }
                    break;
                default:
                    break;
            }
        }
        // Returning true keeps the rest of the gesture coming here.
        return true;
    }

    public LoopedLayout(Context context) {
        this(context, null);
    }

    public LoopedLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LoopedLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // children never take focus
        setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

        // paint used for dimming the childs
        dimPaint = new Paint();
        // Starts fully transparent; onContentPositionChanged raises the alpha.
        dimPaint.setARGB(0, 0, 0, 0);
    }

    /**
     * Alpha used at phase 1, out of the 255 maximum.
     */
    private static final int MAX_DIM = 192;

    private Paint dimPaint;

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Children must be measured before onLayout reads their measured widths; the super call
        // sizes this view without looking at them.
        measureChildren(widthMeasureSpec, heightMeasureSpec);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Children go left to right in index order starting at offset; GONE children are skipped
        // and take no space.
        int left = offset;

        int totalWidth = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != View.GONE) {
                int measuredWidth = child.getMeasuredWidth();
                int measuredHeight = child.getMeasuredHeight();
                totalWidth += measuredWidth;
                // Each child is top-aligned at its measured height.
                child.layout(left, 0, left + measuredWidth, measuredHeight);
                left += measuredWidth;
            }
        }

        // Move trailing childs to the left to fill the gap before the first one
        left = offset;
        // Moves children from the last one back by the full strip width until the newest left edge
        // is at 0 or less. Example: offset 50 and three children 100 wide; child 2 moves from
        // 250..350 to -50..50 and the loop stops.
        for (int i = getChildCount() - 1; left > 0; i--) {
            View child = getChildAt(i);
            child.offsetLeftAndRight(-totalWidth);
            left = child.getLeft();
        }
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        boolean result = super.drawChild(canvas, child, drawingTime);
        // Drawn after each child, so the dimming lies on top of everything except the active
        // button.
        if (openedViewId != 0 && child != activeSwipeButton) {
            canvas.drawRect(child.getLeft(), child.getTop(), child.getRight(), child.getBottom(), dimPaint);
        }
        return result;
    }

    @Override
    public void onContentClosed() {
        // Clearing the id turns dimming off and lets dragging and the children's touches work
        // again.
        openedViewId = 0;
        activeSwipeButton = null;
        invalidate();
    }

    @Override
    public void onContentOpened(int targetResId) {
        openedViewId = targetResId;
        // Takes the first SwipeButton whose target matches; if none matches, activeSwipeButton is
        // left unchanged.
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof SwipeButton) {
                SwipeButton swipeButton = (SwipeButton)child;
                if (swipeButton.getTargetResId() == targetResId) {
                    activeSwipeButton = swipeButton;
                    break;
                }
            }
        }
        invalidate();
    }

    @Override
    public void onContentPositionChanged(float phase) {
        // The alpha scales with the phase; for example, phase 0.5 gives 192 * 0.5 = 96.
        dimPaint.setAlpha((int)(MAX_DIM * phase));
        invalidate();
    }

}
