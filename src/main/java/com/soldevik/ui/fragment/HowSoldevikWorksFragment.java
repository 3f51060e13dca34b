/*
 * Shows the bundled help page in a web view and keeps the activity's indeterminate progress
 * indicator on until the page finishes loading. A help-open event is logged only on a fresh
 * creation. A scroll event is logged whenever a scroll callback finds the bottom of the page in
 * view.
 */
package com.soldevik.ui.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.soldevik.R;
import com.soldevik.ui.view.ObservableWebView;
import com.soldevik.util.LogEventHelper;

public class HowSoldevikWorksFragment extends Fragment implements ObservableWebView.OnScrollListener {

    private ObservableWebView howToWebView;
    private float density;

    public static HowSoldevikWorksFragment newInstance() {
        return new HowSoldevikWorksFragment();
    }

    public HowSoldevikWorksFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState == null) {
            LogEventHelper.logHelpOpen();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_how_soldevik_works, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        howToWebView = (ObservableWebView) view.findViewById(R.id.webViewHowSoldevikWorks);
        howToWebView.setBackgroundColor(Color.BLACK);
        howToWebView.setOnScrollListener(this);
        howToWebView.setWebViewClient(new CustomWebViewClient());
        getActivity().setProgressBarIndeterminateVisibility(true);
        howToWebView.loadUrl("file:///android_asset/HowSoldevikWorks.html");

        // onScroll uses this to turn pixel offsets into the units of the web view's content
        // height.
        density = getActivity().getResources().getDisplayMetrics().density;
    }

    /**
     * Scroll offset plus view height, both in pixels, is divided by density before being compared
     * with the content height: at density 2, t 1800 and height 1000 give 1400, which reaches a
     * content height of 1400. Nothing here limits the log to once per visit.
     */
    @Override
    public void onScroll(int l, int t) {
        // Check if user scrolled and see the end of the page
        boolean isEnd = (int) Math.ceil((t + howToWebView.getHeight()) / density)
                >= howToWebView.getContentHeight();

        if (isEnd) {
            LogEventHelper.logHelpScroll();
        }
    }

    /**
     * The activity null check covers a page that finishes loading after the fragment has detached.
     */
    private class CustomWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            FragmentActivity activity = getActivity();
            if (activity != null) {
                activity.setProgressBarIndeterminateVisibility(false);
            }
        }
    }
}
