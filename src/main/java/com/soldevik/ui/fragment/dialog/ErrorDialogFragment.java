package com.soldevik.ui.fragment.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.soldevik.R;

/**
 * Error message with an OK button. Closing it, by OK or by cancel, reports to OnErrorDialogListener
 * with the tag given to newInstance, or the fragment's own tag when none was given.
 */
public class ErrorDialogFragment extends DialogFragment {

	/**
	 * Kept only in this field, not in the arguments; owners set it again after recreation.
	 */
	private OnErrorDialogListener onErrorDialogListener;

	private static final String TITLE = "title";
	private static final String MESSAGE = "message";
	private static final String TAG = "tag";

	public static ErrorDialogFragment newInstance(String title, String message, String tag) {
		ErrorDialogFragment fragment = new ErrorDialogFragment();

		Bundle args = new Bundle();
		args.putString(TITLE, title);
		args.putString(MESSAGE, message);
		args.putString(TAG, tag);
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
				.setTitle(getArguments().getString(TITLE))
				.setMessage(getArguments().getString(MESSAGE))
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						notifyListener();
					}
				});

		return builder.create();
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		notifyListener();
	}

	private void notifyListener() {
		if (onErrorDialogListener != null) {
			String tag = getArguments().getString(TAG);
			onErrorDialogListener.onErrorDialogClick(tag != null ? tag : getTag());
		}
	}

	public void setOnErrorDialogListener(OnErrorDialogListener onErrorDialogListener) {
		this.onErrorDialogListener = onErrorDialogListener;
	}

	public static interface OnErrorDialogListener {
		public void onErrorDialogClick(String tag);
	}
}
