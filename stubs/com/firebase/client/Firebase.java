// Stand-in for the legacy Firebase client (com.firebase.client), written for this project:
// the legacy Firebase backend can't be had, so this package keeps its data and accounts in
// the process. Only what the app calls is here.
package com.firebase.client;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * A reference to one location of the process's one data tree. The host part of the URL is
 * ignored: every URL addresses the same tree, by the path after the host. The session (who
 * is signed in) is likewise one for the whole process, whichever reference is used.
 * Handlers and data listeners are called on the calling thread before the call returns; auth
 * state changes are posted to the main thread.
 */
public class Firebase {

    public interface AuthStateListener {
        void onAuthStateChanged(AuthData authData);
    }

    public interface ResultHandler {
        void onSuccess();

        void onError(FirebaseError error);
    }

    public interface ValueResultHandler<T> {
        void onSuccess(T result);

        void onError(FirebaseError error);
    }

    public interface AuthResultHandler {
        void onAuthenticated(AuthData authData);

        void onAuthenticationError(FirebaseError error);
    }

    private static volatile Context androidContext;

    private final String base; // scheme and host, kept for toString only
    private final List<String> path;

    public Firebase(String url) {
        if (url == null) throw new IllegalArgumentException("url is null");
        int scheme = url.indexOf("://");
        String rest = scheme >= 0 ? url.substring(scheme + 3) : url;
        int end = rest.length();
        for (char c : new char[] {'?', '#'}) {
            int i = rest.indexOf(c);
            if (i >= 0 && i < end) end = i;
        }
        rest = rest.substring(0, end);
        int slash = rest.indexOf('/');
        String host = slash >= 0 ? rest.substring(0, slash) : rest;
        this.base = (scheme >= 0 ? url.substring(0, scheme + 3) : "https://") + host;
        this.path = Collections.unmodifiableList(LocalData.split(slash >= 0 ? rest.substring(slash) : ""));
    }

    private Firebase(String base, List<String> path) {
        this.base = base;
        this.path = Collections.unmodifiableList(path);
    }

    public static void setAndroidContext(Context context) {
        androidContext = context;
    }

    /** The location below this one; the path may hold several parts separated by '/'. */
    public Firebase child(String pathString) {
        List<String> childPath = new ArrayList<>(path);
        childPath.addAll(LocalData.split(pathString));
        return new Firebase(base, childPath);
    }

    /** Writes a String, Boolean, Number or Map (nested), or removes the location with null. */
    public void setValue(Object value) {
        LocalData.set(path, value);
    }

    /** Reports each existing child with onChildAdded now, and later writes as they happen. */
    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        LocalData.addListener(path, listener);
        return listener;
    }

    public void removeEventListener(ChildEventListener listener) {
        LocalData.removeListener(path, listener);
    }

    public AuthData getAuth() {
        return LocalAuth.getAuth();
    }

    public void unauth() {
        LocalAuth.unauth();
    }

    /** Calls the listener at once with the current auth, then on each sign-in and sign-out. */
    public AuthStateListener addAuthStateListener(AuthStateListener listener) {
        LocalAuth.addListener(listener);
        return listener;
    }

    public void removeAuthStateListener(AuthStateListener listener) {
        LocalAuth.removeListener(listener);
    }

    public void createUser(String email, String password, ValueResultHandler<Map<String, Object>> handler) {
        LocalAuth.createUser(email, password, handler);
    }

    public void authWithPassword(String email, String password, AuthResultHandler handler) {
        LocalAuth.authWithPassword(email, password, handler);
    }

    /** Only provider "google", with a token of the Google stand-in ("token:" + account name). */
    public void authWithOAuthToken(String provider, String token, AuthResultHandler handler) {
        LocalAuth.authWithOAuthToken(provider, token, handler);
    }

    public void resetPassword(String email, ResultHandler handler) {
        LocalAuth.resetPassword(email, handler);
    }

    public void changePassword(String email, String oldPassword, String newPassword, ResultHandler handler) {
        LocalAuth.changePassword(email, oldPassword, newPassword, handler);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(base);
        for (String part : path) sb.append('/').append(part);
        return sb.toString();
    }
}
