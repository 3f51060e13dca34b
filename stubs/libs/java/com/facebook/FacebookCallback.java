// Stand-in for the Facebook SDK (com.facebook): receives a sign-in's outcome.
package com.facebook;

public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
