/*
 * Hosts the sign-in flow as fragments swapped in one content frame, starting with either the login
 * or the missing-info screen depending on a boolean extra set by createIntent. openLogin,
 * openLoginAndLogin and openMissingInfo clear the whole back stack before replacing the frame. The
 * register and forgot-password screens are pushed onto the back stack instead, so Back returns to
 * the screen before them. Those two screens are reached through onNewIntent, where the authority
 * of the intent's data URI selects the screen. Activity start and stop are logged through
 * LogEventHelper, and activity results are passed on to the fragment currently in the frame.
 */
package com.soldevik.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.soldevik.R;
import com.soldevik.ui.fragment.ForgotPasswordFragment;
import com.soldevik.ui.fragment.LoginFragment;
import com.soldevik.ui.fragment.MissingInfoFragment;
import com.soldevik.ui.fragment.RegisterFragment;
import com.soldevik.util.LogEventHelper;

/**
 * Login activity.
 */
public class LoginActivity extends FragmentActivity {

    private static final String TAG = LoginActivity.class.getSimpleName();

    private static final String MISSING_INFO_REQUEST = "missing_info_request";

    /**
     * Builds the launching intent; passing true for missingInfoRequest makes the first creation
     * show the missing-info screen instead of login.
     */
    public static Intent createIntent(final Context context,
                                      final boolean missingInfoRequest) {
        Intent intent = new Intent(context, LoginActivity.class);
        intent.putExtra(MISSING_INFO_REQUEST, missingInfoRequest);
        return intent;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // Only on a fresh start: after recreation the fragment manager restores the previous
        // fragment into the frame, and replacing it here would throw that restored screen away.
        if (savedInstanceState == null) {
            // An intent without the extra reads as false, so the login screen is shown.
            boolean missingInfo = getIntent().getBooleanExtra(
                    MISSING_INFO_REQUEST, false);
            if (missingInfo) {
                openMissingInfo();
            } else {
                openLogin();
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        LogEventHelper.logWelcomeStartActivity();
    }

    @Override
    protected void onStop() {
        super.onStop();
        LogEventHelper.logWelcomeStopActivity();
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        Uri uri = intent.getData();
        // Only the URI authority is compared, and only as an exact match; any other authority, or
        // an intent with no data, leaves the current screen unchanged.
        if (uri != null) {
            if ("forgot.com".equals(uri.getEncodedAuthority())) {
                openForgotPassword();
            } else if ("register.com".equals(uri.getEncodedAuthority())) {
                openRegister();
            }
            intent.getData().toString();
        }
    }

    public void openLogin() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Popping with a null name and the inclusive flag removes every back-stack entry, so login
        // becomes the root screen and Back leaves the activity rather than returning to register
        // or forgot-password.
        fragmentManager.popBackStack(null,
                FragmentManager.POP_BACK_STACK_INCLUSIVE);
        Fragment fragment = LoginFragment.newInstance();
        fragmentManager.beginTransaction()
                .replace(R.id.content_frame, fragment).commit();
    }

    /**
     * Same stack reset as openLogin, except that the new login fragment is given the username and
     * password.
     */
    public void openLoginAndLogin(final String username,
                                  final String password) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.popBackStack(null,
                FragmentManager.POP_BACK_STACK_INCLUSIVE);
        Fragment fragment = LoginFragment.newInstance(username, password);
        fragmentManager.beginTransaction()
                .replace(R.id.content_frame, fragment).commit();
    }

    private void openRegister() {
        Fragment fragment = RegisterFragment.newInstance();
        FragmentTransaction ft = getSupportFragmentManager()
                .beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        // Added to the back stack, so Back pops to whichever screen was in the frame before it.
        ft.replace(R.id.content_frame, fragment).addToBackStack(null).commit();

    }

    private void openForgotPassword() {
        Fragment fragment = ForgotPasswordFragment.newInstance();
        FragmentTransaction ft = getSupportFragmentManager()
                .beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        ft.replace(R.id.content_frame, fragment).addToBackStack(null).commit();
    }

    public void openMissingInfo() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Clears the back stack like openLogin, making the missing-info screen the root.
        fragmentManager.popBackStack(null,
                FragmentManager.POP_BACK_STACK_INCLUSIVE);
        Fragment fragment = MissingInfoFragment.newInstance();
        fragmentManager.beginTransaction()
                .replace(R.id.content_frame, fragment).commit();
    }

    @Override
    protected void onActivityResult(final int requestCode,
                                    final int resultCode,
                                    final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The fragment in content_frame is looked up when the result arrives, and it receives the
        // result only if a fragment is present.
        LoginFragment fragment = (LoginFragment) getSupportFragmentManager()
                .findFragmentById(R.id.content_frame);
        if (fragment != null) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }

}
