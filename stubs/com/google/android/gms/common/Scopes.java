// Stand-in for Google Play services (sign-in service; play-services-plus is not served),
// written for this project: own code with only the members the app calls.
package com.google.android.gms.common;

public final class Scopes {
    public static final String PLUS_LOGIN = "https://www.googleapis.com/auth/plus.login";

    private Scopes() {
    }
}
