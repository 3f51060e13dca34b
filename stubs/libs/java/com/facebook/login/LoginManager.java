// Stand-in for the Facebook SDK (com.facebook.login): sign-in through the Facebook app.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;

import java.util.ArrayList;
import java.util.Collection;

/**
 * The sign-in screen is another app: logInWithReadPermissions starts, for the fragment's result
 * with request code REQUEST_CODE, an intent with action ACTION_LOGIN and extra "permissions" (a
 * string list). It answers RESULT_OK with "access_token" (or "error", a message, on failure), or
 * RESULT_CANCELED. CallbackManager.onActivityResult hands that to the registered callback.
 */
public class LoginManager {

    public static final String ACTION_LOGIN = "com.facebook.login.LOGIN";
    public static final int REQUEST_CODE = 0xface;

    private static final LoginManager INSTANCE = new LoginManager();

    private LoginManager() {
    }

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void logOut() {
        // No token is kept here: every log-in asks the sign-in screen.
    }

    public void logInWithReadPermissions(Fragment fragment, Collection<String> permissions) {
        if (!FacebookSdk.isInitialized()) {
            throw new FacebookException("The SDK has not been initialized, call FacebookSdk.sdkInitialize() first.");
        }
        ArrayList<String> list = permissions == null ? new ArrayList<String>() : new ArrayList<>(permissions);
        fragment.startActivityForResult(new Intent(ACTION_LOGIN).putStringArrayListExtra("permissions", list),
                REQUEST_CODE);
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        callbackManager.registerCallback(REQUEST_CODE, (resultCode, data) -> {
            if (resultCode != Activity.RESULT_OK) {
                callback.onCancel();
            } else if (data != null && data.getStringExtra("access_token") != null) {
                callback.onSuccess(new LoginResult(new AccessToken(data.getStringExtra("access_token"))));
            } else {
                String error = data != null ? data.getStringExtra("error") : null;
                callback.onError(new FacebookException(error != null ? error : "Login failed"));
            }
        });
    }
}
