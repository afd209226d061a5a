/*
 * A full-screen activity that hides its action bar at once, then hides the status and navigation
 * bars in immersive sticky mode shortly after creation and again whenever its content view is
 * tapped. onPostCreate queues hideBarsTask after 100 ms. hideBars hides the action bar and queues
 * hideSystemUiTask 300 ms later, so the system bars go away roughly 400 ms after start.
 * hideSystemUiTask reads contentView, which onCreate must assign before then. In test mode,
 * onStart fills two text views with the device model and Android version and reveals the copy-log
 * button.
 */
package com.galrobex.trucktax.obd.activity;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvirio.trucktax.ids.ResourceIds;
import com.galrobex.trucktax.obd.constants.AppConfig;

public class ConfigScreen extends AppCompatActivity {

  private final String tag = "ConfigScreen";
  /**
   * Built with no Looper argument while the activity is constructed, so it binds to the main
   * thread and every posted task runs there.
   */
  private final Handler handler = new Handler();
  private View contentView;

  private final Runnable hideBarsTask = new Runnable() {
    @Override
    public void run() {
      hideBars();
    }
  };

  private final Runnable showActionBarTask = new Runnable() {
    @Override
    public void run() {
      ActionBar actionBar = getSupportActionBar();
      if (actionBar != null) {
        actionBar.show();
      }
    }
  };

  private final Runnable hideSystemUiTask = new Runnable() {
    @SuppressLint("InlinedApi")
    @Override
    public void run() {
      // The IMMERSIVE_STICKY flag lets a swipe show the bars for a moment without clearing these
      // flags, so no re-hide is needed after such a swipe.
      contentView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
              View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
              | View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }
  };

  /**
   * Removing before posting leaves at most one pending hideBarsTask, so a new call restarts the
   * delay instead of stacking runs.
   */
  private void scheduleHide(int delay) {
    handler.removeCallbacks(hideBarsTask);
    handler.postDelayed(hideBarsTask, delay);
  }

  private void hideBars() {
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.hide();
    }
    // Schedule a runnable to remove the status and navigation bar after a delay
    handler.removeCallbacks(showActionBarTask);
    handler.postDelayed(hideSystemUiTask, 300);
  }

  public void copyLog(View view) {
    ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
    ClipData clip = ClipData.newPlainText("", "");
    clipboard.setPrimaryClip(clip);
    Toast.makeText(this, "Log Copied", Toast.LENGTH_SHORT).show();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    Log.i("ELD- OBD", "Entering " + tag + " - onCreate");
    super.onCreate(savedInstanceState);
    setContentView(ResourceIds.LayoutIds.activity_config_screen);

    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.hide();
    }

    // This must be assigned before the first hideSystemUiTask runs, because that task dereferences
    // it; the earliest run is onPostCreate's 100 ms plus hideBars' 300 ms.
    contentView = findViewById(ResourceIds.ViewIds.login_fullscreen_content);
    contentView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        hideBars();
      }
    });
    Log.i("ELD- OBD", "Exiting " + tag + " - onCreate");
  }

  @Override
  public void onDestroy() {
    Log.i("ELD- OBD", "Entering " + tag + " - onDestroy");
    super.onDestroy();
    Log.i("ELD- OBD", "Exiting " + tag + " - onDestroy");
  }

  @Override
  protected void onPostCreate(Bundle savedInstanceState) {
    super.onPostCreate(savedInstanceState);
    Log.i("ELD- OBD", "Entering " + tag + " - onPostCreate");
    // Trigger the initial hide shortly after the activity has been created.
    scheduleHide(100);
    Log.i("ELD- OBD", "Exiting " + tag + " - onPostCreate");
  }

  @Override
  public void onResume() {
    Log.i("ELD- OBD", "Entering " + tag + " - onResume");
    super.onResume();
    Log.i("ELD- OBD", "Exiting " + tag + " - onResume");
  }

  @Override
  public void onStart() {
    Log.i("ELD- OBD", "Entering " + tag + " - onStart");
    super.onStart();

    // testMode starts as true and is overwritten whenever an AppConfig is built from JSON, so
    // these views appear only while that flag holds.
    if (AppConfig.testMode) {
      TextView deviceInfo = (TextView) findViewById(ResourceIds.ViewIds.splash_make);
      TextView androidInfo = (TextView) findViewById(ResourceIds.ViewIds.splash_version);
      deviceInfo.setText("Model (Make) " + Build.MODEL + " (" + Build.PRODUCT + ")");
      androidInfo.setText("Android Version " + Build.VERSION.RELEASE + "(" + Build.VERSION.SDK_INT + ")");
      findViewById(ResourceIds.ViewIds.splash_copy_log).setVisibility(View.VISIBLE);
    }
    Log.i("ELD- OBD", "Exiting " + tag + " - onStart");
  }
}
