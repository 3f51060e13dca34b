/*
 * Parcelable holder for an id, a name and a nested CountryResponse; it does not extend Response.
 * writeToParcel and the Parcel constructor must keep the same int, string, parcelable order.
 */
package com.soldevik.model;

import android.os.Parcel;
import android.os.Parcelable;

public class StateProvinceResponse implements Parcelable {
    /**
     * Returns only the name, so anything that renders this object through toString shows the name,
     * or null when it is unset.
     */
    @Override
    public String toString() {
        return name;
    }

    public int id;
    public String name;
    public CountryResponse country;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeString(this.name);
        dest.writeParcelable(this.country, flags);
    }

    public StateProvinceResponse() {
    }

    /**
     * Passes CountryResponse's class loader so readParcelable can find that class's CREATOR; a
     * null country written by writeParcelable reads back as null.
     */
    protected StateProvinceResponse(Parcel in) {
        this.id = in.readInt();
        this.name = in.readString();
        this.country = in.readParcelable(CountryResponse.class.getClassLoader());
    }

    public static final Parcelable.Creator<StateProvinceResponse> CREATOR = new Parcelable.Creator<StateProvinceResponse>() {
        @Override
        public StateProvinceResponse createFromParcel(Parcel source) {
            return new StateProvinceResponse(source);
        }

        @Override
        public StateProvinceResponse[] newArray(int size) {
            return new StateProvinceResponse[size];
        }
    };
}
