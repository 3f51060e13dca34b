package com.soldevik.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Reply of GET /liveStream: the stream id and where to publish it (rtmpUrl, then streamKey as
 * one more path segment when present).
 */
public class LiveStream extends Response implements Parcelable {
    public Data data;

    public static class Data {
        public String id;
        public String rtmpUrl;
        public String streamKey;
    }

    public LiveStream() {
    }

    /**
     * Reads in the order writeToParcel writes; a leading 0 byte stands for no data.
     */
    protected LiveStream(Parcel in) {
        if (in.readByte() != 0) {
            data = new Data();
            data.id = in.readString();
            data.rtmpUrl = in.readString();
            data.streamKey = in.readString();
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The inherited error field is not written.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte(data != null ? (byte) 1 : (byte) 0);
        if (data != null) {
            dest.writeString(data.id);
            dest.writeString(data.rtmpUrl);
            dest.writeString(data.streamKey);
        }
    }

    public static final Creator<LiveStream> CREATOR = new Creator<LiveStream>() {
        @Override
        public LiveStream createFromParcel(Parcel in) {
            return new LiveStream(in);
        }

        @Override
        public LiveStream[] newArray(int size) {
            return new LiveStream[size];
        }
    };
}
