/*
 * Holds six string fields describing a menu page, and implements Parcelable so instances can pass
 * through Android Parcels. writeToParcel writes the fields in a fixed order, and the Parcel
 * constructor, reached through CREATOR, reads them back in that same order, so the two must change
 * together. equals and hashCode both use all six fields and treat null as a value, which keeps
 * them consistent in hash-based collections.
 */
package com.soldevik.model;

import android.os.Parcel;
import android.os.Parcelable;

public class CustomPage extends Response implements Parcelable {
    public String name;
    public String menuText;
    public String url;
    public String parameters;
    public String iconUrl;
    public String iconActiveUrl;

    public CustomPage() {
    }

    /**
     * Parcel strings are read one after another, so this order must match writeToParcel exactly or
     * values shift into the wrong fields.
     */
    public CustomPage(Parcel in) {
        name = in.readString();
        menuText = in.readString();
        url = in.readString();
        parameters = in.readString();
        iconUrl = in.readString();
        iconActiveUrl = in.readString();
    }

    /**
     * Returns 0 because no field holds a file descriptor.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(menuText);
        dest.writeString(url);
        dest.writeString(parameters);
        dest.writeString(iconUrl);
        dest.writeString(iconActiveUrl);
    }

    /**
     * Android looks up this static CREATOR field to rebuild instances; newArray only allocates an
     * empty typed array of the requested size.
     */
    public static final Creator<CustomPage> CREATOR = new Creator<CustomPage>() {
        @Override
        public CustomPage createFromParcel(Parcel in) {
            return new CustomPage(in);
        }

        @Override
        public CustomPage[] newArray(int size) {
            return new CustomPage[size];
        }
    };

    /**
     * Equal only when both objects are the same class and all six fields match, with two nulls
     * counting as a match; the inherited error field is not compared.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        CustomPage that = (CustomPage) o;

        if (iconActiveUrl != null ? !iconActiveUrl.equals(that.iconActiveUrl) : that.iconActiveUrl != null)
            return false;
        if (iconUrl != null ? !iconUrl.equals(that.iconUrl) : that.iconUrl != null) return false;
        if (menuText != null ? !menuText.equals(that.menuText) : that.menuText != null)
            return false;
        if (name != null ? !name.equals(that.name) : that.name != null) return false;
        if (parameters != null ? !parameters.equals(that.parameters) : that.parameters != null)
            return false;
        if (url != null ? !url.equals(that.url) : that.url != null) return false;

        return true;
    }

    /**
     * Combines the same six fields with multiplier 31, and null adds 0. With only name set to "a"
     * (hash 97), the result is 97 times 31 to the fifth, which is 2777027647; that overflows int
     * and wraps to -1517939649.
     */
    @Override
    public int hashCode() {
        int result = name != null ? name.hashCode() : 0;
        result = 31 * result + (menuText != null ? menuText.hashCode() : 0);
        result = 31 * result + (url != null ? url.hashCode() : 0);
        result = 31 * result + (parameters != null ? parameters.hashCode() : 0);
        result = 31 * result + (iconUrl != null ? iconUrl.hashCode() : 0);
        result = 31 * result + (iconActiveUrl != null ? iconActiveUrl.hashCode() : 0);
        return result;
    }
}
