/*
 * Validates and uploads missing profile details: an email or birth date, and a postal address.
 * onRun first checks the country, and for the United States also the state, against the server's
 * autocomplete lists. If either is not found, it sets the unknown flags on the client data and
 * fails before posting anything. Otherwise it posts the user fields when an email or birth date is
 * present and the address when a country is present. Each response replaces the user data kept in
 * AuthManager.
 */
package com.soldevik.service.command;

import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.quadetix.yacose.exception.CanceledTaskException;
import com.quadetix.yacose.exception.FailedTaskException;
import com.soldevik.AuthManager;
import com.soldevik.model.CountryArrayResponse;
import com.soldevik.model.CountryResponse;
import com.soldevik.model.LoginResponse;
import com.soldevik.model.StateProvinceArrayResponse;
import com.soldevik.model.StateProvinceResponse;
import com.soldevik.model.UserResponse;
import com.soldevik.network.core.exception.AuthenticationException;
import com.soldevik.network.core.exception.CommunicationException;
import com.soldevik.network.core.exception.ErrorResponseException;
import com.soldevik.network.endpoint.SoldevikMobileEndPoint;
import com.soldevik.service.NetworkCommand;

import java.util.Calendar;

public class MissingInfoCommand extends NetworkCommand<MissingInfoCommand.Data> {
    /**
     * Parcelable form of the profile fields, plus two output flags that the command sets when
     * validation fails.
     */
    public static class Data implements Parcelable {
        public String email;
        public Calendar birthCalendar;
        public String address1;
        public String address2;
        public String address3;
        public String city;
        public String stateProvince;
        public String country;
        public String zipPostalCode;

        public boolean unknownCountry;
        public boolean unknownState;

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.email);
            // Calendar is not Parcelable, so it is written as a Serializable and cast back on
            // read; the field order must match the Parcel constructor.
            dest.writeSerializable(this.birthCalendar);
            dest.writeString(this.address1);
            dest.writeString(this.address2);
            dest.writeString(this.address3);
            dest.writeString(this.city);
            dest.writeString(this.stateProvince);
            dest.writeString(this.country);
            dest.writeString(this.zipPostalCode);
            dest.writeByte(this.unknownCountry ? (byte) 1 : (byte) 0);
            dest.writeByte(unknownState ? (byte) 1 : (byte) 0);
        }

        public Data() {
        }

        protected Data(Parcel in) {
            this.email = in.readString();
            this.birthCalendar = (Calendar) in.readSerializable();
            this.address1 = in.readString();
            this.address2 = in.readString();
            this.address3 = in.readString();
            this.city = in.readString();
            this.stateProvince = in.readString();
            this.country = in.readString();
            this.zipPostalCode = in.readString();
            this.unknownCountry = in.readByte() != 0;
            this.unknownState = in.readByte() != 0;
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

    public MissingInfoCommand(Context context, Intent intent) {
        super(context, intent);
    }

    @Override
    protected void onRun() throws FailedTaskException, CanceledTaskException {
        Data data = getClientData();

        // With an address (a country) both checks run, so both flags are reported together from one attempt.
        boolean clearCountry = data.country == null || checkCountryAgainstMasterList(data.country);
        // Called even when the country is null; any country other than "United States" makes it
        // return true without a request.
        boolean clearState = checkStateAgainstMasterList(data.country, data.stateProvince);

        // Example: country "United States" with a state missing from the list gives unknownCountry
        // false and unknownState true. The flags are written only here, so after success they keep
        // whatever values came in with the client data.
        if (!clearCountry || !clearState) {
            data.unknownCountry = !clearCountry;
            data.unknownState = !clearState;
            throw new FailedTaskException();
        }

        // Runs when either field is set; postUser sends both, so one of them may be null or empty.
        if (!TextUtils.isEmpty(data.email) || data.birthCalendar != null) {
            checkCanceled();
            LoginResponse loginResponse = postUser();
            AuthManager.getInstance().setUserData(loginResponse.user);
        }

        // Uses isEmpty, unlike the null test in validation, so an empty country string is still
        // checked against the list but is never posted.
        if (!TextUtils.isEmpty(data.country)) {
            checkCanceled();
            UserResponse userResponse = postAddress();
            // When both posts run, this response replaces the user data stored after postUser.
            AuthManager.getInstance().setUserData(userResponse);
        }
    }

    private LoginResponse postUser() throws FailedTaskException, CanceledTaskException {
        return new NetworkRequest<LoginResponse>() {
            @Override
            protected LoginResponse invoke(SoldevikMobileEndPoint endPoint) throws CommunicationException, ErrorResponseException, CanceledTaskException, AuthenticationException {
                Data data = getClientData();
                return endPoint.postUser(data.email, data.birthCalendar);
            }
        }.invokeNetworkRequest();
    }

    private UserResponse postAddress() throws FailedTaskException, CanceledTaskException {
        return new NetworkRequest<UserResponse>() {
            @Override
            protected UserResponse invoke(SoldevikMobileEndPoint endPoint) throws CommunicationException, ErrorResponseException, CanceledTaskException, AuthenticationException {
                Data data = getClientData();
                return endPoint.postAddress(data.address1, data.address2, data.address3, data.city, data.stateProvince, data.country, data.zipPostalCode);
            }
        }.invokeNetworkRequest();
    }

    private boolean checkCountryAgainstMasterList(final String country) throws FailedTaskException, CanceledTaskException {
        CountryArrayResponse countryArrayResponse = new NetworkRequest<CountryArrayResponse>() {
            @Override
            protected CountryArrayResponse invoke(SoldevikMobileEndPoint endPoint) throws CommunicationException, ErrorResponseException, CanceledTaskException, AuthenticationException {
                return endPoint.getAutocompleteCountry(country, null);
            }
        }.invokeNetworkRequest();

        // Matching is exact and case-sensitive against each returned name, so "france" does not
        // match "France"; an empty result list gives false.
        for (CountryResponse c: countryArrayResponse.result) {
            if (country.equals(c.name)) {
                return true;
            }
        }

        return false;
    }

    private boolean checkStateAgainstMasterList(final String country, final String stateProvince) throws FailedTaskException, CanceledTaskException {
        // States are checked only for the United States; other countries, and a null country, pass
        // this check.
        if ("United States".equals(country)) {
            StateProvinceArrayResponse stateProvinceArrayResponse = new NetworkRequest<StateProvinceArrayResponse>() {
                @Override
                protected StateProvinceArrayResponse invoke(SoldevikMobileEndPoint endPoint) throws CommunicationException, ErrorResponseException, CanceledTaskException, AuthenticationException {
                    return endPoint.getAutocompleteStateProvince(stateProvince, null);
                }
            }.invokeNetworkRequest();

            for (StateProvinceResponse s: stateProvinceArrayResponse.result) {
                // As with countries, the autocomplete result for the typed state counts only if
                // one entry's name equals it exactly.
                if (stateProvince.equals(s.name)) {
                    return true;
                }
            }

            return false;
        }

        return true;
    }

}
