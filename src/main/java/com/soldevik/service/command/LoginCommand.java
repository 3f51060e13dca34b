/*
 * Logs a user in with the email and password from LoginData, then stores the returned alias, token
 * and user data in AuthManager and marks the registration ID as not enabled. The cancel check
 * comes after the network call, so a cancel that arrives before it stops the credentials from
 * being saved.
 */
package com.soldevik.service.command;

import android.content.Context;
import android.content.Intent;

import com.quadetix.yacose.exception.CanceledTaskException;
import com.quadetix.yacose.exception.FailedTaskException;
import com.soldevik.AuthManager;
import com.soldevik.model.LoginResponse;
import com.soldevik.network.core.exception.AuthenticationException;
import com.soldevik.network.core.exception.CommunicationException;
import com.soldevik.network.core.exception.ErrorResponseException;
import com.soldevik.network.endpoint.SoldevikMobileEndPoint;
import com.soldevik.service.NetworkCommand;
import com.soldevik.service.command.data.LoginData;

/**
 * Service command for login a user
 */
public class LoginCommand extends NetworkCommand<LoginData> {

    public LoginCommand(Context context, Intent intent) {
        super(context, intent);
    }

    @Override
    protected void onRun() throws FailedTaskException, CanceledTaskException {
        LoginResponse loginResponse = login();
        checkCanceled();
        AuthManager.getInstance().saveAliasAndToken(loginResponse.alias, loginResponse.token);
        AuthManager.getInstance().setUserData(loginResponse.user);
        AuthManager.getInstance().setRegistrationIdEnabled(false);
    }

    private LoginResponse login() throws FailedTaskException, CanceledTaskException {
        return new NetworkRequest<LoginResponse>() {
            @Override
            public LoginResponse invoke(SoldevikMobileEndPoint endPoint) throws CommunicationException, ErrorResponseException, CanceledTaskException, AuthenticationException {
                try {
                    LoginData loginData = getClientData();
                    return endPoint.postLogin(loginData.email, loginData.password);
                } catch (CommunicationException ce) {
                    // When the failure carries an HTTP status, it is recorded in the client data
                    // before the exception is rethrown unchanged; with no status the field keeps
                    // its earlier value.
                    Integer httpCode = ce.getHttpStatusCode();
                    if (httpCode != null) {
                        getClientData().httpCode = httpCode;
                    }
                    throw ce;
                }
            }
        }.invokeNetworkRequest();
    }
}
