/*
 * Hosts a JavaScript-enabled ObservableWebView and loads a URL built from the fragment's
 * arguments. While the page loads, it turns on the activity's indeterminate progress indicator.
 * CustomWebViewClient turns that indicator off when a page finishes. It holds the activity through
 * a weak reference, so it does not keep the activity reachable. The fragment registers itself as
 * the web view's scroll listener.
 */
package com.soldevik.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.soldevik.R;
import com.soldevik.network.core.exception.AuthenticationException;
import com.soldevik.network.endpoint.SoldevikMobileEndPoint;
import com.soldevik.ui.fragment.factory.WebViewClientFactory;
import com.soldevik.ui.view.ObservableWebView;

import java.lang.ref.WeakReference;

/**
 * Shows a web page built from the url and parameters arguments by SoldevikMobileEndPoint. An
 * AuthenticationException while preparing the url is printed and no page is loaded.
 */
public class CustomPageFragment extends Fragment implements ObservableWebView.OnScrollListener {

    private static final String TAG = "CustomPageFragment";
    private static final String NAME = "name";
    private static final String URL = "url";
    private static final String PARAMETERS = "parameters";

    private ObservableWebView webView;
    private float density;

    public static CustomPageFragment newInstance(String name, String url, String parameters) {
        CustomPageFragment fragment = new CustomPageFragment();
        Bundle args = new Bundle();
        args.putString(NAME, name);
        args.putString(URL, url);
        args.putString(PARAMETERS, parameters);
        fragment.setArguments(args);
        return fragment;
    }

    public CustomPageFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_how_soldevik_works, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        webView = (ObservableWebView) view.findViewById(R.id.webViewHowSoldevikWorks);
        webView.getSettings().setJavaScriptEnabled(true);

        String url = getArguments().getString(URL);
        String parameters = getArguments().getString(PARAMETERS);
        // Stays null when preparing the URL fails, and then no load or progress indicator is
        // started.
        String customPageUrl = null;
        try {
            customPageUrl = SoldevikMobileEndPoint.getInstance().prepareCustomPageUrl(url, parameters);
        } catch (AuthenticationException e) {
            e.printStackTrace();
        }

        // The client is attached before loadUrl so that it receives the callbacks for this load.
        webView.setWebViewClient(WebViewClientFactory.createWebViewClient(getActivity()));
        if (customPageUrl != null) {
            getActivity().setProgressBarIndeterminateVisibility(true);
            webView.loadUrl(customPageUrl);
        }
        webView.setOnScrollListener(this);

        // Reads the screen density from the display metrics once the view exists.
        density = getActivity().getResources().getDisplayMetrics().density;
    }

    @Override
    public void onScroll(int deltaY, int translation) {
        webView.getHeight();
        webView.getContentHeight();
    }

    public static class CustomWebViewClient extends WebViewClient {
        /**
         * A weak reference lets the activity be collected while this client still exists.
         */
        private WeakReference<FragmentActivity> activityWeakRef;

        public CustomWebViewClient(FragmentActivity activity) {
            this.activityWeakRef = new WeakReference<FragmentActivity>(activity);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            FragmentActivity activity = activityWeakRef.get();
            // By the time a page finishes, the activity may have been collected or may be
            // finishing; in either case there is no indicator left to update.
            if (activity != null && !activity.isFinishing()) {
                activity.setProgressBarIndeterminateVisibility(false);
            }
        }
    }
}
