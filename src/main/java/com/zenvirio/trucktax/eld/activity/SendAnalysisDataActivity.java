/*
 * Sends the app's local SQLite database file and the entries of one shared-preferences file to a
 * server endpoint, or copies the database file into a folder on device storage, and shows each
 * step in an on-screen list. The View-taking handlers directSend, sendSp and export start the
 * work. directSend uploads the database first and starts the preferences upload only when that
 * request succeeds. Every progress line goes through logAdapter, which setupLogList builds on the
 * first window focus, so appendLog and the upload callbacks need focus to have been gained. User
 * input restarts a two-step Handler delay that re-applies immersive full-screen flags, and most
 * lifecycle overrides only wrap the superclass call between log lines.
 */
package com.zenvirio.trucktax.eld.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PersistableBundle;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.zenvirio.rathbone.eld.R;
import com.zenvirio.trucktax.eld.AppController;
import com.zenvirio.trucktax.eld.database.EventDbHandler;
import com.zenvirio.trucktax.eld.dutystatus.ActivityHelper;
import com.zenvirio.trucktax.eld.util.EldHelper;
import com.zenvirio.trucktax.eld.util.EnvironmentConfig;
import com.zenvirio.trucktax.eld.util.ErrorLogger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SendAnalysisDataActivity extends AppCompatActivity
        implements ActivityCompat.OnRequestPermissionsResultCallback {

    private final String logTag = "DebugReportActivity";
    /**
     * Application object cast in onCreate. It supplies the database path, preferences, config and
     * request queue, so most methods here need onCreate to have run first.
     */
    private AppController appController = null;
    private ActivityHelper helper = null;
    /**
     * Root view found in createViews. hideSystemUiTask dereferences it, so that task must not run
     * before onCreate.
     */
    private View fullscreenContent;
    /**
     * Main-thread handler shared by both hide runnables. resetHideTimer removes only
     * scheduleHideTask from it, not hideSystemUiTask.
     */
    private final Handler handler = new Handler();
    /**
     * Backing list for the on-screen log. It stays null until setupLogList runs and is then kept,
     * so earlier lines survive later focus changes.
     */
    private ArrayAdapter<String> logAdapter = null;

    /**
     * Applies the same immersive-sticky flags to both the content view and the window decor view.
     * Status and navigation bars stay hidden until the user swipes, and the stable-layout flags
     * keep content from jumping when they appear.
     */
    private final Runnable hideSystemUiTask = new Runnable() {
        @Override
        public void run() {
            fullscreenContent.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

        }
    };

    /**
     * Writes the line to logcat, appends it to the adapter and scrolls to the new last row; with
     * three lines in the list the target is position 2. logAdapter must be non-null, which holds
     * only after setupLogList.
     */
    private void appendLog(String str)
    {
        Log.d(EldHelper.logTag, str);
        logAdapter.add(str);
        logAdapter.notifyDataSetChanged();

        ListView list = (ListView)findViewById(R.id.tv_msg);
        list.smoothScrollToPosition(logAdapter.getCount() - 1);
    }

    /**
     * Called once from onCreate after setContentView, because findViewById needs the inflated
     * layout and the ActivityHelper is built around this activity.
     */
    private void createViews() {
        Log.i(EldHelper.logTag, "Entering DebugReportActivity - createViews");
        fullscreenContent = findViewById(R.id.send_analysis_fullscreen_content);
        helper = new ActivityHelper(this);
        Log.i(EldHelper.logTag, "Exiting DebugReportActivity - createViews");
    }

    /**
     * Runs on every focus gain, so the drawer setup repeats each time. The adapter is created only
     * once and re-attached to the list.
     */
    private void setupLogList() {
        Log.i(EldHelper.logTag, "Entering DebugReportActivity - setRules");
        helper.setupDrawer();

        ListView list = (ListView)findViewById(R.id.tv_msg);
        if (logAdapter == null) {
            logAdapter = new ArrayAdapter<>(this, R.layout.spinner_log_text);
        }
        list.setAdapter(logAdapter);

        Log.i(EldHelper.logTag, "Exiting DebugReportActivity - setRules");
    }

    /**
     * Reads the whole database file into memory, Base64-encodes it and posts it with requestType
     * requestDb, then starts the preferences upload on success. If the path is null or the file is
     * missing, nothing beyond the first log line happens and no request is made.
     */
    private void uploadDatabase() {
        logAdapter.add("Requesting file");
        logAdapter.notifyDataSetChanged();

        File file = appController.getDatabasePath("truckTaxEld");
        if (file != null && file.exists()) {
            int currentApiVersion = android.os.Build.VERSION.SDK_INT;
            // Starts empty so the variable is definitely assigned whichever branch runs.
            byte[] bytes = new byte[] {};
            try {
                // Below API 26 java.nio.file is unavailable, so the file is read through a stream.
                // Each read is appended to a byte stream, so reads shorter than the buffer still
                // combine into the full contents.
                if (currentApiVersion < android.os.Build.VERSION_CODES.O) {
                    try (InputStream fis = new FileInputStream(file)) {
                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                        bytes = new byte[(int) file.length()];
                        for (int readNum; (readNum = fis.read(bytes)) != -1;) {
                            bos.write(bytes, 0, readNum);
                        }
                        bytes = bos.toByteArray();
                    }

                } else {
                    bytes = Files.readAllBytes(file.toPath());
                }
            } catch (IOException e) {
                ErrorLogger.logError(e);
                appendLog("Send analysis data set 1 failed");
                appendLog("Try exporting manually");
                return;
            }
            // Base64 turns every 3 bytes into 4 characters, so a 30,000-byte database becomes
            // 40,000 characters, plus the line breaks that Base64.DEFAULT inserts.
            String encoded = Base64.encodeToString(bytes, Base64.DEFAULT);

            JSONObject postparams = new JSONObject();

            // A JSONException is only logged, so the request is still sent with whatever fields
            // were added before the failure.
            try {
                postparams.put("driverId", appController.getAppConfig().get("loginId"));
                postparams.put("data", encoded);
                postparams.put("requestType","requestDb");
            } catch (JSONException e) {
                ErrorLogger.logError(e);
            }

            // Both uploads post to this same endpoint and are told apart by requestType.
            String url = EnvironmentConfig.baseUrl + "getMobileDatasInformation";
            // The logged request includes the full encoded database, so this log line grows with
            // the database size.
            Log.d(EldHelper.logTag, "Request : " + postparams.toString());
            JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST, url,postparams,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            Log.d(EldHelper.logTag, "Response : " + response.toString());
                            appendLog("Send analysis data set 1 sent successfully!");
                            uploadSharedPreferences();
                        }
                    },
                    new Response.ErrorListener() {

                        // Nothing is retried, and set 2 is not sent when set 1 fails.
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            ErrorLogger.logVolleyError(error);

                            appendLog("Send analysis data set 1 failed");
                            // The null check guards the string building only; the failure and
                            // manual-export lines are appended either way.
                            if (error != null) {
                                String errMessage = "Send analysis data set 1 failed: " + error.toString();
                                appendLog("Error Message: " + errMessage);
                            }
                            appendLog("Try exporting manually");
                        }
                    });

            appController.enqueueDefaultRequest(jsonObjReq, "getMobileDatasInformation");
        }
    }


    /**
     * Copies every entry of the truck_tax_eld preferences into a JSON object and posts it with
     * requestType requestSp. It runs either after set 1 succeeds or directly from sendSp.
     */
    private void uploadSharedPreferences() {

        SharedPreferences sp = appController.getSharedPreferences("truck_tax_eld", Context.MODE_PRIVATE);
        Map<String,?> keys = sp.getAll();
        JSONObject spObject = new JSONObject();
        // A key whose value put rejects is logged and left out, and the loop continues with the
        // other keys. An empty preferences file yields an empty data object that is still sent.
        for (String key : keys.keySet()) {
            try {
                spObject.put(key, keys.get(key));
            } catch (JSONException e) {
                ErrorLogger.logError(e);
            }
        }

        JSONObject postparams = new JSONObject();
        try {
            postparams.put("driverId", appController.getAppConfig().getString("loginId"));
            postparams.put("data", spObject);
            postparams.put("requestType","requestSp");
        } catch (JSONException e) {
            ErrorLogger.logError(e);
        }

        String url = EnvironmentConfig.baseUrl + "getMobileDatasInformation";
        Log.d(EldHelper.logTag, "Request: "+postparams.toString());
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST, url,postparams,
                new Response.Listener<JSONObject>() {
                    // Success ends the chain; nothing further is queued.
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d(EldHelper.logTag, "Response: "+response.toString());
                        Log.d(EldHelper.logTag, "Response : " + response.toString());
                        appendLog("Send analysis data set 2 sent successfully!");
                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        ErrorLogger.logVolleyError(error);
                        ErrorLogger.logVolleyError(error);

                        appendLog("Send analysis data set 2 failed");
                        if (error != null) {
                            String errMessage = "Send analysis data set 2 failed: " + error.toString();
                            appendLog("Error Message: " + errMessage);
                        }
                        appendLog("Try exporting manually");
                    }
                });

        // Queued under a tag of its own, different from the one set 1 uses.
        appController.enqueueDefaultRequest(jsonObjReq, "uploadSp");
    }

    /**
     * mutate gives this item its own drawable state, so the tint does not spread to other views
     * sharing the same icon resource. color is a resource id resolved through appController, and
     * items without an icon are left unchanged.
     */
    public void tintMenuIcon(MenuItem item, int color) {
        Drawable drawable = item.getIcon();
        if(drawable != null) {
            drawable.mutate();
            drawable.setColorFilter(appController.getResources().getColor(color), PorterDuff.Mode.SRC_ATOP);
        }
    }


    /**
     * Copies src to dst in 1024-byte chunks and logs each write; a 2,500-byte file gives writes of
     * 1024, 1024 and 452. Both streams are closed by try-with-resources, output first, even when a
     * write throws, and the IOException then reaches export's handler.
     */
    void copyFile(File src, File dst) throws IOException {
        appendLog("Exporting file");
        try (InputStream in = new FileInputStream(src)) {
            try (OutputStream out = new FileOutputStream(dst)) {
                // Transfer bytes from in to out
                byte[] buf = new byte[1024];
                for (int len; (len = in.read(buf)) != -1;) {
                    out.write(buf, 0, len);
                    Log.d(EldHelper.logTag, "Write: " + len);
                }
                out.flush();
                appendLog("Export complete");

                appendLog("Please find the exported file in the destination:" + dst.getAbsolutePath());
            }
        }
    }

    /**
     * Full upload: set 1, then set 2 only if set 1 succeeds.
     */
    public void directSend(View view) {
        uploadDatabase();
    }

    /**
     * Writes a copy of the database to steld.sqlite in a folder named after the app. Without write
     * permission it only requests permission and returns; the answer arrives in
     * onRequestPermissionsResult under code 200, and the user must tap Export again.
     */
    public void export(View view) {
        appendLog("Requesting file to export");

        File srcFile = appController.getDatabasePath("truckTaxEld");

        // A missing source is only reported here. The copy still goes ahead, the input stream in
        // copyFile throws, and the handler below deletes the destination and logs the failure.
        appendLog("Source file " + (srcFile.exists() ? " found" : "not found"));

        PackageManager packageManager = getPackageManager();
        int hasWritePermission = packageManager.checkPermission(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, this.getPackageName());
        appendLog("Has Write permission: " +
                (hasWritePermission == PackageManager.PERMISSION_GRANTED ? " Granted" : " not granted"));

        // The request code 200 must match the case handled in onRequestPermissionsResult.
        if (hasWritePermission != PackageManager.PERMISSION_GRANTED) {
            appendLog("Requesting permission");
            //Requesting permission....
            ActivityCompat.requestPermissions(this, new String[]
                    {
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                    }, 200);
        } else {
            appendLog("Permissions granted");

            File destinationDirectory;
            // When external storage is not mounted, the folder is placed under the data directory
            // instead.
            String state = Environment.getExternalStorageState();
            if (!Environment.MEDIA_MOUNTED.equals(state)) {
                destinationDirectory = new File(Environment.getDataDirectory()
                        + "/" + getResources().getString((R.string.app_name)));
            } else {
                destinationDirectory = new File(Environment.getExternalStorageDirectory()
                        + "/" + getResources().getString((R.string.app_name)));
            }
            boolean exists = destinationDirectory.exists();

            appendLog("Destination Folder: " + destinationDirectory.getAbsolutePath());
            appendLog("Destination Folder " +
                    (exists ? " found" : "not found"));

            if (!exists) {
                appendLog("Creating Destination Folder");
                // mkdir creates only the last path segment, so the parent must already exist. Its
                // result replaces exists and gates every later step.
                exists = destinationDirectory.mkdir();
                appendLog("Destination Folder create " +
                        (exists ? " success" : " failed"));
            }

            if (exists) {

                // A fixed file name means each export replaces the previous copy.
                File dstFile = new File(destinationDirectory.getAbsoluteFile() + "/steld.sqlite");
                exists = dstFile.exists();

                appendLog("Destination file: " + dstFile.getAbsolutePath());
                appendLog("Destination file " +
                        (exists ? " found" : "not found"));

                // exists takes delete's result. It is true after a successful delete, which skips
                // createNewFile below and leaves creating the file to the output stream opened in
                // copyFile.
                if (exists) {
                    //Exists, now delete
                    exists = dstFile.delete();
                }

                if (!exists) {
                    appendLog("Creating Destination file");
                    try {
                        // createNewFile returns false if the file is already present. An
                        // IOException leaves exists false, so no copy is attempted.
                        exists = dstFile.createNewFile();
                    } catch (IOException e) {
                        ErrorLogger.logError(e);
                    }
                }

                appendLog("Destination file create " +
                        (exists ? " success" : " failed"));

                if (exists) {
                    try {
                        copyFile(srcFile, dstFile);
                    } catch (IOException e) {
                        ErrorLogger.logError(e);
                        // The partial copy is removed so a truncated file is not left at the
                        // destination.
                        dstFile.delete();
                        appendLog("Export failed");
                    }
                }
            }
        }
    }

    /**
     * Hides the system bars 100 ms after the call.
     */
    public void postHideSystemUi() {
        handler.postDelayed(hideSystemUiTask, 100);
    }

    /**
     * Debounces the hide. Each call cancels a pending scheduleHideTask and posts it again, so the
     * bars hide about 200 ms after the last call: 100 ms here plus 100 ms in postHideSystemUi.
     */
    public void resetHideTimer() {
        handler.removeCallbacks(scheduleHideTask);
        handler.postDelayed(scheduleHideTask, 100);
    }

    /**
     * Declared after the methods but still initialized during construction, before any lifecycle
     * callback can post it.
     */
    private final Runnable scheduleHideTask = () -> postHideSystemUi();

    /**
     * This override and the others that only wrap the superclass call between Entering and Exiting
     * log lines add no behavior of their own.
     */
    @Override
    public void onActivityReenter(int resultCode, Intent data) {
        String str = "onActivityReenter " + resultCode;
        Log.i(EldHelper.logTag, "Trans Entering DebugReportActivity - " + str);
        super.onActivityReenter(resultCode, data);
        Log.i(EldHelper.logTag, "Trans Exiting DebugReportActivity - " + str);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(EldHelper.logTag, "Trans Entering DebugReportActivity - onActivityResult");
        super.onActivityResult(requestCode, resultCode, data);
        Log.i(EldHelper.logTag, "Trans Exiting DebugReportActivity - onActivityResult");
    }

    /*
     * View is attached to we know our view hierarchy is created.
     */
    @Override
    public void onAttachedToWindow() {
        Log.i(EldHelper.logTag, "Trans Entering DebugReportActivity - onAttachedToWindow");
        super.onAttachedToWindow();
        Log.i(EldHelper.logTag, "Trans Exiting DebugReportActivity - onAttachedToWindow");
    }

    @Override
    public void onBackPressed() {
        Log.i(EldHelper.logTag, "Trans Entering DebugReportActivity - onBackPressed");
        // super.onBackPressed is not called, so the helper alone decides what Back does.
        helper.onBackPressed();
        Log.i(EldHelper.logTag, "Trans Exiting DebugReportActivity - onBackPressed");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i(EldHelper.logTag, "Entering DebugReportActivity - onCreate");
        // The layout is inflated before createViews looks up views, and appController is set
        // before anything reads it.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_analysis_data);

        appController = (AppController) getApplication();
        // Registers this screen with the application object; onRestart repeats the call when the
        // screen returns.
        appController.setActivity(this);

        // This local handler is separate from the field and starts the reconnect timer's check one
        // second after creation.
        Handler handler = new Handler();
        Runnable runnable = new Runnable() {
            public void run() {
                appController.getReconnectTimer().startVinCheck();
            }
        };
        handler.postDelayed(runnable, 1000);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        createViews();

        Intent arg = getIntent();
        // Only the exact string yes swaps the drawer menu. The existing items are cleared first so
        // the two menus are not merged.
        if (arg.hasExtra("unidentified") && arg.getStringExtra("unidentified").equals("yes")) {
            NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
            navigationView.getMenu().clear();
            navigationView.inflateMenu(R.menu.activity_unidentified_drawer);
        }
        Log.i(EldHelper.logTag, "Exiting DebugReportActivity - onCreate");
    }

    @Override
    public CharSequence onCreateDescription() {
        Log.i(EldHelper.logTag, "Trans Entering DebugReportActivity - onCreateDescription");
        CharSequence cs = super.onCreateDescription();
        Log.i(EldHelper.logTag, "Trans Exiting DebugReportActivity - onCreateDescription " + cs);
        return cs;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Log.i(EldHelper.logTag, "Trans Entering DebugReportActivity - onCreateOptionsMenu");
        getMenuInflater().inflate(R.menu.menu_dashboard, menu);
        // Hands the menu to appController. The unidentified item is then shown only when the event
        // database reports a match for the arguments below.
        appController.setMenu(menu);

        EventDbHandler eventDbHandler = new EventDbHandler(appController);
        boolean isOnDuty = eventDbHandler.hasMatchingDiagnosticCode(false, "6");
        menu.findItem(R.id.dash_action_unidentified).setVisible(isOnDuty);

        // Both toolbar icons get the disabled tint here whatever their visibility.
        tintMenuIcon(menu.findItem(R.id.dash_action_malfunction), R.color.colorToolbarDisabled);
        tintMenuIcon(menu.findItem(R.id.dash_action_unidentified), R.color.colorToolbarDisabled);
        appController.getConnectionStore().getDutyStatusStore().refreshCounts();
        Log.i(EldHelper.logTag, "Trans Exiting DebugReportActivity - onCreateOptionsMenu");
        return true;
    }

    @Override
    public void onDestroy() {
        Log.i(EldHelper.logTag, "Entering DebugReportActivity - onDestroy");
        super.onDestroy();
        Log.i(EldHelper.logTag, "Exiting DebugReportActivity - onDestroy");
    }

    @Override
    public void onDetachedFromWindow() {
        Log.i(EldHelper.logTag, "Trans Entering DebugReportActivity - onDetachedFromWindow");
        super.onDetachedFromWindow();
        Log.i(EldHelper.logTag, "Trans Exiting DebugReportActivity - onDetachedFromWindow");
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        String str = "onMultiWindowModeChanged " + isInMultiWindowMode;
        Log.i(EldHelper.logTag, "Trans Entering DebugReportActivity - " + str);
        super.onMultiWindowModeChanged(isInMultiWindowMode);
        Log.i(EldHelper.logTag, "Trans Exiting DebugReportActivity - " + str);
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode,
                                         Configuration newConfig) {
        String str = "onMultiWindowModeChanged " + isInMultiWindowMode;
        Log.i(EldHelper.logTag, "Trans Entering DebugReportActivity - " + str);
        super.onMultiWindowModeChanged(isInMultiWindowMode, newConfig);
        Log.i(EldHelper.logTag, "Trans Exiting DebugReportActivity - " + str);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.i(EldHelper.logTag, "Trans Entering DebugReportActivity - onOptionsItemSelected");
        boolean ret = super.onOptionsItemSelected(item);
        Log.i(EldHelper.logTag, "Trans Exiting DebugReportActivity - onOptionsItemSelected");
        return ret;
    }

    @Override
    public void onPause() {
        Log.i(EldHelper.logTag, "Entering DebugReportActivity - onPause");
        super.onPause();
        Log.i(EldHelper.logTag, "Exiting DebugReportActivity - onPause");
    }

    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode) {
        String str = "onPictureInPictureModeChanged " + isInPictureInPictureMode;
        Log.i(EldHelper.logTag, "Trans Entering DebugReportActivity - " + str);
        super.onPictureInPictureModeChanged(isInPictureInPictureMode);
        Log.i(EldHelper.logTag, "Trans Exiting DebugReportActivity - " + str);
    }

    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode,
                                              Configuration newConfig) {
        String str = "onPictureInPictureModeChanged " + isInPictureInPictureMode;
        Log.i(EldHelper.logTag, "Trans Entering DebugReportActivity - " + str);
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig);
        Log.i(EldHelper.logTag, "Trans Exiting DebugReportActivity - " + str);
    }

    /*
     * Called when the activity has instantiated its UI and it is ready to begin.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        // Runs after onCreate, so fullscreenContent already exists when the first hide is
        // scheduled.
        super.onPostCreate(savedInstanceState);
        Log.i(EldHelper.logTag, "Trans Entering DebugReportActivity - onPostCreate");
        resetHideTimer();
        Log.i(EldHelper.logTag, "Trans Exiting DebugReportActivity - onPostCreate");
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Log.i(EldHelper.logTag, "Trans Entering DebugReportActivity - onPrepareOptionsMenu");
        boolean ok = super.onPrepareOptionsMenu(menu);
        Log.i(EldHelper.logTag, "Trans Exiting DebugReportActivity - onPrepareOptionsMenu");
        return ok;
    }

    public void sendSp(View view) {
        uploadSharedPreferences();
    }

    /**
     * Only request code 200 from export is handled. Nothing is exported here; the user is told to
     * tap Export again. An empty result array counts as not granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permission, int[] grantResult) {

        switch (requestCode) {
            case 200:

                if (grantResult.length > 0 && grantResult[0] == PackageManager.PERMISSION_GRANTED)
                    logAdapter.add("Write permission granted. Click 'Export' again");
                else
                    logAdapter.add("Write permission not granted");
                logAdapter.notifyDataSetChanged();

                break;
            default:
                break;
        }
    }

    @Override
    public void onRestart() {
        Log.i(EldHelper.logTag, "Entering DebugReportActivity - onRestart");
        super.onRestart();
        // Re-registers this activity with appController on return from the stopped state, as
        // onCreate does.
        appController.setActivity(this);
        Log.i(EldHelper.logTag, "Exiting DebugReportActivity - onRestart");
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        Log.i(EldHelper.logTag, "Trans Entering DebugReportActivity - onRestoreInstanceState with bundle");
        super.onRestoreInstanceState(savedInstanceState);
        Log.i(EldHelper.logTag, "Trans Exiting DebugReportActivity - onRestoreInstanceState with bundle");
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState,PersistableBundle persistentState) {
        Log.i(EldHelper.logTag, "Trans Entering DebugReportActivity - onRestoreInstanceState with bundle and persistableBundle");
        super.onRestoreInstanceState(savedInstanceState, persistentState);
        Log.i(EldHelper.logTag, "Trans Exiting DebugReportActivity - onRestoreInstanceState with bundle and persistableBundle");
    }

    @Override
    public void onResume() {
        Log.i(EldHelper.logTag, "Entering DebugReportActivity - onCreate");
        super.onResume();
        Log.i(EldHelper.logTag, "Exiting DebugReportActivity - onCreate");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Log.i(EldHelper.logTag, "Trans Entering DebugReportActivity - onSaveInstanceState with bundle");
        super.onSaveInstanceState(outState);
        Log.i(EldHelper.logTag, "Trans Exiting DebugReportActivity - onSaveInstanceState with bundle");
    }

    @Override
    public void onSaveInstanceState(Bundle outState,PersistableBundle outPersistentState) {
        Log.i(EldHelper.logTag, "Trans Entering DebugReportActivity - onSaveInstanceState with bundle and persistableBundle");
        super.onSaveInstanceState(outState, outPersistentState);
        Log.i(EldHelper.logTag, "Trans Exiting DebugReportActivity - onSaveInstanceState with bundle and persistableBundle");
    }

    @Override
    public void onStart() {
        Log.i(EldHelper.logTag, "Entering DebugReportActivity - onCreate");
        super.onStart();
        // On the first start this runs before the one-second delayed call queued in onCreate, so
        // startVinCheck is called twice then.
        appController.getReconnectTimer().startVinCheck();
        Log.i(EldHelper.logTag, "Exiting DebugReportActivity - onCreate");
    }

    @Override
    public void onStop() {
        Log.i(EldHelper.logTag, "Entering DebugReportActivity - onStop");
        super.onStop();
        // Runs after the superclass stop on every stop, including when the screen is only covered.
        appController.getObdSession().onPause();
        Log.i(EldHelper.logTag, "Exiting DebugReportActivity - onStop");
    }

    @Override
    public void onTrimMemory(int level) {
        String str = "onTrimMemory " + level;
        Log.i(EldHelper.logTag, "Trans Entering DebugReportActivity - " + str);
        super.onTrimMemory(level);
        Log.i(EldHelper.logTag, "Trans Exiting DebugReportActivity - " + str);
    }

    @Override
    public void onUserInteraction() {
        Log.i(EldHelper.logTag, "Trans Entering DebugReportActivity - onUserInteraction");
        super.onUserInteraction();
        // Every touch or key press restarts the hide delay, so bars revealed by a swipe hide again
        // about 200 ms after input stops.
        resetHideTimer();
        Log.i(EldHelper.logTag, "Trans Exiting DebugReportActivity - onUserInteraction");
    }

    @Override
    public void onUserLeaveHint() {
        Log.i(EldHelper.logTag, "Trans Entering DebugReportActivity - onUserLeaveHint");
        super.onUserLeaveHint();
        Log.i(EldHelper.logTag, "Trans Exiting DebugReportActivity - onUserLeaveHint");
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        String str = "onWindowFocusChanged " + hasFocus;
        Log.i(EldHelper.logTag, "Trans Entering DebugReportActivity - " + str);
        super.onWindowFocusChanged(hasFocus);
        // Focus gain is the only place the log list gets attached, so log output works only after
        // the window has been focused once.
        if (hasFocus) {
            resetHideTimer();
            setupLogList();
        }
        Log.i(EldHelper.logTag, "Trans Exiting DebugReportActivity - " + str);
    }
}
