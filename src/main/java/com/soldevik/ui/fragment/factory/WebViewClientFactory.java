/*
 * Supplies the WebViewClient for web views as a CustomPageFragment.CustomWebViewClient bound to
 * the given activity.
 */
package com.soldevik.ui.fragment.factory;

import android.support.v4.app.FragmentActivity;
import android.webkit.WebViewClient;

import com.soldevik.ui.fragment.CustomPageFragment;

public class WebViewClientFactory {
    public static WebViewClient createWebViewClient(FragmentActivity activity) {
        return new CustomPageFragment.CustomWebViewClient(activity);
    }
}
