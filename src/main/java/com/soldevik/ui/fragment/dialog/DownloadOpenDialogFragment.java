/*
 * Dialog for one asset URL, read from the arguments and shown as a title through
 * SoldevikHelper.extractName. Both buttons share one click listener. Download only reports the URL
 * to the listener, while open fires an ACTION_VIEW intent itself. Either button then dismisses the
 * dialog. Cancelling goes through onCancel instead. Every callback is skipped when no listener is
 * set.
 */
package com.soldevik.ui.fragment.dialog;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.soldevik.R;
import com.soldevik.util.FontHelper;
import com.soldevik.util.SoldevikHelper;

/**
 * Asks what to do with an asset URL: download and open it in the app, or hand the URL to the
 * system to open. Each choice, and cancelling, reports to OnDownloadListener.
 */
public class DownloadOpenDialogFragment extends DialogFragment {

	public static final String TAG = DownloadOpenDialogFragment.class.getSimpleName();

	private static final String URL = "url";

	/**
	 * Kept only in this field; the owner sets it again after recreation.
	 */
	private OnDownloadListener onDownloadListener;

	/**
	 * The URL goes into the arguments, so the title and the click handling can read it again after
	 * recreation.
	 */
	public static DownloadOpenDialogFragment newInstance(String url) {
		DownloadOpenDialogFragment fragment = new DownloadOpenDialogFragment();

		Bundle args = new Bundle();
		args.putString(URL, url);
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.dialog_download_open, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// The title is derived from the URL rather than passed in separately.
		getDialog().setTitle(SoldevikHelper.extractName(getArguments().getString(URL)));

		Button buttonDownload = (Button) view.findViewById(R.id.buttonDownload);
		FontHelper.setTypeface(getActivity(), buttonDownload, FontHelper.NORMAL);
		buttonDownload.setOnClickListener(clickListener);

		Button buttonOpenSystemMenu = (Button) view.findViewById(R.id.buttonOpenSystemMenu);
		FontHelper.setTypeface(getActivity(), buttonOpenSystemMenu, FontHelper.NORMAL);
		buttonOpenSystemMenu.setOnClickListener(clickListener);
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		if (onDownloadListener != null) {
			onDownloadListener.onCancel();
		}
	}

	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			String url = getArguments().getString(URL);

			// The switch covers only the two known ids, but the dialog is still dismissed after
			// any click on this listener.
			switch (v.getId()) {
			case R.id.buttonDownload:
				if (onDownloadListener != null) {
					onDownloadListener.onDownload(url);
				}
				break;

			case R.id.buttonOpenSystemMenu:
				// The system offers the apps that can view the URL.
				try {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				} catch (ActivityNotFoundException e) {
					// When no app can view the URL a toast is shown, yet onSystemMenuOpened is
					// still reported below.
					Toast.makeText(getActivity(), R.string.submission_details_no_viewers, Toast.LENGTH_SHORT).show();
				}
				if (onDownloadListener != null) {
					onDownloadListener.onSystemMenuOpened();
				}
				break;
			}
			// dismiss() does not trigger onCancel, so a button press gives the listener only the
			// matching button callback and never onCancel.
			dismiss();
		}
	};

	/**
	 * Without a listener, both buttons still dismiss the dialog and the open button still starts
	 * its intent.
	 */
	public void setOnDownloadListener(OnDownloadListener onDownloadListener) {
		this.onDownloadListener = onDownloadListener;
	}

	public static interface OnDownloadListener {
		public void onDownload(String url);
		public void onSystemMenuOpened();
		public void onCancel();
	}
}
