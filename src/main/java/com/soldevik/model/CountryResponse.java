/*
 * Holds a country's id and name as a Parcelable, and is what CityResponse nests for its country.
 */
package com.soldevik.model;

import android.os.Parcel;
import android.os.Parcelable;

public class CountryResponse implements Parcelable {
    /**
     * String conversion yields just the country name.
     */
    @Override
    public String toString() {
        return name;
    }

    public int id;
    public String name;

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes id, then name; the Parcel constructor reads them back in this same order.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeString(this.name);
    }

    public CountryResponse() {
    }

    protected CountryResponse(Parcel in) {
        this.id = in.readInt();
        this.name = in.readString();
    }

    public static final Parcelable.Creator<CountryResponse> CREATOR = new Parcelable.Creator<CountryResponse>() {
        @Override
        public CountryResponse createFromParcel(Parcel source) {
            return new CountryResponse(source);
        }

        @Override
        public CountryResponse[] newArray(int size) {
            return new CountryResponse[size];
        }
    };
}
