/*
 * Runs the sign-in screen. It checks the typed email and password, or starts Facebook or Twitter
 * authorization once a terms dialog is accepted, and then passes the credentials or tokens to the
 * shared service helper, which returns a request id. That id is kept in loginRequestId, tied to a
 * progress dialog and saved across recreation. Results arrive in onServiceResult while the
 * fragment is resumed, and onResume checks for a request that ended while it was paused. On
 * success the host activity finishes with RESULT_OK, and Twitter results reach the current
 * fragment through a static reference that lives from onActivityCreated to onDestroy.
 */
package com.soldevik.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.quadetix.yacose.BaseServiceHelper;
import com.quadetix.yacose.handler.AbstractCommand;
import com.quadetix.yacose.request.Request;
import com.quadetix.yacose.result.Result;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.soldevik.AuthManager;
import com.soldevik.R;
import com.soldevik.SoldevikApplication;
import com.soldevik.service.ServiceHelper;
import com.soldevik.service.command.LoginCommand;
import com.soldevik.service.command.SocialSignInCommand;
import com.soldevik.service.command.data.LoginData;
import com.soldevik.type.SocialNetwork;
import com.soldevik.ui.fragment.dialog.ProgressDialogFragment;
import com.soldevik.ui.fragment.dialog.TermsAndConditionsDialogFragment;
import com.soldevik.util.FontHelper;
import com.soldevik.util.LogEventHelper;
import com.soldevik.util.Utils;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;

import io.fabric.sdk.android.Fabric;

public class LoginFragment extends Fragment implements BaseServiceHelper.OnServiceResultListener{

    private static final String TAG = LoginFragment.class.getSimpleName();
    private static final String EMAIL = "email";
    private static final String PASSWORD = "password";
    private static final String LOGIN_REQUEST_ID = "loginRequestId";

    private static final String TERMS_AND_CONDITIONS_TAG = "terms_and_conditions";

    private TextView emailEditText, passwordEditText;

    private ServiceHelper serviceHelper;
    /**
     * Zero means no sign-in request is in flight. It is set by login() and by both social success
     * callbacks, restored from saved state, and set back to 0 when a result arrives or when
     * onResume finds the request no longer pending.
     */
    private int loginRequestId = 0;

    /**
     * Set only in handleSuccessfulLogin, so onPause can log a cancel when the activity finishes
     * without a completed sign-in.
     */
    private boolean signedIn;
    private TwitterAuthClient twitterAuthClient;
    private CallbackManager callbackManager;

    /**
     * Both social buttons share this listener, and onActivityCreated attaches it again to a dialog
     * restored after recreation. Logging out of the provider first clears any current session, so
     * a fresh authorization runs instead of reusing the old one.
     */
    private TermsAndConditionsDialogFragment.OnAcceptDialogListener onAcceptDialogListener = new TermsAndConditionsDialogFragment.OnAcceptDialogListener() {
        @Override
        public void onTermsAndConditionsAccepted(SocialNetwork socialNetwork) {
            if (socialNetwork == SocialNetwork.FACEBOOK) {
                LoginManager.getInstance().logOut();
                LoginManager.getInstance().logInWithReadPermissions(LoginFragment.this, null);
            } else if (socialNetwork == SocialNetwork.TWITTER){
                TwitterCore.getInstance().logOut();
                twitterAuthClient.authorize(getActivity(), new TwitterCallback());
            }
        }
    };

    public static LoginFragment newInstance() {
        return new LoginFragment();
    }

    /**
     * With these arguments, onActivityCreated fills both fields and signs in on first creation,
     * and handleSuccessfulLogin shows the new-password toast because getArguments() is non-null.
     */
    public static LoginFragment newInstance(String email, String password) {
        LoginFragment fragment = new LoginFragment();
        Bundle args = new Bundle();
        args.putString(EMAIL, email);
        args.putString(PASSWORD, password);
        fragment.setArguments(args);
        return fragment;
    }

    public LoginFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_login, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Button enabledButton = (Button) view.findViewById(R.id.buttonLogin);
        enabledButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });
        FontHelper.setTypeface(getActivity(), enabledButton, FontHelper.LIGHT);

        emailEditText = (TextView) view.findViewById(R.id.editTextEmail);
        FontHelper.setTypeface(getActivity(), emailEditText, FontHelper.NORMAL);

        passwordEditText = (TextView) view.findViewById(R.id.editTextPassword);
        FontHelper.setTypeface(getActivity(), passwordEditText, FontHelper.NORMAL);

        TextView textView = (TextView) view.findViewById(R.id.textViewRegister);
        // The string resource is formatted with the package name and rendered as HTML, and
        // LinkMovementMethod makes the links inside it respond to taps.
        textView.setText(Html.fromHtml(getString(R.string.don_t_have_account, "com.soldevik")));
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        FontHelper.setTypeface(getActivity(), textView, FontHelper.LIGHT);

        textView = (TextView) view.findViewById(R.id.textViewForgotPassword);
        textView.setText(Html.fromHtml(getString(R.string.forgot_password, "com.soldevik")));
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        FontHelper.setTypeface(getActivity(), textView, FontHelper.NORMAL);

        textView = (TextView) view.findViewById(R.id.textViewViewWebsite);
        textView.setText(Html.fromHtml(getString(R.string.view_website)));
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        FontHelper.setTypeface(getActivity(), textView, FontHelper.NORMAL);

        Button myAwesomeTwitterLoginButton = (Button) view.findViewById(R.id.buttonTwitterLogin);
        FontHelper.setTypeface(getActivity(), myAwesomeTwitterLoginButton, FontHelper.NORMAL);
        myAwesomeTwitterLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The terms dialog is shown under a fixed tag so that onActivityCreated can find
                // it after recreation and give it the listener again.
                TermsAndConditionsDialogFragment dialog = TermsAndConditionsDialogFragment.newInstance(SocialNetwork.TWITTER);
                dialog.setOnAcceptDialogListener(onAcceptDialogListener);
                dialog.show(getChildFragmentManager(), TERMS_AND_CONDITIONS_TAG);
            }
        });

        //Twitter
        TwitterAuthConfig authConfig = new TwitterAuthConfig("YOUR_TWITTER_CONSUMER_KEY",
                "YOUR_TWITTER_CONSUMER_SECRET");

        // TwitterCore is registered with Fabric on the application context before the auth client
        // is created, and the client's result is delivered through onActivityResult.
        Fabric.with(getActivity().getApplicationContext(), new TwitterCore(authConfig));

        twitterAuthClient = new TwitterAuthClient();

        //Facebook
        FacebookSdk.sdkInitialize(getActivity().getApplicationContext());

        Button facebookLoginButton = ((Button) view.findViewById(R.id.buttonFacebookLogin));
        FontHelper.setTypeface(getActivity(), facebookLoginButton, FontHelper.NORMAL);
        facebookLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TermsAndConditionsDialogFragment dialog = TermsAndConditionsDialogFragment.newInstance(SocialNetwork.FACEBOOK);
                dialog.setOnAcceptDialogListener(onAcceptDialogListener);
                dialog.show(getChildFragmentManager(), TERMS_AND_CONDITIONS_TAG);
            }
        });

        // Facebook results are delivered to this manager from onActivityResult. On success only
        // the access token is sent, with a null secret. A cancel leaves loginRequestId and the
        // screen unchanged.
        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        String accessToken = loginResult.getAccessToken().getToken();
                        loginRequestId = serviceHelper.socialSignin(SocialNetwork.FACEBOOK, accessToken, null);
                        showProgressDialog(loginRequestId);
                        Utils.hideSoftKeyboard(getActivity());
                    }

                    @Override
                    public void onCancel() {
                        //do nothing
                    }

                    @Override
                    public void onError(FacebookException exception) {
                        handleSocialSignInFailure(exception);
                    }
                });

        // Restoring the pending id lets onResume finish a sign-in that completed while the
        // fragment was being recreated.
        if (savedInstanceState != null) {
            loginRequestId = savedInstanceState.getInt(LOGIN_REQUEST_ID);
        }

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The helper is fetched here, after onViewCreated, so the auto sign-in below and every
        // later callback can use it.
        serviceHelper = SoldevikApplication.getInstance().getServiceHelper();

        // A null savedInstanceState limits the automatic sign-in to first creation, so recreating
        // the fragment does not send the stored credentials again.
        if (savedInstanceState == null && getArguments() != null) {
            emailEditText.setText(getArguments().getString(EMAIL));
            passwordEditText.setText(getArguments().getString(PASSWORD));
            login();
        }

        // A dialog that the child fragment manager restores after recreation has no listener, so
        // accepting it would do nothing until it is attached here.
        TermsAndConditionsDialogFragment dialog = (TermsAndConditionsDialogFragment) getChildFragmentManager().findFragmentByTag(TERMS_AND_CONDITIONS_TAG);
        if (dialog != null) {
            dialog.setOnAcceptDialogListener(onAcceptDialogListener);
        }

        // Gives Twitter callbacks, which are static, a path to this instance, including one
        // created before the fragment was recreated.
        TwitterCallback.temporaryInstance = LoginFragment.this;
    }

    private void login() {
        // The non-short-circuit & runs both checks, so an empty email and an empty password get
        // their error marks at the same time instead of one after the other.
        if (checkEmail() & checkPassword()) {
            // The email is trimmed but the password is sent exactly as typed, so spaces in it are
            // kept.
            loginRequestId = serviceHelper.login(emailEditText.getText().toString().trim(),
                    passwordEditText.getText().toString());
            showProgressDialog(loginRequestId);
            Utils.hideSoftKeyboard(getActivity());
        }
    }

    private String getEmail(){
        return emailEditText.getText().toString().trim();
    }

    private boolean checkEmail() {
        boolean res;

        String email = getEmail();

        if (TextUtils.isEmpty(email)) {
            emailEditText.setError(getString(R.string.please_input_email));
            LogEventHelper.logSigninError(email, "email");
            res = false;
        } else if (!email.matches(Patterns.EMAIL_ADDRESS.pattern())) {
            emailEditText.setError(getString(R.string.email_is_incorrect));
            LogEventHelper.logSigninError(email, "email");
            res = false;
        } else {
            res = true;
        }

        return res;
    }

    /**
     * Only emptiness is checked and nothing is trimmed, so a password made only of spaces passes.
     * The error log uses the current email.
     */
    private boolean checkPassword() {
        boolean res;

        String pass = passwordEditText.getText().toString();

        if (TextUtils.isEmpty(pass)) {
            passwordEditText.setError(getString(R.string.please_input_password));
            LogEventHelper.logSigninError(getEmail(), "password");
            res = false;
        } else {
            res = true;
        }

        return res;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Results are received only between onResume and onPause, so a request that ends while
        // paused is caught by the pending check below.
        serviceHelper.addListener(this);

        if (loginRequestId != 0) {
            // For a finished request missed while paused, success is judged from AuthManager's
            // logged-in state. A failure is dropped without a dialog, and the id is cleared in
            // both cases.
            if (!serviceHelper.isPending(loginRequestId)) {
                if (AuthManager.getInstance().isLoggedIn()) {
                    handleSuccessfulLogin();
                }
                loginRequestId = 0;
            }
        }

    }

    @Override
    public void onPause() {
        super.onPause();

        serviceHelper.removeListener(this);
        // A cancel is logged only when the activity itself is finishing and no sign-in succeeded,
        // not on rotation or when another screen covers this one.
        if (getActivity().isFinishing() && !signedIn) {
            LogEventHelper.logSigninCancel();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt(LOGIN_REQUEST_ID, loginRequestId);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();

        TwitterCallback.temporaryInstance = null;
    }

    /**
     * Posting to a Handler delays showing the dialog to a later pass of the current thread's
     * looper instead of doing it inside the calling callback. The dialog receives the request id
     * it stands for.
     */
    private void showProgressDialog(final int requestId) {
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                ProgressDialogFragment fragment = ProgressDialogFragment.newInstance(requestId,
                        getString(R.string.log_in),
                        getString(R.string.please_wait_),
                        true, true);
                fragment.show(getChildFragmentManager(), null);
            }
        });
    }

    /**
     * Finishing the activity before the toast still works, because the activity context stays
     * usable for the rest of this call.
     */
    private void handleSuccessfulLogin() {
        getActivity().setResult(Activity.RESULT_OK);
        getActivity().finish();
        if (getArguments() != null) {
            Toast.makeText(getActivity(), R.string.logged_in_with_new_password, Toast.LENGTH_LONG).show();
        }

        signedIn = true;
        LogEventHelper.logSignin();
    }

    /**
     * Shows the common error dialog and then logs the failure reason, which is "HTTP_" plus the
     * status code when one is present (401 gives "HTTP_401") and the server's error message
     * otherwise.
     */
    private void handleLoginFailure(final String errorMessage, LoginData loginData) {
        Utils.showCommonErrorDialog(getFragmentManager(), errorMessage, getString(R.string.log_in), null);
        if (loginData.httpCode != null) {
            int code = loginData.httpCode;
            LogEventHelper.logSigninError(getEmail(), "HTTP_" + code);
        } else {
            LogEventHelper.logSigninError(getEmail(), errorMessage);
        }
    }

    /**
     * SDK failures only show a dialog with the exception message. They do not touch loginRequestId
     * or the signin error log.
     */
    private void handleSocialSignInFailure(Exception e) {
        Utils.showCommonErrorDialog(getFragmentManager(),
                e.getMessage(), getString(R.string.log_in), null);
    }

    /**
     * Every activity result goes to both the Facebook callback manager and the Twitter auth
     * client, so whichever provider started the authorization can complete it.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        callbackManager.onActivityResult(requestCode, resultCode, data);
        twitterAuthClient.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Only results from the email login and social sign-in commands are handled. The id is cleared
     * first so onResume will not handle the same request again, and any result code other than
     * success or failure changes nothing else.
     */
    @Override
    public void onServiceResult(final Request request, int resultCode, Result result) {
        if (request.forCommand(LoginCommand.class)
                || request.forCommand(SocialSignInCommand.class)) {
            loginRequestId = 0;
            if (resultCode == AbstractCommand.RESULT_SUCCESS) {
                handleSuccessfulLogin();
            } else if (AbstractCommand.RESULT_FAILURE == resultCode) {
                handleLoginFailure(result.errorMessage, (LoginData) result.clientData);
            }
        }
    }

    /**
     * A static nested class holds no fragment reference of its own. It reaches the current
     * instance through temporaryInstance, and results that arrive while that field is null, such
     * as after onDestroy, are ignored.
     */
    private static class TwitterCallback extends Callback<TwitterSession> {

        private static LoginFragment temporaryInstance;

        @Override
        public void success(com.twitter.sdk.android.core.Result<TwitterSession> twitterSessionResult) {
            if (temporaryInstance != null) {
                // Twitter sends both the OAuth token and its secret, while Facebook sends only the
                // access token.
                String oauthToken = twitterSessionResult.data.getAuthToken().token;
                String oauthTokenSecret = twitterSessionResult.data.getAuthToken().secret;
                temporaryInstance.loginRequestId = temporaryInstance.serviceHelper.socialSignin(SocialNetwork.TWITTER, oauthToken, oauthTokenSecret);
                temporaryInstance.showProgressDialog(temporaryInstance.loginRequestId);
                Utils.hideSoftKeyboard(temporaryInstance.getActivity());
            }
        }

        @Override
        public void failure(TwitterException e) {
            if (temporaryInstance != null) {
                temporaryInstance.handleSocialSignInFailure(e);
            }
        }
    }
}
