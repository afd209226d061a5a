/*
 * Hosts the unidentified-driver screens on top of DashboardActivity and picks one fragment from
 * the starting intent. It registers itself with the application controller and places either the
 * login or the home fragment in the login_content container. It pauses the OBD session when
 * stopped. The other lifecycle overrides only log around the superclass calls.
 */
package com.zenvirio.trucktax.eld.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.zenvirio.rathbone.eld.R;
import com.zenvirio.trucktax.eld.AppController;
import com.zenvirio.trucktax.eld.activity.fragment.HomeFragment;
import com.zenvirio.trucktax.eld.activity.fragment.LoginFragment;
import com.zenvirio.trucktax.eld.util.EldHelper;

public class UnidentifiedActivity extends DashboardActivity {

    /**
     * Set in onCreate; onStop relies on it to reach the OBD session.
     */
    AppController appController;

    private final String screenName;

    {
        screenName = "UnidentifiedActivity";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(EldHelper.logTag, "Entering UnidentifiedActivity - onCreate");
        super.onCreate(savedInstanceState);
        //bind the view
        setContentView(R.layout.activity_unidentified);
        appController = (AppController) getApplication();
        appController.setActivity(this);

        Intent startingIntent = getIntent();
        Fragment targetFragment = null;
        // A "fragment" extra of "login" opens the login fragment. Without the extra, the home
        // fragment is shown.
        if (startingIntent.hasExtra("fragment")) {
            String fragmentType = startingIntent.getStringExtra("fragment");
            if (fragmentType.equals("login")) {
                targetFragment = LoginFragment.getInstance(UnidentifiedActivity.this, false);
            }
        } else {
            targetFragment = HomeFragment.getInstance(appController);
        }

        // replace removes whatever fragment the container held before adding the chosen one.
        getSupportFragmentManager().beginTransaction().replace(R.id.login_content, targetFragment).commit();

        Log.d(EldHelper.logTag, "Exiting UnidentifiedActivity - onCreate");
    }

    @Override
    public void onDestroy() {
        Log.i(EldHelper.logTag, "Trans Entering UnidentifiedActivity - onDestroy");
        super.onDestroy();
        Log.i(EldHelper.logTag, "Trans Exiting UnidentifiedActivity - onDestroy");
    }

    @Override
    public void onPause() {
        Log.i(EldHelper.logTag, "Trans Entering UnidentifiedActivity - onPause");
        super.onPause();
        Log.i(EldHelper.logTag, "Trans Exiting UnidentifiedActivity - onPause");
    }

    @Override
    public void onStop() {
        Log.i(EldHelper.logTag, "Trans Entering UnidentifiedActivity - onStop");
        super.onStop();
        // The OBD session is paused each time this screen stops, as Settings also does.
        appController.getObdSession().onPause();
        Log.i(EldHelper.logTag, "Trans Exiting UnidentifiedActivity - onStop");
    }
}
