/*
 * Lets callers read any subclass's result array as Parcelable elements without knowing its
 * concrete type.
 */
package com.soldevik.model;

import android.os.Parcelable;

public abstract class ParcelableArrayResponse extends Response {
    public abstract Parcelable[] getResult();
}
