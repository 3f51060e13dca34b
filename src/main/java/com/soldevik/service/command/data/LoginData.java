/*
 * Parcelable holder for login credentials, social sign-in tokens and the HTTP status that a failed
 * request reports. The writer and the reader go through the fields in the same order.
 */
package com.soldevik.service.command.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.soldevik.type.SocialNetwork;

/**
 * Client data of LoginCommand (email, password) and SocialSignInCommand (socialNetwork,
 * accessToken, secret). httpCode is written by the command and read back from the result copy.
 */
public class LoginData implements Parcelable {
    public String email;
    public String password;
    public SocialNetwork socialNetwork;
    public String accessToken;
    public String secret;
    public Integer httpCode;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.email);
        dest.writeString(this.password);
        // The enum travels as its ordinal, with -1 for null; ordinal 1 reads back as values()[1],
        // so reordering the SocialNetwork constants changes what a parcel means.
        dest.writeInt(this.socialNetwork == null ? -1 : this.socialNetwork.ordinal());
        dest.writeString(this.accessToken);
        dest.writeString(this.secret);
        // writeValue keeps a null httpCode apart from a real status code.
        dest.writeValue(this.httpCode);
    }

    public LoginData() {
    }

    protected LoginData(Parcel in) {
        this.email = in.readString();
        this.password = in.readString();
        int tmpSocialNetwork = in.readInt();
        this.socialNetwork = tmpSocialNetwork == -1 ? null : SocialNetwork.values()[tmpSocialNetwork];
        this.accessToken = in.readString();
        this.secret = in.readString();
        this.httpCode = (Integer) in.readValue(Integer.class.getClassLoader());
    }

    public static final Parcelable.Creator<LoginData> CREATOR = new Parcelable.Creator<LoginData>() {
        @Override
        public LoginData createFromParcel(Parcel source) {
            return new LoginData(source);
        }

        @Override
        public LoginData[] newArray(int size) {
            return new LoginData[size];
        }
    };
}
