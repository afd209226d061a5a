/*
 * Manages one Bluetooth LE link to a logging device: it scans with the compat scanner, connects
 * over GATT, turns notification data into records, sends commands, and runs firmware-update and
 * debug-upload jobs on worker threads. Incoming bytes reach gattCallback.onCharacteristicChanged,
 * are split into CRLF-terminated lines, and are routed by receiveMode to the record parser and
 * listener or into normalQueue/debugQueue, which the FirmwareUpdater and DebugUploader threads
 * consume. Every outgoing frame goes through the notifying characteristic picked at service
 * discovery, prefixed with a one-byte rolling sequence counter. Callers must run init so a batch
 * scan fills deviceList before connect can find a device, and must connect before sendCommand,
 * downloadFirmware or sendDebugCommand, which need gatt and characteristic set.
 */
package com.caltafen.ble;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import com.galrobex.trucktax.obd.constants.AppConfig;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat;
import no.nordicsemi.android.support.v18.scanner.ScanCallback;
import no.nordicsemi.android.support.v18.scanner.ScanFilter;
import no.nordicsemi.android.support.v18.scanner.ScanResult;
import no.nordicsemi.android.support.v18.scanner.ScanSettings;

/**
 * EldDeviceManager handles all device related operations
 *
 */
public class EldDeviceManager {

    /**
     * Used to reach the Bluetooth system service, the content resolver for the downloaded file,
     * and, when it is an Activity, to ask the user to enable Bluetooth.
     */
    Context context;
    /**
     * Set by scan results or by connect; its address, with the colons removed, identifies the
     * device in every update-server URL.
     */
    BluetoothDevice device;
    /**
     * Created by connect and set to null again by closeGattDelayed; most methods that write to the
     * device dereference it without a null check.
     */
    BluetoothGatt gatt;
    /**
     * The last characteristic with the notify property found during service discovery; it is used
     * both for receiving notifications and for every write.
     */
    private BluetoothGattCharacteristic characteristic;
    private BluetoothAdapter adapter;
    private DeviceListener callback;
    private String filter;
    private String firmwareVersion = "1.0.16";

    /**
     * Singleton reference; scan, connect and the worker threads go through it rather than through
     * this.
     */
    private static EldDeviceManager instance;

    private static final Boolean SCAN_START = true;
    private static final Boolean SCAN_STOP = false;
    /**
     * Obtained once when the class loads and shared by every scan start.
     */
    private static final BluetoothLeScannerCompat scanner = BluetoothLeScannerCompat.getScanner();

    /**
     * True between a scan start and its stop; an empty batch is reported to the callback only
     * while this is true, so it is reported once.
     */
    private Boolean scanning = false;
    private StatusCallback connectionListener = null;
    /**
     * Set to true by connect as soon as the GATT connection is requested, not when the link is up;
     * cleared by a disconnect event unless disconnect() is closing, in which case closeGattDelayed
     * clears it.
     */
    private Boolean connected = false;
    /**
     * Holds text that has arrived without a terminating CRLF yet, so a line split across several
     * notifications is rebuilt.
     */
    String buffer = "";
    /**
     * Record types the caller asked for in connect; parsed records of any other type are dropped.
     */
    private Set<RecordType> enabledTypes;
    private RecordCallback recordListener;

    private boolean listMode = false;

    private Boolean firmwareUpdating = false;
    /**
     * Device lines received in firmware mode, read by FirmwareUpdater; add() throws when 100 lines
     * are waiting, and the callback catches that, so the line is lost.
     */
    private BlockingQueue<String> normalQueue = new LinkedBlockingQueue<>(100);
    /**
     * One "Success" or "Failed" entry per completed write in firmware mode, plus "Failed" pushed
     * by the updater when a write cannot be started; WAIT_NEXT_PKT blocks on it.
     */
    private BlockingQueue<String> writeStatusQueue = new LinkedBlockingQueue<>(10);
    /**
     * Lines received in debug mode, read by DebugUploader with a 1 second poll.
     */
    private BlockingQueue<String> debugQueue = new LinkedBlockingQueue<>(20);
    private Boolean servicesDiscovered;
    /**
     * Prefix byte of every outgoing frame; as a Java byte it goes from 127 to -128 on increment,
     * so it cycles through 256 values and is never reset after construction.
     */
    private byte sequence;
    /**
     * Polled by FirmwareUpdater once per second; the first non-null entry is taken as the URI of
     * the downloaded firmware file.
     */
    BlockingQueue<String> firmwareQueue = new LinkedBlockingQueue<>(5);
    private TextListener statusListener;
    FirmwareDownloader downloader = null;
    long downloadId = 0;
    /**
     * Byte count reported by available() when the file is opened; it sizes the mark limit and
     * appears in the status text.
     */
    int firmwareSize = 0;
    /**
     * Written by the VersionChecker thread and read by checkFirmwareVersion only after join, which
     * makes the write visible to the caller.
     */
    String checkResult = "";
    String lastLine;
    /**
     * Set by a disconnect event and cleared by downloadFirmware; the updater reads it to leave the
     * flash loop after the link drops.
     */
    private boolean disconnected = false;

    private ArrayList<DiscoveredDevice> deviceList = null;

    /**
     * Chooses where onCharacteristicChanged sends each complete line; worker threads change it,
     * and it returns to normal data when they end.
     */
    private ReceiveMode receiveMode = ReceiveMode.ELD_NORMAL_DATA;

    /**
     * Kept so a disconnect event can interrupt the updater while it is blocked in a queue take or
     * a sleep.
     */
    Thread updateThread = null;

    private enum ReceiveMode{
        ELD_NORMAL_DATA,
        ELD_DEBUG_DATA,
        ELD_FIRMWARE_UPDATE,
        ELD_UNKNOWN

    }

    /**
     * Asks the update server whether a newer firmware is available for the connected device
     */
    private class VersionChecker implements Runnable {
        /**
         * Issues a check=1 request and reads at most 10 bytes in a single read: a first byte '0'
         * gives "0", otherwise the bytes read become the result. Any failure, including an empty
         * body (read returns -1, so the String constructor throws), leaves checkResult empty.
         */
        @Override
        public void run(){
            byte[] readBuffer = new byte[20];
            int bytes = 0;


            try {
                // The query carries the MAC without colons and the firmware version from the
                // latest data record, so a data record must have been received first.
                URL url = new URL(AppConfig.getUpdateHost() + "/eld/get.php?mac=" + device.getAddress().replace(":", "") + "&firmware=" + getFirmwareVersion() + "&check=1");

                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                try {
                    InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                    bytes = in.read(readBuffer, 0, 10);
                    if(readBuffer[0] == '0') {
                        checkResult = "0";
                    }
                    else{
                        checkResult = new String(readBuffer, 0, bytes, "UTF-8");
                    }
                } finally {
                    urlConnection.disconnect();
                }

            }
            catch(Exception e){
                checkResult = "";
                Log.i("ELD_FW", e.getMessage());
            }


        }
    }


    /**
     * Firmware flash state machine: CHECK_DOWNLOAD waits for the downloaded file, INIT_UPDATE
     * sends STARTFLASH, WAIT_UPDATE_START waits for the device's Flash: echo, then SEND_FILE_BYTES
     * and WAIT_NEXT_PKT alternate once per 16-byte block until the file is used up,
     * FINALIZE_UPDATE sends ENDFLASH, and EXIT_UPDATE restores the write type and normal receive
     * mode.
     */
    private class FirmwareUpdater implements Runnable {

        UpdateState step = UpdateState.CHECK_DOWNLOAD;
        EldDeviceManager manager;
        /**
         * Number of the next block to send; it goes into the frame header and is rewound when the
         * device reports an error for a block.
         */
        int blockIndex = 0;
        String reply;
        /**
         * Frame layout: byte 0 sequence, byte 1 the 0xfe marker, bytes 2 and 3 the block number,
         * bytes 4 to 19 up to 16 bytes of file data.
         */
        byte[] blockBuffer = new byte[20];
        /**
         * Count of blocks written since the last reset; at 6 it is reset to zero in WAIT_NEXT_PKT.
         */
        int pendingCount = 0;
        /**
         * Counts one-second polls in CHECK_DOWNLOAD; once it passes 100 and a poll still returns
         * nothing, the update is abandoned, so the wait lasts roughly 100 seconds.
         */
        int retryCount = 0;
        String downloadPath;

        FirmwareUpdater(EldDeviceManager manager){
            this.manager = manager;
        }

        @Override
        public void run(){

            // Declared outside the loop so the finally block can close whatever was opened,
            // whichever state ends the run.
            BufferedInputStream in = null;
            InputStream fileIn = null;

            try {

                // Each pass runs one state; the loop ends only by a return in a state or by an
                // exception.
                while(true) {

                    // Finite state machine controlling the firmware update

                    switch(step){

                        case CHECK_DOWNLOAD:
                            reply = "";

                            try {
                                // Waits up to 1 second; null means the file has not been delivered
                                // yet, and the state is run again.
                                reply = manager.firmwareQueue.poll(1000, TimeUnit.MILLISECONDS);
                                // The downloader is queried on every pass; a status containing
                                // "ERROR" ends the update at once, even if a file URI has arrived.
                                String downloaderStatus = downloader.queryStatus(downloadId);
                                if(downloaderStatus.contains("ERROR") || (retryCount > 100 && reply == null)){
                                    statusListener.onText("Status: Error downloading " + downloaderStatus);
                                    firmwareUpdating = false;
                                    receiveMode = ReceiveMode.ELD_NORMAL_DATA;
                                    return;
                                }
                                retryCount++;
                                downloadPath = downloaderStatus.replace("STATUS_SUCCESSFUL Filename:", "");
                                Log.i("ELD_FW", downloaderStatus);
                            }
                            catch(Exception e){
                                Log.i("ELD_FW", e.getMessage());
                                statusListener.onText("Status: Exception - Error downloading " + e.getMessage());
                                firmwareUpdating = false;
                                receiveMode = ReceiveMode.ELD_NORMAL_DATA;
                                return;
                            }
                            // Leaving the switch with step unchanged repeats CHECK_DOWNLOAD on the
                            // next pass.
                            if(reply == null) {
                                break;
                            }
                            Log.i("ELD_FW", "download completed");
                            step = UpdateState.INIT_UPDATE;

                            try {
                                // Open stream to the downloaded file
                                Uri uri = Uri.parse(reply);
                                fileIn = manager.context.getContentResolver().openInputStream(uri);
                                in = new BufferedInputStream(fileIn);
                                // The bytes available right after opening are taken as the file
                                // size; zero is read as "nothing newer" and the update exits
                                // without sending STARTFLASH.
                                firmwareSize = in.available();
                                // an empty file means the device is already on the latest release
                                if(firmwareSize == 0){
                                    step = UpdateState.EXIT_UPDATE;
                                    statusListener.onText("Status: Already on latest release");
                                }
                                else {
                                    // The mark at the start of the file, with a limit above the
                                    // file size, lets a later reset() rewind from any position so
                                    // a failed block can be resent; the 3 second sleep follows
                                    // before STARTFLASH.
                                    in.mark(firmwareSize + 16);
                                    Thread.sleep(3000);
                                }
                            }
                            catch(Exception e){
                                // file not found, read problems etc.
                                statusListener.onText("Status: Error processing downloaded file ");
                                firmwareUpdating = false;
                                receiveMode = ReceiveMode.ELD_NORMAL_DATA;
                                Log.i("ELD_FW", e.getMessage());
                                return;
                            }
                            break;

                        // Frame is the sequence byte followed by "STARTFLASH\r\n", which is 12
                        // bytes, so 13 bytes are written.
                        case INIT_UPDATE:
                            statusListener.onText("Status: Initiating firmware update " + Integer.toString(firmwareSize));

                            String command = String.format("%s\r\n", "STARTFLASH");

                            byte[] packet = command.getBytes();
                            byte[] buffer = new byte[packet.length + 1];
                            System.arraycopy(packet, 0, buffer, 1, packet.length);
                            buffer[0] = sequence;

                            pendingCount = 0;
                            sequence++;

                            // Write-without-response stays in force for the whole flash;
                            // EXIT_UPDATE and the outer catch set it back to the default type.
                            manager.characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                            manager.characteristic.setValue(buffer);
                            manager.gatt.writeCharacteristic(characteristic);
                            step = UpdateState.WAIT_UPDATE_START;
                            break;

                        // Blocks until the notification callback queues a line; a line without
                        // "Flash:" keeps this state, unless a disconnect has been seen, in which
                        // case the update exits.
                        case WAIT_UPDATE_START:
                            try{
                                // wait for echo of the Startflash command
                                reply = manager.normalQueue.take();
                            }
                            catch(Exception e){
                                Log.i("EldStr: Exception", e.getMessage());
                            }
                            if(!reply.contains("Flash:")){
                                Log.i("ELD_FW_UPDATE", reply);
                                // device dropped while the update was being started
                                if(manager.disconnected){
                                    step = UpdateState.EXIT_UPDATE;
                                    statusListener.onText("Status: Error disconnect detected");
                                }
                                break;
                            }

                            try{
                                // A 10 second pause after the echo comes before the first file
                                // block is sent.
                                Thread.sleep(10000);
                            }
                            catch(Exception e){
                                Log.i("ELD_FW_UPDATE", e.getMessage());
                            }
                            step = UpdateState.SEND_FILE_BYTES;
                            break;

                        case SEND_FILE_BYTES:
                            // Send the next 16 bytes of the file to the hardware

                            try {
                                // Reads up to 16 bytes into offset 4; at end of file it returns
                                // -1.
                                int count = in.read(blockBuffer, 4, 16);
                                // Zeroes the unused tail of the data area; with count 5, bytes 9
                                // to 19 are cleared, and with -1 all 16 data bytes are cleared.
                                Arrays.fill(blockBuffer, 4 + Math.max(count, 0), 20, (byte) 0);

                                blockBuffer[0] = sequence;
                                sequence++;

                                blockBuffer[1] = (byte) 0xfe;
                                // Block number in big-endian order: block 300 gives 0x01 then
                                // 0x2c; only the low 16 bits are sent.
                                blockBuffer[2] = (byte) (blockIndex >> 8);
                                blockBuffer[3] = (byte) blockIndex;
                                blockIndex++;

                                manager.characteristic.setValue(blockBuffer);
                                Boolean writeResult = manager.gatt.writeCharacteristic(manager.characteristic);
                                if (!writeResult) {
                                    // When the write cannot even be started, no write callback
                                    // follows, so the failure is queued here to keep WAIT_NEXT_PKT
                                    // from blocking forever.
                                    manager.writeStatusQueue.add("Failed");
                                }
                                Log.i("ELD_FW_UPDATE_wrt", "Block: " + Integer.toString(blockIndex) + " " + writeResult.toString());

                                pendingCount++;

                                // Progress is reported every 64 blocks, using the index already
                                // incremented: after the 63rd block is sent blockIndex is 63,
                                // (63+1)%64 is 0, and 64*16 = 1024 bytes are reported.
                                if (((blockIndex + 1) % 64) == 0) {
                                    statusListener.onText("Status: Bytes Uploaded: " + Integer.toString(((blockIndex + 1) * 16), 10));
                                }

                                step = UpdateState.WAIT_NEXT_PKT;
                            }
                            catch(IOException e){
                                Log.i("ELD_FW_UPDATE_2", e.getMessage());
                            }

                            break;

                        // Waits for the write status of the last frame; a disconnect event
                        // interrupts the thread, take throws, and the update exits if the
                        // disconnected flag is set.
                        case WAIT_NEXT_PKT:
                            String status = new String();
                            try {
                                // wait for status of written frame
                                status = manager.writeStatusQueue.take();
                                if (status != null) {
                                    Log.i("ELD_FW_UPDATE_STAT", status);
                                }
                            }
                            catch(Exception e){
                                Log.i("ELD_FW_UPDATE_PKT", e.getMessage());
                                if(manager.disconnected){
                                    step = UpdateState.EXIT_UPDATE;
                                    statusListener.onText("Status: Error disconnect detected");
                                    break;
                                }
                            }

                            try {
                                // Chooses the next step from the write status and the bytes left,
                                // but the available() check further down sets step again on every
                                // pass and decides the final choice.
                                if (pendingCount < 6) {
                                    if (status.contains("Success") && ((in.available()) > 0)) {
                                        step = UpdateState.SEND_FILE_BYTES;
                                    } else {
                                        step = UpdateState.FINALIZE_UPDATE;
                                    }
                                } else {
                                    pendingCount = 0;
                                }
                            }
                            catch(Exception e){
                                Log.i("EldStr: Exception", e.getMessage());
                            }

                            try {
                                // look for error reports from the device
                                String msg = new String();
                                // Non-blocking look at device lines, so the block loop never waits
                                // here.
                                reply = manager.normalQueue.poll(0, TimeUnit.MILLISECONDS);
                                msg = reply;
                                if ((msg != null)) {

                                    Log.i("ELD_FW_MSG: [", msg + "]");
                                }

                                // the device reported a failed block: rewind the file to that block
                                if ((msg != null) && msg.contains("Flash: Error ")) {

                                    Log.i("ELD_FW_MSG: [", msg + "]");
                                    msg = msg.replace("\r\n", "");
                                    String retry = msg.substring("Flash: Error ".length());
                                    int retryIndex = Integer.parseInt(retry, 10);
                                    in.reset();
                                    in.skip((retryIndex * 16));
                                    blockIndex = retryIndex;
                                    // empty the device response buffer
                                    while(reply != null) reply = manager.normalQueue.poll(0, TimeUnit.MILLISECONDS);
                                }
                            }
                            catch(Exception e){
                                Log.i("EldStr: Exception", e.getMessage());
                            }

                            // Sending continues while file bytes remain; otherwise the flash is
                            // finalized, whatever the last write status was.
                            try {
                                if(in.available() > 0){
                                    step = UpdateState.SEND_FILE_BYTES;
                                }
                                else{
                                    step = UpdateState.FINALIZE_UPDATE;
                                }
                            }
                            catch(Exception e){
                                Log.i("EldStr: Exception", e.getMessage());
                            }

                            break;

                        // Closes the file first, then sends "ENDFLASH\r\n" with the same
                        // sequence-byte prefix as STARTFLASH.
                        case FINALIZE_UPDATE:
                            // This state sends finalizing command back to the device notifying that update is completed

                            // close filestreams
                            try {
                                in.close();
                                fileIn.close();
                            }
                            catch(Exception e){
                                Log.i("ELD_FW_UPDATE", e.getMessage());
                            }

                            command = String.format("%s\r\n", "ENDFLASH");

                            packet = command.getBytes();
                            buffer = new byte[packet.length + 1];
                            System.arraycopy(packet, 0, buffer, 1, packet.length);
                            buffer[0] = sequence;

                            pendingCount = 0;
                            sequence++;

                            manager.characteristic.setValue(buffer);
                            manager.gatt.writeCharacteristic(characteristic);
                            step = UpdateState.EXIT_UPDATE;
                            Log.i("ELD_FW_UPDATE", "Got to FINALIZE_UPDATE");
                            statusListener.onText("Status: Update completed");
                            break;

                        // Restores default writes and normal record parsing, then ends the thread.
                        case EXIT_UPDATE:
                            manager.characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                            manager.firmwareUpdating = false;
                            manager.receiveMode = ReceiveMode.ELD_NORMAL_DATA;

                            return;

                        default:
                            break;
                    }

                }
            }
            catch(Exception e){
                Log.i("ELD_FW_UPDATE", "Got to interrupt exception");
                step = UpdateState.EXIT_UPDATE;
                manager.firmwareUpdating = false;
                manager.receiveMode = ReceiveMode.ELD_NORMAL_DATA;
                manager.characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                statusListener.onText("Status: Error disconnect detected");

            }
            finally {
                // Closes the streams on every exit path; errors while closing are ignored.
                try {
                    if(in != null) in.close();
                    if(fileIn != null) fileIn.close();
                }
                catch(Exception e){
                }
            }

        }
    }

    /**
     * Receives callback from the android Bluetooth LE stack
     */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

        // Handles only notifications from the selected characteristic: the first byte of each is
        // dropped as the sequence number and the rest is appended to buffer. For example, payloads
        // "\x05AB" then "\x06C\r\nD" leave "AB", then emit the line "ABC\r\n" and keep "D".
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {

            if(EldDeviceManager.this.characteristic != null && EldDeviceManager.this.characteristic == characteristic) {
                byte[] byteData = characteristic.getValue();
                byte[] rcvData;

                // first byte contains just packet sequence number
                rcvData = Arrays.copyOfRange(byteData, 1, byteData.length);
                String chunk = new String(rcvData);

                buffer += chunk;

                // Make sure the buffer contains full line
                while(buffer.contains("\r\n")) {
                    // The extracted line keeps its CRLF terminator; the record parser and debug
                    // queue receive it with that ending.
                    lastLine = buffer.substring(0, buffer.indexOf("\r\n") + 2);
                    try {
                        buffer = buffer.substring(buffer.indexOf("\r\n") + 2);
                    }
                    catch(Exception e){
                        buffer = "";
                    }

                    String line = new String(lastLine);
                    Log.i("EldStr: [", line + "]");
                    String flash = "Flash";
                    // Any line containing "Flash" switches to firmware mode even without a call to
                    // downloadFirmware, and that line is already routed to normalQueue.
                    if(line.contains(flash)){
                        firmwareUpdating = true;
                        receiveMode = ReceiveMode.ELD_FIRMWARE_UPDATE;
                    }

                    switch (receiveMode){
                        case ELD_FIRMWARE_UPDATE:
                            try {
                                Log.i("ELD_FW: [", line + "]");
                                // Firmware-mode lines are only queued; FirmwareUpdater reads them
                                // to see the start echo and error reports.
                                normalQueue.add(line);
                            }
                            catch(Exception e){
                                Log.i("EldStr: Exception", e.getMessage());
                            }
                            break;

                        case ELD_DEBUG_DATA:
                            try {
                                debugQueue.add(lastLine);
                            }
                            catch(Exception e){
                                Log.i("EldStr: Dbg Exception", e.getMessage());
                            }

                            break;

                        case ELD_NORMAL_DATA:
                            // The parser returns the line's record type; the matching record is
                            // then read from RecordStore and passed to the listener only if that
                            // type was enabled in connect.
                            RecordType recordType = RecordParser.parseRecord(lastLine);
                            switch(recordType) {
                                case ELD_CACHED_RECORD:
                                    if(enabledTypes.contains(RecordType.ELD_CACHED_RECORD))
                                    recordListener.onRecord(RecordStore.getInstance().getCachedRecord(), RecordType.ELD_CACHED_RECORD);
                                    break;

                                case ELD_FUEL_RECORD:
                                    if(enabledTypes.contains(RecordType.ELD_FUEL_RECORD))
                                    recordListener.onRecord(RecordStore.getInstance().getFuelRecord(), RecordType.ELD_FUEL_RECORD);
                                    break;

                                case ELD_DATA_RECORD:
                                    if(enabledTypes.contains(RecordType.ELD_DATA_RECORD))
                                    recordListener.onRecord(RecordStore.getInstance().getDataRecord(), RecordType.ELD_DATA_RECORD);
                                    break;

                                case ELD_BUFFER_RECORD:
                                    if(enabledTypes.contains(RecordType.ELD_BUFFER_RECORD))
                                    recordListener.onRecord(RecordStore.getInstance().getBufferRecord(), RecordType.ELD_BUFFER_RECORD);
                                    break;

                                default:
                                    break;
                            }
                            break;

                        default:
                            break;
                    }
                }
            }

        }

        // In firmware mode each completed write queues "Success" or "Failed" for WAIT_NEXT_PKT; in
        // other modes nothing is queued, and every written frame is logged in hex.
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

            byte[] byteData = characteristic.getValue();

            String message = new String();
            try {
                if(receiveMode == ReceiveMode.ELD_FIRMWARE_UPDATE) {
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        writeStatusQueue.add("Success");
                    } else {
                        writeStatusQueue.add("Failed");
                    }
                }
            }
            catch(Exception e){
                Log.i("FW_UPD", e.getMessage());
            }

            // log the written frame and its status
            for(byte b : byteData){ message += String.format("0x%2x ", b); }

            Log.i("ELD_FW_UPDATE_STATUS", message + "] status: " + Integer.toString(status));

        }

        // On connect, starts service discovery so the characteristic can be picked; on disconnect,
        // marks the link down, interrupts the updater, turns notifications off and closes gatt;
        // the listener gets the raw state in both cases.
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int bleStatus, int state) {

            if (state == BluetoothProfile.STATE_CONNECTED) {
                EldDeviceManager.this.gatt.discoverServices();
            }

            if (state == BluetoothProfile.STATE_DISCONNECTED) {
                disconnected = true;
                // While disconnect() is closing, connected is left for closeGattDelayed to clear.
                if(!closing) connected = false;
                if(updateThread != null){
                    updateThread.interrupt();
                }

                if(characteristic != null) {
                    EldDeviceManager.this.gatt.setCharacteristicNotification(characteristic, false);
                }
                if(EldDeviceManager.this.gatt != null) {
                    EldDeviceManager.this.gatt.close();
                }
            }

            if(connectionListener != null) {
                connectionListener.onStatus(state);
            }
        }

        // The GATT status is not checked; every service and characteristic is scanned and the last
        // one with the notify property found is kept, so the order of discovery decides which is
        // used.
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {

            // enable notifications on the notifying characteristic that is used

            servicesDiscovered = true;

            for (BluetoothGattService gattService : EldDeviceManager.this.gatt.getServices()) {

                for (BluetoothGattCharacteristic gattCharacteristic : gattService.getCharacteristics()) {
                    if ((gattCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == BluetoothGattCharacteristic.PROPERTY_NOTIFY) {
                        characteristic = gattCharacteristic;
                    }
                }
            }

            if(characteristic != null){
                // The standard client characteristic configuration descriptor; writing
                // ENABLE_NOTIFICATION_VALUE to it makes the device start sending notifications,
                // after local notification delivery is enabled on the next line.
                BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
                EldDeviceManager.this.gatt.setCharacteristicNotification(characteristic, true);
                if(descriptor != null){
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    Boolean writeResult = EldDeviceManager.this.gatt.writeDescriptor(descriptor);
                    // If the descriptor write could not be started, it is tried once more and the
                    // result of the second try is not checked.
                    if(!writeResult){
                        EldDeviceManager.this.gatt.writeDescriptor(descriptor);
                    }
                }
            }
        }
    };

    /**
     * Receives Bluetooth LE scanner callbacks
     */
    private ScanCallback scanCallback = new ScanCallback() {

        // Stops the scan 100 ms later through a Handler on the calling thread's looper, instead of
        // inside the callback.
        private void stopScanDelayed(){
            new Handler().postDelayed(
                    new Runnable() {
                        @Override
                        public void run() {
                            scan(SCAN_STOP);

                        }
                    },
                    100);


        }

        // A scan failure is reported as a null message, the same as "nothing found" outside list
        // mode.
        @Override
        public void onScanFailed(int error) {
            callback.onMessage(null);
            stopScanDelayed();

        }


        // Stops the scan on the first single result; the device is kept only when its scan record
        // carries a name.
        @Override
        public void onScanResult(int arg0, final ScanResult result) {

            if(result.getScanRecord().getDeviceName() != null) {
                device = result.getDevice();
            }
            scan(SCAN_STOP);
        }

        // In list mode builds deviceList from the whole batch, each entry made from the MAC
        // without colons, the RSSI and the device, sorts it in reverse natural order and hands it
        // over; otherwise the first result becomes the device and its name and address are sent as
        // a message.
        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            if(!results.isEmpty()){
                ScanResult result = results.get(0);

                if(listMode){
                    deviceList = new ArrayList<>();
                    for(ScanResult listResult : results){
                        deviceList.add(new DiscoveredDevice(listResult.getDevice().getAddress().replaceAll(":", ""), listResult.getRssi(), listResult.getDevice()));

                    }
                    Collections.sort(deviceList, Collections.reverseOrder());
                    stopScanDelayed();
                    callback.onDevicesFound(deviceList);
                }
                else {
                    device = result.getDevice();
                    stopScanDelayed();
                    String data = device.getName() + " " + device.getAddress();

                    callback.onMessage(data);
                }
            }
            else{
                // An empty batch is reported as null once, then scanning is cleared so further
                // empty batches are ignored.
                if(scanning) {
                    if(listMode){
                        callback.onDevicesFound(null);
                    }
                    else {
                        callback.onMessage(null);
                    }
                    stopScanDelayed();
                    scanning = false;
                }
            }
        }
    };


    /**
     * Construct EldDeviceManager
     * @param context Android context
     * @param filter HW Device ID

     */
    private EldDeviceManager(Context context, String filter) {

        // Private, so the only way to get an object is getInstance; no record types are enabled
        // until connect sets them.
        this.firmwareUpdating = false;
        this.context = context;
        this.characteristic = null;
        this.sequence = 0;
        this.filter = filter;
        enabledTypes = EnumSet.noneOf(RecordType.class);

    }

    /**
     * Return instance of EldDeviceManager if already constructed, else construct and return.
     * @param context Android context
     * @param filter HW Device ID
     * @return EldDeviceManager object
     */

    public static EldDeviceManager getInstance(Context context, String filter){

        // The first call's context and filter are kept; later calls return the same object and
        // ignore their arguments.
        if(instance == null){
            instance = new EldDeviceManager(context, filter);
            return instance;
        }
        return instance;
    }

    /**
     * Internal function to control BLE scanner
     * @param scanStart start scanning (true) or stop scanning (false)
     */
    private void scan(Boolean scanStart){
        if(scanStart) {
            // Results are batched with a 5000 ms report delay, so they arrive through
            // onBatchScanResults about every 5 seconds, and only devices whose advertised name
            // matches the filter are reported.
            ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).setReportDelay(5000L).setUseHardwareBatchingIfSupported(false).build();
            List<ScanFilter> filters = new ArrayList<>();
            filters.add(new ScanFilter.Builder().setDeviceName("IOSiX ELD").build());
            scanning = true;
            scanner.startScan(filters, settings, EldDeviceManager.instance.scanCallback);
        }
        else{
            scanning = false;

            BluetoothLeScannerCompat.getScanner().stopScan(EldDeviceManager.instance.scanCallback);
        }
    }

    /**
     * Runs 1 second after disconnect() to close gatt and reset connected and closing, which lets
     * connect be used again.
     */
    private void closeGattDelayed(){
        new Handler().postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        if(gatt != null) {
                            gatt.close();
                        }
                        connected = false;
                        closing = false;
                        gatt = null;

                    }
                },
                1000);


    }

    /**
     * Collects debug lines until "DEBUG: output completed" arrives or 10 empty one-second polls
     * have added up since the last line containing "DEBUG:", then posts the text as a form to the
     * update host's debug page and returns to normal receive mode.
     */
    private class DebugUploader implements Runnable{
        int idleCount = 0;
        Boolean finished = false;
        EldDeviceManager manager;

        String line;

        DebugUploader(EldDeviceManager manager){
            this.manager = manager;
        }


        @Override
        public void run() {
            try{

                String outData = "";
                while(!finished && idleCount < 10){
                    line = null;
                    line = manager.debugQueue.poll(1000, TimeUnit.MILLISECONDS);
                    if(line != null){
                        outData += line;
                        if(line.contains("DEBUG: output completed")){
                            finished = true;

                        }
                        // Only lines containing "DEBUG:" reset the idle count; other lines are
                        // appended but neither reset nor add to it.
                        if(line.contains("DEBUG:")) {
                            idleCount = 0;
                        }
                    }
                    else{
                        idleCount++;
                    }

                }

                if(outData != null) {
                    Log.i("EldStr: dbgUpload", outData);

                    URL url = new URL(AppConfig.getUpdateHost() + "/eld/debug.php");

                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setReadTimeout(10000 /*milliseconds*/);
                    conn.setConnectTimeout(15000 /* milliseconds */);
                    conn.setRequestMethod("POST");
                    conn.setDoInput(true);
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

                    try {

                        // The builder percent-encodes the collected text, the MAC address and the
                        // action into a form body.
                        Uri.Builder builder = new Uri.Builder()
                                .appendQueryParameter("source", manager.getMacAddress())
                                .appendQueryParameter("data", outData)
                                .appendQueryParameter("action", "upload");

                        String query = builder.build().getEncodedQuery();

                        // Fixed-length streaming needs the exact byte count of the encoded body
                        // before anything is written.
                        conn.setFixedLengthStreamingMode(query.getBytes().length);

                        //send the POST out
                        PrintWriter out = new PrintWriter(conn.getOutputStream());
                        out.print(query);
                        out.close();
                        // Starts the query
                        conn.connect();
                        Log.i("EldStr", "response code: " + Integer.toString(conn.getResponseCode()));

                    } finally {
                        conn.disconnect();
                    }
                }
                // Normal parsing resumes after an upload whether it succeeded or not; the catch
                // below does the same on failure.
                manager.receiveMode = ReceiveMode.ELD_NORMAL_DATA;

            }
            catch(Exception e){
                manager.receiveMode = ReceiveMode.ELD_NORMAL_DATA;
                Log.i("ELD_FW", e.getMessage());
            }



        }
    }

    /**
     * Init the manager for list mode. In list mode the manager lists BLE devices advertising as ELD devices. Used to
     * show available devices/select specific device for connection
     *
     * @param callback class callback triggered when scan results are available
     */
    public ResultCode init(DeviceListener callback){

        // Returns BLUETOOTH_NOT_ENABLED without scanning when the adapter is off, so the caller
        // can then use requestBluetooth; a missing adapter is not caught here.
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        adapter = manager.getAdapter();


        if (adapter != null && !adapter.isEnabled()) {
            return ResultCode.BLUETOOTH_NOT_ENABLED;
        }

        this.callback = callback;

        // List mode makes batch results fill a fresh deviceList, which is what connect searches.
        listMode = true;
        this.deviceList = new ArrayList<>();

        scan(SCAN_START);

        return ResultCode.SUCCESS;


    }

    /**
     * Send command to the device.
     * @param command command to send to device.
     */
    public ResultCode sendCommand(String command){
        // Commands longer than 17 characters are rejected; the frame is the sequence byte plus
        // "S," plus the command, so it holds at most 1+2+17 = 20 bytes, e.g. "ABC" gives 6 bytes,
        // and no line ending is added.
        if(command.length() > 17){
            return ResultCode.INVALID_LENGTH;
        }
        String data = String.format("S," + "%s", command);

        byte[] packet = data.getBytes();

        byte[] buffer = new byte[packet.length + 1];
        System.arraycopy(packet, 0, buffer, 1, packet.length);
        buffer[0] = sequence;
        sequence++;

        // Needs the characteristic chosen at service discovery; before that it is null and the
        // call throws.
        characteristic.setValue(buffer);
        Boolean writeResult = gatt.writeCharacteristic(characteristic);
        if(!writeResult){
            Log.i("EldStr:", "Write failed!!!");
            return ResultCode.BLE_WRITE_ERROR;
        }
        return ResultCode.SUCCESS;

    }

    /**
     * Connect to a device found by the list mode scan
     * @param recordCallback called upon every new record generated by the device
     * @param types specify which types of records are delivered to the callback
     * @param statusCallback notified of connection state changes
     * @param deviceName name of the scanned device to connect to
     */
    public Boolean connect(RecordCallback recordCallback, Set<RecordType> types, StatusCallback statusCallback, String deviceName){

        // Does nothing and returns false while connected is set; EnumSet.copyOf throws
        // IllegalArgumentException when types is empty and not itself an EnumSet.
        if(!connected) {
            instance.connectionListener = statusCallback;
            instance.recordListener = recordCallback;

            enabledTypes = EnumSet.copyOf(types);

            DiscoveredDevice targetDevice = null;

            // The first listed device whose name equals deviceName is used; no match returns false
            // without connecting.
            for(DiscoveredDevice discoveredDevice : deviceList){
                if(discoveredDevice.getName().equals(deviceName)){
                    targetDevice = discoveredDevice;
                    break;
                }
            }

            if(targetDevice != null) {
                instance.device = targetDevice.getDevice();
                // A direct connection (autoConnect false); the rest of the setup continues in
                // gattCallback once the link comes up.
                instance.gatt = instance.device.connectGatt(instance.context, false, gattCallback);
                connected = true;
                return true;
            }
            else{
                return false;
            }
        }
        else{
            return false;
        }
    }


    /**
     * Download firmware onto the device
     */
    public Boolean downloadFirmware(TextListener statusListener, String firmwareVersion){
        // Clears the disconnected flag from any earlier link, builds the download URL (adding
        // reqversion only for a non-empty requested version) in the reused parameter, starts the
        // download and then starts the updater, which waits for the file.
        this.firmwareUpdating = true;
        this.disconnected = false;
        this.statusListener = statusListener;
        downloader = new FirmwareDownloader();
        if(firmwareVersion != null && firmwareVersion.length() > 0){
            firmwareVersion = AppConfig.getUpdateHost() + "/eld/get.php?mac=" + device.getAddress().replace(":", "") + "&firmware=" + getFirmwareVersion() + "&reqversion=" + firmwareVersion;
        }
        else{
            firmwareVersion = AppConfig.getUpdateHost() + "/eld/get.php?mac=" + device.getAddress().replace(":", "") + "&firmware=" +  getFirmwareVersion();

        }

        // request the downloader class to start the download
        downloadId = downloader.startDownload(Uri.parse(firmwareVersion), instance);

        statusListener.onText("Status: Downloading firmware update file from server");

        updateThread = new Thread(new FirmwareUpdater(instance));
        updateThread.start();

        return true;
    }

    /**
     * Return currently connected device address
     * @return MAC address of the connected device without separators
     */

    public String getMacAddress(){
        // Needs a device from a scan or connect, otherwise it throws.
        return device.getAddress().replace(":", "");
    }

    /**
     * Ask user to enable Bluetooth (need to be called only if init fails)
     * @param activityCode code to be passed to activity result
     */
    public void requestBluetooth(int activityCode){
        // Acts only when the adapter exists and is off, and only if the context is an Activity, so
        // the result comes back through its activity-result callback.
        if (adapter != null && !adapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);

            if (context instanceof Activity) {
                ((Activity) context).startActivityForResult(enableBtIntent, activityCode);
            }
        }
    }

    /**
     * Return current firmware version
     * @return firmware version reported in the latest data record
     */
    public String getFirmwareVersion(){
        // The version is the remark field of the latest data record held in RecordStore.
        return RecordStore.getInstance().getDataRecord().getRemark().toString();

    }

    /**
     * Sends "DEBUG\r\n" with the sequence prefix and switches to debug mode even if the write
     * could not be started; the uploader thread then collects lines for up to about 10 idle
     * seconds.
     */
    public boolean sendDebugCommand(){
        String data = String.format("DEBUG\r\n");

        byte[] packet = data.getBytes();

        byte[] buffer = new byte[packet.length + 1];
        System.arraycopy(packet, 0, buffer, 1, packet.length);
        buffer[0] = sequence;
        sequence++;


        characteristic.setValue(buffer);
        Boolean writeResult = gatt.writeCharacteristic(characteristic);
        receiveMode = ReceiveMode.ELD_DEBUG_DATA;
        // collect and upload the debug output on a separate thread
        Thread thread = new Thread(new DebugUploader(instance));
        try {
            thread.start();
        }
        catch(Exception e){
        }


        return writeResult;
    }

    /**
     * Runs the version check on a new thread and blocks the caller until it ends; the result is
     * "0", the server's reply text, or empty on failure.
     */
    public String checkFirmwareVersion(){
        VersionChecker checker = new VersionChecker();
        Thread thread = new Thread(new VersionChecker());
        thread.start();

        try {
            // wait for the check to complete
            thread.join();
        }
        catch(Exception e){
        }

        return checkResult;
    }

    /**
     * Set by disconnect() and cleared by closeGattDelayed; while set, a disconnect event leaves
     * connected unchanged and a second disconnect() does nothing.
     */
    boolean closing = false;

    /**
     * Disconnect from device
     */

    public void disconnect(){

        // Runs only once per connection: turns notifications off, asks the link to drop and leaves
        // closing gatt to the delayed task.
        if(connected && !closing){
            closing = true;
            if(characteristic != null) {
                gatt.setCharacteristicNotification(characteristic, false);
            }
            gatt.disconnect();
            closeGattDelayed();
        }

    }

}
