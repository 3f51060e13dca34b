/*
 * The caller's e-mail and resetByEmail choice go to the server through a NetworkRequest, and the
 * question in the reply is written into the same client data object the command was given. onRun
 * sends the request first and sets question only after it returns, so the caller reads the outcome
 * from ClientData once the run ends.
 */
package com.soldevik.service.command;

import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import com.quadetix.yacose.exception.CanceledTaskException;
import com.quadetix.yacose.exception.FailedTaskException;
import com.soldevik.model.PasswordRecoveryResponse;
import com.soldevik.network.core.exception.AuthenticationException;
import com.soldevik.network.core.exception.CommunicationException;
import com.soldevik.network.core.exception.ErrorResponseException;
import com.soldevik.network.endpoint.SoldevikMobileEndPoint;
import com.soldevik.service.NetworkCommand;

/**
 * Starts a password recovery: either the server e-mails a reset (resetByEmail) or it returns the
 * account's secret question.
 */
public class PasswordRecoveryCommand extends NetworkCommand<PasswordRecoveryCommand.ClientData> {

    /**
     * Client data shared by caller and command: email and resetByEmail are inputs sent with the
     * request, and question is filled in by onRun.
     */
    public static class ClientData implements Parcelable {
        public String email;
        public boolean resetByEmail;
        /**
         * Output field: the secret question when resetByEmail is false.
         */
        public String question;

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Writes email, resetByEmail, then question, in the order the Parcel constructor reads
         * them.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.email);
            // The boolean goes as a byte, 1 or 0, and is read back as any non-zero byte being
            // true.
            dest.writeByte(this.resetByEmail ? (byte) 1 : (byte) 0);
            dest.writeString(this.question);
        }

        public ClientData() {
        }

        protected ClientData(Parcel in) {
            this.email = in.readString();
            this.resetByEmail = in.readByte() != 0;
            this.question = in.readString();
        }

        public static final Parcelable.Creator<ClientData> CREATOR = new Parcelable.Creator<ClientData>() {
            @Override
            public ClientData createFromParcel(Parcel source) {
                return new ClientData(source);
            }

            @Override
            public ClientData[] newArray(int size) {
                return new ClientData[size];
            }
        };
    }

    public PasswordRecoveryCommand(Context context, Intent intent) {
        super(context, intent);
    }

    @Override
    protected void onRun() throws FailedTaskException, CanceledTaskException {
        PasswordRecoveryResponse response = postPasswordRecovery();
        // Copied from the reply whatever resetByEmail was; a failed or canceled request throws
        // before this line and leaves question unchanged.
        getClientData().question = response.question;
    }

    private PasswordRecoveryResponse postPasswordRecovery() throws FailedTaskException, CanceledTaskException {
        return new NetworkRequest<PasswordRecoveryResponse>() {
            @Override
            protected PasswordRecoveryResponse invoke(SoldevikMobileEndPoint endPoint) throws CommunicationException, ErrorResponseException, CanceledTaskException, AuthenticationException {
                ClientData data = getClientData();
                // Both inputs go to the server unchanged.
                return endPoint.postPasswordRecovery(data.email, data.resetByEmail);
            }
        }.invokeNetworkRequest();
    }
}
