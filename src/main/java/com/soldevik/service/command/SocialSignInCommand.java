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
 * Signs in with a Facebook or Twitter access token; on success the user is logged in as after
 * LoginCommand.
 */
public class SocialSignInCommand extends NetworkCommand<LoginData> {

    public SocialSignInCommand(Context context, Intent intent) {
        super(context, intent);
    }

    @Override
    protected void onRun() throws FailedTaskException, CanceledTaskException {
        LoginResponse loginResponse = socialSignIn();
        // Checked before anything is saved, so a canceled sign-in stores no login.
        checkCanceled();
        AuthManager.getInstance().saveAliasAndToken(loginResponse.alias, loginResponse.token);
        AuthManager.getInstance().setUserData(loginResponse.user);
        AuthManager.getInstance().setRegistrationIdEnabled(false);
    }

    private LoginResponse socialSignIn() throws FailedTaskException, CanceledTaskException {
        return new NetworkRequest<LoginResponse>() {
            @Override
            protected LoginResponse invoke(SoldevikMobileEndPoint endPoint) throws CommunicationException, ErrorResponseException, CanceledTaskException, AuthenticationException {
                LoginData loginData = getClientData();
                try {
                    return endPoint.postSocialSignin(loginData.socialNetwork, loginData.accessToken, loginData.secret);
                } catch (CommunicationException ce) {
                    // Kept for the caller, which logs it; with no status any earlier value stays.
                    Integer httpCode = ce.getHttpStatusCode();
                    if (httpCode != null) {
                        loginData.httpCode = httpCode;
                    }
                    throw ce;
                }
            }
        }.invokeNetworkRequest();
    }
}
