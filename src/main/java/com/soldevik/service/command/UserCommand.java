/*
 * Fetches the current user's profile from the server and, unless the command was canceled in the
 * meantime, replaces the user data held in AuthManager. onRun calls getUser, which wraps the
 * endpoint call in a NetworkRequest whose failures reach onRun as FailedTaskException or
 * CanceledTaskException.
 */
package com.soldevik.service.command;

import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;

import com.quadetix.yacose.exception.CanceledTaskException;
import com.quadetix.yacose.exception.FailedTaskException;
import com.soldevik.AuthManager;
import com.soldevik.model.UserResponse;
import com.soldevik.network.core.exception.AuthenticationException;
import com.soldevik.network.core.exception.CommunicationException;
import com.soldevik.network.core.exception.ErrorResponseException;
import com.soldevik.network.endpoint.SoldevikMobileEndPoint;
import com.soldevik.service.NetworkCommand;

/**
 * Reloads the logged-in user's profile into AuthManager.
 */
public class UserCommand extends NetworkCommand<Parcelable> {

    public UserCommand(Context context, Intent intent) {
        super(context, intent);
    }

    @Override
    protected void onRun() throws FailedTaskException, CanceledTaskException {
        UserResponse userResponse = getUser();
        // A canceled run keeps the stored profile.
        checkCanceled();
        AuthManager.getInstance().setUserData(userResponse);
    }

    /**
     * Takes nothing from the intent; the endpoint call has no arguments.
     */
    private UserResponse getUser() throws FailedTaskException, CanceledTaskException {
        return new NetworkRequest<UserResponse>() {
            @Override
            protected UserResponse invoke(SoldevikMobileEndPoint endPoint) throws CommunicationException, ErrorResponseException, CanceledTaskException, AuthenticationException {
                return endPoint.getUser();
            }
        }.invokeNetworkRequest();
    }
}
