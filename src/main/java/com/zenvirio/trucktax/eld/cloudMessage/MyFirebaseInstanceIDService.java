package com.zenvirio.trucktax.eld.cloudMessage;

import com.google.firebase.iid.FirebaseInstanceId;

// Gives the app's push-notification token (sent to the server with the user's details)
public class MyFirebaseInstanceIDService {

    public static String getToken() {
        return FirebaseInstanceId.getInstance().getToken();
    }
}
