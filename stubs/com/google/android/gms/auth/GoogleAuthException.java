// Stand-in for Google Play services (sign-in service; play-services-plus is not served),
// written for this project: own code with only the members the app calls.
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {
    public GoogleAuthException(String message) {
        super(message);
    }
}
