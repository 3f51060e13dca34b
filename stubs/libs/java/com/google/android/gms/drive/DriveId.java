// Stand-in for Google Drive of Play services (com.google.android.gms.drive): names a file of the Drive folder.
package com.google.android.gms.drive;

import android.os.Parcel;
import android.os.Parcelable;

/** Encoded as "DriveId:" + the file's path under the Drive folder (see Drive). */
public final class DriveId implements Parcelable {

    private static final String PREFIX = "DriveId:";

    private final String path;

    private DriveId(String path) {
        this.path = path;
    }

    public static DriveId decodeFromString(String s) {
        if (!s.startsWith(PREFIX)) {
            throw new IllegalArgumentException("Invalid DriveId: " + s);
        }
        return new DriveId(s.substring(PREFIX.length()));
    }

    public String encodeToString() {
        return PREFIX + path;
    }

    public DriveFile asDriveFile() {
        return new LocalDriveFile(path);
    }

    @Override
    public String toString() {
        return encodeToString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(path);
    }

    public static final Parcelable.Creator<DriveId> CREATOR = new Parcelable.Creator<DriveId>() {
        public DriveId createFromParcel(Parcel source) {
            return new DriveId(source.readString());
        }

        public DriveId[] newArray(int size) {
            return new DriveId[size];
        }
    };
}
