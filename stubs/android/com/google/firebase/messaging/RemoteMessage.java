// Stand-in for Firebase Cloud Messaging's message (com.google.firebase:firebase-messaging; see
// FirebaseMessagingService here): made from the bundle of extras the push service delivers; getData()
// gives its key/value pairs.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private final Map<String, String> data = new HashMap<>();

    public RemoteMessage(Bundle bundle) {
        for (String key : bundle.keySet()) {
            data.put(key, bundle.getString(key));
        }
    }

    public Map<String, String> getData() {
        return data;
    }
}
