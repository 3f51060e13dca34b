/*
 * Shows a two-button alert whose message and positive-button label come from string resource ids
 * kept in the fragment arguments. Pressing the positive button calls the registered
 * OnConfirmListener. The cancel button and a back-press only close the dialog, without calling the
 * listener. The listener is held only in a field, so after the system recreates the fragment it
 * stays null until setOnConfirmListener is called again.
 */
package com.soldevik.ui.fragment.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.soldevik.R;

public class ConfirmDialogFragment extends DialogFragment {

	private OnConfirmListener onConfirmListener;

	private static final String MESSAGE_STRING_RES_ID = "messageStringResId";
	private static final String POSITIBE_BUTTON_STRING_RES_ID = "positibeButtonStringResId";
	
	/**
	 * The ids go into the arguments Bundle rather than into fields, so they are still there when
	 * the system recreates the fragment and onCreateDialog reads them back.
	 */
	public static ConfirmDialogFragment newInstance(int stringResId, int positibeButtonStringResId){
		ConfirmDialogFragment fragment = new ConfirmDialogFragment();
		
		Bundle args = new Bundle();
		args.putInt(MESSAGE_STRING_RES_ID, stringResId);
		args.putInt(POSITIBE_BUTTON_STRING_RES_ID, positibeButtonStringResId);
		fragment.setArguments(args);
		
		return fragment;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		int messageStringResId = getArguments().getInt(MESSAGE_STRING_RES_ID);
		int positibeButtonStringResId = getArguments().getInt(POSITIBE_BUTTON_STRING_RES_ID);
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
				.setMessage(messageStringResId)
				.setPositiveButton(positibeButtonStringResId, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// With no listener set, confirming just closes the dialog.
						if(onConfirmListener != null){
							onConfirmListener.onConfirm();
						}
					}
				})
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
					}
				});
		
		AlertDialog dialog = builder.create();
		
		return dialog;
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {
	}
	
	public void setOnConfirmListener(OnConfirmListener onConfirmListener) {
		this.onConfirmListener = onConfirmListener;
	}
	
	public static interface OnConfirmListener {
		public void onConfirm();
	}
	
}
