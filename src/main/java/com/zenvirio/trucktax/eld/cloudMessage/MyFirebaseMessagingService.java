package com.zenvirio.trucktax.eld.cloudMessage;

import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.zenvirio.trucktax.eld.AppController;
import com.zenvirio.trucktax.eld.activity.dialog.EditLogConfirmDialog;

import org.json.JSONObject;

// Receives the app's push messages: a log event re-assign request (or the notice that it is no
// longer valid, without a requestId), shown by EditLogConfirmDialog
public class MyFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        AppController.lastJson = new JSONObject(remoteMessage.getData());
        String requestId = remoteMessage.getData().get("requestId");
        EditLogConfirmDialog.requestId = requestId == null ? 0 : Long.parseLong(requestId);
        startActivity(new Intent(this, EditLogConfirmDialog.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
