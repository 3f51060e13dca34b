/*
 * Wraps a list of Parcelable items so the whole list can itself be passed as one Parcelable.
 * Writing and reading go through the generic Parcel list calls.
 */
package com.soldevik.service.command.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * Container that is parcelable and contains objects that implement Parcelable interface  
 *
 * @param <T> type of objects that are stored
 */
public class ParcelableListContainer<T extends Parcelable> implements Parcelable {
    public List<T> parcelableList;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeList records each element's class, so mixed Parcelable subtypes can be stored in
        // one list.
        dest.writeList(this.parcelableList);
    }

    public ParcelableListContainer() {
    }

    protected ParcelableListContainer(Parcel in) {
        // A fresh ArrayList is created before reading, because readList appends into an existing
        // list.
        this.parcelableList = new ArrayList<T>();
        // Elements are loaded with this class's class loader, so their classes must be visible to
        // it.
        in.readList(this.parcelableList, ParcelableListContainer.class.getClassLoader());
    }

    public static final Parcelable.Creator<ParcelableListContainer> CREATOR = new Parcelable.Creator<ParcelableListContainer>() {
        public ParcelableListContainer createFromParcel(Parcel source) {
            return new ParcelableListContainer(source);
        }

        public ParcelableListContainer[] newArray(int size) {
            return new ParcelableListContainer[size];
        }
    };
}
