/*
 * Displays the contest rules page from the app's bundled assets in a light-themed WebView dialog
 * with no action bar. The activity's indeterminate progress indicator is switched on before
 * loading and off when the page finishes. onDestroyView detaches the client and stops loading, so
 * a late page-finished callback no longer reaches this fragment.
 */
package com.soldevik.ui.fragment.dialog;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.soldevik.R;

public class ContestRulesDialogFragment extends DialogFragment {
	
	private WebView webView;
	
	public static ContestRulesDialogFragment newInstance(){
		return new ContestRulesDialogFragment();
	}
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		int style = DialogFragment.STYLE_NORMAL, theme = android.R.style.Theme_DeviceDefault_Light_NoActionBar;
		setStyle(style, theme);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_how_soldevik_works, container, false);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		webView = (WebView) view.findViewById(R.id.webViewHowSoldevikWorks);
		webView.setBackgroundColor(Color.WHITE);
		webView.setWebViewClient(new WebViewClient(){
			
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				Activity activity = getActivity(); 
				// getActivity() returns null once the fragment is detached, and the page can
				// finish after that, so the indicator is only touched while an activity is
				// attached.
				if(activity != null){
					activity.setProgressBarIndeterminateVisibility(false);
				}
			};
			
		});
		
		// The indicator is switched on before loadUrl so it covers the whole load; the client
		// above switches it off in onPageFinished.
		getActivity().setProgressBarIndeterminateVisibility(true);
		webView.loadUrl("file:///android_asset/ContestRules/Soldevik'sOfficialRules.htm");
	}
	
	@Override
	public void onDestroyView() {
		webView.setWebViewClient(null);
		webView.stopLoading();
		super.onDestroyView();
	}
	
}
