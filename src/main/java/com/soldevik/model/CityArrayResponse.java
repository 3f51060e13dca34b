/*
 * Exposes its CityResponse array as Parcelable elements through getResult.
 */
package com.soldevik.model;

import android.os.Parcelable;

public class CityArrayResponse extends ParcelableArrayResponse {
    public CityResponse result[];
    @Override
    public Parcelable[] getResult(){ return result;}
}
