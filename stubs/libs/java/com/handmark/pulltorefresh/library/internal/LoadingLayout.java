// Stand-in for Android-PullToRefresh's LoadingLayout, as forked by the app: onCreateView builds its content.
package com.handmark.pulltorefresh.library.internal;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.FrameLayout;

import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Orientation;

/** The indicator shown while pulling and refreshing; the *Impl methods animate it. */
public abstract class LoadingLayout extends FrameLayout {

    @SuppressWarnings("deprecation")
    public LoadingLayout(Context context, Mode mode, Orientation scrollDirection, TypedArray attrs) {
        super(context);
        View content = onCreateView(this);
        if (content != null && content.getParent() == null) {
            addView(content);
        }
        onLoadingDrawableSet(context.getResources().getDrawable(getDefaultDrawableResId()));
    }

    /** Creates the content, either added to parent already or returned to be added. */
    protected abstract View onCreateView(LoadingLayout parent);

    protected abstract int getDefaultDrawableResId();

    protected abstract void onLoadingDrawableSet(Drawable imageDrawable);

    /** scaleOfLayout: the pulled distance over the layout's height (1 = fully pulled in). */
    protected abstract void onPullImpl(float scaleOfLayout);

    protected abstract void pullToRefreshImpl();

    protected abstract void refreshingImpl();

    protected abstract void releaseToRefreshImpl();

    protected abstract void resetImpl();

    public final void onPull(float scaleOfLayout) {
        onPullImpl(scaleOfLayout);
    }

    public final void pullToRefresh() {
        pullToRefreshImpl();
    }

    public final void releaseToRefresh() {
        releaseToRefreshImpl();
    }

    public final void refreshing() {
        refreshingImpl();
    }

    public final void reset() {
        resetImpl();
    }
}
