// Stand-in for com.google.firebase.iid.FirebaseInstanceId (Firebase Instance ID): one shared
// instance that hands out a token made once per process. No FirebaseApp and no network.
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {

    private static FirebaseInstanceId instance;

    private final String token = UUID.randomUUID().toString();

    private FirebaseInstanceId() {
    }

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId();
        }
        return instance;
    }

    /**
     * Never null here; Firebase's getToken can return null before registration.
     */
    public String getToken() {
        return token;
    }
}
