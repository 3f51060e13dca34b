/*
 * A LinearLayout that draws a pressed colour over its children while a tap is pending. It drops
 * that overlay as soon as any descendant asks it not to intercept, for example when a child starts
 * a drag. When disabled it intercepts every touch, so children get none. onTap only forwards to
 * the registered listener.
 */
package com.soldevik.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import com.soldevik.R;

public class SwipeTapInterceptor extends LinearLayout {

    private static final String TAG = "SwipeTapIntercepter";

    public interface OnTapListener {
        void onTap(SwipeTapInterceptor tapInterceptor);
    }

    private OnTapListener onTapListener;
    private int pressedColor;
    private boolean tapPending;

    public SwipeTapInterceptor(Context context) {
        super(context);
        init();
    }

    public SwipeTapInterceptor(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SwipeTapInterceptor(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        pressedColor = getResources().getColor(R.color.list_item_pressed);
    }

    public void onTap() {
        if (onTapListener != null) {
            onTapListener.onTap(this);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // A disabled layout takes every event away from its children.
        return !isEnabled() || super.onInterceptTouchEvent(ev);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (tapPending) {
            // Drawn after the children, so the colour lies on top of them.
            canvas.drawColor(pressedColor);
        }
    }

    @Override
    public void requestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        // Only a request to stop intercepting clears the pending tap; a false request passes
        // through untouched.
        if (disallowIntercept) {
            tapPending = false;
            invalidate();
        }
        super.requestDisallowInterceptTouchEvent(disallowIntercept);
    }

    public void setOnTapListener(OnTapListener onTapListener) {
        this.onTapListener = onTapListener;
    }

    public OnTapListener getOnTapListener() {
        return onTapListener;
    }

    public void setTapPending(boolean tapPending) {
        this.tapPending = tapPending;
        // Redraws so the overlay appears or disappears at once.
        invalidate();
    }
}
