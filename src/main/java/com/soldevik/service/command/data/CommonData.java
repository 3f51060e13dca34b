/*
 * Wraps one nullable string as a Parcelable so it can travel in an intent as a command's client
 * data; the single field is written and read back in one step.
 */
package com.soldevik.service.command.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Client data holding a single string, e.g. the url for DownloadAssetCommand.
 */
public class CommonData implements Parcelable {
    public String stringValue;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.stringValue);
    }

    public CommonData() {
    }

    /**
     * Reads back the one string written by writeToParcel; a null value survives the round trip.
     */
    protected CommonData(Parcel in) {
        this.stringValue = in.readString();
    }

    public static final Parcelable.Creator<CommonData> CREATOR = new Parcelable.Creator<CommonData>() {
        @Override
        public CommonData createFromParcel(Parcel source) {
            return new CommonData(source);
        }

        @Override
        public CommonData[] newArray(int size) {
            return new CommonData[size];
        }
    };
}
