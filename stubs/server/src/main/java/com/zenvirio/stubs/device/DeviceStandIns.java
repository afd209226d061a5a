package com.zenvirio.stubs.device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import com.galrobex.trucktax.obd.constants.AppConfig;
import com.zenvirio.stubs.server.EldServerStub;

import org.robolectric.RuntimeEnvironment;

/**
 * Starts the device stand-ins for a run of the start command: -Ddevices=ble (the BLE ELD device),
 * -Ddevices=wifi (the Wi-Fi OBD unit on 127.0.0.1) or both, with the update host, and the truck's
 * speeds over time from -Ddrive="ms:kmh,..." (e.g. "0:0,20000:70,60000:0"), the devices' firmware
 * version from -Dfirmware and a newer one to update to from -Drelease. The devices carry the
 * name the app looks for (its configured ELD name); the phone's Bluetooth is on and the person has
 * allowed location.
 */
public class DeviceStandIns {
    public static UpdateHostStub updateHost;
    public static BleEldDevice ble;
    public static WifiObdUnit wifi;

    public static void startFromProperties(EldServerStub server) {
        String devices = System.getProperty("devices", "");
        if (devices.isEmpty()) {
            return;
        }
        updateHost = UpdateHostStub.start();
        System.setProperty("eld.updateHost", updateHost.url());
        Application app = RuntimeEnvironment.getApplication();
        allowPermissions(app);
        shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
        Truck truck = new Truck().drive(System.getProperty("drive", ""));
        int version = Integer.getInteger("firmware", 74);
        int release = Integer.getInteger("release", 0);
        if (release > version) {
            offerRelease(updateHost, server, release);
        }
        if (devices.contains("ble")) {
            ble = new BleEldDevice(String.valueOf(AppConfig.ssidPrefix), "00:1E:C0:4A:7B:21", version, truck).powerOn(app);
        }
        if (devices.contains("wifi")) {
            wifi = WifiObdUnit.start(String.valueOf(AppConfig.ssidPrefix) + " 4A7B21", version, truck).joinPhone(app);
        }
        System.out.println("device stand-ins: " + devices + ", update host " + updateHost.url());
    }

    /** A newer firmware: the update host holds the BLE image (1024 bytes) and the Wi-Fi unit's two files (user1 1024, user2 1040 bytes), and logins announce it. */
    public static void offerRelease(UpdateHostStub updateHost, EldServerStub server, int release) {
        updateHost.release(release, UpdateHostStub.image(release, 1024))
                .file("firmwareBackup/v" + release + "/user1.2048.new.3.bin", UpdateHostStub.image(release, 1024))
                .file("firmwareBackup/v" + release + "/user2.2048.new.3.bin", UpdateHostStub.image(release, 1040));
        server.setFirmware("true", release, "[\"user1.2048.new.3.bin\",\"user2.2048.new.3.bin\"]", "[1024,1040]");
    }

    /** Location as the person allows it, and the manifest's Wi-Fi permissions that Android grants at install. */
    public static void allowPermissions(Application app) {
        shadowOf(app).grantPermissions("android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION",
                "android.permission.ACCESS_WIFI_STATE", "android.permission.CHANGE_WIFI_STATE");
    }
}
