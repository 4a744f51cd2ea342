// Stand-in for Google Play services (sign-in service; play-services-plus is not served),
// written for this project: own code with only the members the app calls.
package com.google.android.gms.auth;

import android.content.Intent;

/** Never thrown by the stand-in's getToken; declared so the app's catch compiles. */
public class UserRecoverableAuthException extends GoogleAuthException {
    private final Intent intent;

    public UserRecoverableAuthException(String message, Intent intent) {
        super(message);
        this.intent = intent;
    }

    public Intent getIntent() {
        return intent == null ? null : new Intent(intent);
    }
}
