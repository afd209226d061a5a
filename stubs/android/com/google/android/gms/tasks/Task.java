// Stand-in for com.google.android.gms.tasks.Task of Google Play services (play-services-tasks),
// which is not available here. Only the members the app calls. The stand-in tasks are complete when
// made (see Tasks); listeners are called on the main thread, as the real ones are.
package com.google.android.gms.tasks;

import android.app.Activity;

public abstract class Task<TResult> {

    public abstract Task<TResult> addOnSuccessListener(Activity activity, OnSuccessListener<? super TResult> listener);

    public abstract Task<TResult> addOnFailureListener(Activity activity, OnFailureListener listener);
}
