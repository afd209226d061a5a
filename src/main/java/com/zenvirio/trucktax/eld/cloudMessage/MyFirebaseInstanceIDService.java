package com.zenvirio.trucktax.eld.cloudMessage;

import java.util.UUID;

// Plain stand-in for the push-token service (Firebase instance id): that service is a host that
// isn't here, so the token is made on this device once per run and handed out on every call.
public class MyFirebaseInstanceIDService {
    private static String token;

    public static synchronized String getToken() {
        if (token == null) {
            token = UUID.randomUUID().toString();
        }
        return token;
    }
}
