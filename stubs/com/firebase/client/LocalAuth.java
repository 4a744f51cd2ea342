// Stand-in for the legacy Firebase client (com.firebase.client), written for this project:
// the legacy Firebase backend can't be had, so this package keeps its data and accounts in
// the process. Only what the app calls is here.
package com.firebase.client;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.auth.GoogleAuthUtil;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The accounts of the process and its one session, shared by every Firebase reference.
 * A fresh process starts with no accounts and nobody signed in. Handlers are called on the
 * calling thread before the call returns; auth state changes reach the listeners afterwards,
 * posted to the main thread as the real client delivers its events.
 */
final class LocalAuth {
    static final String TAG = "Firebase";

    private static final class Account {
        final String uid;
        final String email;
        String password;
        boolean temporaryPassword;

        Account(String uid, String email, String password) {
            this.uid = uid;
            this.email = email;
            this.password = password;
        }
    }

    private static final Object LOCK = new Object();
    private static final Map<String, Account> passwordAccounts = new HashMap<>(); // by lower-case email
    private static final Map<String, Account> googleAccounts = new HashMap<>(); // by account name
    private static final List<Firebase.AuthStateListener> listeners = new CopyOnWriteArrayList<>();
    private static final SecureRandom random = new SecureRandom();
    private static AuthData current;

    private LocalAuth() {
    }

    static AuthData getAuth() {
        synchronized (LOCK) {
            return current;
        }
    }

    static void addListener(Firebase.AuthStateListener listener) {
        listeners.add(listener);
        listener.onAuthStateChanged(getAuth());
    }

    static void removeListener(Firebase.AuthStateListener listener) {
        listeners.remove(listener);
    }

    static void unauth() {
        synchronized (LOCK) {
            if (current == null) return;
            current = null;
        }
        notifyListeners(null);
    }

    static void createUser(String email, String password, Firebase.ValueResultHandler<Map<String, Object>> handler) {
        FirebaseError error = null;
        String uid = null;
        synchronized (LOCK) {
            if (!isEmail(email)) {
                error = invalidEmail();
            } else if (passwordAccounts.containsKey(key(email))) {
                error = new FirebaseError(FirebaseError.EMAIL_TAKEN, "The specified email address is already in use.");
            } else {
                uid = UUID.randomUUID().toString();
                passwordAccounts.put(key(email), new Account(uid, email, password));
            }
        }
        if (handler == null) return;
        if (error != null) {
            handler.onError(error);
        } else {
            Map<String, Object> result = new HashMap<>();
            result.put("uid", uid);
            handler.onSuccess(result);
        }
    }

    static void authWithPassword(String email, String password, Firebase.AuthResultHandler handler) {
        FirebaseError error = null;
        AuthData auth = null;
        synchronized (LOCK) {
            Account account = email == null ? null : passwordAccounts.get(key(email));
            if (account == null) {
                error = noSuchUser();
            } else if (password == null || !password.equals(account.password)) {
                error = wrongPassword();
            } else {
                Map<String, Object> data = new HashMap<>();
                data.put("email", account.email);
                data.put("displayName", account.email);
                data.put("isTemporaryPassword", account.temporaryPassword);
                auth = new AuthData(account.uid, "password", data);
                current = auth;
            }
        }
        // The handler runs on the calling thread before authWithPassword returns, whereas the real
        // client answers asynchronously once the server replies, so a caller can see
        // onAuthenticated before its own next statement.
        finishSignIn(auth, error, handler);
    }

    /** Token as the Google stand-in makes it: "token:" + account name. */
    static void authWithOAuthToken(String provider, String token, Firebase.AuthResultHandler handler) {
        FirebaseError error = null;
        AuthData auth = null;
        String prefix = GoogleAuthUtil.TOKEN_PREFIX;
        synchronized (LOCK) {
            // Only "google" is accepted here, while the real client also takes other OAuth
            // providers; any other provider name fails with INVALID_PROVIDER and no session is
            // set.
            if (!"google".equals(provider)) {
                error = new FirebaseError(FirebaseError.INVALID_PROVIDER,
                        "The specified authentication provider is not supported.", "provider: " + provider);
            } else if (token == null || !token.startsWith(prefix) || token.length() == prefix.length()) {
                error = new FirebaseError(FirebaseError.INVALID_TOKEN,
                        "The specified authentication token is invalid.");
            } else {
                String name = token.substring(prefix.length());
                Account account = googleAccounts.get(name);
                if (account == null) {
                    account = new Account("google:" + UUID.randomUUID(), name, null);
                    googleAccounts.put(name, account);
                }
                int at = name.indexOf('@');
                Map<String, Object> data = new HashMap<>();
                data.put("email", name);
                data.put("displayName", at > 0 ? name.substring(0, at) : name);
                auth = new AuthData(account.uid, "google", data);
                current = auth;
            }
        }
        finishSignIn(auth, error, handler);
    }

    /** Gives the account a new temporary password; the real service mails it, this logs it. */
    static void resetPassword(String email, Firebase.ResultHandler handler) {
        FirebaseError error = null;
        synchronized (LOCK) {
            Account account = email == null ? null : passwordAccounts.get(key(email));
            if (account == null) {
                error = noSuchUser();
            } else {
                account.password = newTemporaryPassword();
                account.temporaryPassword = true;
                Log.i(TAG, "Password reset for " + account.email + ": temporary password " + account.password);
            }
        }
        finish(error, handler);
    }

    static void changePassword(String email, String oldPassword, String newPassword, Firebase.ResultHandler handler) {
        FirebaseError error = null;
        synchronized (LOCK) {
            Account account = email == null ? null : passwordAccounts.get(key(email));
            if (account == null) {
                error = noSuchUser();
            } else if (oldPassword == null || !oldPassword.equals(account.password)) {
                error = wrongPassword();
            } else {
                account.password = newPassword;
                account.temporaryPassword = false;
            }
        }
        finish(error, handler);
    }

    private static void finishSignIn(AuthData auth, FirebaseError error, Firebase.AuthResultHandler handler) {
        if (auth != null) notifyListeners(auth);
        if (handler == null) return;
        if (error != null) handler.onAuthenticationError(error);
        else handler.onAuthenticated(auth);
    }

    private static void finish(FirebaseError error, Firebase.ResultHandler handler) {
        if (handler == null) return;
        if (error != null) handler.onError(error);
        else handler.onSuccess();
    }

    private static void notifyListeners(final AuthData auth) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (Firebase.AuthStateListener listener : listeners) {
                    listener.onAuthStateChanged(auth);
                }
            }
        });
    }

    private static String key(String email) {
        return email.trim().toLowerCase(Locale.ROOT);
    }

    private static boolean isEmail(String email) {
        if (email == null) return false;
        int at = email.trim().indexOf('@');
        return at > 0 && at < email.trim().length() - 1;
    }

    private static String newTemporaryPassword() {
        String chars = "abcdefghijkmnpqrstuvwxyz23456789";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 10; i++) sb.append(chars.charAt(random.nextInt(chars.length())));
        return sb.toString();
    }

    private static FirebaseError invalidEmail() {
        return new FirebaseError(FirebaseError.INVALID_EMAIL, "The specified email address is invalid.");
    }

    private static FirebaseError noSuchUser() {
        return new FirebaseError(FirebaseError.USER_DOES_NOT_EXIST, "The specified user does not exist.");
    }

    private static FirebaseError wrongPassword() {
        return new FirebaseError(FirebaseError.INVALID_PASSWORD, "The specified password is incorrect.");
    }
}
