/*
 * Exposes its CountryResponse array to generic callers as Parcelable elements through getResult.
 */
package com.soldevik.model;

import android.os.Parcelable;

public class CountryArrayResponse extends ParcelableArrayResponse{
    public CountryResponse result[];
    @Override
    public Parcelable[] getResult(){ return result;}
}
