/*
 * Holds a city, with its id and name, the state or province and the country it lies in, as a
 * Parcelable; the two nested objects travel inside the same Parcel as the city.
 */
package com.soldevik.model;

import android.os.Parcel;
import android.os.Parcelable;

public class CityResponse implements Parcelable {
    /**
     * String conversion yields just the city name, or null when no name is set.
     */
    @Override
    public String toString() {
        return name;
    }

    public int id;
    public String name;
    public StateProvinceResponse stateProvince;
    public CountryResponse country;

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes id, name, state or province, then country; the Parcel constructor must read in this
     * exact order, since a Parcel carries no field names.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeString(this.name);
        dest.writeParcelable(this.stateProvince, flags);
        dest.writeParcelable(this.country, flags);
    }

    public CityResponse() {
    }

    protected CityResponse(Parcel in) {
        this.id = in.readInt();
        this.name = in.readString();
        // writeParcelable stores the class name, so each nested object is rebuilt with its own
        // class's loader, and a null written comes back as null.
        this.stateProvince = in.readParcelable(StateProvinceResponse.class.getClassLoader());
        this.country = in.readParcelable(CountryResponse.class.getClassLoader());
    }

    public static final Parcelable.Creator<CityResponse> CREATOR = new Parcelable.Creator<CityResponse>() {
        @Override
        public CityResponse createFromParcel(Parcel source) {
            return new CityResponse(source);
        }

        @Override
        public CityResponse[] newArray(int size) {
            return new CityResponse[size];
        }
    };
}
