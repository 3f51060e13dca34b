/*
 * Asks the password recovery secret question for an email, posts the typed answer through the
 * shared service helper and, on success, shows a dialog with the new password that can log in with
 * it straight away. The listener stays registered from onActivityCreated to onDestroyView. A
 * success that arrives while paused only stores the password, and onResume then shows the dialog.
 * The request id and the received password are saved in instance state, so this hand-off survives
 * recreation. Cancelling the dialog finishes the hosting activity, while its positive button
 * passes the email and password to LoginActivity.
 */
package com.soldevik.ui.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.quadetix.yacose.BaseServiceHelper;
import com.quadetix.yacose.handler.AbstractCommand;
import com.quadetix.yacose.request.Request;
import com.quadetix.yacose.result.Result;
import com.soldevik.R;
import com.soldevik.SoldevikApplication;
import com.soldevik.service.ServiceHelper;
import com.soldevik.service.command.PasswordRecoveryAnswerCommand;
import com.soldevik.ui.activity.LoginActivity;
import com.soldevik.ui.fragment.dialog.ProgressDialogFragment;
import com.soldevik.util.FontHelper;
import com.soldevik.util.LogEventHelper;
import com.soldevik.util.Utils;

public class SecretQuestionFragment extends Fragment
        implements TextWatcher,
        View.OnClickListener,
        BaseServiceHelper.OnServiceResultListener {

    /**
     * These keys are used by the fragment arguments, the saved state and ConfirmDialogFragment's
     * arguments alike.
     */
    private static final String EMAIL = "email";
    private static final String QUESTION = "question";

    private static final String ANSWER_REQUEST_ID = "answerRequestId";
    private static final String PASSWORD = "password";

    private EditText answerEditText;
    private Button continueButton;

    /**
     * email is read from the arguments on every onCreate; password stays null until a successful
     * answer arrives or is restored.
     */
    private String email;
    private String password;

    private ServiceHelper serviceHelper;
    /**
     * 0 means no answer request is outstanding.
     */
    private int answerRequestId = 0;
    /**
     * Becomes true once the success dialog has been shown, so onPause skips the cancel event.
     */
    private boolean answered;

    public static SecretQuestionFragment newInstance(String email, String question) {
        SecretQuestionFragment fragment = new SecretQuestionFragment();
        Bundle arguments = new Bundle();
        arguments.putString(EMAIL, email);
        arguments.putString(QUESTION, question);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The request id and password are restored after recreation; the open event is logged only
        // on first creation.
        if (savedInstanceState != null) {
            answerRequestId = savedInstanceState.getInt(ANSWER_REQUEST_ID);
            password = savedInstanceState.getString(PASSWORD);
        } else {
            LogEventHelper.logResetPasswordSecretQuestionActionOpen();
        }

        email = getArguments().getString(EMAIL);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_secret_question, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        TextView questionTextView = (TextView) view.findViewById(R.id.textViewQuestion);
        FontHelper.setTypeface(getActivity(), questionTextView, FontHelper.NORMAL);
        // The question from the arguments is inserted into the R.string.question_ format.
        questionTextView.setText(getString(R.string.question_, getArguments().getString(QUESTION)));

        answerEditText = (EditText) view.findViewById(R.id.editTextAnswer);
        FontHelper.setTypeface(getActivity(), answerEditText, FontHelper.NORMAL);
        answerEditText.addTextChangedListener(this);

        continueButton = (Button) view.findViewById(R.id.buttonContinue);
        FontHelper.setTypeface(getActivity(), continueButton, FontHelper.LIGHT);
        continueButton.setOnClickListener(this);
        // Stays disabled until the answer has at least one character; see onTextChanged.
        continueButton.setEnabled(false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The listener stays registered while paused, so an answer that comes while the app is in
        // the background is kept for onResume.
        serviceHelper = SoldevikApplication.getInstance().getServiceHelper();
        serviceHelper.addListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The request finished while paused: the new password that came meanwhile is shown now.
        if (answerRequestId != 0 && !serviceHelper.isPending(answerRequestId)) {
            // When the request failed, password is still null, so only the id is cleared; the
            // failure was already reported through handleUnsuccessful when the result arrived.
            answerRequestId = 0;
            if (password != null) {
                handleSuccessful();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Counts as a cancel only when the fragment is being removed before a successful answer.
        if (isRemoving() && !answered) {
            LogEventHelper.logResetPasswordSecretQuestionActionCancel();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Pairs with addListener in onActivityCreated.
        serviceHelper.removeListener(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt(ANSWER_REQUEST_ID, answerRequestId);
        // password may be null here, and a null string is stored as it is.
        outState.putString(PASSWORD, password);
    }

    @Override
    public void onServiceResult(Request request, int resultCode, Result result) {
        if (request.forCommand(PasswordRecoveryAnswerCommand.class)) {
            if (resultCode == AbstractCommand.RESULT_SUCCESS) {
                PasswordRecoveryAnswerCommand.Data data = (PasswordRecoveryAnswerCommand.Data) result.clientData;
                password = data.password;
                // When not resumed, answerRequestId is left non-zero, so onResume later finds a
                // finished request with a stored password and shows the dialog then.
                if (isResumed()) {
                    answerRequestId = 0;
                    handleSuccessful();
                }
            } else if (AbstractCommand.RESULT_FAILURE == resultCode) {
                // Failures are handled at once even while paused; the id stays set and is cleared
                // later by onResume.
                handleUnsuccessful(result.errorMessage);
            }
        }
    }

    private void handleSuccessful() {
        // Shown through the child fragment manager, so the dialog belongs to this fragment.
        ConfirmDialogFragment.newInstance(email, password).show(getChildFragmentManager(), null);
        answered = true;
        LogEventHelper.logResetPasswordSecretQuestionActionAnswer();
        LogEventHelper.logResetPasswordConfirmOpen();
    }

    private void handleUnsuccessful(String errorMessage) {
        Utils.showCommonErrorToast(getActivity(), errorMessage);
        LogEventHelper.logResetPasswordSecretQuestionActionFail();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.buttonContinue:
                handleContinue();
                break;
        }
    }

    private void handleContinue() {
        // The answer is sent exactly as typed, without trimming, and the progress dialog waits on
        // the same request id.
        answerRequestId = serviceHelper.postSecretPasswordAnswer(email, answerEditText.getText().toString());
        showProgressDialog(answerRequestId);
        Utils.hideSoftKeyboard(getActivity());
    }

    private void showProgressDialog(int requestId) {
        // This progress dialog has no title.
        ProgressDialogFragment
                .newInstance(requestId, null, getString(R.string.please_wait_), true, true)
                .show(getChildFragmentManager(), null);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Enabled by length alone, so an answer made only of spaces also enables the button.
        continueButton.setEnabled(s.length() != 0);
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    /**
     * Reads the email and password from its own arguments rather than from the outer fragment, so
     * it can be rebuilt from those arguments alone.
     */
    public static class ConfirmDialogFragment extends DialogFragment {

        public static ConfirmDialogFragment newInstance(String email, String password) {
            ConfirmDialogFragment fragment = new ConfirmDialogFragment();

            Bundle arguments = new Bundle();
            arguments.putString(EMAIL, email);
            arguments.putString(PASSWORD, password);
            fragment.setArguments(arguments);

            return fragment;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // The message is built from R.string.congratulations_ with the new password as its
            // argument.
            return new AlertDialog.Builder(getActivity())
                    .setMessage(getString(R.string.congratulations_, getArguments().getString(PASSWORD)))
                    .setPositiveButton(R.string.log_in_with_new_password, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            String email = getArguments().getString(EMAIL);
                            String password = getArguments().getString(PASSWORD);
                            ((LoginActivity) getActivity()).openLoginAndLogin(email, password);
                        }
                    })
                    .create();
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            // Dismissing the dialog without pressing the button finishes the activity and ends the
            // recovery flow.
            getActivity().finish();
        }

    }

}
