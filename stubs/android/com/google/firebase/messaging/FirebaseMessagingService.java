// Stand-in for Firebase Cloud Messaging's service (com.google.firebase:firebase-messaging), a Google
// host that isn't here: the real library needs Play services (tasks, basement, common), which are
// stood in themselves. Only what the app's receiver uses: an Android service, declared for the
// com.google.firebase.MESSAGING_EVENT action, whose onMessageReceived the push service calls with
// each data message.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
