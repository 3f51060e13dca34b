/*
 * Opens a date picker preset to the Calendar passed in the arguments. The chosen date goes to
 * whichever fragment currently sits in content_frame. That fragment must implement
 * DatePickerDialog.OnDateSetListener, or the cast fails with a ClassCastException.
 */
package com.soldevik.ui.fragment.dialog;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;

import com.soldevik.R;

import java.util.Calendar;

public class DatePickerDialogFragment extends DialogFragment {

	private static final String CALENDAR = "birthCalendar";
	
	private Calendar calendar;
	
	public static DatePickerDialogFragment newInstance(Calendar calendar){
		DatePickerDialogFragment fragment = new DatePickerDialogFragment();
		
		Bundle args = new Bundle();
		args.putSerializable(CALENDAR, calendar);
		fragment.setArguments(args);
		
		return fragment;
	}
	
	public void onCreate(Bundle savedInstanceState) {
		calendar = (Calendar) getArguments().getSerializable(CALENDAR);
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		int year = calendar.get(Calendar.YEAR);
		// Calendar.MONTH is zero-based, which is what DatePickerDialog takes, so no adjustment is
		// needed; for example, March gives 2.
		int month = calendar.get(Calendar.MONTH);
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		Fragment fragment = getFragmentManager().findFragmentById(R.id.content_frame);
		return new DatePickerDialog(getActivity(), (DatePickerDialog.OnDateSetListener) fragment, year, month, day);
	}
	
}
