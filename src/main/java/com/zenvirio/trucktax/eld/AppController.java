/*
 * Application object of the ELD app that owns the process-wide helpers and drives two loops:
 * background upload of pending records, and the dashboard's OBD connection status. onCreate calls
 * initiateSyncProcess when "tablesAvailable" is stored. A Timer task then runs every 60 s, probes
 * the server with checkInternetConnection and, when an auth token is stored, calls pushAllLogs,
 * where each record kind is counted by a hasNext check and sent by its push method, the two
 * coordinating through a three-state string flag in EldHelper. Connection changes enter through
 * updateSsidStatus, which stores connectionState and, on the UI thread, updates the SSID label and
 * chains follow-ups such as resetWifi, a delayed move from disconnected to connecting, and
 * initializeObdLib. EnvironmentConfig.enableInspectionMenu selects the BLE manager path over the
 * Wi‑Fi ObdController path throughout, and setActivity supplies the activity that the UI updates,
 * the BLE manager and the Wi‑Fi controller read.
 */
package com.zenvirio.trucktax.eld;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.support.multidex.MultiDexApplication;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.android.volley.toolbox.Volley;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.zenvirio.rathbone.eld.R;
import com.zenvirio.trucktax.eld.activity.DashboardActivity;
import com.zenvirio.trucktax.eld.activity.InitialSplash;
import com.zenvirio.trucktax.eld.activity.fragment.HomeFragment;
import com.zenvirio.trucktax.eld.api.DebugApi;
import com.zenvirio.trucktax.eld.api.GetEventGeoLocationApi;
import com.zenvirio.trucktax.eld.api.GpsTrackingApi;
import com.zenvirio.trucktax.eld.api.PushDvirDataApi;
import com.zenvirio.trucktax.eld.api.PushEditEventLogHistoryApi;
import com.zenvirio.trucktax.eld.api.PushEventLogApi;
import com.zenvirio.trucktax.eld.api.PushFuelPurchaseDataApi;
import com.zenvirio.trucktax.eld.api.PushLoadSheetApi;
import com.zenvirio.trucktax.eld.api.RuleApi;
import com.zenvirio.trucktax.eld.api.ViolationApi;
import com.zenvirio.trucktax.eld.database.DebugDbHelper;
import com.zenvirio.trucktax.eld.database.DvirDbHelper;
import com.zenvirio.trucktax.eld.database.EventDbHandler;
import com.zenvirio.trucktax.eld.database.FuelDatabaseHelper;
import com.zenvirio.trucktax.eld.database.GpsTrackingHelper;
import com.zenvirio.trucktax.eld.database.LoadSheetDbHelper;
import com.zenvirio.trucktax.eld.database.PushLogDbHelper;
import com.zenvirio.trucktax.eld.database.RuleMasterDbHelper;
import com.zenvirio.trucktax.eld.database.UserDbHelper;
import com.zenvirio.trucktax.eld.database.ViolationDbHelper;
import com.zenvirio.trucktax.eld.events.DutyStatusEvent;
import com.zenvirio.trucktax.eld.util.AppConstants;
import com.zenvirio.trucktax.eld.util.BleConnectionManager;
import com.zenvirio.trucktax.eld.util.EldHelper;
import com.zenvirio.trucktax.eld.util.EnvironmentConfig;
import com.zenvirio.trucktax.eld.util.ErrorLogger;
import com.zenvirio.trucktax.eld.util.PreferenceStore;
import com.zenvirio.trucktax.eld.dialogs.StatusDialogs;
import com.zenvirio.trucktax.eld.monitor.ObdConnectCounter;
import com.zenvirio.trucktax.eld.monitor.VehicleMonitor;
import com.galrobex.trucktax.obd.ObdController;
import com.galrobex.trucktax.obd.ObdStream;
import com.galrobex.trucktax.obd.location.FusedLocationTracker;
import com.galrobex.trucktax.obd.wifi.WifiActions;
import com.galrobex.trucktax.violation.ViolationController;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * Android creates one Application instance per process, so the lazily built members below act as
 * shared singletons for every activity; several getters hand over whichever activity is current at
 * their first call and keep it afterwards.
 */
public class AppController extends MultiDexApplication implements Response.ErrorListener {

    private final String logTag = AppController.class.getSimpleName();
    private DutyStatusEvent connectionStore;
    private VehicleMonitor reconnectTimer;
    private JSONObject appConfig, cachedRecord;
    private GpsTrackingHelper gpsLogStore;
    /**
     * Rewritten by every checkInternetConnection call to the opposite of its result, so a probe
     * that times out also sets it to true.
     */
    public boolean internetUnavailable = false;

    /**
     * Last state passed to updateSsidStatus, using the codes listed inside that method; resetWifi
     * reads it to decide whether Wi‑Fi is switched back on.
     */
    public int connectionState;
    /**
     * Checked when the device is out of range (state 5): at 5 or more the reconnect view is shown
     * instead of starting the idle timer. It returns to 0 on a connected state (3) and after that
     * view has been shown.
     */
    public int reconnectAttempts = 0;
    private RuleApi pendingQueue;
    private FusedLocationTracker obdSession;
    private ObdConnectCounter dataCache;
    private ViolationController analyticsTracker;
    private EldHelper syncSettings;
    private GpsTrackingApi gpsPusher;
    private DebugApi debugPusher;
    private PreferenceStore preferences;
    private ObdController obdConnection;
    private RequestQueue requestQueue;
    private BleConnectionManager bleObdController;
    /**
     * Replaced rather than reused by initiateSyncProcess; syncTask is the task currently scheduled
     * on it, or null.
     */
    private Timer syncTimer = new Timer();
    private TimerTask syncTask = null;
    /**
     * Set only through setActivity; nothing in this class clears it.
     */
    private AppCompatActivity activity;
    private ViolationApi violationPusher;
    private Handler mainHandler;
    public static JSONObject lastJson;
    public Menu menu;
    public static boolean enabled;
    public static String statusText;

    /**
     * A new task is built each time because a cancelled TimerTask cannot be scheduled again; the
     * previous one is cancelled first so it stops firing.
     */
    private void createSyncTask() {
        if (syncTask != null) {
            syncTask.cancel();
        }
        syncTask = new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer's own thread, so the blocking probe (up to about 4.5 s) does
                // not stall the UI. Its result is only logged; whether anything is pushed depends
                // solely on a stored auth token.
                boolean isInternetAvail = checkInternetConnection();
                Log.d(EldHelper.logTag + " Sync", "Internet Status: " + isInternetAvail);
                if (getPreferences().getString("authToken", null) != null) {
                    pushAllLogs();
                }
            }
        };
    }

    /**
     * Visits each record kind in a fixed order: debug, event log, GPS (only when enableHomeTab is
     * false), violation, DVIR, load sheet, fuel purchase, geolocation, edited event log. Each push
     * method only starts an API call and returns, so uploads of different kinds can be under way
     * at the same time, while a kind whose flag is "false" sends nothing more.
     */
    private void pushAllLogs() {
        Log.i(EldHelper.logTag + " Sync", "Entering AppController - startPushLog");
        boolean isDebugDataAvail = hasNextDebugData();
        Log.d(EldHelper.logTag + " Sync", "Next Debug Data Available: " + isDebugDataAvail);
        if (isDebugDataAvail) {
            if (EldHelper.connectFlag.equals("empty")) {
                EldHelper.connectFlag = "true";
            }
            pushDebugData();
        }
        boolean isEventLogAvail = hasNextEventLog();
        Log.d(EldHelper.logTag + " Sync", "Next Event Log Available: " + isEventLogAvail);
        if (isEventLogAvail) {
            if (EldHelper.timeoutFlag.equals("empty")) {
                EldHelper.timeoutFlag = "true";
                // Also zeroes the send time that enqueueRequest stamps for a "syncEvent" request,
                // whenever the event-log flag starts from "empty".
                EldHelper.resumeTime = 0;
            }
            pushEventLog();
        }
        if (!EnvironmentConfig.enableHomeTab) {
           pushGpsLogIfAvailable();
        }
        boolean isViolationLogAvail = hasNextViolationLog();
        Log.d(EldHelper.logTag + " Sync", "Next Violation Log Available: " + isViolationLogAvail);
        if (isViolationLogAvail) {
            if (EldHelper.syncFlag.equals("empty")) {
                EldHelper.syncFlag = "true";
            }
            pushViolationLog();
        }
        boolean isDvirDataAvail = hasNextDvirData();
        Log.d(EldHelper.logTag + " Sync", "Next Dvir Data Available: " + isDvirDataAvail);
        if (isDvirDataAvail) {
            if (EldHelper.dataFlag.equals("empty")) {
                EldHelper.dataFlag = "true";
            }
            pushDvirData();
        }
        boolean isLoadListAvail = hasNextLoadSheet();
        Log.d(EldHelper.logTag + " Sync", "Next Load List Available: " + isLoadListAvail);
        if (isLoadListAvail) {
            if (EldHelper.alertFlag.equals("empty")) {
                EldHelper.alertFlag = "true";
            }
            pushLoadSheetList();
        }
        boolean isFuelPurchaseAvail = hasNextFuelPurchase();
        Log.d(EldHelper.logTag + " Sync", "Next Fuel Purchase Available: " + isFuelPurchaseAvail);
        if (isFuelPurchaseAvail) {
            if (EldHelper.warnFlag.equals("empty")) {
                EldHelper.warnFlag = "true";
            }
            pushFuelPurchaseData();
        }
        boolean isEventGeoLocationDataAvail = hasNextGeoLocation();
        if (isEventGeoLocationDataAvail) {
            if (EldHelper.apiFlag.equals("empty")) {
                EldHelper.apiFlag = "true";
            }
            pushGeoLocationData();
        }
        boolean isEditedEventLogAvail = hasNextEditedEventLog();
        if (isEditedEventLogAvail) {
            if (EldHelper.dutyFlag.equals("empty")) {
                EldHelper.dutyFlag = "true";
            }
            pushEditedEventLog();
        }
        Log.i(EldHelper.logTag + " Sync", "Exiting AppController - startPushLog");
    }

    /**
     * Tears down the current link: the Wi‑Fi radio is switched off in Wi‑Fi mode, or the BLE
     * manager disconnects when enableInspectionMenu is set. For disconnected (2) and not-in-range
     * (5) it then switches Wi‑Fi back on 5 s later. updateSsidStatus calls it for exactly those
     * two states, after connectionState has been set.
     */
    private void resetWifi() {
        Log.d(EldHelper.logTag, "obdIsStreaming:" + isObdStreaming());
        EnvironmentConfig.enableEldLogging = false;
        if (!EnvironmentConfig.enableInspectionMenu) {
            @SuppressLint("WifiManagerLeak") WifiManager wifiManager = (WifiManager) getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);
            if (wifiManager != null)
                wifiManager.setWifiEnabled(false);
        } else {
            getBleObdController().disconnect();
        }
        // re-enable wifi after a disconnect (2) or when the device was not in range (5)
        if (connectionState == 2 || connectionState == 5) {
            // Wi‑Fi stays off while any stream still runs, and in BLE mode while the BLE manager
            // reports "flashing". Example: BLE mode, state 5, status "flashing" → nothing is
            // posted; BLE mode, state 2, status "" and no stream → Wi‑Fi comes back on after 5 s.
            if (!isObdStreaming() && (!EnvironmentConfig.enableInspectionMenu || !BleConnectionManager.getCurrentStatus().equals("flashing"))) {
                // Posted on the main looper instead of sleeping, because the caller is the
                // UI-thread runnable inside updateSsidStatus.
                getMainHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        WifiManager wifi = (WifiManager) getApplicationContext()
                                .getSystemService(Context.WIFI_SERVICE);
                        if (wifi != null)
                            wifi.setWifiEnabled(true);
                    }
                }, 5000L);
            }
        }
    }

    /**
     * Loaded from the logged-in user record on first use and then cached. A null result is not
     * cached, so later calls query again until a user exists; setAppConfig replaces the cached
     * object, and getCachedRecord reads nothing until this field is non-null.
     */
    public JSONObject getAppConfig() {
        UserDbHelper userDbHelper = new UserDbHelper(this);
        if (appConfig == null) {
            appConfig = userDbHelper.getLoggedInUserJson();
        }
        return appConfig;
    }

    public AppCompatActivity getActivity() {
        return activity;
    }

    /**
     * Built once with the application object, so it outlives every activity.
     */
    public DutyStatusEvent getConnectionStore() {
        if (connectionStore == null) {
            connectionStore = new DutyStatusEvent(this);
        }
        return connectionStore;
    }

    public VehicleMonitor getReconnectTimer() {
        if (reconnectTimer == null)
            reconnectTimer = new VehicleMonitor(this);
        return reconnectTimer;
    }

    /**
     * Created on first use with whatever activity is current at that moment, possibly null; later
     * activity changes do not rebuild it, and start runs once, right after construction.
     */
    public ViolationController getAnalyticsTracker() {
        if (analyticsTracker == null) {
            analyticsTracker = new ViolationController(getActivity(), "truck_tax_eld");
            analyticsTracker.start(this, "truckTaxEld", String.valueOf(26));
        }
        return analyticsTracker;
    }

    /**
     * The old controller gets onClear before the reference is dropped, so the next
     * initializeObdLib in Wi‑Fi mode builds and starts a fresh ObdController.
     */
    public void clearObdConnection() {
        if (obdConnection != null) {
            obdConnection.onClear();
        }
        obdConnection = null;
    }

    /**
     * Like the analytics tracker, bound to the activity current at its first call.
     */
    public ObdConnectCounter getDataCache() {
        if (dataCache == null) {
            dataCache = new ObdConnectCounter(getActivity());
        }
        return dataCache;
    }

    public FusedLocationTracker getObdSession() {
        if (obdSession == null) {
            obdSession = new FusedLocationTracker();
        }
        return obdSession;
    }

    public PreferenceStore getPreferences() {
        if (preferences == null) {
            preferences = new PreferenceStore(this);
        }
        return preferences;
    }

    public EldHelper getSyncSettings() {
        if (syncSettings == null) {
            syncSettings = new EldHelper(this, true);
        }
        return syncSettings;
    }

    /**
     * hasNextGpsLog replaces this field with a new helper on every call, so the instance returned
     * here can change between sync ticks.
     */
    public GpsTrackingHelper getGpsLogStore() {
        if (gpsLogStore == null) {
            gpsLogStore = new GpsTrackingHelper(this);
        }
        return gpsLogStore;
    }

    /**
     * stopObd runs first on the calling thread (in Wi‑Fi mode it sleeps 1 s there); the process is
     * then killed one second later from the main looper, ending everything still running in it.
     */
    public void restartApp() {
        stopObd();
        getMainHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        }, 1000L);
    }

    /**
     * In BLE mode only scanRequested is set on the BLE manager, which exists only once a
     * DashboardActivity has been set. In Wi‑Fi mode the library is stopped, the stream's
     * forceCancel is set, the caller waits 1 s, the VIN check stops and the controller is dropped.
     * Both paths end in updateSsidStatus(2, ""), which, when the dashboard label is on screen,
     * resets the link and one second later starts a new attempt through state 1.
     */
    public void stopObd() {
        if (EnvironmentConfig.enableInspectionMenu) {
            if (getBleObdController() != null) {
                getBleObdController().scanRequested = true;
            }
        } else {
            ObdController.stop();
            ObdStream.forceCancel = true;
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                ErrorLogger.logError(e);
            }
            getReconnectTimer().stopVinCheck();
            clearObdConnection();
        }
        updateSsidStatus(2, "");
    }

    public void loadPreviousRecords() {
        Log.d(EldHelper.logTag, "Getting previous records");
        new JSONObject();
    }

    public RuleApi getPendingQueue() {
        if (pendingQueue == null)
            pendingQueue = new RuleApi();
        return pendingQueue;
    }

    /**
     * True when either transport streams: the Wi‑Fi library's ObdStream or the BLE manager.
     */
    public boolean isObdStreaming() {
        return ObdStream.isRunning() || BleConnectionManager.isStreamStarted();
    }

    /**
     * The current position as far as the app knows it ("latitude"/"longitude"), taken in the order
     * DutyStatusEvent takes it: the OBD stream's while it streams, else the fused provider's fix.
     * Empty when neither is known.
     */
    public JSONObject getCurrentAddress() {
        JSONObject address = new JSONObject();
        try {
            // A coordinate equal to "-" counts as unknown, so even during streaming the fused
            // location fix is used instead; with no fused fix either, the object stays empty.
            if (isObdStreaming() && !ObdStream.getLatitude().equals("-") && !ObdStream.getLongitude().equals("-")) {
                address.put("latitude", ObdStream.getLatitude());
                address.put("longitude", ObdStream.getLongitude());
            } else if (FusedLocationTracker.hasLocation()) {
                address.put("latitude", FusedLocationTracker.getLatitude());
                address.put("longitude", FusedLocationTracker.getLongitude());
            }
        } catch (org.json.JSONException e) {
            ErrorLogger.logError(e);
        }
        return address;
    }

    /**
     * Every delayed step in this class is posted through this handler, so each runs on the UI
     * thread.
     */
    public Handler getMainHandler() {
        if (mainHandler == null)
            mainHandler = new Handler(Looper.getMainLooper());
        return mainHandler;
    }

    /**
     * Null until initializeObdLib runs in Wi‑Fi mode, and again after clearObdConnection.
     */
    public ObdController getObdConnection() {
        return obdConnection;
    }

    /**
     * The state is stored at once on the calling thread, but the label change and every follow-up
     * (resetWifi, reconnect attempts, timers) happen in a UI-thread runnable that is posted only
     * when the current activity shows the SSID label. With no dashboard on screen, the state
     * therefore changes without any reconnect action.
     */
    public void updateSsidStatus(final int state, final String ssidName) {
        Log.i(EldHelper.logTag, "Entering AppController - updateSSIDStatus");
        Log.d(EldHelper.logTag, "Update SSID: " + state + "\t" + ssidName);
        connectionState = state;
        // Goes through the getter, which guarantees reconnectTimer exists before state 5 below
        // reads the field directly.
        getReconnectTimer().engineFlag = false;
        if (getActivity() != null) {
            if (getActivity().findViewById(R.id.dash_driver_SSID_stat) != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String ssid = ssidName;
                        TextView textView = (TextView) getActivity().findViewById(R.id.dash_driver_SSID_stat);
                        // A null name skips every state, including those that never display the
                        // name.
                        if (ssid != null && textView != null) {
                            // Each update starts with no click handler on the label.
                            textView.setOnClickListener(null);
                            // 0 default, 1 connecting, 2 disconnected, 3 connected to ssid, 4 establishing,
                            // 5 not in range, 6 connection disabled, 7 reconnect countdown
                            switch (state) {
                                case 0:
                                    textView.setText(R.string.eld_default_state);
                                    textView.setTextColor(getResources().getColor(R.color.colorValidationText));
                                    break;
                                case 1:
                                    textView.setText(R.string.ssid_connecting);
                                    textView.setTextColor(getResources().getColor(R.color.colorInfoText));
                                    // Only the Wi‑Fi stream is checked here. When it is idle, the
                                    // BLE status is cleared and initializeObdLib runs 300 ms
                                    // later; when it already streams, the method re-enters with
                                    // state 3 and the saved SSID, or " - " when none is stored.
                                    if (!ObdStream.isRunning()) {
                                        getMainHandler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                BleConnectionManager.setStatus("");
                                                initializeObdLib();
                                            }
                                        }, 300L);
                                    } else {
                                        updateSsidStatus(3, getPreferences().getString("ssid", " - "));
                                    }
                                    break;
                                case 5:
                                    textView.setText(R.string.not_in_range);
                                    textView.setTextColor(getResources().getColor(R.color.colorValidationText));
                                    updateVin("");
                                    getPreferences().remove("ssid");
                                    resetWifi();
                                    // From the fifth failed attempt on, the reconnect view appears
                                    // after 5 s and the counter restarts at 0; below 5 the
                                    // monitor's idle timer is started instead.
                                    if (reconnectAttempts >= 5) {
                                        getMainHandler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                activity.findViewById(R.id.dash_con_eld)
                                                        .setVisibility(View.VISIBLE);
                                                reconnectAttempts = 0;
                                            }
                                        }, 5000L);
                                    } else {
                                        reconnectTimer.getIdleTimer().start();
                                    }
                                    break;
                                // Clears the VIN and the saved SSID, resets the link, and
                                // re-enters as state 1 after 1 s, which in turn connects after
                                // another 300 ms when no stream runs: about 1.3 s from disconnect
                                // to a new attempt.
                                case 2:
                                    textView.setText(R.string.disconnected);
                                    textView.setTextColor(getResources().getColor(R.color.colorValidationText));
                                    updateVin("");
                                    getPreferences().remove("ssid");
                                    resetWifi();
                                    getMainHandler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            updateSsidStatus(1, "");
                                        }
                                    }, 1000L);
                                    break;
                                case 4:
                                    // Only replaces the default text, so it never overwrites a
                                    // connected SSID or an error state.
                                    if (textView.getText().equals(getResources().getString(R.string.eld_default_state))) {
                                        textView.setText(R.string.establishing_connection);
                                        textView.setTextColor(getResources().getColor(R.color.colorInfoText));
                                    }
                                    break;
                                case 3:
                                    // Connecting clears reconnectAttempts. The label gets a
                                    // transport prefix unless the name already carries one: "B-"
                                    // in BLE mode, "D-" when eldConnection is "direct", otherwise
                                    // "W-" (also when nothing is stored). Example: Wi‑Fi mode,
                                    // nothing stored, name "TRK7" → "W-TRK7", which is also handed
                                    // to DutyStatusEvent.updateSsid; "D-TRK7" is kept as it is.
                                    reconnectAttempts = 0;
                                    // Skipped when the label already shows exactly this name.
                                    if (!textView.getText().equals(ssid)) {
                                        String connectionType = getPreferences().getString("eldConnection",
                                                "wifi");
                                        String prefix = "";
                                        if (!ssid.startsWith("B-") && !ssid.startsWith("D-") && !ssid.startsWith("W-")) {
                                            if (EnvironmentConfig.enableInspectionMenu)
                                                prefix = "B-";
                                            else if (connectionType.equals("direct"))
                                                prefix = "D-";
                                            else
                                                prefix = "W-";
                                        }
                                        ssid = prefix + ssid + "";
                                        textView.setText(ssid);
                                        textView.setTextColor(getResources().getColor(R.color.colorGreen));
                                        getConnectionStore().updateSsid(ssid);
                                        Log.d(EldHelper.logTag, "SSID set");
                                    }
                                    break;
                                case 6:
                                    textView.setText(getString(R.string.conn_disabled));
                                    textView.setTextColor(getResources().getColor(R.color.colorInfoText));
                                    // The reconnect view is hidden only when the current layout
                                    // contains it.
                                    if (getActivity().findViewById(R.id.dash_con_eld) != null)
                                        getActivity().findViewById(R.id.dash_con_eld).setVisibility(View.GONE);
                                    break;
                                case 7:
                                    // In this state ssidName carries the countdown text rather
                                    // than a network name; for example "10" shows "Reconnecting in
                                    // 10".
                                    textView.setText("Reconnecting in " + ssidName);
                                    textView.setTextColor(getResources().getColor(R.color.colorInfoText));
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                });
            }
        }
        Log.i(EldHelper.logTag, "Exiting AppController - updateSSIDStatus");
    }

    /**
     * Status updates, the BLE manager and the Wi‑Fi OBD controller all read the activity stored
     * here. For any activity other than the splash screen, the location tracker is paused first
     * and then created again against the new activity.
     */
    public void setActivity(AppCompatActivity activity) {
        this.activity = activity;
        if (!(activity instanceof InitialSplash)) {
            getObdSession().onPause();
            getObdSession().onCreate(activity);
        }
    }

    public void setMenu(Menu menu) {
        this.menu = menu;
    }

    @Override
    public void onErrorResponse(VolleyError error) {

    }

    /**
     * Does nothing unless a DashboardActivity is current, not even saving the value. Otherwise the
     * raw value, including status words such as "Disconnected", is stored under "vin" before it is
     * shown on both labels. A value containing "Reconnect" is shown in yellow and ends the method.
     */
    public void updateVin(String vehicleIdNumber) {
        if (getActivity() != null && getActivity() instanceof DashboardActivity) {
            getPreferences().putString("vin", vehicleIdNumber);
            TextView vin = (TextView) getActivity().findViewById(R.id.dash_driver_vin);
            TextView vinExpanded = (TextView) getActivity().findViewById(R.id.dash_driver_vin_expanded);
            if (vehicleIdNumber != null && !vehicleIdNumber.equals("Not Available") && !vehicleIdNumber.equals("ECONNRESET")
                    && !vehicleIdNumber.equals(getString(R.string.conn_disabled))) {
                vehicleIdNumber.length();
            }
            if (vehicleIdNumber != null && vehicleIdNumber.contains("Reconnect")) {
                vin.setText(vehicleIdNumber);
                vinExpanded.setText(vehicleIdNumber);
                vin.setTextColor(getActivity().getResources().getColor(R.color.colorYellow));
                vinExpanded.setTextColor(getActivity().getResources().getColor(R.color.colorYellow));
                return;
            }
            // Matching uses "" + value, trimmed, so null becomes "null" and joins the empty and
            // "Not Available" cases. Example: null or "  " → default VIN text in red, and
            // DutyStatusEvent.unusedText becomes "Not Available".
            switch (("" + vehicleIdNumber).trim()) {
                case "null":
                case "":
                case "Not Available":
                    DutyStatusEvent.unusedText = "Not Available";
                    vin.setText(R.string.default_vin);
                    vinExpanded.setText(R.string.default_vin);
                    vin.setTextColor(getActivity().getResources().getColor(R.color.colorRed));
                    vinExpanded.setTextColor(getActivity().getResources().getColor(R.color.colorRed));
                    break;
                case "ECONNRESET":
                    vin.setText(R.string.unable_to_get_data);
                    vinExpanded.setText(R.string.unable_to_get_data_ext);
                    vin.setTextColor(getActivity().getResources().getColor(R.color.colorRed));
                    vinExpanded.setTextColor(getActivity().getResources().getColor(R.color.colorOrangeDark));
                    // The reset dialog is offered only when the current HomeFragment instance's
                    // isVisible() check passes and showResetEldDialog also agrees.
                    if (getActivity() instanceof DashboardActivity && HomeFragment.getCurrentInstance().isVisible()) {
                        StatusDialogs dialog = HomeFragment.getCurrentInstance().getMalfunctionManager();
                        if (dialog.showResetEldDialog()) {
                            dialog.showDialog(dialog.resetEldDialog);
                        }
                    }
                    break;
                case "Disconnected":
                    vin.setText(R.string.disconnected);
                    vinExpanded.setText(R.string.disconnected_ext);
                    vin.setTextColor(getActivity().getResources().getColor(R.color.colorYellow));
                    vinExpanded.setTextColor(getActivity().getResources().getColor(R.color.colorYellowDark));
                    break;
                case "Conn. Disabled":
                    vin.setText(getString(R.string.conn_disabled));
                    // The value is replaced by the conn_disabled resource string before it goes
                    // into the expanded label.
                    vehicleIdNumber = getString(R.string.conn_disabled);
                    vinExpanded.setText(vehicleIdNumber);
                    vin.setTextColor(getActivity().getResources().getColor(R.color.conn_disabled));
                    vinExpanded.setTextColor(getActivity().getResources().getColor(R.color.conn_disabled_dark));
                    break;
                // Shows the word itself, in the disabled colours.
                case "Missing":
                    vin.setText(vehicleIdNumber);
                    vinExpanded.setText(vehicleIdNumber);
                    vin.setTextColor(getActivity().getResources().getColor(R.color.conn_disabled));
                    vinExpanded.setTextColor(getActivity().getResources().getColor(R.color.conn_disabled_dark));
                    break;
                // Any other value is treated as a VIN: it appears in green and is recorded in
                // DutyStatusEvent.unusedText. Example: "ABC123" → green on both labels.
                default:
                    vinExpanded.setText(vehicleIdNumber);
                    vin.setText(vehicleIdNumber);
                    if (!vin.getText().equals("Not Available")) {
                        DutyStatusEvent.unusedText = vehicleIdNumber;
                    }
                    vin.setTextColor(getResources().getColor(vin.getText().equals("Not Available") ?
                            R.color.colorRed : R.color.colorGreen));
                    vinExpanded.setTextColor(getResources().getColor(vinExpanded.getText().equals("Not Available") ?
                            R.color.colorRed : R.color.colorGreen));
                    break;
            }
        }
    }

    /**
     * Writes through DebugDbHelper, the same helper class whose getRemainingSyncCount decides in
     * hasNextDebugData whether debug data is pushed.
     */
    public void addDebugData(ArrayList<String> records) {
        Log.i(EldHelper.logTag, "Entering AppController-addDebugData");
        DebugDbHelper debugDbHelper = new DebugDbHelper(this);
        debugDbHelper.addDebugData(records);
        Log.i(EldHelper.logTag, "Exiting AppController-addDebugData");
    }

    public void setAppConfig(JSONObject json) {
        this.appConfig = json;
    }

    /**
     * Each request gets its own policy, built from the long policy's timeout and multiplier with
     * zero retries, so a failed request is reported once and not resent by Volley. The tag falls
     * back to EldHelper.logTag when empty, and Volley's cancelAll matches requests by this tag.
     * Always returns true.
     */
    public <T> boolean enqueueRequest(Request<T> request, String Tag) {
        Request<T> req = request;
        // a policy of its own per request: a shared DefaultRetryPolicy doubles its timeout on every failure of any request
        req.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(AppConstants.longRetryPolicy.getCurrentTimeout(), 0, AppConstants.longRetryPolicy.getBackoffMultiplier()));
        req.setTag(TextUtils.isEmpty(Tag) ? EldHelper.logTag : Tag);
        getRequestQueue().add(req);
        // A null Tag throws NullPointerException here; an empty one matches no case. Each "sync"
        // tag stamps its send time into its own EldHelper field, for example "syncDebug" →
        // syncTime and "syncEvent" → resumeTime.
        if (Tag.startsWith("sync")) {
            switch (Tag) {
                case "syncDebug":
                    EldHelper.syncTime = System.currentTimeMillis();
                    break;
                case "syncEvent":
                    EldHelper.resumeTime = System.currentTimeMillis();
                    break;
                case "syncGps":
                    EldHelper.timeoutTime = System.currentTimeMillis();
                    break;
                case "syncViolation":
                    EldHelper.totalTime = System.currentTimeMillis();
                    break;
                case "syncDvir":
                    EldHelper.streamTime = System.currentTimeMillis();
                    break;
                case "syncLoadSheet":
                    EldHelper.warnTime = System.currentTimeMillis();
                    break;
                case "syncFuelPurchase":
                    EldHelper.idleTime = System.currentTimeMillis();
                    break;
                case "syncGetGeoLocation":
                    EldHelper.endTime = System.currentTimeMillis();
                    break;
                case "syncEditedLog":
                    EldHelper.dutyEndTime = System.currentTimeMillis();
                default:
                    break;
            }
        }
        return true;
    }

    /**
     * Loads once: the first call made while appConfig is set stores that index's rule details, and
     * every later call returns the same object whatever index it passes. Before appConfig is set
     * (through getAppConfig or setAppConfig) it returns null without querying, and a null query
     * result is retried on the next call.
     */
    public JSONObject getCachedRecord(String index) {
        RuleMasterDbHelper ruleMasterDbHelper = new RuleMasterDbHelper(this);
        if (cachedRecord == null && appConfig != null) {
            cachedRecord = ruleMasterDbHelper.getRuleDetails(index);
        }
        return cachedRecord;
    }

    /**
     * A cancelled java.util.Timer cannot take new tasks, so the old timer is cancelled and dropped
     * and a new one is created. The task runs at once and then every 60 s. Nothing is scheduled
     * unless enableTrackingPrompt is set. Callers on different threads take turns, so a task is
     * never scheduled twice.
     */
    public synchronized void initiateSyncProcess() {
        Log.i(EldHelper.logTag + " Sync", "Entering AppController - initiateSyncProcess");
        // With enableTrackingPrompt off, any existing timer and task are left exactly as they are.
        if (EnvironmentConfig.enableTrackingPrompt) {
            if (syncTimer != null) {
                if (syncTask != null)
                    syncTask.cancel();
                syncTask = null;
                syncTimer.purge();
                syncTimer.cancel();
                syncTimer = null;
            }
            createSyncTask();
            syncTimer = new Timer();
            syncTimer.schedule(syncTask, 0, 60000L);
        }
        Log.i(EldHelper.logTag, "Exiting AppController - initiateSyncProcess");
    }

    /**
     * Same flow as enqueueRequest, but the timeout and multiplier come from
     * AppConstants.defaultRetryPolicy. checkInternetConnection sends its probe this way, and its
     * "checkInternet" tag stamps no sync time.
     */
    public <T> boolean enqueueDefaultRequest(Request<T> request, String Tag) {
        Request<T> req = request;
        // a policy of its own per request: a shared DefaultRetryPolicy doubles its timeout on every failure of any request
        req.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(AppConstants.defaultRetryPolicy.getCurrentTimeout(), 0, AppConstants.defaultRetryPolicy.getBackoffMultiplier()));
        req.setTag(TextUtils.isEmpty(Tag) ? EldHelper.logTag : Tag);
        getRequestQueue().add(req);
        if (Tag.startsWith("sync")) {
            switch (Tag) {
                case "syncDebug":
                    EldHelper.syncTime = System.currentTimeMillis();
                    break;
                case "syncEvent":
                    EldHelper.resumeTime = System.currentTimeMillis();
                    break;
                case "syncGps":
                    EldHelper.timeoutTime = System.currentTimeMillis();
                    break;
                case "syncViolation":
                    EldHelper.totalTime = System.currentTimeMillis();
                    break;
                case "syncDvir":
                    EldHelper.streamTime = System.currentTimeMillis();
                    break;
                case "syncLoadSheet":
                    EldHelper.warnTime = System.currentTimeMillis();
                    break;
                case "syncFuelPurchase":
                    EldHelper.idleTime = System.currentTimeMillis();
                    break;
                case "syncGetGeoLocation":
                    EldHelper.endTime = System.currentTimeMillis();
                    break;
                case "syncEditedLog":
                    EldHelper.dutyEndTime = System.currentTimeMillis();
                default:
                    break;
            }
        }
        return true;
    }

    /**
     * The check-then-push pair the sync tick uses for the other kinds, here for GPS points;
     * pushAllLogs calls it only when enableHomeTab is false.
     */
    public void pushGpsLogIfAvailable() {
        boolean isGpsLogAvail = hasNextGpsLog();
        if (isGpsLogAvail) {
            if (EldHelper.resumeFlag.equals("empty")) {
                EldHelper.resumeFlag = "true";
            }
            pushGpsLog();
        }
    }

    /**
     * Each hasNext check sets its kind's EldHelper flag to one of three strings: "empty" when
     * nothing is pending, "true" when rows are pending and no send is marked, and it leaves
     * "false" untouched, since the matching push method sets "false" as it starts a send. Example:
     * 3 pending rows and flag "empty" → "true"; pushEventLog then sets "false" and calls
     * PushEventLogApi; later ticks keep "false" and send nothing; once the count reads 0 the flag
     * drops back to "empty".
     */
    public boolean hasNextEventLog() {
        Log.i(EldHelper.logTag + " Sync", "Entering AppController - isNextEventLogAvailable");
        PushLogDbHelper syncDatabaseHelper = new PushLogDbHelper(this);
        long dataCount = syncDatabaseHelper.getRemainingSyncCount();
        boolean isEventLogAvail = dataCount > 0;
        if (!isEventLogAvail) {
            EldHelper.timeoutFlag = "empty";
        } else if (!EldHelper.timeoutFlag.equals("false")) {
            EldHelper.timeoutFlag = "true";
        }
        Log.i(EldHelper.logTag + " Sync", "Exiting AppController - isNextEventLogAvailable");
        return isEventLogAvail;
    }

    /**
     * Same three-state rule as hasNextEventLog, on syncFlag and the violation store's remaining
     * count.
     */
    public boolean hasNextViolationLog() {
        Log.i(EldHelper.logTag + " Sync", "Entering AppController - isNextViolationLogAvailable");
        ViolationDbHelper syncDatabaseHelper = new ViolationDbHelper(this);
        long dataCount = syncDatabaseHelper.getRemainingSyncCount();
        boolean isViolationLogAvail = dataCount > 0;
        if (!isViolationLogAvail) {
            EldHelper.syncFlag = "empty";
        } else if (!EldHelper.syncFlag.equals("false")) {
            EldHelper.syncFlag = "true";
        }
        Log.i(EldHelper.logTag + " Sync", "Exiting AppController - isNextViolationLogAvailable");
        return isViolationLogAvail;
    }

    /**
     * Same three-state rule on resumeFlag, counted with countPending; this check also replaces
     * gpsLogStore with a new helper on every call.
     */
    public boolean hasNextGpsLog() {
        gpsLogStore = new GpsTrackingHelper(this);
        long dataCount = gpsLogStore.countPending();
        boolean isGpsLogAvail = dataCount > 0;
        if (!isGpsLogAvail)
            EldHelper.resumeFlag = "empty";
        else {
            if (EldHelper.resumeFlag.equals("false"))
                return isGpsLogAvail;
            EldHelper.resumeFlag = "true";
        }
        return isGpsLogAvail;
    }

    /**
     * Same three-state rule on connectFlag and the debug store's remaining count.
     */
    public boolean hasNextDebugData() {
        Log.i(EldHelper.logTag + " Sync", "Entering AppController - isNextDebugDataAvailable");
        DebugDbHelper syncDatabaseHelper = new DebugDbHelper(this);
        long dataCount = syncDatabaseHelper.getRemainingSyncCount();
        boolean isDebugDataAvail = dataCount > 0;
        if (!isDebugDataAvail) {
            EldHelper.connectFlag = "empty";
        } else if (!EldHelper.connectFlag.equals("false")) {
            EldHelper.connectFlag = "true";
        }
        Log.i(EldHelper.logTag + " Sync", "Exiting AppController - isNextDebugDataAvailable");
        return isDebugDataAvail;
    }

    /**
     * Same three-state rule on dataFlag and the DVIR store's remaining count.
     */
    public boolean hasNextDvirData() {
        Log.i(EldHelper.logTag + " Sync", "Entering AppController - isNextDebugDataAvailable");
        DvirDbHelper syncDatabaseHelper = new DvirDbHelper(this);
        long dataCount = syncDatabaseHelper.getRemainingSyncCount();
        boolean isDvirDataAvail = dataCount > 0;
        if (!isDvirDataAvail) {
            EldHelper.dataFlag = "empty";
        } else if (!EldHelper.dataFlag.equals("false")) {
            EldHelper.dataFlag = "true";
        }
        Log.i(EldHelper.logTag + " Sync", "Exiting AppController - isNextDebugDataAvailable");
        return isDvirDataAvail;
    }

    /**
     * Same three-state rule on alertFlag and the load sheet store's remaining count.
     */
    public boolean hasNextLoadSheet() {
        Log.i(EldHelper.logTag + " Sync", "Entering AppController - isNextLoadSheetListAvailable");
        LoadSheetDbHelper syncDatabaseHelper = new LoadSheetDbHelper(this);
        long dataCount = syncDatabaseHelper.getRemainingSyncCount();
        boolean isLoadSheetListAvail = dataCount > 0;
        if (!isLoadSheetListAvail) {
            EldHelper.alertFlag = "empty";
        } else if (!EldHelper.alertFlag.equals("false")) {
            EldHelper.alertFlag = "true";
        }
        Log.i(EldHelper.logTag + " Sync", "Exiting AppController - isNextLoadSheetListAvailable");
        return isLoadSheetListAvail;
    }

    /**
     * Same three-state rule on warnFlag and the fuel purchase store's remaining count.
     */
    public boolean hasNextFuelPurchase() {
        Log.i(EldHelper.logTag + " Sync", "Entering AppController - isNextFuelPurchaseDataAvailable");
        FuelDatabaseHelper syncDatabaseHelper = new FuelDatabaseHelper(this);
        long dataCount = syncDatabaseHelper.getRemainingSyncCount();
        boolean isFuelPurchaseAvail = dataCount > 0;
        if (!isFuelPurchaseAvail) {
            EldHelper.warnFlag = "empty";
        } else if (!EldHelper.warnFlag.equals("false")) {
            EldHelper.warnFlag = "true";
        }
        Log.i(EldHelper.logTag + " Sync", "Exiting AppController - isNextFuelPurchaseDataAvailable");
        return isFuelPurchaseAvail;
    }

    /**
     * Same three-state rule on apiFlag, but counted with getRemainingGeoLocationCount from the
     * same helper class hasNextEventLog uses.
     */
    public boolean hasNextGeoLocation() {
        Log.i(EldHelper.logTag + " Sync", "Entering AppController - isNextGeoLocationLogAvailable");
        PushLogDbHelper syncDatabaseHelper = new PushLogDbHelper(this);
        long dataCount = syncDatabaseHelper.getRemainingGeoLocationCount();
        boolean isGeoLocationAvail = dataCount > 0;
        if (!isGeoLocationAvail) {
            EldHelper.apiFlag = "empty";
        } else if (!EldHelper.apiFlag.equals("false")) {
            EldHelper.apiFlag = "true";
        }
        Log.i(EldHelper.logTag + " Sync", "Exiting AppController - isNextGeoLocationLogAvailable");
        return isGeoLocationAvail;
    }

    /**
     * Same three-state rule on dutyFlag and EventDbHandler's remaining count.
     */
    public boolean hasNextEditedEventLog() {
        Log.i(EldHelper.logTag + " Sync", "Entering AppController - isNextEditedEventLogAvailable");
        EventDbHandler syncDatabaseHelper = new EventDbHandler(this);
        long dataCount = syncDatabaseHelper.getRemainingSyncCount();
        boolean isEditedEventLogAvail = dataCount > 0;
        if (!isEditedEventLogAvail) {
            EldHelper.dutyFlag = "empty";
        } else if (!EldHelper.dutyFlag.equals("false")) {
            EldHelper.dutyFlag = "true";
        }
        Log.i(EldHelper.logTag + " Sync", "Exiting AppController - isNextEditedEventLogAvailable");
        return isEditedEventLogAvail;
    }

    /**
     * Same flow as pushEventLog, on dutyFlag, with a new PushEditEventLogHistoryApi for each send.
     */
    public void pushEditedEventLog() {
        Log.i(EldHelper.logTag + " Sync", "Entering AppController - getNextEditedEventLog");
        Log.d(EldHelper.logTag + " Sync", "Push status: " + EldHelper.dutyFlag);
        if (EldHelper.dutyFlag.equals("true")) {
            Log.i(EldHelper.logTag + " Sync", "get edited event log start");
            EldHelper.dutyFlag = "false";
            new PushEditEventLogHistoryApi(this).syncEditedLog();
        } else if (EldHelper.dutyFlag.equals("empty")) {
            Log.i(EldHelper.logTag, "get edited event log Sync complete");
        }
        Log.i(EldHelper.logTag, "Exiting AppController - getNextEditedEventLog");
    }

    /**
     * Same flow as pushEventLog, on apiFlag, with a new GetEventGeoLocationApi for each send.
     */
    public void pushGeoLocationData() {
        Log.i(EldHelper.logTag + " Sync", "Entering AppController - getNextGeoLocationData");
        Log.d(EldHelper.logTag + " Sync", "Push status: " + EldHelper.apiFlag);
        if (EldHelper.apiFlag.equals("true")) {
            Log.i(EldHelper.logTag + " Sync", "get geo location data start");
            EldHelper.apiFlag = "false";
            new GetEventGeoLocationApi(this).syncGetGeoLocation();
        } else if (EldHelper.apiFlag.equals("empty")) {
            Log.i(EldHelper.logTag, "get geo location data Sync complete");
        }
        Log.i(EldHelper.logTag, "Exiting AppController - getNextGeoLocationData");
    }

    /**
     * Same flow as pushEventLog, on warnFlag, with a new PushFuelPurchaseDataApi for each send.
     */
    public void pushFuelPurchaseData() {
        Log.i(EldHelper.logTag + " Sync", "Entering AppController - pushNextFuelPurchaseData");
        Log.d(EldHelper.logTag + " Sync", "Push status: " + EldHelper.warnFlag);
        if (EldHelper.warnFlag.equals("true")) {
            Log.i(EldHelper.logTag + " Sync", "push fuel purchase data start");
            EldHelper.warnFlag = "false";
            new PushFuelPurchaseDataApi(this).syncFuelPurchase();
        } else if (EldHelper.warnFlag.equals("empty")) {
            Log.i(EldHelper.logTag, "fuel purchase data Sync complete");
        }
        Log.i(EldHelper.logTag, "Exiting AppController - pushNextFuelPurchaseData");
    }

    /**
     * The sync timer starts at process start only when "tablesAvailable" has been stored;
     * otherwise no sync runs until initiateSyncProcess is called.
     */
    @Override
    public void onCreate() {
        Log.i(EldHelper.logTag, "EnteringAppController - onCreate");
        super.onCreate();
        String tableUpdateFlag = getPreferences().getString("tablesAvailable", null);
        if (tableUpdateFlag != null) {
            initiateSyncProcess();
        }
        Log.i(EldHelper.logTag, "Exiting AppController - onCreate");
    }

    /**
     * Same flow as pushEventLog, on alertFlag, with a new PushLoadSheetApi for each send.
     */
    public void pushLoadSheetList() {
        Log.i(EldHelper.logTag + " Sync", "Entering AppController - pushNextLoadSheetList");
        Log.d(EldHelper.logTag + " Sync", "Push status: " + EldHelper.alertFlag);
        if (EldHelper.alertFlag.equals("true")) {
            Log.i(EldHelper.logTag + " Sync", "push load sheet data start");
            EldHelper.alertFlag = "false";
            new PushLoadSheetApi(this).syncLoadSheet();
        } else if (EldHelper.alertFlag.equals("empty")) {
            Log.i(EldHelper.logTag, "load sheet data Sync complete");
        }
        Log.i(EldHelper.logTag, "Exiting AppController - pushNextLoadSheetList");
    }

    /**
     * Same flow as pushEventLog, on dataFlag, with a new PushDvirDataApi for each send.
     */
    public void pushDvirData() {
        Log.i(EldHelper.logTag + " Sync", "Entering AppController - pushNextDvirData");
        Log.d(EldHelper.logTag + " Sync", "Push status: " + EldHelper.dataFlag);
        if (EldHelper.dataFlag.equals("true")) {
            Log.i(EldHelper.logTag + " Sync", "push dvir data start");
            EldHelper.dataFlag = "false";
            new PushDvirDataApi(this).syncDvir();
        } else if (EldHelper.dataFlag.equals("empty")) {
            Log.i(EldHelper.logTag, "Dvir data Sync complete");
        }
        Log.i(EldHelper.logTag, "Exiting AppController - pushNextDvirData");
    }

    /**
     * Starts a send only from "true", setting "false" before the API call so later ticks see the
     * send as started; "empty" only logs, and "false" does nothing. The API call is started here
     * and its outcome is not awaited.
     */
    public void pushEventLog() {
        Log.i(EldHelper.logTag + " Sync", "Entering AppController - pushNextEventLog");
        Log.d(EldHelper.logTag + " Sync", "Push status: " + EldHelper.timeoutFlag);
        if (EldHelper.timeoutFlag.equals("true")) {
            Log.i(EldHelper.logTag + " Sync", "push event log start");
            EldHelper.timeoutFlag = "false";
            new PushEventLogApi(this).sendLog();
        } else if (EldHelper.timeoutFlag.equals("empty")) {
            Log.i(EldHelper.logTag, "Event Log Sync complete");
        }
        Log.i(EldHelper.logTag, "Exiting AppController - pushNextEventLog");
    }

    /**
     * Same flow as pushEventLog, on syncFlag, but one ViolationApi is kept and reused across
     * ticks.
     */
    public void pushViolationLog() {
        Log.i(EldHelper.logTag + " Sync", "Entering AppController - pushNextViolationLog");
        Log.d(EldHelper.logTag + " Sync", "Push status: " + EldHelper.syncFlag);
        if (EldHelper.syncFlag.equals("true")) {
            Log.i(EldHelper.logTag + " Sync", "push violation log start");
            EldHelper.syncFlag = "false";
            if (violationPusher == null) {
                violationPusher = new ViolationApi(this);
            }
            violationPusher.sendLog();
        } else if (EldHelper.syncFlag.equals("empty")) {
            Log.i(EldHelper.logTag, "Debug data Sync complete");
        }
        Log.i(EldHelper.logTag, "Exiting AppController - pushNextViolationLog");
    }

    /**
     * Same flow as pushEventLog, on resumeFlag, reusing one GpsTrackingApi across ticks.
     */
    public void pushGpsLog() {
        if (EldHelper.resumeFlag.equals("true")) {
            EldHelper.resumeFlag = "false";
            if (gpsPusher == null) {
                gpsPusher = new GpsTrackingApi(this);
            }
            gpsPusher.sendGpsLog();
        } else if (EldHelper.resumeFlag.equals("empty")) {
            Log.i(EldHelper.logTag, " GPS Log Sync complete");
        }
    }

    /**
     * Same flow as pushEventLog, on connectFlag, reusing one DebugApi across ticks.
     */
    public void pushDebugData() {
        Log.i(EldHelper.logTag + " Sync", "Entering AppController - pushNextDebugData");
        Log.d(EldHelper.logTag + " Sync", "Push status: " + EldHelper.connectFlag);
        if (EldHelper.connectFlag.equals("true")) {
            Log.i(EldHelper.logTag + " Sync", "push debug data start");
            EldHelper.connectFlag = "false";
            if (debugPusher == null) {
                debugPusher = new DebugApi(this);
            }
            debugPusher.sendDebugLog();
        } else if (EldHelper.connectFlag.equals("empty")) {
            Log.i(EldHelper.logTag, "Debug data Sync complete");
        }
        Log.i(EldHelper.logTag, "Exiting AppController - pushNextDebugData");
    }

    /**
     * Built with the application context, so the queue is not tied to any activity; both enqueue
     * methods add to this one queue.
     */
    public RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        return requestQueue;
    }

    public int getConnectionState() {
        return connectionState;
    }

    /**
     * Blocking probe: sends a GET to the server's getLatestPlayStoreInfo endpoint and polls for
     * the reply every 500 ms. It returns true only for a successful reply inside the waiting
     * window; a late reply, an error reply or an exception gives false. Volley delivers its
     * callbacks on the main thread by default, so this has to run off that thread, as the timer
     * task does.
     */
    public boolean checkInternetConnection() {
        Log.i(EldHelper.logTag + " Sync", "Entering AppController - checkInternetConnection");
        try {
            // status[0]: response arrived, status[1]: request succeeded
            final AtomicBoolean[] status = {new AtomicBoolean(false), new AtomicBoolean(false)};

            Request<String> internetConnCheck = new StringRequest(Request.Method.GET, EnvironmentConfig.baseUrl + "getLatestPlayStoreInfo", new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    status[1].set(true);
                    status[0].set(true);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    status[1].set(false);
                    status[0].set(true);
                }
            });

            enqueueDefaultRequest(internetConnCheck, "checkInternet");
            Log.d(EldHelper.logTag, "waiting response");
            int count = 0;
            // ++count runs before the comparison, so the loop sleeps for count 1 to 9 and stops on
            // reaching 10: at most nine sleeps, 4.5 s in total.
            while (!status[0].get() && ++count < 10) {
                Log.d(EldHelper.logTag, "Fetching response");
                Thread.sleep(500);
            }
            Log.d(EldHelper.logTag, "Fetched response " + status[1].get());
            internetUnavailable = !status[1].get();
            return status[1].get();
        } catch (Exception e) {
            ErrorLogger.logError(e);
            Log.i(EldHelper.logTag + " Sync", "Exiting AppController - checkInternetConnection from error");
            return false;
        }
    }

    /**
     * Created only while the current activity is a DashboardActivity, so it returns null until
     * then; once created it keeps that first activity.
     */
    public BleConnectionManager getBleObdController() {
        if (bleObdController == null && getActivity() instanceof DashboardActivity)
            bleObdController = new BleConnectionManager(this, (DashboardActivity) activity);
        return bleObdController;
    }

    /**
     * In BLE mode, marks the manager "initialized", adds a timestamped line to its log adapter and
     * connects; this needs a DashboardActivity to have been set, since the manager is not built
     * otherwise. In Wi‑Fi mode an ObdController is built and started with the current activity,
     * which must not be null, only when none exists (again after clearObdConnection); onResume
     * runs on every call with the connect layout, and its exceptions are logged, not thrown.
     */
    public void initializeObdLib() {
        Log.i(EldHelper.logTag, "Entering AppController - initializeObdLib");
        if (EnvironmentConfig.enableInspectionMenu) {
            getBleObdController();
            BleConnectionManager.setStatus("initialized");
            BleConnectionManager.logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": BLE initialize OBD Connection");
            getBleObdController().connect();
        } else {
            if (obdConnection == null) {
                Log.d(EldHelper.logTag, "Activity: " + getActivity().getLocalClassName());
                obdConnection = new ObdController(getActivity(), "truck_tax_eld");
                obdConnection.onStart();
            }
            WifiActions.setStatus("initialize");
            try {
                obdConnection.onResume(R.id.layout_obd_connect);
            } catch (Exception e) {
                ErrorLogger.logError(e);
            }
        }
        Log.i(EldHelper.logTag, "Exiting AppController - initializeObdLib");
    }
}
