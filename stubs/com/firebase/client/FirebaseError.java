// Stand-in for the legacy Firebase client (com.firebase.client), written for this project:
// the legacy Firebase backend can't be had, so this package keeps its data and accounts in
// the process. Only what the app calls is here.
package com.firebase.client;

/** An error reported to a handler or listener. The codes are this stand-in's own. */
public class FirebaseError {
    public static final int EMAIL_TAKEN = -1;
    public static final int INVALID_EMAIL = -2;
    public static final int USER_DOES_NOT_EXIST = -3;
    public static final int INVALID_PASSWORD = -4;
    public static final int INVALID_PROVIDER = -5;
    public static final int INVALID_TOKEN = -6;

    private final int code;
    private final String message;
    private final String details;

    public FirebaseError(int code, String message) {
        this(code, message, "");
    }

    public FirebaseError(int code, String message, String details) {
        this.code = code;
        this.message = message;
        this.details = details == null ? "" : details;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public String getDetails() {
        return details;
    }

    @Override
    public String toString() {
        return "FirebaseError: " + message;
    }
}
