package com.zenvirio.trucktax.eld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.galrobex.trucktax.obd.ObdStream;
import com.galrobex.trucktax.obd.activity.ConfigScreen;
import com.zenvirio.rathbone.eld.R;
import com.galrobex.trucktax.obd.constants.AppConfig;
import com.galrobex.trucktax.obd.wifi.WifiActions;
import com.zenvirio.stubs.device.BleEldDevice;
import com.zenvirio.stubs.device.DeviceStandIns;
import com.zenvirio.stubs.device.Truck;
import com.zenvirio.stubs.device.UpdateHostStub;
import com.zenvirio.stubs.device.WifiObdUnit;
import com.zenvirio.stubs.server.EldServerStub;
import com.zenvirio.trucktax.eld.activity.dialog.DutyStatusChangeDialog;
import com.zenvirio.trucktax.eld.dutystatus.DosTouchListener;
import com.zenvirio.trucktax.eld.monitor.ObdConnectCounter;
import com.zenvirio.trucktax.eld.util.EnvironmentConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * The vehicle-device jobs through the app, from its start, with the device stand-ins (stubs/server,
 * package com.zenvirio.stubs.device) and the backend stand-in.
 */
@RunWith(AppRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // the Wi-Fi flows' background tasks outlive a test: they run last, the flash last of all
public class DeviceJobsTest {
    private static final String ADDRESS = "00:1E:C0:4A:7B:21";
    private UpdateHostStub updateHost;
    private BleEldDevice ble;
    private final Truck truck = new Truck();

    @Before
    public void setUp() throws Exception {
        AppRunner.server.reset();
        updateHost = UpdateHostStub.start();
        System.setProperty("eld.updateHost", updateHost.url());
        DeviceStandIns.allowPermissions(AppDriver.app());
        // app statics as a new process (off duty, BLE mode) starts with; the sandbox keeps them between tests
        AppDriver.newProcess();
        ObdStream.getData().clear();
        ObdStream.forceCancel = false;
        setStatic(ObdStream.class, "running", false);
        ObdConnectCounter.idleFlag = false;
        ObdConnectCounter.idleTimerEnabled = true;
        setStatic(WifiActions.class, "status", "");
        DosTouchListener.dutyMode = 0;
        DosTouchListener.selectedDutyIndex = 0;
        EnvironmentConfig.enableInspectionMenu = true;
    }

    @After
    public void tearDown() throws Exception {
        // the OBD controller ends its link (the app's timers end with the test: AppRunner)
        AppController app = (AppController) AppDriver.app();
        if (app.getObdConnection() != null) {
            app.getObdConnection().proceedToNext();
        }
        if (ble != null) {
            ble.powerOff();
        }
        updateHost.stop();
        System.clearProperty("eld.updateHost");
        // the Wi-Fi fallback switches the app's link mode; the next test starts in the build's BLE mode
        EnvironmentConfig.enableInspectionMenu = true;
    }

    /** The BLE device on the truck (its VIN set), the driver logged in and connected: the dashboard shows the device's stream. */
    private AppDriver streamingFromBle() {
        truck.vin = "1FUJGLDR9CLBP8834";
        ble = new BleEldDevice(String.valueOf(AppConfig.ssidPrefix), ADDRESS, 74, truck).powerOn(AppDriver.app());
        AppDriver d = loginAndConnect();
        assertTrue(d.screen(), d.waitFor("B-001EC04A7B21", 20000));
        return d;
    }

    private AppDriver loginAndConnect() {
        return loginAndConnect(null);
    }

    /** Logs in and taps Connect; link is the "eldConnection" type stored after the splash (which clears it), or null for the app's own analysis. */
    private AppDriver loginAndConnect(String link) {
        AppDriver d = new AppDriver().start();
        assertTrue(d.screen(), d.waitFor("Forgot password?", 15000));
        if (link != null) {
            AppDriver.app().getSharedPreferences("truck_tax_eld", Context.MODE_PRIVATE).edit().putString("eldConnection", link).commit();
        }
        d.type("login_id", "jsmith").type("login_password", "Truck2024").click("login_login");
        assertTrue(d.waitFor("Connect to ELD", 20000));
        d.click("dash_con_eld");
        return d;
    }

    /** The Wi-Fi OBD unit on, its network seen by the phone, Bluetooth on (with no BLE device in range). */
    private WifiObdUnit wifiUnitInRange() {
        WifiObdUnit unit = WifiObdUnit.start(AppConfig.ssidPrefix + " 4A7B21", 74, truck);
        shadowOf(((BluetoothManager) AppDriver.app().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
        return unit.joinPhone(AppDriver.app());
    }

    /** The unit goes away: the stream stops and the device settings point at this machine's defaults again. */
    private static void leave(WifiObdUnit unit) {
        unit.stop();
        ObdStream.forceCancel = true;
        System.setProperty("eld.deviceHost", "127.0.0.1");
        System.clearProperty("eld.telnetPort");
        System.clearProperty("eld.webPort");
    }

    private static String text(AppDriver d, String id) {
        return ((TextView) d.view(id)).getText().toString();
    }

    /** The dashboard's connect finds the device, the stream reaches the dashboard, the VIN chooser sets the device's VIN. */
    @Test
    public void bleConnectStreamsToDashboardAndSetsVin() {
        ble = new BleEldDevice(String.valueOf(AppConfig.ssidPrefix), ADDRESS, 74, truck).powerOn(AppDriver.app());
        AppDriver d = loginAndConnect();
        assertTrue(d.screen(), d.waitFor("VIN Number", 20000));
        d.item("truck_plate_number_list", 0);
        for (int spent = 0; spent < 20000 && !ble.commands.contains("S,1FUJGLDR9CLBP8834"); spent += 250) {
            d.waitMs(250);
        }
        assertTrue(ble.commands.toString(), ble.commands.contains("S,1FUJGLDR9CLBP8834"));
        truck.speedKmh = 80;
        d.waitMs(3000);
        assertTrue(d.screen(), d.waitFor("B-001EC04A7B21", 5000));
        for (int spent = 0; spent < 20000 && !"49.71".equals(text(d, "stream_speed")); spent += 250) {
            d.waitMs(250); // the stream's next frame after the speed change
        }
        assertEquals("1FUJGLDR9CLBP8834", text(d, "stream_vin"));
        assertEquals("1", text(d, "stream_eng_stat"));
        assertEquals("49.71", text(d, "stream_speed"));
        assertTrue(text(d, "stream_odometer"), text(d, "stream_odometer").startsWith("11330"));
        assertEquals("74", text(d, "stream_version"));
    }

    /** Motion on the stream records driving by itself; a stop runs the idle countdown and records on duty. */
    @Test
    public void motionRecordsDrivingAndIdleStopRecordsOnDuty() {
        AppDriver d = streamingFromBle();
        d.waitMs(2000);
        truck.speedKmh = 70;
        Map<String, Object> driving = waitForEvent(d, "1/3/1");
        assertEquals("1FUJGLDR9CLBP8834 70.0", driving.get("vin") + " " + driving.get("engineSpeed"));
        // the device's engine hours (5120.25 at the start) and, since power-up, distance and hours well under one
        assertTrue(driving.toString(), String.valueOf(driving.get("engineHours")).startsWith("5120.")
                && Double.parseDouble(String.valueOf(driving.get("accumEngineHours"))) < 1
                && Double.parseDouble(String.valueOf(driving.get("accumEngineMiles"))) < 1);
        truck.speedKmh = 0;
        d.waitMs(5000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(6));
        d.idle();
        assertTrue(d.current().getClass().getName(), d.current() instanceof DutyStatusChangeDialog);
        d.click("dialog_auto_dos_change_change");
        Map<String, Object> onDuty = waitForEvent(d, "1/4/1");
        assertEquals("1FUJGLDR9CLBP8834 0.0", onDuty.get("vin") + " " + onDuty.get("engineSpeed"));
    }

    /** Engine state on the stream: the first reading with the engine on records a power-up, the engine off a shutdown. */
    @Test
    public void engineOnAndOffRecordPowerEvents() {
        AppDriver d = streamingFromBle();
        assertNotNull(waitForEvent(d, "6/1/1"));
        assertTrue(AppRunner.server.stored(EldServerStub.EVENTS).stream().noneMatch(e -> "6".equals(String.valueOf(e.get("eventType")))
                && "3".equals(String.valueOf(e.get("eventCode")))));
        truck.engineOn = false;
        assertNotNull(waitForEvent(d, "6/3/1"));
    }

    /** The first event of this type/code/origin the server received, waiting up to 20 s. */
    private static Map<String, Object> waitForEvent(AppDriver d, String kind) {
        for (int i = 0; i < 200; i++) {
            for (Map<String, Object> e : AppRunner.server.stored(EldServerStub.EVENTS)) {
                if (kind.equals(e.get("eventType") + "/" + e.get("eventCode") + "/" + e.get("recordOrigin"))) {
                    return e;
                }
            }
            d.waitMs(100);
        }
        return null;
    }

    /**
     * With no BLE device in range the app turns to the Wi-Fi OBD unit: ObdController finds
     * the phone on the unit's network and streams from it; the stream reaches the dashboard and the
     * VIN the driver chose goes to the unit. The link type is the one ObdAnalysisTask stores for a
     * phone that reaches the unit only through the Wi-Fi network ("wifi"); set here after launch,
     * since InitialSplash clears it and the analysis of a unit that answers on its access point
     * picks Wi-Fi Direct (the next test).
     */
    @Test
    public void wifiControllerConnectsAndStreams() {
        WifiObdUnit unit = wifiUnitInRange();
        try {
            AppDriver d = loginAndConnect("wifi");
            assertTrue(d.screen(), d.waitFor("VIN Number", 60000));
            d.item("truck_plate_number_list", 1);
            d.waitMs(8000);
            assertTrue(d.screen(), d.waitFor("W-", 5000));
            for (int spent = 0; spent < 20000 && !("3AKJHHDR7JSJM1456".equals(truck.vin) && unit.received.contains("SETVIN,3AKJHHDR7JSJM1456")
                    && "3AKJHHDR7JSJM1456".equals(text(d, "stream_vin"))); spent += 250) {
                d.waitMs(250);
            }
            assertEquals("3AKJHHDR7JSJM1456", truck.vin);
            assertTrue(unit.received.toString(), unit.received.contains("SETVIN,3AKJHHDR7JSJM1456"));
            assertEquals("3AKJHHDR7JSJM1456", text(d, "stream_vin"));
            assertEquals(74L, AppDriver.app().getSharedPreferences("truck_tax_eld", Context.MODE_PRIVATE).getLong("firmwareVersion", 0));
        } finally {
            leave(unit);
        }
    }

    /**
     * The Wi-Fi link as the app chooses it: the unit answers on its access point, so the analysis picks Wi-Fi
     * Direct; the phone makes a group, sends its name to the unit (SETUP), finds the unit's address
     * in the group through its ARP table and streams from it.
     */
    @Test
    public void wifiDirectLinkStreamsFromPeer() {
        WifiObdUnit unit = wifiUnitInRange();
        try {
            AppDriver d = loginAndConnect();
            assertTrue(d.screen(), d.waitFor("VIN Number", 60000));
            d.item("truck_plate_number_list", 1);
            assertTrue(d.screen(), d.waitFor("D-", 20000));
            for (int spent = 0; spent < 20000 && !"3AKJHHDR7JSJM1456".equals(text(d, "stream_vin")); spent += 250) {
                d.waitMs(250);
            }
            assertEquals("3AKJHHDR7JSJM1456", text(d, "stream_vin"));
            assertEquals("direct", AppDriver.app().getSharedPreferences("truck_tax_eld", Context.MODE_PRIVATE).getString("eldConnection", null));
            assertTrue(unit.received.toString(), unit.p2pName != null && unit.p2pName.startsWith("DIRECT-"));
        } finally {
            leave(unit);
        }
    }

    /** Wi-Fi firmware: a newer firmware announced at login is downloaded from the update host and flashed onto the unit through its web page. */
    @Test
    public void wifiFirmwareUpdateFlashesNewerVersion() {
        byte[] user1 = UpdateHostStub.image(75, 1024);
        DeviceStandIns.offerRelease(updateHost, AppRunner.server, 75);
        AppConfig.downloadApiUrl = updateHost.url() + "/appDownload/";
        WifiObdUnit unit = wifiUnitInRange();
        try {
            AppDriver d = loginAndConnect("wifi");
            for (int i = 0; i < 60 && unit.uploads.isEmpty(); i++) {
                d.waitMs(1000);
            }
            assertEquals(1, unit.uploads.size());
            assertTrue(Arrays.equals(user1, unit.uploads.get(0)));
            assertEquals(75, unit.firmwareVersion);
        } finally {
            leave(unit);
        }
    }

    /** The debug report shows the live stream; its Debug request makes the device dump, which is uploaded; Send stores the report on the server. */
    @Test
    public void debugReportShowsStreamAndSendsDeviceDump() {
        AppDriver d = streamingFromBle();
        d.waitMs(12000);
        int dumps = updateHost.debugUploads.size();
        d.nav("nav_debug_report");
        assertTrue(d.screen(), d.waitFor("Data: 1,1FUJGLDR9CLBP8834,", 5000));
        d.tap("Debug");
        d.waitMs(14000);
        for (int spent = 0; spent < 20000 && updateHost.debugUploads.size() < dumps + 1; spent += 250) {
            d.waitMs(250);
        }
        assertEquals(dumps + 1, updateHost.debugUploads.size());
        Map<String, String> dump = updateHost.debugUploads.get(dumps);
        assertEquals("001EC04A7B21", dump.get("source"));
        assertTrue(dump.get("data"), dump.get("data").contains("vin=1FUJGLDR9CLBP8834") && dump.get("data").contains("DEBUG: output completed"));
        d.tap("Send");
        d.waitMs(2000);
        for (int spent = 0; spent < 20000 && !AppRunner.server.stored(EldServerStub.DEBUG_DATA).stream()
                .anyMatch(r -> String.valueOf(r.get("debugText")).contains("Debug Requested")); spent += 250) {
            d.waitMs(250);
        }
        List<Map<String, Object>> reports = AppRunner.server.stored(EldServerStub.DEBUG_DATA);
        String report = String.valueOf(reports.get(reports.size() - 1).get("debugText"));
        assertTrue(report, report.contains("Debug Requested") && report.contains("Data: 1,1FUJGLDR9CLBP8834,"));
        d.tap("Stop");
    }

    /** BLE firmware: About's update downloads the newer image from the update host and sends every frame, resending from the block the device reports bad. */
    @Test
    public void bleFirmwareUpdateSendsEveryFrame() throws Exception {
        byte[] image = UpdateHostStub.image(75, 1000);
        updateHost.release(75, image);
        AppDriver d = streamingFromBle();
        ble.corruptBlockOnce = 20;
        d.nav("nav_about").waitMs(1500);
        assertTrue(d.view("update_firmware_img").isShown());
        d.click("update_firmware");
        // whole 16-byte blocks: the last one holds the image's last 8 bytes and then zeros
        byte[] blocks = Arrays.copyOf(image, 1008);
        // the app waits 3 s after the download and 10 s after the device is ready before the frames
        for (int spent = 0; spent < 60000 && !Arrays.equals(blocks, ble.installedImage()); spent += 250) {
            d.waitMs(250);
        }
        assertTrue(d.screen(), Arrays.equals(blocks, ble.installedImage()));
        assertEquals(1008 / 16 + 1, ble.framesReceived);
        // the device restarts into it while the app counts down 180 s (dropping the link at 90); then OK restarts the app
        assertTrue(d.screen(), d.waitFor("BLE Flash Success", 200000));
        d.click("ble_flash_success_ok").waitMs(1500);
        assertTrue(org.robolectric.shadows.ShadowProcess.wasKilled(android.os.Process.myPid()));
        d.restart();
        assertTrue(d.screen(), d.waitFor("Connect to ELD", 20000));
        d.click("dash_con_eld");
        assertTrue(d.screen(), d.waitFor("B-001EC04A7B21", 20000));
        for (int spent = 0; spent < 20000 && !"75".equals(text(d, "stream_version")); spent += 250) {
            d.waitMs(250);
        }
        assertEquals(d.screen(), "75", text(d, "stream_version"));
        d.nav("nav_about").waitMs(1500);
        assertTrue(d.screen(), !d.view("update_firmware_img").isShown());
    }

    /** The OBD config screen shows the phone's make and Android version and copies its log. */
    @Test
    public void configScreenShowsDeviceInfoAndCopiesLog() {
        ConfigScreen screen = Robolectric.buildActivity(ConfigScreen.class).setup().get();
        assertEquals("Model (Make) robolectric (robolectric)", ((TextView) screen.findViewById(R.id.splash_make)).getText().toString());
        assertEquals("Android Version 15(35)", ((TextView) screen.findViewById(R.id.splash_version)).getText().toString());
        View copy = screen.findViewById(R.id.splash_copy_log);
        assertTrue(copy.isShown());
        copy.performClick();
        ClipboardManager clipboard = (ClipboardManager) screen.getSystemService(Context.CLIPBOARD_SERVICE);
        assertTrue(clipboard.hasPrimaryClip());
        assertEquals("Log Copied", ShadowToast.getTextOfLatestToast());
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }
}
