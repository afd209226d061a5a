// Stand-in for com.google.android.gms.common.GoogleApiAvailability of Google Play services
// (play-services-base), which is not available here. Only the members the app uses.
package com.google.android.gms.common;

public class GoogleApiAvailability {
    // Version code of the Play services client library the app was built against
    public static final int GOOGLE_PLAY_SERVICES_VERSION_CODE = 12451000;
}
