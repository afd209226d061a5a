// Stand-in for com.google.android.gms.tasks.OnFailureListener of Google Play services (play-services-tasks),
// which is not available here. Only the members the app calls.
package com.google.android.gms.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}
