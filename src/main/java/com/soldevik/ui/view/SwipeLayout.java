package com.soldevik.ui.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.FrameLayout;

import com.soldevik.R;

/**
 * Row of panels: the last child is the front panel, every other child is a button panel lying
 * behind it at its layout_gravity edge (right, otherwise left). Swiping the front panel sideways
 * uncovers the panels of that side; a tap on the front panel closes an open row or, when closed,
 * goes to the enclosing SwipeTapInterceptor. Only swipes and taps report to the listener, never
 * open/close calls. With looped set, one swipe can carry an open row across to the other side.
 */
public class SwipeLayout extends FrameLayout {

    public interface OnSwipeLayoutListener {
        void onOpened(View panel, boolean left, boolean swipedToLeft);

        void onClosed(View panel, boolean swipedToLeft);
    }

    private static final int CLOSED = 0;
    private static final int OPENED_LEFT = 1;
    private static final int OPENED_RIGHT = 2;

    private static final long SETTLE_DURATION = 200;

    private final int touchSlop;
    private final int minFlingVelocity;
    private final boolean looped;

    private OnSwipeLayoutListener onSwipeLayoutListener;

    /**
     * Where the front panel is or is heading; reportedState is the last state the listener knows.
     */
    private int state = CLOSED;
    private int reportedState = CLOSED;
    private boolean swipedToLeft;

    private ValueAnimator animator;
    private VelocityTracker velocityTracker;
    private float downX;
    private float downY;
    private float downOffset;
    private int downState;
    private boolean dragging;
    private boolean tapping;

    public SwipeLayout(Context context) {
        this(context, null);
    }

    public SwipeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwipeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SwipeLayout, defStyle, 0);
        looped = a.getBoolean(R.styleable.SwipeLayout_looped, false);
        a.recycle();
    }

    public void setOnSwipeLayoutListener(OnSwipeLayoutListener onSwipeLayoutListener) {
        this.onSwipeLayoutListener = onSwipeLayoutListener;
    }

    public void open(boolean leftSide, boolean animate) {
        setStateFromCode(leftSide ? OPENED_LEFT : OPENED_RIGHT, animate);
    }

    public void close(boolean animate) {
        setStateFromCode(CLOSED, animate);
    }

    private void setStateFromCode(int newState, boolean animate) {
        dragging = false;
        tapping = false;
        state = newState;
        reportedState = newState;
        moveToState(animate);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Panel widths are known only now, so a state set before the first layout lands here.
        if (!dragging && animator == null && getChildCount() > 0) {
            setOffset(offsetOf(state));
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (getChildCount() == 0) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startGesture(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                startDragIfNeeded(ev);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A child (a button) had the whole gesture.
                finishGesture();
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (getChildCount() == 0) {
            return false;
        }
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(ev);

        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // No child took the touch, so it is on the front panel: a tap unless it turns
                // into a swipe.
                startGesture(ev);
                tapping = true;
                setTapPending(true);
                break;
            case MotionEvent.ACTION_MOVE:
                startDragIfNeeded(ev);
                if (dragging) {
                    setOffset(clamp(downOffset + ev.getX() - downX));
                }
                break;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    velocityTracker.computeCurrentVelocity(1000);
                    release(velocityTracker.getXVelocity());
                } else if (tapping) {
                    tap();
                }
                finishGesture();
                break;
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    release(0);
                }
                finishGesture();
                break;
        }
        return true;
    }

    private void startGesture(MotionEvent ev) {
        // Grabbing a settling panel stops it where it is; a change it was heading to counts as
        // done.
        if (animator != null) {
            stopAnimation();
            report();
        }
        downX = ev.getX();
        downY = ev.getY();
        downOffset = getFront().getTranslationX();
        downState = state;
        dragging = false;
        tapping = false;
    }

    private void startDragIfNeeded(MotionEvent ev) {
        if (dragging) {
            return;
        }
        float dx = ev.getX() - downX;
        float dy = ev.getY() - downY;
        if (tapping && (Math.abs(dx) > touchSlop || Math.abs(dy) > touchSlop)) {
            tapping = false;
            setTapPending(false);
        }
        // Only a mainly horizontal move that can shift the panel is a swipe; anything else is
        // left to the parents (list scrolling, menus).
        if (Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy)
                && clamp(downOffset + dx) != downOffset) {
            dragging = true;
            // Measured from here, so the panel does not jump by the slop.
            downX = ev.getX();
            getParent().requestDisallowInterceptTouchEvent(true);
        }
    }

    private void finishGesture() {
        dragging = false;
        tapping = false;
        setTapPending(false);
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
        // A panel stopped by a touch that was no swipe goes back where it belongs.
        if (animator == null && getFront().getTranslationX() != offsetOf(state)) {
            moveToState(true);
        }
    }

    private void release(float velocityX) {
        float offset = getFront().getTranslationX();
        int leftWidth = panelWidth(true);
        int rightWidth = panelWidth(false);
        int target;
        if (Math.abs(velocityX) > minFlingVelocity) {
            // A fling goes one step its way: to closed from the opposite side, else open.
            if (velocityX > 0) {
                target = offset < 0 ? CLOSED : OPENED_LEFT;
            } else {
                target = offset > 0 ? CLOSED : OPENED_RIGHT;
            }
        } else if (offset > leftWidth / 2f) {
            target = OPENED_LEFT;
        } else if (offset < -rightWidth / 2f) {
            target = OPENED_RIGHT;
        } else {
            target = CLOSED;
        }
        if ((target == OPENED_LEFT && leftWidth == 0) || (target == OPENED_RIGHT && rightWidth == 0)
                || (!looped && downState != CLOSED && target != downState)) {
            target = CLOSED;
        }
        swipedToLeft = offset < downOffset;
        state = target;
        moveToState(true);
    }

    private void tap() {
        if (state != CLOSED) {
            swipedToLeft = state == OPENED_LEFT;
            state = CLOSED;
            moveToState(true);
        } else {
            SwipeTapInterceptor interceptor = findTapInterceptor();
            if (interceptor != null) {
                interceptor.onTap();
            }
        }
    }

    private void moveToState(boolean animate) {
        stopAnimation();
        if (getChildCount() == 0) {
            return;
        }
        float from = getFront().getTranslationX();
        float to = offsetOf(state);
        if (!animate || from == to) {
            setOffset(to);
            report();
            return;
        }
        animator = ValueAnimator.ofFloat(from, to);
        animator.setDuration(SETTLE_DURATION);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setOffset((Float) animation.getAnimatedValue());
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // A stopped animation is no longer the current one and reports nothing.
                if (animation == animator) {
                    animator = null;
                    report();
                }
            }
        });
        animator.start();
    }

    private void stopAnimation() {
        if (animator != null) {
            ValueAnimator stopped = animator;
            animator = null;
            stopped.cancel();
        }
    }

    private void report() {
        if (state == reportedState) {
            return;
        }
        reportedState = state;
        if (onSwipeLayoutListener != null) {
            if (state == CLOSED) {
                onSwipeLayoutListener.onClosed(getFront(), swipedToLeft);
            } else {
                onSwipeLayoutListener.onOpened(getFront(), state == OPENED_LEFT, swipedToLeft);
            }
        }
    }

    /**
     * Moves the front panel and shows only the button panels it uncovers, so covered ones take no
     * touches through a front panel that does not consume them.
     */
    private void setOffset(float offset) {
        int count = getChildCount();
        getChildAt(count - 1).setTranslationX(offset);
        for (int i = 0; i < count - 1; i++) {
            View panel = getChildAt(i);
            int visibility = (isLeftPanel(panel) ? offset > 0 : offset < 0) ? VISIBLE : INVISIBLE;
            if (panel.getVisibility() != GONE && panel.getVisibility() != visibility) {
                panel.setVisibility(visibility);
            }
        }
    }

    private float clamp(float offset) {
        float min = -panelWidth(false);
        float max = panelWidth(true);
        if (!looped) {
            // A swipe that starts open can only close it.
            if (downState == OPENED_LEFT) {
                min = 0;
            } else if (downState == OPENED_RIGHT) {
                max = 0;
            }
        }
        return Math.max(min, Math.min(max, offset));
    }

    private float offsetOf(int state) {
        if (state == OPENED_LEFT) {
            return panelWidth(true);
        } else if (state == OPENED_RIGHT) {
            return -panelWidth(false);
        }
        return 0;
    }

    /**
     * The widest button panel of a side, margins included; 0 when that side has none.
     */
    private int panelWidth(boolean left) {
        int width = 0;
        for (int i = 0; i < getChildCount() - 1; i++) {
            View panel = getChildAt(i);
            if (panel.getVisibility() != GONE && isLeftPanel(panel) == left) {
                LayoutParams lp = (LayoutParams) panel.getLayoutParams();
                width = Math.max(width, panel.getWidth() + lp.leftMargin + lp.rightMargin);
            }
        }
        return width;
    }

    private boolean isLeftPanel(View panel) {
        int gravity = ((LayoutParams) panel.getLayoutParams()).gravity;
        return gravity == -1 || (Gravity.getAbsoluteGravity(gravity, getLayoutDirection())
                & Gravity.HORIZONTAL_GRAVITY_MASK) != Gravity.RIGHT;
    }

    private View getFront() {
        return getChildAt(getChildCount() - 1);
    }

    private void setTapPending(boolean tapPending) {
        SwipeTapInterceptor interceptor = findTapInterceptor();
        if (interceptor != null) {
            interceptor.setTapPending(tapPending);
        }
    }

    private SwipeTapInterceptor findTapInterceptor() {
        ViewParent parent = getParent();
        while (parent != null && !(parent instanceof SwipeTapInterceptor)) {
            parent = parent.getParent();
        }
        return (SwipeTapInterceptor) parent;
    }
}
