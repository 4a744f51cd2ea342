// Stand-in for the legacy Firebase client (com.firebase.client), written for this project:
// the legacy Firebase backend can't be had, so this package keeps its data and accounts in
// the process. Only what the app calls is here.
package com.firebase.client;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** The signed-in account: its uid, provider ("password" or "google") and provider data. */
public class AuthData {
    private final String uid;
    private final String provider;
    private final Map<String, Object> providerData;

    AuthData(String uid, String provider, Map<String, Object> providerData) {
        this.uid = uid;
        this.provider = provider;
        this.providerData = Collections.unmodifiableMap(new HashMap<>(providerData));
    }

    public String getUid() {
        return uid;
    }

    public String getProvider() {
        return provider;
    }

    public Map<String, Object> getProviderData() {
        return providerData;
    }

    @Override
    public String toString() {
        return "AuthData{uid=" + uid + ", provider=" + provider + ", providerData=" + providerData + "}";
    }
}
