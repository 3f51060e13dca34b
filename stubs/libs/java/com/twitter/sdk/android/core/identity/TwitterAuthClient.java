// Stand-in for Twitter Kit (com.twitter.sdk.android.core.identity): sign-in through the Twitter app.
package com.twitter.sdk.android.core.identity;

import android.app.Activity;
import android.content.Intent;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;

/**
 * The sign-in screen is another app: authorize starts, for result with request code
 * REQUEST_CODE, an intent with action ACTION_AUTHORIZE and extras "consumer_key" and
 * "consumer_secret". It answers RESULT_OK with "tk" (token) and "ts" (token secret), or
 * RESULT_CANCELED. onActivityResult hands that to the callback of the latest authorize.
 */
public class TwitterAuthClient {

    public static final String ACTION_AUTHORIZE = "com.twitter.sdk.android.AUTHORIZE";
    public static final int REQUEST_CODE = 140;

    /** Kept across clients: the app may make a new client before the answer arrives. */
    private static Callback<TwitterSession> pending;

    public void authorize(Activity activity, Callback<TwitterSession> callback) {
        synchronized (TwitterAuthClient.class) {
            pending = callback;
        }
        TwitterCore core = TwitterCore.getInstance();
        activity.startActivityForResult(new Intent(ACTION_AUTHORIZE)
                .putExtra("consumer_key", core.getAuthConfig().getConsumerKey())
                .putExtra("consumer_secret", core.getAuthConfig().getConsumerSecret()), REQUEST_CODE);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE) {
            return;
        }
        Callback<TwitterSession> callback;
        synchronized (TwitterAuthClient.class) {
            callback = pending;
            pending = null;
        }
        if (callback == null) {
            return;
        }
        if (resultCode == Activity.RESULT_OK && data != null && data.getStringExtra("tk") != null) {
            callback.success(new Result<>(new TwitterSession(
                    new TwitterAuthToken(data.getStringExtra("tk"), data.getStringExtra("ts")))));
        } else {
            callback.failure(new TwitterException("Authorize failed."));
        }
    }
}
