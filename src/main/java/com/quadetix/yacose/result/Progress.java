/*
 * Carries a progress message plus current and total counts across process boundaries as a
 * Parcelable. The parcel constructor must read the fields in exactly the order writeToParcel
 * writes them: string, int, int.
 */
package com.quadetix.yacose.result;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Progress of a running command, sent with RESULT_PROGRESS.
 */
public class Progress implements Parcelable {

    public String progressMessage;
    public int currentProgress;
    public int totalProgress;

    public Progress() {
    }

    protected Progress(Parcel in) {
        progressMessage = in.readString();
        currentProgress = in.readInt();
        totalProgress = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(progressMessage);
        dest.writeInt(currentProgress);
        dest.writeInt(totalProgress);
    }

    @Override
    public int describeContents() {
        // Zero, because writeToParcel writes only a string and two ints and no file descriptors.
        return 0;
    }

    /**
     * Android calls this CREATOR to rebuild a Progress from a parcel, and calls newArray to size
     * typed arrays.
     */
    public static final Creator<Progress> CREATOR = new Creator<Progress>() {
        @Override
        public Progress createFromParcel(Parcel in) {
            return new Progress(in);
        }

        @Override
        public Progress[] newArray(int size) {
            return new Progress[size];
        }
    };
}
