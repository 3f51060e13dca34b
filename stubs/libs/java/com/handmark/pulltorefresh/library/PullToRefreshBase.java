// Stand-in for Android-PullToRefresh (com.handmark.pulltorefresh): pulling down at the top refreshes.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.handmark.pulltorefresh.library.internal.LoadingLayout;

/**
 * A vertical LinearLayout: the loading layout, pulled in from above the top edge, then a
 * FrameLayout holding the refreshable view. Pulled past the loading layout's height and released,
 * it refreshes: the loading layout stays shown and the listener's onRefresh is called until
 * onRefreshComplete.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    /**
     * Only two modes exist here; the library also has PULL_FROM_END, BOTH and MANUAL_REFRESH_ONLY.
     */
    public enum Mode { DISABLED, PULL_FROM_START }

    /**
     * The library's HORIZONTAL direction and FLIP animation style are absent here.
     */
    public enum Orientation { VERTICAL }

    public enum AnimationStyle { ROTATE }

    public interface OnRefreshListener<V extends View> {
        void onRefresh(PullToRefreshBase<V> refreshView);
    }

    private enum State { RESET, PULL_TO_REFRESH, RELEASE_TO_REFRESH, REFRESHING }

    /** The header moves by half the finger's travel. */
    private static final float FRICTION = 2f;

    private final Mode mode;
    private final int touchSlop;
    private final LoadingLayout header;
    private final T refreshableView;
    private OnRefreshListener<T> onRefreshListener;
    private boolean scrollingWhileRefreshingEnabled;
    private State state = State.RESET;
    private boolean dragging;
    private boolean readyAtDown;
    private float downY;
    /** How far the header is pulled into view; its height when fully shown. */
    private int offset;
    private int headerHeight;

    public PullToRefreshBase(Context context) {
        this(context, null, Mode.PULL_FROM_START);
    }

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        this(context, attrs, Mode.PULL_FROM_START);
    }

    public PullToRefreshBase(Context context, Mode mode) {
        this(context, null, mode);
    }

    public PullToRefreshBase(Context context, Mode mode, AnimationStyle animStyle) {
        // animStyle is ignored here, where the library uses it to choose the loading layout.
        this(context, null, mode);
    }

    private PullToRefreshBase(Context context, AttributeSet attrs, Mode mode) {
        super(context, attrs);
        this.mode = mode;
        setOrientation(VERTICAL);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

        // No attributes are read, so XML attributes such as ptrMode are ignored and the mode comes
        // only from the constructor; the library reads its own styleable here.
        TypedArray a = context.obtainStyledAttributes(attrs, new int[0]);
        header = createLoadingLayout(context, Mode.PULL_FROM_START, a);
        a.recycle();
        addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        refreshableView = createRefreshableView(context, attrs);
        FrameLayout wrapper = new FrameLayout(context);
        wrapper.addView(refreshableView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        addView(wrapper, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
    }

    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    /** Whether the refreshable view shows its very top, so a pull down starts a refresh. */
    protected abstract boolean isReadyForPull();

    protected LoadingLayout createLoadingLayout(Context context, Mode mode, TypedArray attrs) {
        // Subclasses must supply the loading layout, where the library builds a default rotating
        // or flipping one.
        throw new UnsupportedOperationException("no default loading layout");
    }

    public final T getRefreshableView() {
        return refreshableView;
    }

    public final Orientation getPullToRefreshScrollDirection() {
        return Orientation.VERTICAL;
    }

    public final void setOnRefreshListener(OnRefreshListener<T> listener) {
        onRefreshListener = listener;
    }

    public final void setScrollingWhileRefreshingEnabled(boolean allowScrollingWhileRefreshing) {
        scrollingWhileRefreshingEnabled = allowScrollingWhileRefreshing;
    }

    public final void onRefreshComplete() {
        if (state == State.REFRESHING) {
            state = State.RESET;
            onReset();
        }
    }

    /** Shows the refresh in progress; by default the header stays pulled in, refreshing. */
    protected void onRefreshing() {
        setHeaderOffset(headerHeight);
        header.refreshing();
    }

    protected void onReset() {
        // The header jumps back at once, where the library scrolls it back smoothly.
        setHeaderOffset(0);
        header.reset();
    }

    protected final void setHeaderOffset(int value) {
        offset = value;
        header.setVisibility(value > 0 ? VISIBLE : INVISIBLE);
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The header sits above the top edge by the part of it not pulled in.
        header.measure(getChildMeasureSpec(widthMeasureSpec, getPaddingLeft() + getPaddingRight(),
                LayoutParams.MATCH_PARENT), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        headerHeight = header.getMeasuredHeight();
        ((LayoutParams) header.getLayoutParams()).topMargin = offset - headerHeight;
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    private int threshold() {
        return headerHeight > 0 ? headerHeight : Math.round(64 * getResources().getDisplayMetrics().density);
    }

    private boolean blocksTouches() {
        return state == State.REFRESHING && !scrollingWhileRefreshingEnabled;
    }

    private void down(MotionEvent ev) {
        downY = ev.getY();
        dragging = false;
        readyAtDown = state == State.RESET && isReadyForPull();
    }

    private boolean startDrag(MotionEvent ev) {
        if (!dragging && readyAtDown && ev.getY() - downY > touchSlop && isReadyForPull()) {
            dragging = true;
        }
        return dragging;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (mode == Mode.DISABLED) {
            return false;
        }
        if (blocksTouches()) {
            return true;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                down(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                startDrag(ev);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mode == Mode.DISABLED) {
            return false;
        }
        if (blocksTouches()) {
            return true;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                down(ev);
                return readyAtDown;
            case MotionEvent.ACTION_MOVE:
                if (startDrag(ev)) {
                    pull(Math.max(0, Math.round((ev.getY() - downY) / FRICTION)));
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    release();
                }
                return true;
        }
        return false;
    }

    private void pull(int value) {
        setHeaderOffset(value);
        int threshold = threshold();
        header.onPull((float) value / threshold);
        State pulled = value >= threshold ? State.RELEASE_TO_REFRESH : State.PULL_TO_REFRESH;
        if (pulled != state) {
            state = pulled;
            if (pulled == State.RELEASE_TO_REFRESH) {
                header.releaseToRefresh();
            } else {
                header.pullToRefresh();
            }
        }
    }

    private void release() {
        if (state == State.RELEASE_TO_REFRESH) {
            state = State.REFRESHING;
            onRefreshing();
            if (onRefreshListener != null) {
                onRefreshListener.onRefresh(this);
            }
        } else {
            state = State.RESET;
            onReset();
        }
    }
}
