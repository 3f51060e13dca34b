/*
 * The caller's e-mail and answer go out through a NetworkRequest, and the password in the reply is
 * written into the same client data object the command was given. The request runs first; only
 * after it returns does onRun fill the password, so the caller reads the result from Data once the
 * run ends.
 */
package com.soldevik.service.command;

import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import com.quadetix.yacose.exception.CanceledTaskException;
import com.quadetix.yacose.exception.FailedTaskException;
import com.soldevik.model.PasswordRecoveryAnswerResponse;
import com.soldevik.network.core.exception.AuthenticationException;
import com.soldevik.network.core.exception.CommunicationException;
import com.soldevik.network.core.exception.ErrorResponseException;
import com.soldevik.network.endpoint.SoldevikMobileEndPoint;
import com.soldevik.service.NetworkCommand;

/**
 * Sends the answer to the secret question; the server replies with a new password.
 */
public class PasswordRecoveryAnswerCommand extends NetworkCommand<PasswordRecoveryAnswerCommand.Data> {

    /**
     * Client data shared by caller and command: email and answer are inputs read by the request,
     * and password is filled in by onRun.
     */
    public static class Data implements Parcelable {
        public String email;
        public String answer;
        /**
         * Output field: the new password.
         */
        public String password;

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Writes email, answer, then password in the order the Parcel constructor reads them; all
         * three are written, so a parcelled copy keeps the password once it is set.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.email);
            dest.writeString(this.answer);
            dest.writeString(this.password);
        }

        public Data() {
        }

        protected Data(Parcel in) {
            this.email = in.readString();
            this.answer = in.readString();
            this.password = in.readString();
        }

        public static final Parcelable.Creator<Data> CREATOR = new Parcelable.Creator<Data>() {
            @Override
            public Data createFromParcel(Parcel source) {
                return new Data(source);
            }

            @Override
            public Data[] newArray(int size) {
                return new Data[size];
            }
        };
    }

    public PasswordRecoveryAnswerCommand(Context context, Intent intent) {
        super(context, intent);
    }

    @Override
    protected void onRun() throws FailedTaskException, CanceledTaskException {
        // invokeNetworkRequest is declared to throw on failure or cancel, and then the next line
        // is never reached, so password keeps its incoming value.
        PasswordRecoveryAnswerResponse response = postPasswordRecoveryAnswer();
        getClientData().password = response.password;
    }

    private PasswordRecoveryAnswerResponse postPasswordRecoveryAnswer() throws FailedTaskException, CanceledTaskException {
        return new NetworkRequest<PasswordRecoveryAnswerResponse>() {
            @Override
            protected PasswordRecoveryAnswerResponse invoke(SoldevikMobileEndPoint endPoint) throws CommunicationException, ErrorResponseException, CanceledTaskException, AuthenticationException {
                // The client data is read when the request runs, not when it is built.
                Data data = getClientData();
                return endPoint.postPasswordRecoveryAnswer(data.email, data.answer);
            }
        }.invokeNetworkRequest();
    }
}
