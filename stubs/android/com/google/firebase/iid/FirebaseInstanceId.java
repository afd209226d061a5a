// Stand-in for Firebase's instance-id service (com.google.firebase:firebase-iid), a Google host that
// isn't here. Only the members the app calls: getInstance() and getToken(). The token is made on this
// device once per process, as the real service hands out one token per app instance.
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {
    private static FirebaseInstanceId instance;
    private String token;

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId();
        }
        return instance;
    }

    public synchronized String getToken() {
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
        }
        return token;
    }
}
