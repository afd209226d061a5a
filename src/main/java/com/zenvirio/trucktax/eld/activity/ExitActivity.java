/*
 * Shows an exit layout, asks the application controller to restart the app, then kills the current
 * process from within onCreate.
 */
package com.zenvirio.trucktax.eld.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.zenvirio.rathbone.eld.R;
import com.zenvirio.trucktax.eld.AppController;

public class ExitActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_exit);

        ((AppController) this.getApplication()).restartApp();
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
