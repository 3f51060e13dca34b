package com.soldevik.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.FrameLayout;

/**
 * FrameLayout that takes pinch gestures away from its children and reports their scale factor.
 * Single-finger events, such as taps, still reach the children.
 */
public class ScaleInterceptorLayout extends FrameLayout {

    public interface OnScaleListener {
        /**
         * @param scaleFactor span ratio since the last consumed call
         * @return true if consumed; otherwise the factor keeps accumulating
         */
        boolean onScale(float scaleFactor);
    }

    private ScaleGestureDetector scaleGestureDetector;
    private OnScaleListener onScaleListener;

    public ScaleInterceptorLayout(Context context) {
        super(context);
        init(context);
    }

    public ScaleInterceptorLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ScaleInterceptorLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        scaleGestureDetector = new ScaleGestureDetector(context,
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                    @Override
                    public boolean onScale(ScaleGestureDetector detector) {
                        return onScaleListener != null
                                && onScaleListener.onScale(detector.getScaleFactor());
                    }
                });
    }

    public void setOnScaleListener(OnScaleListener onScaleListener) {
        this.onScaleListener = onScaleListener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        scaleGestureDetector.onTouchEvent(ev);
        // A second finger makes it a pinch: the children get a cancel and the rest comes here.
        return ev.getPointerCount() > 1 || scaleGestureDetector.isInProgress();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleGestureDetector.onTouchEvent(event);
        return true;
    }
}
