/*
 * Shows the terms and conditions page in a WebView with accept and cancel buttons. The page comes
 * from a build-time URL when one is configured, and otherwise from a built-in address. Whenever a
 * page starts loading, a WebViewClient shows the loading view and disables OK, and it reverses
 * both when the page finishes. This means accepting is only possible once a page has loaded.
 * Accepting reports the social network passed to newInstance to an optional listener. Without a
 * network, OK's parent view is hidden and the dialog is view-only.
 */
package com.soldevik.ui.fragment.dialog;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.soldevik.BuildConfig;
import com.soldevik.R;
import com.soldevik.type.SocialNetwork;
import com.soldevik.ui.view.BullView;
import com.soldevik.util.FontHelper;

public class TermsAndConditionsDialogFragment extends DialogFragment {
    public static final String TAG = "TermsAndConditionsDialogFragment";

    private static final String SOCIAL_NETWORK = "socialNetwork";

    /**
     * Assigned in onViewCreated before loadUrl, so the page callbacks, which read this field, find
     * it set.
     */
    private Button okButton;

    public static TermsAndConditionsDialogFragment newInstance(final SocialNetwork socialNetwork) {
        final TermsAndConditionsDialogFragment fragment = new TermsAndConditionsDialogFragment();
        final Bundle args = new Bundle();
        // May be null; onViewCreated then hides the accept button's parent view.
        args.putSerializable(SOCIAL_NETWORK, socialNetwork);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Uses a light device theme without an action bar instead of the default dialog theme.
        setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_DeviceDefault_Light_NoActionBar);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_terms_and_conditions, container, false);
    }

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        final BullView bullView = (BullView) view.findViewById(R.id.bullView);
        final WebView webView = (WebView) view.findViewById(R.id.webViewTermsAndConditions);
        webView.setBackgroundColor(Color.WHITE);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
                view.loadUrl(url);
                return false;
            }

            @Override
            public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Every new page, including followed links, disables OK again until it finishes.
                bullView.setVisibility(View.VISIBLE);
                okButton.setEnabled(false);
            }

            @Override
            public void onPageFinished(final WebView view, final String url) {
                super.onPageFinished(view, url);
                bullView.setVisibility(View.INVISIBLE);
                okButton.setEnabled(true);
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(final WebView view, final int newProgress) {
                super.onProgressChanged(view, newProgress);
            }
        });
        final SocialNetwork socialNetwork = (SocialNetwork) getArguments().getSerializable(SOCIAL_NETWORK);
        final Button okButton = (Button) view.findViewById(R.id.buttonOk);
        this.okButton = okButton;
        // Hides OK's parent view rather than just the button, so no accept path exists in this
        // mode.
        if (socialNetwork == null) {
            ((View) okButton.getParent()).setVisibility(View.GONE);
        } else {
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    if (onAcceptDialogListener != null) {
                        onAcceptDialogListener.onTermsAndConditionsAccepted(socialNetwork);
                    }
                    // Stops any page still loading before the dialog goes away.
                    webView.stopLoading();
                    dismiss();
                }
            });
        }
        // Applied even when OK's parent view is hidden.
        FontHelper.setTypeface(getActivity(), okButton, FontHelper.NORMAL);
        final Button cancelButton = (Button) view.findViewById(R.id.buttonCancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // Cancel dismisses without notifying the listener.
                dismiss();
            }
        });
        FontHelper.setTypeface(getActivity(), cancelButton, FontHelper.NORMAL);
        // A null or empty configured URL falls back to the built-in address.
        webView.loadUrl(!TextUtils.isEmpty(BuildConfig.CUSTOM_TERMS_URL) ? BuildConfig.CUSTOM_TERMS_URL : "http://company.example/m/about/terms-and-conditions");
        // Shows the loading state right away instead of waiting for onPageStarted.
        bullView.setVisibility(View.VISIBLE);
        okButton.setEnabled(false);
    }

    /**
     * Optional; without it, OK only stops loading and dismisses.
     */
    private OnAcceptDialogListener onAcceptDialogListener;

    public void setOnAcceptDialogListener(final OnAcceptDialogListener onAcceptDialogListener) {
        this.onAcceptDialogListener = onAcceptDialogListener;
    }

    // region Inner classes
    public static interface OnAcceptDialogListener {
        public void onTermsAndConditionsAccepted(final SocialNetwork socialNetwork);
    }
    // endregion
}
