package com.quadetix.yacose.result;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * What a command hands back to the listeners: its client data, the error message of a failure and
 * the progress of a running command. rawResultBundle is the bundle it came in; it is set on the
 * receiving side and not parcelled.
 */
public class Result<T extends Parcelable> implements Parcelable {

    public T clientData;
    public String errorMessage;
    public Progress progress;
    public Bundle rawResultBundle;

    public Result() {
    }

    protected Result(Parcel in) {
        clientData = in.readParcelable(Result.class.getClassLoader());
        errorMessage = in.readString();
        progress = in.readParcelable(Progress.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(clientData, flags);
        dest.writeString(errorMessage);
        dest.writeParcelable(progress, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Result> CREATOR = new Creator<Result>() {
        @Override
        public Result createFromParcel(Parcel in) {
            return new Result(in);
        }

        @Override
        public Result[] newArray(int size) {
            return new Result[size];
        }
    };
}
