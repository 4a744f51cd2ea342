// Stand-in for Google Play services (sign-in service; play-services-plus is not served),
// written for this project: own code with only the members the app calls.
package com.google.android.gms.common;

import android.app.Activity;

/**
 * Why a GoogleApiClient did not connect. The stand-in only fails when the device has no Google
 * account, and offers no resolution for it.
 */
public final class ConnectionResult {
    /** Status code of the real library for "no account signed in". */
    public static final int SIGN_IN_REQUIRED = 4;

    private final int statusCode;

    public ConnectionResult(int statusCode) {
        this.statusCode = statusCode;
    }

    public boolean hasResolution() {
        return false;
    }

    /** There is no resolution to start; does nothing. */
    public void startResolutionForResult(Activity activity, int requestCode)
            throws android.content.IntentSender.SendIntentException {
    }

    @Override
    public String toString() {
        String status = statusCode == SIGN_IN_REQUIRED ? "SIGN_IN_REQUIRED" : String.valueOf(statusCode);
        return "ConnectionResult{statusCode=" + status + ", resolution=null, message=no Google account on the device}";
    }
}
