/*
 * Collects sign-up details for a new account, checks them locally and sends a registration request
 * through the shared service helper, then closes the hosting activity with RESULT_OK once the
 * account exists. The register button is enabled only while the acceptance checkbox is ticked.
 * Pressing it runs every field check and, if all pass, stores the returned request id and shows a
 * progress dialog keyed by that id. Results arrive in onServiceResult only between onResume and
 * onPause; a request that ends while paused is picked up in onResume from the pending state and
 * the login state. The birth date and the request id are saved in instance state so both survive
 * recreation.
 */
package com.soldevik.ui.fragment;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.quadetix.yacose.BaseServiceHelper;
import com.quadetix.yacose.handler.AbstractCommand;
import com.quadetix.yacose.request.Request;
import com.quadetix.yacose.result.Result;
import com.soldevik.AuthManager;
import com.soldevik.R;
import com.soldevik.SoldevikApplication;
import com.soldevik.service.ServiceHelper;
import com.soldevik.service.command.RegisterCommand;
import com.soldevik.ui.fragment.dialog.DatePickerDialogFragment;
import com.soldevik.ui.fragment.dialog.ProgressDialogFragment;
import com.soldevik.ui.restriction.RestrictionHelper;
import com.soldevik.util.FontHelper;
import com.soldevik.util.LogEventHelper;
import com.soldevik.util.SoldevikHelper;
import com.soldevik.util.Utils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class RegisterFragment extends Fragment implements DatePickerDialog.OnDateSetListener, View.OnClickListener,
        AdapterView.OnItemSelectedListener, CompoundButton.OnCheckedChangeListener,
        BaseServiceHelper.OnServiceResultListener {

    /**
     * Bundle keys for the birth date and the outstanding request id, written in
     * onSaveInstanceState and read back in onViewCreated.
     */
    private static final String BIRTH = "birth";
    private static final String REGISTER_REQUEST_ID = "registerRequestId";

    /**
     * Tag under which the date picker dialog is added to the fragment manager.
     */
    private static final String DATE_PICKER_DIALOG = "datePicker";

    private EditText firstNameEditText;
    private EditText lastNameEditText;
    private EditText emailEditText;
    private EditText passwordEditText;
    private EditText confirmPasswordEditText;
    private Button birthButton;
    private TextView birthErrorTextView;
    private Spinner genderSpinner;
    private TextView genderErrorTextView;
    private Button registerButton;

    /**
     * Starts at the current moment, is changed in place by onDateSet, and is replaced by the saved
     * copy after recreation.
     */
    private Calendar birthCalendar = Calendar.getInstance();
    /**
     * Medium date style in the device locale, used only for the birth button label.
     */
    private DateFormat dateFormat = DateFormat.getDateInstance(SimpleDateFormat.MEDIUM, Locale.getDefault());

    private ServiceHelper serviceHelper;
    /**
     * Id returned by serviceHelper.register; 0 means no registration request is outstanding, which
     * is the value onResume tests for.
     */
    private int registerRequestId = 0;
    /**
     * Becomes true only in handleSuccessfulRegistration, so onPause can tell a finished sign-up
     * from an abandoned one.
     */
    private boolean registered;

    public static RegisterFragment newInstance() {
        return new RegisterFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_register, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The helper is fetched here, but this fragment is only attached as a listener in
        // onResume.
        serviceHelper = SoldevikApplication.getInstance().getServiceHelper();

        firstNameEditText = (EditText) view.findViewById(R.id.editTextFirstName);
        lastNameEditText = (EditText) view.findViewById(R.id.editTextLastName);
        emailEditText = (EditText) view.findViewById(R.id.editTextEmail);
        passwordEditText = (EditText) view.findViewById(R.id.editTextPassword);
        confirmPasswordEditText = (EditText) view.findViewById(R.id.editTextConfirmPassword);
        // The tags are the field names that check() passes to LogEventHelper.logSignupError when a
        // field is empty.
        firstNameEditText.setTag("firstName");
        lastNameEditText.setTag("lastName");
        emailEditText.setTag("email");
        passwordEditText.setTag("password");
        confirmPasswordEditText.setTag("confirmPassword");

        FontHelper.setTypeface(getActivity(), firstNameEditText, FontHelper.NORMAL);
        FontHelper.setTypeface(getActivity(), lastNameEditText, FontHelper.NORMAL);
        FontHelper.setTypeface(getActivity(), emailEditText, FontHelper.NORMAL);
        FontHelper.setTypeface(getActivity(), passwordEditText, FontHelper.NORMAL);
        FontHelper.setTypeface(getActivity(), confirmPasswordEditText, FontHelper.NORMAL);

        // Only the first and last name fields clear their error as soon as the user edits them.
        for (final EditText editText : new EditText[]{firstNameEditText, lastNameEditText}) {
            editText.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    editText.setError(null);
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
        }

        // Restored before the birth button is set up, so updateBirthButtonText below shows the
        // restored date rather than today.
        if (savedInstanceState != null) {
            birthCalendar = (Calendar) savedInstanceState.getSerializable(BIRTH);
            registerRequestId = savedInstanceState.getInt(REGISTER_REQUEST_ID);
        }

        birthButton = (Button) view.findViewById(R.id.buttonBirth);
        FontHelper.setTypeface(getActivity(), birthButton, FontHelper.NORMAL);
        birthButton.setOnClickListener(this);
        updateBirthButtonText();

        birthErrorTextView = (TextView) view.findViewById(R.id.textViewBirthError);
        FontHelper.setTypeface(getActivity(), birthErrorTextView, FontHelper.NORMAL);

        genderSpinner = (Spinner) view.findViewById(R.id.spinnerGender);
        String[] gender = getResources().getStringArray(R.array.gender);
        // The adapter applies the app font to its rows; the convertView null test means only newly
        // inflated rows are given the typeface, because recycled rows already have it.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_dropdown_item_1line, gender) {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                if (convertView == null) {
                    FontHelper.setTypeface(getActivity(), (TextView) v, FontHelper.NORMAL);
                }
                return v;
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                if (convertView == null) {
                    FontHelper.setTypeface(getActivity(), (TextView) v, FontHelper.NORMAL);
                }
                return v;
            }

        };
        genderSpinner.setAdapter(adapter);
        genderSpinner.setOnItemSelectedListener(this);
        // Position 3 is preselected and the spinner is then hidden, so checkGender, which rejects
        // only position 0, passes without user input, and register sends the item at position 3.
        genderSpinner.setSelection(3);
        genderSpinner.setVisibility(View.GONE);

        genderErrorTextView = (TextView) view.findViewById(R.id.textViewGenderError);
        FontHelper.setTypeface(getActivity(), genderErrorTextView, FontHelper.NORMAL);

        registerButton = (Button) view.findViewById(R.id.buttonRegister);
        FontHelper.setTypeface(getActivity(), registerButton, FontHelper.NORMAL);
        registerButton.setOnClickListener(this);
        // Stays disabled until the acceptance checkbox is ticked; see onCheckedChanged.
        registerButton.setEnabled(false);

        CheckBox acceptCheckBox = (CheckBox) view.findViewById(R.id.checkBoxAccept);
        acceptCheckBox.setOnCheckedChangeListener(this);

        TextView acceptTextView = (TextView) view.findViewById(R.id.textViewAccept);
        FontHelper.setTypeface(getActivity(), acceptTextView, FontHelper.NORMAL);
        // The acceptance text is HTML, and LinkMovementMethod makes the links in it tappable.
        acceptTextView.setText(Html.fromHtml(getString(R.string.i_have_read_and_und_)));
        acceptTextView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public void onResume() {
        super.onResume();

        // Results are received only while resumed; onPause removes the listener again.
        serviceHelper.addListener(this);

        // A non-zero id that the helper no longer holds as pending means the request ended while
        // this fragment was not listening. Success is then read from the login state. If the user
        // is not logged in, only the id is cleared and no error is shown.
        if (registerRequestId != 0 && !serviceHelper.isPending(registerRequestId)) {
            registerRequestId = 0;
            if (AuthManager.getInstance().isLoggedIn()) {
                handleSuccessfulRegistration();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        serviceHelper.removeListener(this);

        // isRemoving() and isFinishing() are false for rotation or backgrounding, so only a real
        // exit without registering counts as a cancel.
        if ((isRemoving() || getActivity().isFinishing()) && !registered) {
            LogEventHelper.logSignupCancel();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Calendar is Serializable, so the whole birth date, including the time of day, is kept
        // across recreation.
        outState.putSerializable(BIRTH, birthCalendar);
        outState.putInt(REGISTER_REQUEST_ID, registerRequestId);
    }

    /**
     * The progress dialog is given the request id it waits on.
     */
    private void showProgressDialog(int requestId) {
        ProgressDialogFragment
                .newInstance(requestId, getString(R.string.registration), getString(R.string.please_wait_), true, true)
                .show(getChildFragmentManager(), null);
    }

    private void openBirthDatePickerDialog() {
        // The picker opens at the currently chosen birth date.
        DatePickerDialogFragment.newInstance(birthCalendar).show(getFragmentManager(), DATE_PICKER_DIALOG);
    }

    private void register() {
        // The non-short-circuit & makes every check run, so every invalid field is marked on the
        // same attempt. For example, with an empty first name and mismatched passwords, both
        // errors are shown and success is false; && would have stopped after the first name.
        boolean success = check(firstNameEditText)
                & check(lastNameEditText)
                & checkPassword()
                & checkEmail()
                & checkBirth()
                & checkGender();

        if (success) {
            // Names, email and password are trimmed before they are sent.
            String firstName = firstNameEditText.getText().toString().trim();
            String lastName = lastNameEditText.getText().toString().trim();
            String email = emailEditText.getText().toString().trim();
            String password = passwordEditText.getText().toString().trim();
            String gender = genderSpinner.getSelectedItem().toString();
            // The id is kept so onServiceResult and onResume can recognise the outcome, and the
            // progress dialog gets the same id.
            registerRequestId = serviceHelper.register(firstName, lastName, email, password, birthCalendar, gender);
            showProgressDialog(registerRequestId);
            Utils.hideSoftKeyboard(getActivity());
        }
    }

    /**
     * The trimmed email is attached to every logged sign-up error, even when it is empty or
     * invalid.
     */
    private String getEmail() {
        return emailEditText.getText().toString().trim();
    }

    /**
     * Rejects only zero-length text; a field holding only spaces passes here. The field's tag is
     * logged as the failing field.
     */
    private boolean check(EditText editText) {
        boolean valid = true;
        if (TextUtils.isEmpty(editText.getText())) {
            editText.setError(getString(R.string.required));
            LogEventHelper.logSignupError(getEmail(), (String) editText.getTag());
            valid = false;
        }
        return valid;
    }

    private boolean checkEmail() {
        boolean valid = false;
        if (check(emailEditText)) {
            // String.matches needs the whole trimmed email to match Android's EMAIL_ADDRESS
            // pattern. An empty email has already failed and been logged in check(), so each
            // attempt logs at most one email error.
            if (!emailEditText.getText().toString().trim().matches(Patterns.EMAIL_ADDRESS.pattern())) {
                emailEditText.setError(getString(R.string.email_not_valid));
                LogEventHelper.logSignupError(getEmail(), "email");
            } else {
                valid = true;
            }
        }
        return valid;
    }

    private boolean checkPassword() {
        boolean valid = false;
        // & makes both fields show their "required" error at once. The two passwords are compared
        // untrimmed, so "abc " and "abc" count as a mismatch, and that error is placed on the
        // confirm field.
        if (check(passwordEditText) & check(confirmPasswordEditText)) {
            String pass = passwordEditText.getText().toString();
            String conf = confirmPasswordEditText.getText().toString();
            if (!pass.equals(conf)) {
                confirmPasswordEditText.setError(getActivity().getString(R.string.does_not_match));
                LogEventHelper.logSignupError(getEmail(), "confirmPassword");
            } else {
                valid = true;
            }
        }
        return valid;
    }

    private boolean checkBirth() {
        boolean valid = false;

        // The minimum age rule is applied by RestrictionHelper. On failure, the error is set both
        // on the button and on a separate text view, and onDateSet clears both.
        if (!RestrictionHelper.isRestrictedByMinAge(birthCalendar.getTime())) {
            valid = true;
        } else {
            birthButton.setError(getString(R.string.must_be_at_least_));
            birthErrorTextView.setVisibility(View.VISIBLE);
            LogEventHelper.logSignupError(getEmail(), "birthday");
        }

        return valid;
    }

    private boolean checkGender() {
        // Position 0 is the only invalid choice. The error view is hidden again by onItemSelected.
        boolean valid = genderSpinner.getSelectedItemPosition() != 0;
        if (!valid) {
            genderErrorTextView.setVisibility(View.VISIBLE);
            LogEventHelper.logSignupError(getEmail(), "gender");
        }

        return valid;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.buttonBirth:
                openBirthDatePickerDialog();
                break;

            case R.id.buttonRegister:
                register();
                break;
        }
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        birthCalendar.set(Calendar.YEAR, year);
        birthCalendar.set(Calendar.MONTH, monthOfYear);
        birthCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

        // A newly picked date clears any error left by a failed checkBirth before the label is
        // refreshed.
        birthErrorTextView.setVisibility(View.GONE);
        birthButton.setError(null);
        updateBirthButtonText();
    }

    private void updateBirthButtonText() {
        // R.string.date_of_birth is a format string that takes the formatted date as its argument.
        birthButton.setText(getString(R.string.date_of_birth, dateFormat.format(birthCalendar.getTime())));
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Ticking the acceptance checkbox is the only thing that enables the register button, and
        // unticking it disables the button again.
        registerButton.setEnabled(isChecked);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Any selection hides the gender error, including position 0; checkGender shows it again
        // on the next attempt.
        genderErrorTextView.setVisibility(View.GONE);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    public void onServiceResult(Request request, int resultCode, Result result) {
        // The listener receives results for every command, so only RegisterCommand results are
        // handled. The id is cleared first so onResume does not act on the same request again;
        // result codes other than success and failure are ignored beyond that.
        if (request.forCommand(RegisterCommand.class)) {
            registerRequestId = 0;
            if (resultCode == AbstractCommand.RESULT_SUCCESS) {
                handleSuccessfulRegistration();
            } else if (resultCode == AbstractCommand.RESULT_FAILURE) {
                handleRegistrationFailure((RegisterCommand.Data) result.clientData, result.errorMessage);
            }
        }
    }

    /**
     * Finishes the activity with RESULT_OK. registered is set so onPause, which runs as the
     * activity finishes, skips the cancel event.
     */
    private void handleSuccessfulRegistration() {
        Toast.makeText(getActivity(), R.string.you_have_been_registered_successfully, Toast.LENGTH_LONG).show();
        getActivity().setResult(Activity.RESULT_OK);
        getActivity().finish();
        registered = true;
        LogEventHelper.logSignup();
    }

    private void handleRegistrationFailure(RegisterCommand.Data data, String errorMessage) {
        // An "email already registered" message is shown inline on the email field and focused;
        // any other message goes to the common error dialog titled with the registration string.
        if (SoldevikHelper.isEmailAlreadyRegistered(errorMessage)) {
            emailEditText.setError(errorMessage);
            emailEditText.requestFocus();
        } else {
            Utils.showCommonErrorDialog(getFragmentManager(), errorMessage, getString(R.string.registration), null);
        }
        // When there is an HTTP status, it is logged as "HTTP_" plus the code, so 409 is logged as
        // "HTTP_409"; otherwise the server's error message is logged.
        if (data.httpCode != null) {
            LogEventHelper.logSignupError(getEmail(), "HTTP_" + data.httpCode);
        } else {
            LogEventHelper.logSignupError(getEmail(), errorMessage);
        }
    }

}
