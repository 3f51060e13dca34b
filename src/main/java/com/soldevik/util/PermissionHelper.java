/*
 * Checks a set of Android runtime permissions and reports the outcome to one listener, either at
 * once when nothing is missing or after the system dialog. checkPermission records the request
 * code, collects the permissions not yet granted and, if the listener allows it, asks through the
 * fragment when one is given or through the activity otherwise. The answer arrives in
 * onRequestPermissionsResult, which the host must forward, and is used only when its code matches
 * the pending one.
 */
package com.soldevik.util;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;

import java.util.ArrayList;

public class PermissionHelper implements Parcelable, ActivityCompat.OnRequestPermissionsResultCallback {

    public interface OnPermissionHelperListener {
        void onPermissionGranted(String[] permissions);
        void onPermissionDenied(String[] permissions);
        /**
         * Asked only when something is missing: returning false skips the dialog and reports the
         * missing permissions as denied at once.
         */
        boolean onRequestPermissionsAllowed();
    }

    private OnPermissionHelperListener onPermissionHelperListener;
    /**
     * Code of the request in flight; reset to -1 after a matching result, so a second delivery
     * with the same code is ignored.
     */
    private int pendingRequestCode;

    public PermissionHelper() {}

    public void setOnPermissionHelperListener(OnPermissionHelperListener onPermissionHelperListener) {
        this.onPermissionHelperListener = onPermissionHelperListener;
    }

    public void checkPermission(Activity activity, String[] permissions, int requestCode) {
        checkPermission(activity, null, permissions, requestCode);
    }

    public void checkPermission(Fragment fragment, String[] permissions, int requestCode) {
        checkPermission(fragment.getActivity(), fragment, permissions, requestCode);
    }

    public void checkPermission(Fragment fragment, String permission, int requestCode) {
        checkPermission(fragment, new String[]{permission}, requestCode);
    }

    public void checkPermission(Activity activity, String permission, int requestCode) {
        checkPermission(activity, new String[]{permission}, requestCode);
    }

    /**
     * The listener must be set first, since every branch calls it. When all are granted it
     * receives the full input array; otherwise only the missing ones are requested or denied.
     * Example: with {CAMERA, RECORD_AUDIO} and only CAMERA granted, the dialog asks for
     * RECORD_AUDIO alone.
     */
    private void checkPermission(Activity activity, Fragment fragment, String[] permissions, int requestCode) {
        pendingRequestCode = requestCode;

        ArrayList<String> notGrantedPermissions = new ArrayList<>();
        for (String permission : permissions) {
            if (ActivityCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED)
                notGrantedPermissions.add(permission);
        }
        String[] notGrantedPermissionArray = notGrantedPermissions.toArray(new String[notGrantedPermissions.size()]);

        if (notGrantedPermissions.size() == 0) {
            onPermissionHelperListener.onPermissionGranted(permissions);
        }
        else {
            if (onPermissionHelperListener.onRequestPermissionsAllowed()) {
                if (fragment != null) {
                    fragment.requestPermissions(notGrantedPermissionArray, requestCode);
                } else {
                    ActivityCompat.requestPermissions(activity, notGrantedPermissionArray, requestCode);
                }
            }
            else {
                onPermissionHelperListener.onPermissionDenied(notGrantedPermissionArray);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == pendingRequestCode) {
            ArrayList<String> notGrantedPermissions = new ArrayList<>();
            for (int i = 0; i < grantResults.length; i++)
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    notGrantedPermissions.add(permissions[i]);
                }

            // An empty result, which the platform sends when the request is interrupted, has no
            // denied entries but is still reported as denied, with an empty array.
            if (notGrantedPermissions.size() == 0 && grantResults.length > 0) {
                onPermissionHelperListener.onPermissionGranted(permissions);
            } else {
                String[] notGrantedPermissionArray = notGrantedPermissions.toArray(new String[notGrantedPermissions.size()]);
                onPermissionHelperListener.onPermissionDenied(notGrantedPermissionArray);
            }

            pendingRequestCode = -1;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.pendingRequestCode);
    }

    public static final Parcelable.Creator<PermissionHelper> CREATOR = new Parcelable.Creator<PermissionHelper>() {
        @Override
        public PermissionHelper createFromParcel(Parcel source) {
            return new PermissionHelper(source);
        }

        @Override
        public PermissionHelper[] newArray(int size) {
            return new PermissionHelper[size];
        }
    };

    /**
     * Reads the single int in the same order writeToParcel wrote it.
     */
    protected PermissionHelper(Parcel in) {
        this.pendingRequestCode = in.readInt();
    }
}
