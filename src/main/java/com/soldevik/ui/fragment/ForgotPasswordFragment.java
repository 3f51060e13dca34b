/*
 * Collects an email address and starts a password recovery request that either sends a reset email
 * or fetches the account's secret question, then opens the matching screen. The request id from
 * ServiceHelper is kept in a field and in saved state. Results reach onServiceResult only while
 * the fragment is resumed, because the listener is added in onResume and removed in onPause. If a
 * request finished while the fragment was away, onResume drops its id, and no navigation follows
 * it.
 */
package com.soldevik.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

import com.quadetix.yacose.BaseServiceHelper;
import com.quadetix.yacose.handler.AbstractCommand;
import com.quadetix.yacose.request.Request;
import com.quadetix.yacose.result.Result;
import com.soldevik.R;
import com.soldevik.SoldevikApplication;
import com.soldevik.service.ServiceHelper;
import com.soldevik.service.command.PasswordRecoveryCommand;
import com.soldevik.ui.fragment.dialog.ProgressDialogFragment;
import com.soldevik.util.FontHelper;
import com.soldevik.util.LogEventHelper;
import com.soldevik.util.Utils;

public class ForgotPasswordFragment extends Fragment implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener, BaseServiceHelper.OnServiceResultListener{
    /**
     * Bundle key for recoveryRequestId; 0 means no request is in flight.
     */
    private static final String RECOVERY_REQUEST_ID = "recoveryRequestId";

    private TextView emailEditText;
    private RadioButton answerSecretQuestionRadioButton;
    private RadioButton resetPasswordRadioButton;
    private Button continueButton;

    private ServiceHelper serviceHelper;
    private int recoveryRequestId = 0;

    public static ForgotPasswordFragment newInstance() {
        return new ForgotPasswordFragment();
    }

    public ForgotPasswordFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only a fresh open is logged; on recreation the pending request id is restored instead.
        if (savedInstanceState != null) {
            recoveryRequestId = savedInstanceState.getInt(RECOVERY_REQUEST_ID);
        } else {
            LogEventHelper.logResetPasswordOpen();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_forgot_password, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        emailEditText = (TextView) view.findViewById(R.id.editTextEmail);
        FontHelper.setTypeface(getActivity(), emailEditText, FontHelper.NORMAL);

        answerSecretQuestionRadioButton =
                (RadioButton) view.findViewById(R.id.radioButtonAnswerSecretQuestion);
        FontHelper.setTypeface(getActivity(), answerSecretQuestionRadioButton,
                FontHelper.NORMAL);
        answerSecretQuestionRadioButton.setOnCheckedChangeListener(this);

        resetPasswordRadioButton = (RadioButton) view.findViewById(R.id.radioButtonResetPassword);
        FontHelper.setTypeface(getActivity(), resetPasswordRadioButton, FontHelper.NORMAL);
        resetPasswordRadioButton.setOnCheckedChangeListener(this);

        continueButton = (Button) view.findViewById(R.id.buttonContinue);
        FontHelper.setTypeface(getActivity(), continueButton, FontHelper.LIGHT);
        continueButton.setOnClickListener(this);
        // Continue stays disabled until a radio button changes state.
        continueButton.setEnabled(false);

        // The listener is already attached, so checking the reset option here enables Continue if
        // the button was unchecked, and it selects the reset-by-email path.
        resetPasswordRadioButton.setChecked(true);

        ((View)resetPasswordRadioButton.getParent()).setVisibility(View.GONE);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The helper is fetched here, before onResume registers this fragment with it.
        serviceHelper = SoldevikApplication.getInstance().getServiceHelper();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered only while resumed; results that arrive while paused are not delivered here.
        serviceHelper.addListener(this);

        if (recoveryRequestId != 0 && !serviceHelper.isPending(recoveryRequestId)) {
            // Fragment was reattached, but request is finished.
            recoveryRequestId = 0;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        serviceHelper.removeListener(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt(RECOVERY_REQUEST_ID, recoveryRequestId);
    }

    @Override
    public void onServiceResult(Request request, int resultCode, Result result) {
        // Only password recovery results are handled. On success, the request's own resetByEmail
        // flag, taken from the radio choice, picks the next screen, and on the question path the
        // question comes from the result's client data. Failures show the error message, and other
        // result codes are ignored.
        if (request.forCommand(PasswordRecoveryCommand.class)) {
            if (resultCode == AbstractCommand.RESULT_SUCCESS) {
                if (((PasswordRecoveryCommand.ClientData)request.clientData).resetByEmail){
                    openResetPasswordViaEmailScreen();
                } else {
                    PasswordRecoveryCommand.ClientData resultData =
                            (PasswordRecoveryCommand.ClientData)result.clientData;
                    openSecretQuestionScreen(resultData.question);
                }
            } else if (AbstractCommand.RESULT_FAILURE == resultCode) {
                Utils.showCommonErrorToast(getActivity(), result.errorMessage);
            }
        }
    }

    /**
     * Replaces the content frame and adds the change to the back stack, so back returns to this
     * form.
     */
    private void openResetPasswordViaEmailScreen() {
        Fragment fragment = ResetPasswordViaEmailFragment.newInstance();

        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        transaction.replace(R.id.content_frame, fragment).addToBackStack(null).commit();
    }

    /**
     * Passes the same trimmed email that was sent with the request, read again from the field.
     */
    private void openSecretQuestionScreen(String question) {
        Fragment fragment = SecretQuestionFragment.newInstance(
                emailEditText.getText().toString().trim(), question);

        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        transaction.replace(R.id.content_frame, fragment).addToBackStack(null).commit();
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        // Any change, checked or unchecked, enables Continue; nothing here disables it again.
        continueButton.setEnabled(true);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.buttonContinue) {
            handleContinue();
        }
    }

    /**
     * Returns true only for a non-empty trimmed address that matches the platform email pattern as
     * a whole string; otherwise it sets the matching error on the field and returns false.
     */
    private boolean checkEmail() {
        boolean result = false;

        String email = emailEditText.getText().toString().trim();

        if (TextUtils.isEmpty(email)) {
            emailEditText.setError(getString(R.string.please_input_email));
        } else if (!email.matches(Patterns.EMAIL_ADDRESS.pattern())) {
            emailEditText.setError(getString(R.string.email_is_incorrect));
        } else {
            result = true;
        }

        return result;
    }

    /**
     * Sends the trimmed email along with whether reset-by-email is selected, keeps the returned id
     * for onResume and saved state, and shows a progress dialog built with that id.
     */
    private void handleContinue() {
        if (checkEmail()) {
            recoveryRequestId = serviceHelper.getSecretQuestionOrResetByEmail(emailEditText.getText().
                    toString().trim(), resetPasswordRadioButton.isChecked());

            showProgressDialog(recoveryRequestId);
            Utils.hideSoftKeyboard(getActivity());
        }
    }

    private void showProgressDialog(int requestId) {
        ProgressDialogFragment f = ProgressDialogFragment
                .newInstance(requestId,
                        null,
                        getString(R.string.please_wait_),
                        true,
                        true);
        f.show(getChildFragmentManager(), null);
    }
}
