package com.zenvirio.stubs.device;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the BLE ELD device (the unit on the truck's diagnostic port that the app reaches over
 * Bluetooth LE), run through Robolectric's Bluetooth shadows: it turns the adapter on, advertises
 * its name (a scan result), accepts the app's GATT connection, offers one service with a
 * notify/write characteristic and, once the app enables notifications, sends its record line once a
 * second as notifications of [sequence byte][up to 19 ASCII bytes]. It answers the app's writes
 * ([sequence byte] + text): "S,<vin>" sets the VIN it reports, "DEBUG" dumps its state (sent a
 * moment later, as the radio does) as "DEBUG:" lines ending in "DEBUG: output completed", "STARTFLASH" stops the records and answers
 * "Flash: Ready", frames [seq][0xFE][block hi][block lo][16 bytes] are written into the new image in
 * block order (an out-of-order block is answered "Flash: Error <expected block>"), and "ENDFLASH"
 * installs the image (the version is read from its header "FW <version>") and restarts the device into
 * it: records resume once the app connects again and enables notifications.
 */
public class BleEldDevice {
    public static final UUID SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    public static final UUID DATA = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    public static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public final Truck truck;
    public final String name;
    public final String address;
    public volatile int firmwareVersion;
    /** Text commands the app wrote, in order, without the sequence byte and line end. */
    public final List<String> commands = Collections.synchronizedList(new ArrayList<String>());
    /** Number of firmware frames received, resent ones included. */
    public volatile int framesReceived;
    /** Set by a test: the first frame of this block is taken as corrupted and answered with an error. */
    public volatile int corruptBlockOnce = -1;
    private byte[] installedImage = new byte[0];

    private BluetoothDevice device;
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic characteristic;
    private volatile boolean notifying, flashing, running = true;
    private ByteArrayOutputStream image;
    private int nextBlock;
    private byte sequence;
    private Thread radio;
    private final BlockingQueue<String> replies = new LinkedBlockingQueue<>();

    public BleEldDevice(String name, String address, int firmwareVersion, Truck truck) {
        this.name = name;
        this.address = address;
        this.firmwareVersion = firmwareVersion;
        this.truck = truck;
    }

    /** Powers the device on beside the app: Bluetooth on, advertising, waiting for a connection. */
    public BleEldDevice powerOn(Context context) {
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::onConnect);
        byte[] nameBytes = name.getBytes(StandardCharsets.US_ASCII);
        byte[] advertisement = new byte[3 + 2 + nameBytes.length];
        advertisement[0] = 2;
        advertisement[1] = 0x01;
        advertisement[2] = 0x06;
        advertisement[3] = (byte) (nameBytes.length + 1);
        advertisement[4] = 0x09;
        System.arraycopy(nameBytes, 0, advertisement, 5, nameBytes.length);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(
                new ScanResult(device, ScanRecord.parseFromBytes(advertisement), -58, SystemClock.elapsedRealtimeNanos()));
        return this;
    }

    public void powerOff() {
        running = false;
        if (radio != null) {
            radio.interrupt();
        }
    }

    public synchronized byte[] installedImage() {
        return installedImage.clone();
    }

    public boolean isConnected() {
        return notifying;
    }

    private void onConnect(BluetoothGatt newGatt) {
        gatt = newGatt;
        characteristic = new BluetoothGattCharacteristic(DATA, BluetoothGattCharacteristic.PROPERTY_NOTIFY
                | BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        characteristic.addDescriptor(new BluetoothGattDescriptor(CCCD,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(characteristic);
        shadowOf(gatt).addDiscoverableService(service);
        app = shadowOf(gatt).getGattCallback();
        shadowOf(gatt).setGattCallback(new Link());
        if (radio != null) {
            radio.interrupt(); // a new connection: the old one's radio stops
        }
        radio = new Thread(this::radioLoop, "ble-eld-device");
        radio.setDaemon(true);
        radio.start();
    }

    private void radioLoop() {
        try {
            Thread.sleep(300);
            shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
            long nextRecord = System.currentTimeMillis() + 1000;
            while (running) {
                String reply = replies.poll(Math.max(1, nextRecord - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
                if (reply != null) {
                    send(reply);
                } else {
                    nextRecord += 1000;
                    if (notifying && !flashing) {
                        send(Truck.line(truck.read(firmwareVersion)));
                    }
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Sends one line as notifications of at most 20 bytes, the first byte the packet sequence. */
    private synchronized void send(String line) {
        byte[] text = line.getBytes(StandardCharsets.US_ASCII);
        for (int at = 0; at < text.length; at += 19) {
            int n = Math.min(19, text.length - at);
            byte[] packet = new byte[n + 1];
            packet[0] = sequence++;
            System.arraycopy(text, at, packet, 1, n);
            characteristic.setValue(packet);
            app.onCharacteristicChanged(gatt, characteristic);
        }
    }

    /** A write from the app, as the device's radio receives it. */
    private synchronized void receive(byte[] written) {
        if (written == null || written.length < 2) {
            return;
        }
        if (flashing && written.length == 20 && written[1] == (byte) 0xFE) {
            framesReceived++;
            int block = ((written[2] & 0xFF) << 8) | (written[3] & 0xFF);
            if (block == corruptBlockOnce) {
                corruptBlockOnce = -1;
                send("Flash: Error " + block + "\r\n");
            } else if (block != nextBlock) {
                send("Flash: Error " + nextBlock + "\r\n");
            } else {
                image.write(written, 4, 16);
                nextBlock++;
            }
            return;
        }
        String command = new String(written, 1, written.length - 1, StandardCharsets.US_ASCII).trim();
        commands.add(command);
        if (command.startsWith("S,")) {
            truck.vin = command.substring(2);
        } else if (command.equals("DEBUG")) {
            replies.add("DEBUG: " + name + " " + address + " firmware " + firmwareVersion + "\r\n");
            replies.add("DEBUG: " + truck.state() + "\r\n");
            replies.add("DEBUG: output completed\r\n");
        } else if (command.equals("STARTFLASH")) {
            flashing = true;
            image = new ByteArrayOutputStream();
            nextBlock = 0;
            send("Flash: Ready\r\n");
        } else if (command.equals("ENDFLASH") && flashing) {
            installedImage = image.toByteArray();
            String header = new String(installedImage, 0, Math.min(16, installedImage.length), StandardCharsets.US_ASCII);
            if (header.startsWith("FW ")) {
                firmwareVersion = Integer.parseInt(header.substring(3).split("\\D")[0]);
            }
            flashing = false;
            notifying = false; // it restarts into the new image: no records until the app connects and subscribes again
        }
    }

    /** The link between the app's GATT callback and this device: passes every event on, and hands the app's writes to the device. */
    private class Link extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            if (descriptor.getUuid().equals(CCCD)) {
                notifying = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            }
            app.onDescriptorWrite(g, descriptor, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            byte[] written = c.getValue() == null ? null : c.getValue().clone();
            app.onCharacteristicWrite(g, c, status);
            receive(written);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
            app.onCharacteristicChanged(g, c);
        }
    }
}
