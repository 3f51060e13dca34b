/*
 * Holds one event record (its type, data, element, page type, platform, user alias and time) as a
 * Parcelable, with the time stored as epoch milliseconds.
 */
package com.soldevik.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class Event implements Parcelable {
    public String eventType;
    public String eventData;
    public String element;
    public String pageType;
    public String platform;
    public String userAlias;
    public Date time;

    public Event() {
    }

    protected Event(Parcel in) {
        this.eventType = in.readString();
        this.eventData = in.readString();
        this.element = in.readString();
        this.pageType = in.readString();
        this.platform = in.readString();
        this.userAlias = in.readString();
        // -1 marks a missing time, matching writeToParcel; a Date exactly one millisecond before
        // the epoch would come back as null.
        long tmpTime = in.readLong();
        this.time = tmpTime == -1 ? null : new Date(tmpTime);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.eventType);
        dest.writeString(this.eventData);
        dest.writeString(this.element);
        dest.writeString(this.pageType);
        dest.writeString(this.platform);
        dest.writeString(this.userAlias);
        // The time goes as its millisecond value, so it is read with readLong; a null time becomes
        // -1.
        dest.writeLong(this.time != null ? this.time.getTime() : -1);
    }

    public static final Parcelable.Creator<Event> CREATOR = new Parcelable.Creator<Event>() {
        @Override
        public Event createFromParcel(Parcel source) {
            return new Event(source);
        }

        @Override
        public Event[] newArray(int size) {
            return new Event[size];
        }
    };
}
