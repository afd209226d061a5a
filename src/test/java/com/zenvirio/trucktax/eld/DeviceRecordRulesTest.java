package com.zenvirio.trucktax.eld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.app.AppCompatActivity;

import com.caltafen.ble.DeviceListener;
import com.caltafen.ble.DiscoveredDevice;
import com.caltafen.ble.EldDeviceManager;
import com.caltafen.ble.Record;
import com.caltafen.ble.RecordParser;
import com.caltafen.ble.RecordStore;
import com.caltafen.ble.RecordType;
import com.galrobex.trucktax.obd.ObdController;
import com.galrobex.trucktax.obd.ObdStream;
import com.galrobex.trucktax.obd.constants.AppConfig;
import com.zenvirio.stubs.device.BleEldDevice;
import com.zenvirio.stubs.device.Truck;
import com.zenvirio.stubs.device.WifiObdUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;

/** The device record parsing and the stream's field rules the device jobs rest on. */
@RunWith(AppRunner.class)
public class DeviceRecordRulesTest {

    @Test
    public void recordLinesAreTypedByTheirTag() {
        // The "Data:" tag gives ELD_DATA_RECORD. RecordStore then holds the whole line, its line
        // end kept, and its last field, 74, as the remark.
        assertEquals(RecordType.ELD_DATA_RECORD, RecordParser.parseRecord("Data: 1,VIN,650,0.0,5,6,7,8,9,10,11,12,13,14,15,16,17,18,19,74\r\n"));
        Record data = RecordStore.getInstance().getDataRecord();
        assertEquals("Data: 1,VIN,650,0.0,5,6,7,8,9,10,11,12,13,14,15,16,17,18,19,74\r\n", data.getData());
        assertEquals("74", data.getRemark().toString());
        assertEquals(RecordType.ELD_BUFFER_RECORD, RecordParser.parseRecord("Buffer: 12\r\n"));
        // A line whose tag is not known, or that has no tag, is ELD_UNKNOWN_RECORD.
        assertEquals(RecordType.ELD_UNKNOWN_RECORD, RecordParser.parseRecord("DEBUG: output completed\r\n"));
        assertEquals(RecordType.ELD_UNKNOWN_RECORD, RecordParser.parseRecord("no tag\r\n"));
    }

    /** Lines arrive in 19-byte pieces after a sequence byte; EldDeviceManager joins them into whole records, keeping what follows a line end. */
    @Test
    public void gattNotificationsAreJoinedIntoRecords() throws Exception {
        // Nulls the singleton so the getInstance call below builds a new manager for this test's
        // device, not one the sandbox kept from an earlier test.
        Field instance = EldDeviceManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        Truck truck = new Truck();
        truck.vin = "1FUJGLDR9CLBP8834";
        BleEldDevice device = new BleEldDevice(String.valueOf(AppConfig.ssidPrefix), "00:1E:C0:4A:7B:21", 74, truck).powerOn(AppDriver.app());
        try {
            EldDeviceManager manager = EldDeviceManager.getInstance(AppDriver.app(), "123456789A");
            final List<DiscoveredDevice> found = new ArrayList<>();
            manager.init(new DeviceListener() {
                @Override
                public void onDevicesFound(ArrayList<DiscoveredDevice> devices) {
                    found.addAll(devices);
                }
            });
            // Six seconds of main-looper time let the scan run. The one powered device is reported
            // under its address without the colons.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
            assertEquals(1, found.size());
            assertEquals("001EC04A7B21", found.get(0).getName());
            final List<String> records = Collections.synchronizedList(new ArrayList<String>());
            // Only data records are asked for, and connection state changes are ignored. The
            // callback runs off the main thread, so the list is synchronized.
            manager.connect((record, type) -> records.add(type + " " + record.getData()),
                    EnumSet.of(RecordType.ELD_DATA_RECORD), state -> { }, "001EC04A7B21");
            // Real time must pass here, not looper time, because the device's notifications arrive
            // on other threads. The wait is up to about 23.8 s for two records.
            Thread.sleep(3800);
            for (int spent = 0; spent < 20000 && records.size() < 2; spent += 100) {
                Thread.sleep(100);
            }
            assertTrue(records.toString(), records.size() >= 2);
            for (String record : records) {
                assertTrue(record, record.startsWith("ELD_DATA_RECORD Data: 1,1FUJGLDR9CLBP8834,650,0.0,") && record.endsWith(",74\r\n"));
                // Every joined record must have the device's 20 fields, so no piece was lost or
                // doubled at a join. The last field is "74\r\n".
                assertEquals(record, 20, record.split(",").length);
            }
            // The manager keeps the firmware version taken from the records' last field.
            assertEquals("74", manager.getFirmwareVersion());
        } finally {
            device.powerOff();
        }
    }

    /** Field order as the dashboard and the duty status rules read it; blanks give each getter's default. */
    @Test
    public void streamFieldsFollowTheDeviceOrder() {
        // The sample record has 20 fields. Latitude is at index 11, battery at 18 and firmware
        // version at 19.
        ObdStream.setData(new ArrayList<>(Arrays.asList("1,1FUJGLDR9CLBP8834,1520,72.5,182340.4,12.0,5120.25,0.50,13.8,12-16-26,05:00:01,41.52500,-88.08170,72.5,0,9,185,1.1,140,74".split(","))));
        assertEquals("1", ObdStream.getConnectionState());
        assertEquals("1FUJGLDR9CLBP8834", ObdStream.getVin());
        assertEquals(72.5, ObdStream.getOdometer(), 0.001);
        assertEquals(72.5, ObdStream.getFuelLevelValue(), 0.001);
        assertEquals("41.52500", ObdStream.getLatitude());
        assertEquals("140", ObdStream.getBatteryLevel());
        assertEquals("74", ObdStream.getFirmwareVersion());

        // The split limit of -1 keeps the trailing empty strings, so the list still has all 20
        // positions. Each blank then yields its getter's default: odometer -1, fuel level 0,
        // latitude "-", firmware "0".
        ObdStream.setData(new ArrayList<>(Arrays.asList("0,,0,,12a5,,,,,,,,,,,,,,,".split(",", -1))));
        assertEquals(-1, ObdStream.getOdometer(), 0.001);
        assertEquals(0, ObdStream.getFuelLevelValue(), 0.001);
        assertEquals("12.0", ObdStream.getRpm());
        assertEquals("-", ObdStream.getLatitude());
        assertEquals("0", ObdStream.getFirmwareVersion());
        // Empties the shared stream data so it does not reach later tests.
        ObdStream.setData(new ArrayList<String>());
    }

    /** The telnet stream (Wi-Fi unit) stores the first record's firmware version and sends the chosen VIN while the unit reports none. */
    @Test
    public void telnetStreamStoresFirmwareAndSendsVin() throws Exception {
        // Resets the stream's static flags to what a new process starts with, since the sandbox
        // keeps them between tests.
        Field running = ObdStream.class.getDeclaredField("running");
        running.setAccessible(true);
        running.set(null, false);
        ObdStream.forceCancel = false;
        Truck truck = new Truck();
        WifiObdUnit unit = WifiObdUnit.start(AppConfig.ssidPrefix + " 4A7B21", 76, truck);
        try {
            AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
            ObdController controller = new ObdController(activity, "truck_tax_eld");
            controller.onStart();
            controller.getPreferences().setString("eldConnection", "direct");
            ObdStream.setVin("1HGCM82633A004352");
            controller.startObdStream(AppConfig.getDeviceHost());
            // Runs 1.5 s of posted main-looper work. It then waits up to 20 s of real time for the
            // unit's answer: SETVIN with the VIN set above, and firmware 76 stored from the unit's
            // first record.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
            for (int i = 0; i < 200 && !(unit.received.contains("SETVIN,1HGCM82633A004352")
                    && controller.getPreferences().getLong("firmwareVersion", 0) == 76L); i++) {
                Thread.sleep(100);
            }
            assertTrue(unit.received.toString(), unit.received.contains("SETVIN,1HGCM82633A004352"));
            assertEquals(76L, controller.getPreferences().getLong("firmwareVersion", 0));
            // Asks the stream loop to end so it stops reading from the unit before the unit is
            // stopped.
            ObdStream.forceCancel = true;
        } finally {
            unit.stop();
            // Points the device settings back at this machine's defaults, as leave does in
            // DeviceJobsTest.
            System.setProperty("eld.deviceHost", "127.0.0.1");
            System.clearProperty("eld.telnetPort");
            System.clearProperty("eld.webPort");
        }
    }
}
