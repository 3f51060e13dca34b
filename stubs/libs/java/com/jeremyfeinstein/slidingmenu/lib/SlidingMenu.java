// Stand-in for the SlidingMenu library (com.jeremyfeinstein.slidingmenu): a menu behind the sliding window.
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * The menu lies behind, on the left; the content (the activity's whole window) lies above it and
 * slides right to uncover the menu, leaving behindOffset of itself on screen. A drag from the
 * content's left margin slides it; a touch on the uncovered content closes the menu.
 */
public class SlidingMenu extends FrameLayout {

    public static final int LEFT = 0;
    public static final int TOUCHMODE_MARGIN = 0;
    public static final int SLIDING_WINDOW = 0;

    private final FrameLayout behind;
    private final FrameLayout above;
    private final int touchSlop;
    private final int marginWidth;
    private int touchModeAbove = TOUCHMODE_MARGIN;
    private int behindOffset;
    private int shadowWidth;
    private Drawable shadowDrawable;
    private float fadeDegree;
    private boolean menuShowing;
    private boolean dragging;
    private boolean mayDrag;
    private float downX;
    private float downY;
    private float dragStart;

    public SlidingMenu(Context context) {
        super(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        marginWidth = Math.round(48 * getResources().getDisplayMetrics().density);
        behind = new FrameLayout(context);
        behind.setVisibility(INVISIBLE);
        addView(behind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        above = new FrameLayout(context);
        addView(above, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setWillNotDraw(false);
    }

    public void setMode(int mode) {
        // Only LEFT is accepted; the library also supports RIGHT and LEFT_RIGHT menus.
        if (mode != LEFT) {
            throw new IllegalArgumentException("only LEFT is supported");
        }
    }

    public void setTouchModeAbove(int mode) {
        touchModeAbove = mode;
    }

    public void setShadowWidthRes(int resId) {
        shadowWidth = getResources().getDimensionPixelSize(resId);
        invalidate();
    }

    @SuppressWarnings("deprecation")
    public void setShadowDrawable(int resId) {
        shadowDrawable = getResources().getDrawable(resId);
        invalidate();
    }

    public void setBehindOffsetRes(int resId) {
        behindOffset = getResources().getDimensionPixelSize(resId);
        ((LayoutParams) behind.getLayoutParams()).rightMargin = behindOffset;
        requestLayout();
    }

    public void setFadeDegree(float degree) {
        fadeDegree = degree;
    }

    /** Moves the window's content (decor child) above the menu and puts this view in its place. */
    public void attachToActivity(Activity activity, int slideStyle) {
        // Only SLIDING_WINDOW is accepted; the library also supports SLIDING_CONTENT.
        if (slideStyle != SLIDING_WINDOW) {
            throw new IllegalArgumentException("only SLIDING_WINDOW is supported");
        }
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        View content = decor.getChildAt(0);
        decor.removeView(content);
        if (content.getBackground() == null) {
            // The content must hide the menu under it, as the window background did.
            TypedArray a = activity.getTheme().obtainStyledAttributes(new int[] {android.R.attr.windowBackground});
            content.setBackgroundResource(a.getResourceId(0, 0));
            a.recycle();
        }
        above.addView(content);
        decor.addView(this, 0, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setMenu(int layoutResId) {
        behind.removeAllViews();
        behind.addView(LayoutInflater.from(getContext()).inflate(layoutResId, behind, false));
    }

    public boolean isMenuShowing() {
        return menuShowing;
    }

    public void toggle() {
        if (menuShowing) {
            showContent();
        } else {
            showMenu();
        }
    }

    private void showMenu() {
        menuShowing = true;
        slideTo(openOffset());
    }

    public void showContent() {
        menuShowing = false;
        slideTo(0);
    }

    private int openOffset() {
        return Math.max(0, getWidth() - behindOffset);
    }

    private void slideTo(float x) {
        // The content jumps to x, where the library scrolls it there smoothly.
        above.setTranslationX(x);
        behind.setVisibility(x > 0 ? VISIBLE : INVISIBLE);
        invalidate();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (!dragging) {
            slideTo(menuShowing ? openOffset() : 0);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        float x = above.getTranslationX();
        if (x <= 0) {
            return;
        }
        int open = openOffset();
        if (fadeDegree > 0 && open > 0) {
            // The uncovered menu darkens the less of it shows.
            int alpha = Math.round(255 * fadeDegree * (1 - Math.min(1f, x / open)));
            canvas.save();
            canvas.clipRect(0, 0, x, getHeight());
            canvas.drawColor(Color.argb(alpha, 0, 0, 0));
            canvas.restore();
        }
        if (shadowDrawable != null && shadowWidth > 0) {
            shadowDrawable.setBounds(Math.round(x) - shadowWidth, 0, Math.round(x), getHeight());
            shadowDrawable.draw(canvas);
        }
    }

    private void down(MotionEvent ev) {
        downX = ev.getX();
        downY = ev.getY();
        dragStart = above.getTranslationX();
        dragging = false;
        // Any touch mode other than TOUCHMODE_MARGIN stops drags from opening the menu, so a
        // full-screen mode acts like none, unlike the library.
        mayDrag = menuShowing ? downX >= dragStart
                : touchModeAbove == TOUCHMODE_MARGIN && downX <= marginWidth;
    }

    private boolean startDrag(MotionEvent ev) {
        float dx = ev.getX() - downX;
        if (!dragging && mayDrag && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(ev.getY() - downY)) {
            dragging = true;
            behind.setVisibility(VISIBLE);
        }
        return dragging;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                down(ev);
                // While the menu shows, the uncovered content only closes it.
                return menuShowing && mayDrag;
            case MotionEvent.ACTION_MOVE:
                return startDrag(ev);
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                down(ev);
                return mayDrag;
            case MotionEvent.ACTION_MOVE:
                if (startDrag(ev)) {
                    slideTo(Math.max(0, Math.min(openOffset(), dragStart + ev.getX() - downX)));
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    dragging = false;
                    // Only the position decides here: past half the open offset the menu opens,
                    // whereas the library also weighs the fling's velocity.
                    if (above.getTranslationX() > openOffset() / 2f) {
                        showMenu();
                    } else {
                        showContent();
                    }
                } else if (menuShowing) {
                    showContent();
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                slideTo(menuShowing ? openOffset() : 0);
                return true;
            default:
                return false;
        }
    }
}
