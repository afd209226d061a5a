// Stand-in for com.google.android.gms.common.api.ResolvableApiException of Google Play services
// (play-services-base), which is not available here. Only the members the app calls.
package com.google.android.gms.common.api;

import android.app.Activity;
import android.content.IntentSender;

public class ResolvableApiException extends ApiException {

    public ResolvableApiException(Status status) {
        super(status);
    }

    // Starts the screen that resolves the problem; its result goes to the activity's onActivityResult
    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
        mStatus.startResolutionForResult(activity, requestCode);
    }
}
