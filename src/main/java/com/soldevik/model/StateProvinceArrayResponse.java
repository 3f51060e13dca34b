/*
 * Exposes its StateProvinceResponse array to generic callers as Parcelable elements through
 * getResult.
 */
package com.soldevik.model;

import android.os.Parcelable;

public class StateProvinceArrayResponse extends ParcelableArrayResponse {
    public StateProvinceResponse result[];
    @Override
    public Parcelable[] getResult(){ return result;}
}
