/*
 * Collects the email, birth date and address the signed-in user still lacks, validates them and
 * posts them through the shared ServiceHelper. On success it finishes the host activity with
 * RESULT_OK. Each section is hidden at view creation when the user's data already holds it, and
 * hidden sections are skipped by validation and sent as null. The country, state/province and city
 * fields each start a server autocomplete request on every text change and keep one request id per
 * field, so the previous request can be canceled; onServiceResult clears that id and fills the
 * matching adapter only if the response's text still equals the field. Request ids and the birth
 * date survive recreation through the saved-instance bundle, and onResume reissues autocomplete
 * requests that are no longer pending before re-attaching the listener.
 */
package com.soldevik.ui.fragment;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.TextView;
import android.widget.Toast;

import com.quadetix.yacose.BaseServiceHelper;
import com.quadetix.yacose.handler.AbstractCommand;
import com.quadetix.yacose.request.Request;
import com.quadetix.yacose.result.Result;
import com.soldevik.AuthManager;
import com.soldevik.R;
import com.soldevik.SoldevikApplication;
import com.soldevik.model.CityResponse;
import com.soldevik.model.CountryResponse;
import com.soldevik.model.StateProvinceResponse;
import com.soldevik.service.ServiceHelper;
import com.soldevik.service.command.AutocompleteCommand;
import com.soldevik.service.command.MissingInfoCommand;
import com.soldevik.service.command.data.ParcelableListContainer;
import com.soldevik.ui.fragment.dialog.DatePickerDialogFragment;
import com.soldevik.ui.fragment.dialog.ProgressDialogFragment;
import com.soldevik.ui.restriction.RestrictionHelper;
import com.soldevik.util.FontHelper;
import com.soldevik.util.LogEventHelper;
import com.soldevik.util.SoldevikHelper;
import com.soldevik.util.Utils;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class MissingInfoFragment extends Fragment implements DatePickerDialog.OnDateSetListener,
		BaseServiceHelper.OnServiceResultListener {
	
	/**
	 * Adapter for the autocomplete dropdowns that applies the app font and never filters locally,
	 * so the list always shows exactly what the last accepted server response put into it.
	 */
	private static class MyArrayAdapter<T> extends ArrayAdapter<T> {
		
		/**
		 * Created lazily in getFilter and then reused, so each adapter hands out a single filter
		 * instance.
		 */
		private Filter filter;
		
		public MyArrayAdapter(Context context, int resource) {
			super(context, resource);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = super.getView(position, convertView, parent);
			// The typeface is set only on newly inflated rows; a recycled convertView already
			// carries it.
			if (convertView == null) {
				FontHelper.setTypeface(getContext(), (TextView) v, FontHelper.NORMAL);
			}
			return v;
		}
		
		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) {
			View v = super.getView(position, convertView, parent);
			if (convertView == null) {
				FontHelper.setTypeface(getContext(), (TextView) v, FontHelper.NORMAL);
			}
			return v;
		}
		
		@Override
		public Filter getFilter() {
			if (filter == null) {
				filter = new MyArrayFilter();
			}
			return filter;
		}
		
		private class MyArrayFilter extends Filter {

			@Override
			protected FilterResults performFiltering(CharSequence prefix) {
				// Returning null means nothing is computed off the main thread; publishResults
				// then only refreshes the list, so typing never narrows the items.
				return null;
			}

			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
				// we cancel any filtering and return our array of objects by any prefix
				notifyDataSetChanged();
			}
			
		}
		
	}
	
	static final String TAG = "LocationFragment";
	
	private static final String COUNTRY_REQUEST_ID = "countryRequestId";
	private static final String STATE_PROVINCE_REQUEST_ID = "stateProvinceRequestId";
	private static final String CITY_REQUEST_ID = "cityRequestId";
	private static final String MISSING_INFO_REQUEST_ID = "missingInfoRequestId";
	private static final String BIRTH = "birth";
	private static final String DATE_PICKER_DIALOG = "datePicker";
	
	/**
	 * Passed as the second argument of every autocomplete call.
	 */
	private static final int LIMIT = 10;
	
	private AutoCompleteTextView zipEditText;
	private AutoCompleteTextView cityEditText;
	private AutoCompleteTextView stateProvinceEditText;
	private AutoCompleteTextView countryEditText;
	private AutoCompleteTextView addressEditText;
	private EditText emailEditText;
	private Button birthButton;
	private TextView birthErrorTextView;
	private ViewGroup birthdayContainer;
	private ViewGroup addressContainer;
	
	private ServiceHelper serviceHelper;
	
	/**
	 * Each id is 0 when no request of that kind is tracked; a nonzero id is the value returned by
	 * the ServiceHelper call that started it, and it is what cancelRequest and isPending receive.
	 */
	private int countryRequestId = 0;
	private int stateProvinceRequestId = 0;
	private int cityRequestId = 0;
	private int missingInfoRequestId = 0;
	
	private ArrayAdapter<CountryResponse> countryAdapter;
	private ArrayAdapter<StateProvinceResponse> stateProvinceAdapter;
	private ArrayAdapter<CityResponse> cityAdapter;
	
	/**
	 * Kept so a new autocomplete error toast can cancel the previous one instead of queueing
	 * behind it.
	 */
	private Toast autocompleteUnexpectedErrorToast;
	
	/**
	 * Holds the current date until the user picks one or a saved copy replaces it in onCreate.
	 */
	private Calendar birthCalendar = Calendar.getInstance();
	private DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());
	
	/**
	 * Set only after a successful post, so onPause can tell a submitted form from one abandoned
	 * while the activity finishes.
	 */
	private boolean submitted;

	public static MissingInfoFragment newInstance() {
		return new MissingInfoFragment();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Restoring the ids lets onResume decide whether each request is still pending; the
		// form-open event is logged only on first creation, not on recreation.
		if (savedInstanceState != null) {
			missingInfoRequestId = savedInstanceState.getInt(MISSING_INFO_REQUEST_ID);
			cityRequestId = savedInstanceState.getInt(CITY_REQUEST_ID);
			stateProvinceRequestId = savedInstanceState.getInt(STATE_PROVINCE_REQUEST_ID);
			countryRequestId = savedInstanceState.getInt(COUNTRY_REQUEST_ID);
			birthCalendar = (Calendar) savedInstanceState.getSerializable(BIRTH);
		} else {
			LogEventHelper.logAddressFormOpen();
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_missing_info, container, false);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		emailEditText = (EditText) view.findViewById(R.id.editTextEmail);
		FontHelper.setTypeface(getActivity(), emailEditText, FontHelper.NORMAL);
		// The email, birthday and address sections are hidden when the user's data already holds
		// them; postData and the check methods read this visibility to skip validation and send
		// null.
		if (!TextUtils.isEmpty(AuthManager.getInstance().getUserData().email)) {
			emailEditText.setVisibility(View.GONE);
		}
		
		birthButton = (Button) view.findViewById(R.id.buttonBirth);
		FontHelper.setTypeface(getActivity(), birthButton, FontHelper.NORMAL);
		birthButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				openBirthDatePickerDialog();
			}
			
		});
		updateBirthButtonText();
		
		birthErrorTextView = (TextView) view.findViewById(R.id.textViewBirthError);
		FontHelper.setTypeface(getActivity(), birthErrorTextView, FontHelper.NORMAL);
		
		birthdayContainer = (ViewGroup) view.findViewById(R.id.birthdayContainer);
		if (AuthManager.getInstance().getUserData().birthday != null) {
			birthdayContainer.setVisibility(View.GONE);
		}
		
		TextView tv = (TextView) view.findViewById(R.id.textViewText);
		FontHelper.setTypeface(getActivity(), tv, FontHelper.NORMAL);
		
		addressEditText = (AutoCompleteTextView) view.findViewById(R.id.editTextAddress);
		FontHelper.setTypeface(getActivity(), addressEditText, FontHelper.NORMAL);
		
		countryEditText = (AutoCompleteTextView) view.findViewById(R.id.editTextCountry);
		// A threshold of 1 lets the dropdown open after a single typed character.
		countryEditText.setThreshold(1);
		countryAdapter = new MyArrayAdapter<CountryResponse>(getActivity(), android.R.layout.simple_list_item_1);
		countryEditText.setAdapter(countryAdapter);
		countryEditText.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Cancels the earlier request before starting one for the new text, so at most one
				// country lookup is tracked. serviceHelper is assigned in onActivityCreated, which
				// runs after this method, so these watchers rely on that assignment having
				// happened before the first edit.
				if (countryRequestId != 0) {
					serviceHelper.cancelRequest(countryRequestId);
				}
				// type 2: country
				countryRequestId = serviceHelper.autocomplete(countryEditText.getText().toString(), LIMIT, 2);
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {}
			
		});
		FontHelper.setTypeface(getActivity(), countryEditText, FontHelper.NORMAL);
		
		stateProvinceEditText = (AutoCompleteTextView) view.findViewById(R.id.editTextStateProvince);
		stateProvinceEditText.setThreshold(1);
		stateProvinceAdapter = new MyArrayAdapter<StateProvinceResponse>(getActivity(), android.R.layout.simple_list_item_1);
		stateProvinceEditText.setAdapter(stateProvinceAdapter);
		// Each setText here fires the TextWatcher of the field it edits, so choosing a state also
		// starts fresh state and country autocomplete requests.
		stateProvinceEditText.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				StateProvinceResponse stateProvinceResponse = stateProvinceAdapter.getItem(position);
				stateProvinceEditText.setText(stateProvinceResponse.name);
				if (stateProvinceResponse.country != null) {
					countryEditText.setText(stateProvinceResponse.country.name);
				}
			}
			
		});
		stateProvinceEditText.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (stateProvinceRequestId != 0) {
					serviceHelper.cancelRequest(stateProvinceRequestId);
				}
				// type 1: state / province
				stateProvinceRequestId = serviceHelper.autocomplete(stateProvinceEditText.getText().toString(), LIMIT, 1);
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {}
			
		});
		FontHelper.setTypeface(getActivity(), stateProvinceEditText, FontHelper.NORMAL);
		
		zipEditText = (AutoCompleteTextView) view.findViewById(R.id.editTextZip);
		FontHelper.setTypeface(getActivity(), zipEditText, FontHelper.NORMAL);
		
		cityEditText = (AutoCompleteTextView) view.findViewById(R.id.editTextCity);
		cityEditText.setThreshold(1);
		cityAdapter = new MyArrayAdapter<CityResponse>(getActivity(), android.R.layout.simple_list_item_1);
		cityEditText.setAdapter(cityAdapter);
		// Selecting a city fills state and country from the response when they are present; each
		// setText triggers that field's watcher, so one selection can issue up to three new
		// autocomplete requests.
		cityEditText.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				CityResponse cityResponse = cityAdapter.getItem(position);
				cityEditText.setText(cityResponse.name);
				if (cityResponse.stateProvince != null) {
					stateProvinceEditText.setText(cityResponse.stateProvince.name);
				}
				if (cityResponse.country != null) {
					countryEditText.setText(cityResponse.country.name);
				}
			}
			
		});
		cityEditText.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (cityRequestId != 0) {
					serviceHelper.cancelRequest(cityRequestId);
				}
				// type 0: city
				cityRequestId = serviceHelper.autocomplete(cityEditText.getText().toString(), LIMIT, 0);
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {}
			
		});
		FontHelper.setTypeface(getActivity(), cityEditText, FontHelper.NORMAL);
		
		addressContainer = (ViewGroup) view.findViewById(R.id.addressContainer);
		// When the address block is hidden, checkCountry and checkStateProvince pass without
		// checking and postData sends null for every address field.
		if (RestrictionHelper.isAddressSet()) {
			addressContainer.setVisibility(View.GONE);
		}
		
		Button saveButton = (Button) view.findViewById(R.id.buttonSave);
		saveButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				postData();
			}
			
		});
		FontHelper.setTypeface(getActivity(), saveButton, FontHelper.LIGHT);
		
		// Runs last and unconditionally, so the street, city and ZIP fields stay hidden even
		// inside a visible address block; with the city field hidden, checkCity returns true.
		hideOptionalFieldsForAddress();
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Every later use of serviceHelper, including onResume, the text watchers and postData,
		// depends on this assignment.
		serviceHelper = SoldevikApplication.getInstance().getServiceHelper();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// A nonzero id that is no longer pending means the result finished while this fragment was
		// not listening, since the listener is removed in onPause. The id is reset and the lookup
		// is reissued for the current text, or left at 0 when the field is empty.
		if (cityRequestId != 0 && !serviceHelper.isPending(cityRequestId)) {
			cityRequestId = 0;
			String text = cityEditText.getText().toString();
			if (!TextUtils.isEmpty(text)) {
				// restore city autocomplete request
				cityRequestId = serviceHelper.autocomplete(text, LIMIT, 0);
			}
		}
		
		if (stateProvinceRequestId != 0 && !serviceHelper.isPending(stateProvinceRequestId)) {
			stateProvinceRequestId = 0;
			String text = stateProvinceEditText.getText().toString();
			if (!TextUtils.isEmpty(text)) {
				// restore state province autocomplete request
				stateProvinceRequestId = serviceHelper.autocomplete(text, LIMIT, 1);
			}
		}
		
		if (countryRequestId != 0 && !serviceHelper.isPending(countryRequestId)) {
			countryRequestId = 0;
			String text = countryEditText.getText().toString();
			if (!TextUtils.isEmpty(text)) {
				// restore country autocomplete request
				countryRequestId = serviceHelper.autocomplete(text, LIMIT, 2);
			}
		}
		
		// The post is not resent; only the stale id is dropped.
		if (missingInfoRequestId != 0 && !serviceHelper.isPending(missingInfoRequestId)) {
			missingInfoRequestId = 0;
		}
		
		// Registered last and removed in onPause, so results reach onServiceResult only between
		// onResume and onPause.
		serviceHelper.addListener(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		serviceHelper.removeListener(this);
		
		// Logs a cancel only when the activity is going away and no successful post has set
		// submitted.
		if (getActivity().isFinishing() && !submitted) {
			LogEventHelper.logAddressFormCancel();
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(MISSING_INFO_REQUEST_ID, missingInfoRequestId);
		outState.putInt(CITY_REQUEST_ID, cityRequestId);
		outState.putInt(STATE_PROVINCE_REQUEST_ID, stateProvinceRequestId);
		outState.putInt(COUNTRY_REQUEST_ID, countryRequestId);
		outState.putSerializable(BIRTH, birthCalendar);
	}
	
	@Override
	public void onServiceResult(Request request, int resultCode, Result result) {
		// The type extra selects which id to clear, and a missing extra reads as 0 and is treated
		// as city. Clearing happens before the result code is checked, so the next keystroke never
		// cancels a finished request; result codes other than success or failure only clear the
		// id.
		if (request.forCommand(AutocompleteCommand.class)) {
			int type = request.originalIntent.getIntExtra("com.soldevik.extra.PARAM_TYPE", 0);
			switch (type) {
			
				case 0:
					cityRequestId = 0;
					break;
					
				case 1:
					stateProvinceRequestId = 0;
					break;
					
				case 2:
					countryRequestId = 0;
					break;
					
			}
			if (resultCode == AbstractCommand.RESULT_SUCCESS) {
				// On success, clientData is expected to be a ParcelableListContainer whose list
				// becomes the new dropdown contents.
				ParcelableListContainer listContainer = (ParcelableListContainer) result.clientData;
				String text = request.originalIntent.getStringExtra("com.soldevik.extra.PARAM_TEXT");
				handleAutocompleteResponseOnSuccess(type, text, listContainer.parcelableList);
			} else if (AbstractCommand.RESULT_FAILURE == resultCode) {
				String text = request.originalIntent.getStringExtra("com.soldevik.extra.PARAM_TEXT");
				handleAutocompleteResponseOnFailure(type, text, result.errorMessage);
			}
		} else if (request.forCommand(MissingInfoCommand.class)) {
			missingInfoRequestId = 0;
			if (resultCode == AbstractCommand.RESULT_SUCCESS) {
				handleSuccessfulPost();
			} else if (AbstractCommand.RESULT_FAILURE == resultCode) {
				handleUnsuccessfulPost(result.errorMessage, (MissingInfoCommand.Data) result.clientData);
			}
		}
	}
	
	private void handleSuccessfulPost() {
		// finish() does not pause the fragment synchronously, so submitted is already true when
		// onPause runs, and no cancel event is logged.
		getActivity().setResult(Activity.RESULT_OK);
		getActivity().finish();
		
		submitted = true;
		LogEventHelper.logAddressFormSubmit();
	}
	
	/**
	 * One response can set several field errors, for example both an unknown state and an unknown
	 * country. The email check runs only when errorData is present, and whenever no field error
	 * was set the message falls back to a common error dialog.
	 */
	private void handleUnsuccessfulPost(String errorMessage, MissingInfoCommand.Data errorData) {
		boolean handled = false;
		if (errorData != null) {
			if (errorData.unknownState) {
				stateProvinceEditText.setError(getString(R.string.unknown_state));
				handled = true;
			}
			if (errorData.unknownCountry) {
				countryEditText.setError(getString(R.string.unknown_country));
				handled = true;
			}
			if (SoldevikHelper.isEmailAlreadyRegistered(errorMessage)) {
				emailEditText.setError(errorMessage);
				emailEditText.requestFocus();
				handled = true;
			}
		}
		if (!handled) {
			Utils.showCommonErrorDialog(getFragmentManager(), errorMessage, getString(R.string.registration), null);
		}
	}
	
	private void handleAutocompleteResponseOnSuccess(int type, String text, List parcelableList) {
		// the request is the same as in an input field
		if (type == 2) {
			if (text.equals(countryEditText.getText().toString())) {
				countryAdapter.clear();
				countryAdapter.addAll(parcelableList);
				countryAdapter.notifyDataSetChanged();
			}
		} else if (type == 1) {
			if (text.equals(stateProvinceEditText.getText().toString())) {
				stateProvinceAdapter.clear();
				stateProvinceAdapter.addAll(parcelableList);
				stateProvinceAdapter.notifyDataSetChanged();
			}
		} else {
			if (text.equals(cityEditText.getText().toString())) {
				cityAdapter.clear();
				cityAdapter.addAll(parcelableList);
				cityAdapter.notifyDataSetChanged();
			}
		}
	}
	
	private void handleAutocompleteResponseOnFailure(int type, String text, String errorMessage) {
		// the request is the same as in an input field
		if (type == 2) {
			if (text.equals(countryEditText.getText().toString())) {
				countryAdapter.clear();
				countryAdapter.notifyDataSetChanged();
				showFieldErrorOrToast(countryEditText, errorMessage);
			}
		} else if (type == 1) {
			if (text.equals(stateProvinceEditText.getText().toString())) {
				stateProvinceAdapter.clear();
				stateProvinceAdapter.notifyDataSetChanged();
				showFieldErrorOrToast(stateProvinceEditText, errorMessage);
			}
		} else {
			if (text.equals(cityEditText.getText().toString())) {
				cityAdapter.clear();
				cityAdapter.notifyDataSetChanged();
				showFieldErrorOrToast(cityEditText, errorMessage);
			}
		}
	}
	
	private void showFieldErrorOrToast(EditText editText, String errorMessage) {
		// Only a message equal to the no_connection string is shown inline on the field; any other
		// message becomes a toast, and an earlier toast that is still showing is canceled first.
		if (getString(R.string.no_connection).equals(errorMessage)) {
			editText.setError(errorMessage);
		} else {
			if (autocompleteUnexpectedErrorToast != null) {
				autocompleteUnexpectedErrorToast.cancel();
			}
			autocompleteUnexpectedErrorToast = Utils.showCommonErrorToast(getActivity(), errorMessage);
		}
	}
	
	private boolean check(EditText editText) {
		boolean valid = true;
		// Only zero-length text fails; the text is not trimmed, so a field holding only spaces
		// passes.
		if (TextUtils.isEmpty(editText.getText())) {
			editText.setError(getString(R.string.required));
			valid = false;
		}
		return valid;
	}
	
	private boolean checkEmail() {
		boolean valid = true;
		if (emailEditText.getVisibility() == View.VISIBLE) {
			if (!check(emailEditText)) {
				valid = false;
			} else if (!emailEditText.getText().toString().trim().matches(Patterns.EMAIL_ADDRESS.pattern())) {
				emailEditText.setError(getString(R.string.email_not_valid));
				valid = false;
			}
		}
		return valid;
	}
	
	private boolean checkBirth() {
		boolean valid = true;
		// Applies only while the birthday section is shown; onDateSet clears both the button error
		// and the error text.
		if (birthdayContainer.getVisibility() == View.VISIBLE && RestrictionHelper.isRestrictedByMinAge(birthCalendar.getTime())) {
			birthButton.setError(getString(R.string.must_be_at_least_));
			birthErrorTextView.setVisibility(View.VISIBLE);
			valid = false;
		}
		return valid;
	}
	
	private boolean checkCity() {
		// Requires both the address block and the city field itself to be visible; otherwise the
		// city counts as valid.
		return addressContainer.getVisibility() == View.VISIBLE && cityEditText.getVisibility() == View.VISIBLE ? check(cityEditText) : true;
	}
	
	private boolean checkCountry() {
		return addressContainer.getVisibility() == View.VISIBLE ? check(countryEditText) : true;
	}
	
	private boolean checkStateProvince() {
		// The state/province is required only when the untrimmed country text is exactly "United
		// States"; "united states" or a trailing space leaves it optional.
		return addressContainer.getVisibility() == View.VISIBLE
				&& "United States".equals(countryEditText.getText().toString()) ? check(stateProvinceEditText) : true;
	}
	
	private void openBirthDatePickerDialog() {
		DatePickerDialogFragment.newInstance(birthCalendar).show(getFragmentManager(), DATE_PICKER_DIALOG);
	}
	
	private void updateBirthButtonText() {
		birthButton.setText(getString(R.string.date_of_birth, dateFormat.format(birthCalendar.getTime())));
	}
	
	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		// monthOfYear is zero-based like Calendar.MONTH, so it is stored unchanged; the time of
		// day already in birthCalendar is kept.
		birthCalendar.set(Calendar.YEAR, year);
		birthCalendar.set(Calendar.MONTH, monthOfYear);
		birthCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
		birthErrorTextView.setVisibility(View.GONE);
		birthButton.setError(null);
		updateBirthButtonText();
	}
	
	private void postData() {
		// The non-short-circuit & runs every check even after one fails, so all invalid fields
		// show their errors at once.
		if (checkEmail() & checkBirth() & 
				checkCity() &
				checkCountry() &
				checkStateProvince()) {
			String email = emailEditText.getText().toString().trim();
			// Sections that were hidden are sent as null instead of their field text.
			if (emailEditText.getVisibility() != View.VISIBLE) {
				email = null;
			}
			Calendar birthday = birthCalendar;
			if (birthdayContainer.getVisibility() != View.VISIBLE) {
				birthday = null;
			}
			String address1 = addressEditText.getText().toString().trim();
			String city = cityEditText.getText().toString().trim();
			String stateProvince = stateProvinceEditText.getText().toString().trim();
			String zip = zipEditText.getText().toString().trim();
			String country = countryEditText.getText().toString().trim();
			if (addressContainer.getVisibility() != View.VISIBLE) {
				address1 = city = stateProvince = zip = country = null;
			}
			// The returned id is stored so onServiceResult and onResume can match and track this
			// post, and it is also handed to the progress dialog.
			missingInfoRequestId = serviceHelper.postMissingInfo(email, birthday, address1, null, null, city, stateProvince, country, zip);
			showProgressDialog(missingInfoRequestId);
			Utils.hideSoftKeyboard(getActivity());
		}
	}
	
	private void hideOptionalFieldsForAddress() {
		addressEditText.setVisibility(View.GONE);
		cityEditText.setVisibility(View.GONE);
		zipEditText.setVisibility(View.GONE);
	}
	
	private void showProgressDialog(int requestId) {
		// The progress dialog is attached to the child fragment manager and receives the post's
		// request id.
		ProgressDialogFragment.newInstance(requestId, null, getString(R.string.please_wait_), true, true).show(getChildFragmentManager(), null);
	}

}
