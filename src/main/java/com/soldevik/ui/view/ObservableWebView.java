/*
 * Passes every scroll change to at most one listener, after the WebView's own onScrollChanged has
 * run. The listener gets only the new left and top offsets, never the old ones.
 */
package com.soldevik.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * WebView that reports every change of its scroll position to an OnScrollListener.
 */
public class ObservableWebView extends WebView {

    public interface OnScrollListener {
        void onScroll(int l, int t);
    }

    private OnScrollListener onScrollListener;

    public ObservableWebView(Context context) {
        super(context);
    }

    public ObservableWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ObservableWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (onScrollListener != null) {
            onScrollListener.onScroll(l, t);
        }
    }

    /**
     * A new listener replaces the old one, and null stops the reports, since onScrollChanged
     * checks for null before each call.
     */
    public void setOnScrollListener(OnScrollListener onScrollListener) {
        this.onScrollListener = onScrollListener;
    }
}
