// Stand-in for Google Play services (sign-in service; play-services-plus is not served),
// written for this project: own code with only the members the app calls.
package com.google.android.gms.auth;

import android.content.Context;

import java.io.IOException;

public final class GoogleAuthUtil {
    /** Prefix of every token; the Firebase stand-in reads the account name after it. */
    public static final String TOKEN_PREFIX = "token:";

    private GoogleAuthUtil() {
    }

    /** Gives a token naming the account: "token:" + accountName. No network. */
    public static String getToken(Context context, String accountName, String scope)
            throws IOException, UserRecoverableAuthException, GoogleAuthException {
        if (accountName == null || accountName.isEmpty()) {
            throw new GoogleAuthException("Unknown account");
        }
        return TOKEN_PREFIX + accountName;
    }
}
