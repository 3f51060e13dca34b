/*
 * Sends the sign-up fields from the client Data to the server and, once the call returns, stores
 * the returned alias, token and user in AuthManager and marks push as not enabled. onRun calls
 * register, which wraps the endpoint call in a NetworkRequest. The anonymous invoke reads the Data
 * through getClientData and, on a communication failure, writes the HTTP status into that Data
 * before rethrowing. Data is a Parcelable whose fields are written and read back in one fixed
 * order.
 */
package com.soldevik.service.command;

import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import com.quadetix.yacose.exception.CanceledTaskException;
import com.quadetix.yacose.exception.FailedTaskException;
import com.soldevik.AuthManager;
import com.soldevik.model.LoginResponse;
import com.soldevik.network.core.exception.AuthenticationException;
import com.soldevik.network.core.exception.CommunicationException;
import com.soldevik.network.core.exception.ErrorResponseException;
import com.soldevik.network.endpoint.SoldevikMobileEndPoint;
import com.soldevik.service.NetworkCommand;

import java.util.Calendar;

/**
 * Registers a new e-mail account; on success the user is logged in as after LoginCommand.
 */
public class RegisterCommand extends NetworkCommand<RegisterCommand.Data> {

    /**
     * Input fields of the registration call plus httpCode, which the command fills; every field is
     * public and may be null, and birthCalendar travels as a Serializable.
     */
    public static class Data implements Parcelable {
        public String firstName;
        public String lastName;
        public String email;
        public String password;
        public Calendar birthCalendar;
        public String gender;
        /**
         * Output field: the HTTP status of a failed request, null when there was none.
         */
        public Integer httpCode;

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * The order of writes must match the Data(Parcel) constructor exactly; writeValue lets a
         * null httpCode stay distinct from any real status.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.firstName);
            dest.writeString(this.lastName);
            dest.writeString(this.email);
            dest.writeString(this.password);
            dest.writeSerializable(this.birthCalendar);
            dest.writeString(this.gender);
            dest.writeValue(this.httpCode);
        }

        public Data() {
        }

        /**
         * Reads in the same order writeToParcel wrote; the Calendar comes back as a newly
         * deserialized instance.
         */
        protected Data(Parcel in) {
            this.firstName = in.readString();
            this.lastName = in.readString();
            this.email = in.readString();
            this.password = in.readString();
            this.birthCalendar = (Calendar) in.readSerializable();
            this.gender = in.readString();
            this.httpCode = (Integer) in.readValue(Integer.class.getClassLoader());
        }

        /**
         * Required by Parcelable; the framework calls it to rebuild Data from a parcel.
         */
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

    public RegisterCommand(Context context, Intent intent) {
        super(context, intent);
    }

    @Override
    protected void onRun() throws FailedTaskException, CanceledTaskException {
        LoginResponse loginResponse = register();
        // Checked before anything is saved, so a canceled registration stores no login.
        checkCanceled();
        AuthManager.getInstance().saveAliasAndToken(loginResponse.alias, loginResponse.token);
        AuthManager.getInstance().setUserData(loginResponse.user);
        // Push counts as off for the new login until RegisterGCMCommand sets this to true after
        // its own server call.
        AuthManager.getInstance().setRegistrationIdEnabled(false);
    }

    /**
     * The request's declared FailedTaskException and CanceledTaskException reach onRun unchanged;
     * on success the LoginResponse goes straight back to onRun.
     */
    private LoginResponse register() throws FailedTaskException, CanceledTaskException {
        return new NetworkRequest<LoginResponse>() {
            @Override
            protected LoginResponse invoke(SoldevikMobileEndPoint endPoint) throws CommunicationException, ErrorResponseException, CanceledTaskException, AuthenticationException {
                Data data = getClientData();
                try {
                    // All six fields are passed as they are, nulls included.
                    return endPoint.postRegister(data.firstName, data.lastName, data.email, data.password,
                            data.birthCalendar, data.gender);
                } catch (CommunicationException ce) {
                    // Kept for the caller, which logs it; with no status any earlier value stays.
                    Integer httpCode = ce.getHttpStatusCode();
                    if (httpCode != null) {
                        data.httpCode = httpCode;
                    }
                    throw ce;
                }
            }
        }.invokeNetworkRequest();
    }
}
