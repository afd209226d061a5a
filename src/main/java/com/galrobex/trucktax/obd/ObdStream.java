/*
 * Runs one background session that opens a telnet link to the logging device, reads its text
 * stream line by line and keeps the fields of the latest "Data:" line in one static list that the
 * static getters and setters index directly. onPreExecute marks the task running. doInBackground
 * hands the address to runInBackground, which calls doStreamProcess, which calls connectToTelnet
 * and then loops over received lines. Static request flags set by other code are turned into
 * commands written back on the same connection. When the loop ends, onPostExecute or onCancelled
 * calls resetInstance and then picks the next Wi-Fi step from the result string.
 */
package com.galrobex.trucktax.obd;

import android.os.AsyncTask;
import android.util.Log;

import com.galrobex.trucktax.obd.constants.AppConfig;
import com.galrobex.trucktax.obd.constants.StringUtils;
import com.galrobex.trucktax.obd.errors.ErrorLogger;
import com.galrobex.trucktax.obd.wifi.WifiActions;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.commons.net.telnet.TelnetClient;

/**
 * The ObdStream class is the main worker: With this stream, data is fed from the ELD
 * This class handles all connection to ELD, formatting the incoming data and handling the
 * answers/data that should be send to the ELD
 */
public class ObdStream extends AsyncTask<String, Void, String>{
    /**
     * Set true in onPreExecute and set false by resetInstance, handlePostExecute and onCancelled;
     * isRunning only reads it.
     */
    private static boolean running;
    /**
     * Fields of the latest "Data:" line by index, as the callers read them: 0 engine state, 1
     * VIN, 2 rpm, 3 speed km/h, 4 odometer km, 5 trip km, 6 engine hours, 7 trip hours, 8
     * voltage, 9 UTC date, 10 UTC time, 11 latitude, 12 longitude, 13 GPS speed, 14 heading, 15
     * satellites, 16 altitude, 17 DOP, 18 sequence number, 19 firmware version. Several getters
     * are named otherwise: getOdometer reads the speed (3) and getRpm the odometer (4).
     */
    private static ArrayList<String> data = new ArrayList<>();
    /**
     * Checked once per received line, before that line is used, so it takes effect only when the
     * next line arrives. That line is dropped, resetInstance runs and the loop ends. resetInstance
     * sets the flag back to false.
     */
    public static boolean forceCancel;
    private final String tag = "ObdStream";
    /**
     * The request flags are read in the stream loop on the next line without "DEBUG". Each is
     * cleared before its command is written, so a request is sent once per set.
     */
    private static boolean rstInfoRequested;
    private static boolean infoRequested;
    private static boolean debugRequested;
    private static boolean vinRequested;
    /**
     * Null turns stream logging off; when set through setStreamLog, every received line and a note
     * for each RSTINFO, INFO and DEBUG request are appended to it.
     */
    private static ArrayList<String> streamLog;

    /**
     * VIN info is set when vin is retrieved
     */
    private static String vin;
    /**
     * Created fresh by connectToTelnet for each connection attempt and set back to null by
     * resetTelnet.
     */
    private TelnetClient telnet;
    private WifiActions wifiConnection;
    private ObdController controller;

    /**
     * Each setter writes only when the list already holds that index, so after resetInstance
     * empties the list the call is ignored. Here 12.5 is stored at index 3 as "12.5".
     */
    public static void setOdometer(double odometer) {
        if (data.size() > 3) {
            data.set(3, String.valueOf(odometer));
        }
    }

    public static void setTimestamp(String timestamp) {
        if (data.size() > 2) {
            data.set(2, timestamp);
        }
    }

    /**
     * Replaces the list reference itself; the stream loop then clears and refills whichever list
     * is current, so the caller's list becomes the live one.
     */
    public static void setData(ArrayList<String> newData) {
        data = newData;
    }

    /**
     * Override connected
     */
    public static void setConnected(boolean value) {
        // Stores "1" for true and "0" for false at index 0, the value getConnectionState returns.
        if (data.size() > 0) {
            data.set(0, value ? "1" : "0" );
        }
    }

    /**
     * States if the stream is running or not
     * @return true if the stream is running.
     */
    public static boolean isRunning() {
        return running;
    }

    /**
     * Returns the live list, not a copy: its contents change on every "Data:" line, and after
     * resetInstance swaps in a new list an old reference no longer updates.
     */
    public static List<String> getData() {
        return data;
    }

    public static void setStreamLog(ArrayList<String> log) {
        streamLog = log;
    }

    public static void setRpm(String rpm) {
        if (data.size() > 4) {
            data.set(4, rpm);
        }
    }

    public static void setDebugRequested(boolean value) {
        debugRequested = value;
    }

    /**
     * Returns the connection flag of the latest data line.
     * @return String, "1" or "0", empty when no data is present.
     */
    public static String getConnectionState() {
        // An empty list, such as before the first "Data:" line or after a reset, gives "".
        if (data.size() > 0) {
            return data.get(0);
        }
        return "";
    }

    public static void setSpeed(String speed) {
        if (data.size() > 6) {
            data.set(6, speed);
        }
    }

    public static void setRstInfoRequested(boolean value) {
        rstInfoRequested = value;
    }

    /**
     * Returns "" unless index 1, trimmed, has at least 17 characters. A leading '-' is kept. Every
     * remaining character of the untrimmed value must be an ASCII letter or digit, or the whole
     * result is discarded. For example, "ABCDEFGH123456789" comes back unchanged, while "ABCDEFGH
     * 123456789" or the same text with a trailing space gives "".
     */
    public static String getVin() {
        String val =  data.size() > 1 ? data.get(1) : "" ;
        StringBuilder result = new StringBuilder();

        if (val.trim().length() >=17 ) {
            if(val.charAt(0) == '-'){
                val = val.substring(1);
                result.append('-');
            }
            for(int i=0; i< val.length();i++) {
                char value = val.charAt(i);
                // The ranges are ASCII codes: 48 to 57 are the digits, 65 to 90 are 'A' to 'Z',
                // and 97 to 122 are 'a' to 'z'.
                boolean isNumber = value > 47 && value < 58;
                boolean isUpperLetter = value > 64 && value < 91;
                boolean isLowerLetter = value > 96 && value < 123;
                if (isNumber || isUpperLetter || isLowerLetter) {
                    result.append(value);
                } else {
                    result = new StringBuilder();
                    break;
                }
            }

        }

        return result.toString();
    }

    public static void setVoltage(String voltage) {
        if (data.size() > 5) {
            data.set(5, voltage);
        }
    }

    public static void setVinRequested(boolean value) {
        vinRequested = value;
    }

    /**
     * Reads index 2. A missing or blank value becomes "-1.0". Any fractional part is dropped by
     * keeping the first dot-separated token, so "1712.9" gives 1712, "-1.0" gives -1 and ".5"
     * gives 5, because the tokenizer skips a leading delimiter. Text that does not parse gives -1.
     */
    public static long getTimestamp() {
        String val =  data.size() > 2 ? data.get(2) : "-1.0" ;
        if (val.trim().length() == 0) {
            val = "-1.0";
        }
        if (val.contains(".")) {
            StringTokenizer stringTokenizer = new StringTokenizer(val, ".");
            if (stringTokenizer.hasMoreTokens()) {
                val = stringTokenizer.nextToken();
            }
        }
        try {
            return Long.parseLong(val);
        } catch (NumberFormatException e) {
            return -1;
        }
    }
    public static void setTemperature(String temp) {
        if (data.size() > 7) {
            data.set(7, temp);
        }
    }

    /**
     * This counter is only ever incremented, so once two retries have been used, any later wait on
     * this instance gives up after a single attempt.
     */
    private int retryCount = 0;
    /**
     * Clears WifiActions.networkBound, asks the Wi-Fi layer to open or close the port, then polls
     * the flag with at most ten one-second sleeps. If the callback never arrives, it calls itself
     * again while retryCount is below 2. Each retry asks for the port again, so one call can take
     * up to three attempts, about 30 seconds.
     */
    private void waitForWifiPort(boolean openPort) throws InterruptedException {
        WifiActions.networkBound = false;
        wifiConnection.openWifiNetwork(openPort);
        boolean hitSuccess = false;
        for (int i = 1; ; i++) {
            if (WifiActions.networkBound) {
                hitSuccess = true;
                break;
            }
            Thread.sleep(1000);
            controller.setStatus("Stream Waiting for Wifi Port "+ (openPort ? "open" :"close") + " success call back");
            if (i % 10 == 0) {
                break;
            }
        }
        String status = "Stream Wifi Port "+ (openPort ? "open" :"close");
        // The suffix " success call back failed" is added only after the retries are used up; a
        // still-pending retry reports " retry" instead.
        status += hitSuccess ? " success call back received" : (retryCount >= 2) ? " success call back failed" : "";
        if (hitSuccess) {
            controller.setStatus(status);
        } else {
            if (retryCount < 2) {
                retryCount++;
                controller.setStatus(("Stream Wifi Port "+ (openPort ? "open" :"close")) + " retry");
                waitForWifiPort(openPort);
            } else {
                controller.setStatus(status);
            }
        }
    }


    /**
     * Parses index 3 as a double. A missing or blank value gives -1, and text that is not a number
     * throws NumberFormatException to the caller.
     */
    public static double getOdometer() {
        if (data.size() > 3 && data.get(3).trim().length() > 0) {
            return  Double.parseDouble(data.get(3));
        }
        return -1;
    }

    /**
     * Text that parses as a double is returned unchanged and only logged; other text is rebuilt by
     * the fallback below. Both callers pass a non-null value, using "-1" when the field is blank.
     */
    private static String formatNumber(String num) {
        StringBuilder result = new StringBuilder(num);
        if (num != null && num.trim().length() > 0) {
            try {
                double val = Double.parseDouble(num);
                Log.d("ELD- OBD", "val: " + val);
            } catch(Exception e) {
                 result = new StringBuilder();
                 boolean dotUsed = false;
                 for (int i=0; i<num.length(); i++) {
                     char value = num.charAt(i);
                     // When parsing fails, the digits 0 to 9 are kept and any other character
                     // becomes a dot. After the first dot, the next kept character is replaced by
                     // "0" and the scan stops. For example, "12a5" becomes "12.0".
                     if (value >= 48 && value <= 57) {
                         if (dotUsed) {
                             result.append("0");
                             break;
                         }
                         result.append(value);
                     } else {
                         result.append(".");
                         dotUsed = true;
                     }
                 }
            }
        }
        return result.toString();
    }

    public static void setPressure(String pressure) {
        if (data.size() > 9) {
            data.set(9, pressure);
        }
    }

    /**
     * Reads index 4, the slot setRpm writes. A blank value becomes "-1", which parses, so "-1"
     * comes back as it is.
     */
    public static String getRpm() {
        String val = data.size() > 4 && !data.get(4).trim().equals("") ? data.get(4) : "-1";
        return formatNumber(val);
    }

    public static void setFuelLevel(String fuellevel) {
        if (data.size() > 10) {
            data.set(10, fuellevel);
        }
    }

    /**
     * Reads index 6, the slot setSpeed writes; "12a5" there would come back as "12.0".
     */
    public static String getSpeed() {
        String val = data.size() > 6 && !data.get(6).trim().equals("")  ? data.get(6) : "-1";
        return formatNumber(val);
    }

    public static void setLatitude(String latitude) {
        if (data.size() > 11) {
            data.set(11, latitude);
        }
    }

    /**
     * The plain getters return the raw field or a fixed default without any numeric check: "-1"
     * here and for temperature, "0" for load, and "" for pressure and fuel level.
     */
    public static String getVoltage() {
        return data.size() > 5 && !data.get(5).trim().equals("") ? data.get(5) : "-1";
    }

    public static void setLongitude(String longitude) {
        if (data.size() > 12) {
            data.set(12, longitude);
        }
    }

    public static String getTemperature() {
        return data.size() > 7 && !data.get(7).trim().equals("")  ? data.get(7) : "-1";
    }

    /**
     * Holds the value sent with SETVIN. It is separate from index 1 of data, which getVin reads.
     */
    public static void setVin(String value) {
        vin = value;
    }

    public static String getLoad() {
        return data.size() > 8 && !data.get(8).trim().equals("") ? data.get(8) : "0" ;
    }
    public static String getPressure() {
        return data.size() > 9 && !data.get(9).trim().equals("") ? data.get(9) : "" ;
    }

    public static String getFuelLevel() {
        return data.size() > 10 && !data.get(10).trim().equals("") ? data.get(10) : "" ;
    }

    /**
     * Registers this task with the controller through setStreamTask before it is executed.
     */
    ObdStream(ObdController controller, WifiActions wifiActions) {
        ObdController.logAdapter.add(new java.sql.Timestamp(System.currentTimeMillis()) + ": Entering "+ tag +"-"+ tag);
        this.controller = controller;
        this.wifiConnection = wifiActions;
        this.controller.setStreamTask(this);
        ObdController.logAdapter.add(new java.sql.Timestamp(System.currentTimeMillis()) + ": Exiting "+ tag +"-"+ tag);
    }

    /**
     * When a stream is detected, it connects to the ELD over telnet connection.
     * While a received line contains 'DEBUG', no requests are sent to the ELD.
     * @param ip for the telnet connection
     * @return "restart", "Host is unresolved", "No route to host" or "connection lost" on those failures,
     * null otherwise
     */
    private String doStreamProcess(String ip) {
        // Returns null when the stream ends normally, when the link fails with code 2, and on
        // exceptions other than a connection abort. Only the normal-end and exception paths reach
        // the end of the method and reset lastStreamTime to 0.
        ObdController.logAdapter.add(new java.sql.Timestamp(System.currentTimeMillis()) + ": Entering "+ tag +"-doStreamProcess");
        try {
            controller.setStatus("Connecting telnet for stream process");
            int connectionResult = connectToTelnet(ip);
            if (connectionResult == 1) {
                controller.setStatus("Stream Telnet connected");
                // readLine blocks until a line or the end of the stream arrives; a null at stream
                // end leaves the loop.
                InputStreamReader reader = new InputStreamReader(telnet.getInputStream());
                BufferedReader bufferedReader = new BufferedReader(reader);
                ObdController.logAdapter.add(new java.sql.Timestamp(System.currentTimeMillis()) + ": Starting stream");
                controller.setStatus("Starting Stream");
                long count = 0;
                String line;
                while((line = bufferedReader.readLine()) != null)  {
                    if (count == 0) {
                        controller.setStatus("Stream started-" + line);
                    }
                    if (forceCancel) {
                        ObdController.logAdapter.add(new java.sql.Timestamp(System.currentTimeMillis()) + ": Calling  reset on force cancelling");
                        resetInstance();
                        break;
                    }
                    // Stamped on every received line, so the stored time shows when the stream
                    // last delivered anything.
                    controller.getPreferences().putLong("lastStreamTime", System.currentTimeMillis());
                    if (streamLog != null) {
                        streamLog.add(line);
                        Log.d("ELD- OBD", streamLog.size() + " " + line);
                    }
                    // A "Data:" line replaces the whole field list. split drops trailing empty
                    // fields. A list of 1 to 10 fields is padded from index size-1 up to 18,
                    // ending with 20 entries: 4 fields get 16 blanks, making indices 0 to 19. A
                    // list of 11 or more fields is not padded, so the getters' size checks still
                    // guard it.
                    if (line.contains("Data:")) {
                        data.clear();
                        String tmpData = line.replace("Data: ", "");
                        data.addAll(Arrays.asList(tmpData.split(",")));
                        if (data.size() > 0 && data.size() < 11) {
                            for (int i=data.size() - 1; i < 19; i++) {
                                data.add("");
                            }
                        }
                        // Stored only when the very first line is a "Data:" line. A missing
                        // version gives "0". A non-integer version such as "1.2" throws, and the
                        // outer catch ends the stream.
                        if (count == 0) {
                            controller.getPreferences().putLong("firmwareVersion", Long.parseLong(getFirmwareVersion()));
                        }
                    }
                    if (count % 5 == 0) {
                        try {
                            String ssid = controller.getPreferences().getString("ssid", null);
                            if (ssid == null || !ssid.contains(AppConfig.ssidPrefix)) {
                                ssid = controller.getObdConnection().getExistingSsid();
                                if (ssid.contains(AppConfig.ssidPrefix)) {
                                    controller.getPreferences().setString("ssid", StringUtils.stripQuotes(ssid));
                                } else {
                                    controller.getObdConnection().narrowDownToEld(controller.getObdConnection().getWifiManager().getScanResults(), true);
                                }
                            }

                        } catch (Exception e) {
                            ErrorLogger.logError(e);
                        }
                    }
                    if (AppConfig.showStreamInLog) {
                        Log.d("ELD- OBD", "Stream: " + Arrays.toString(data.toArray()));
                    }
                    // Until the controller reports finished, each line advances it one step. A VIN
                    // field that fails getVin's check queues a SETVIN request.
                    if (!controller.finished) {
                        controller.proceedToNext();
                        if (getVin().trim().length() == 0) {
                            vinRequested = true;
                        }
                    }

                    // Commands go out only on lines without "DEBUG", in the order RSTINFO, INFO,
                    // DEBUG, SETVIN. A flag stays set across DEBUG lines. Each PrintWriter wraps
                    // the telnet output stream with auto-flush, so println sends the command at
                    // once.
                    if (!line.contains("DEBUG")) {
                        if (rstInfoRequested) {
                            Log.d("ELD- OBD", "Stream: RSTINFO requested");
                            rstInfoRequested = false;
                            PrintWriter outWriter = new PrintWriter(telnet.getOutputStream(), true);
                            outWriter.println("RSTINFO");
                            outWriter.flush();
                            if (streamLog != null) {
                                streamLog.add("RstInfo requested");
                            }
                        }
                        if (infoRequested) {
                            Log.d("ELD- OBD", "Stream: INFO requested");
                            infoRequested = false;
                            PrintWriter outWriter = new PrintWriter(telnet.getOutputStream(), true);
                            outWriter.println("INFO");
                            outWriter.flush();
                            if (streamLog != null) {
                                streamLog.add("Info requested");
                            }
                        }
                        if (debugRequested) {
                            Log.d("ELD- OBD", "Stream: DEBUG requested");
                            debugRequested = false;
                            PrintWriter outWriter = new PrintWriter(telnet.getOutputStream(), true);
                            outWriter.println("DEBUG");
                            outWriter.flush();
                            if (streamLog != null) {
                                streamLog.add("Debug requested");
                            }
                        }
                        if (vinRequested) {
                            // SETVIN waits for a line whose count is a multiple of 5 and for a
                            // stored VIN; until then vinRequested stays set. The written text is
                            // "SETVIN,", the VIN and "\r\n", followed by println's own line
                            // separator.
                            if (count % 5 == 0 && vin != null) {
                                Log.d("ELD- OBD", "Stream: SETVIN requested");
                                vinRequested = false;
                                PrintWriter outWriter = new PrintWriter(telnet.getOutputStream(), true);
                                outWriter.println("SETVIN," + vin +"\r\n");
                                outWriter.flush();
                            }
                        }
                    }
                    count++;
                }
                Log.d("ELD- OBD",  "Stream ended");
            } else {
                // Code 2, a failure outside the direct-connection case, matches no branch and ends
                // with the null result below.
                if (connectionResult == 3) {
                    controller.setStatus("Restart OBD stream");
                    return "restart";
                } else if (connectionResult == 4) {
                    controller.setStatus("Host is unresolved");
                    return "Host is unresolved";
                } else if (connectionResult == 5) {
                    controller.setStatus("No route to host");
                    return "No route to host";
                }
            }

        } catch (Exception e) {
            Log.d("ELD- OBD", "Stream error");
            controller.setStatus("DO in background Error: "+ e);
            ErrorLogger.logError(e);
            if (e.getLocalizedMessage() != null && e.getLocalizedMessage().contains("Software caused connection abort")) {
                return "connection lost";
            }
        }
        Log.d("ELD- OBD",  "End of Stream ");
        controller.getPreferences().putLong("lastStreamTime", 0L);
        Log.d("ELD- OBD", "Exiting "+ tag +"-doStreamProcess");
        return null;
    }

    /**
     * Returns 1 on success. On failure it returns 3, 4 or 5 only when there is a message, the
     * address contains "192.168.49." and the saved connection type is "direct", choosing by
     * message text; every other failure gives 2. In "wifi" mode for the device host, the port is
     * opened before connecting and closed after it. The connect timeout is 5000 ms.
     */
    private int connectToTelnet(String ip) {
        ObdController.logAdapter.add(new java.sql.Timestamp(System.currentTimeMillis()) + ": Entering "+ tag +"-connectToTelnet");
        telnet = new TelnetClient(ip);

        String typeOfConnection = controller.getPreferences().getString("eldConnection", null);
        try {
            Thread.sleep(1000);
            if (typeOfConnection != null && typeOfConnection.equals("wifi") && ip.equals(AppConfig.getDeviceHost())) {
                waitForWifiPort(true);
            }
            telnet.setConnectTimeout(5000);
            telnet.connect(AppConfig.getStreamHost(ip), AppConfig.getTelnetPort());
            if (typeOfConnection != null && typeOfConnection.equals("wifi") && ip.equals(AppConfig.getDeviceHost())) {
                waitForWifiPort(false);
            }
        } catch (Exception e) {
            ErrorLogger.logError(e);
            String errorMsg = e.getLocalizedMessage();
            controller.setStatus("Telnet Connection Error: " + errorMsg);
            if (errorMsg != null && ip.contains("192.168.49.") && (typeOfConnection != null && typeOfConnection.equals("direct"))) {
                if (errorMsg.contains("Host is unresolved")) {
                    return 4;
                } else if(errorMsg.contains("No route to host")) {
                    return 5;
                } else {
                    return 3;
                }
            } else {
                return 2;
            }
        }

        ObdController.logAdapter.add(new java.sql.Timestamp(System.currentTimeMillis()) + ": Exiting "+ tag +"-connectToTelnet");
        return 1;
    }

    /**
     * "-" is the no-fix marker that hasLocation tests for; it is true only when both latitude and
     * longitude differ from it.
     */
    public static String getLatitude() {
        return data.size() > 11  && !data.get(11).trim().equals("")? data.get(11) : "-" ;
    }

    public static String getLongitude() {
        return data.size() > 12 && !data.get(12).trim().equals("") ? data.get(12) : "-" ;
    }

    public static boolean hasLocation() {
        return !getLatitude().equals("-") && !getLongitude().equals("-");
    }

    /**
     * The remaining string getters share one rule: an absent or blank field gives the default
     * shown, "" for most of them.
     */
    public static String getEngineHours() {
        return data.size() > 13 && !data.get(13).trim().equals("") ? data.get(13) : "" ;
    }

    public static String getHeading() {
        return data.size() > 14 && !data.get(14).trim().equals("") ? data.get(14) : "" ;
    }

    public static String getGpsSpeed() {
        return data.size() > 15 && !data.get(15).trim().equals("") ? data.get(15) : "" ;
    }

    public static String getAltitude() {
        return data.size() > 16 && !data.get(16).trim().equals("") ? data.get(16) : "" ;
    }

    public static String getCoolantTemp() {
        return data.size() > 17 && !data.get(17).trim().equals("") ? data.get(17) : "" ;
    }

    /**
     * Battery level and firmware version default to "0" rather than "", which keeps the stream
     * loop's Long.parseLong of the version valid when the field is absent.
     */
    public static String getBatteryLevel() {
        return data.size() > 18 && !data.get(18).trim().equals("") ? data.get(18) : "0" ;
    }

    public static String getFirmwareVersion() {
        return data.size() > 19 && !data.get(19).trim().equals("") ? data.get(19) : "0" ;
    }

    /**
     * Vehicle speed (field 3, km/h) as a number, as VehicleMonitor's motion check reads it; a blank or
     * non-numeric value gives 0.
     */
    public static double getFuelLevelValue() {
        try {
            // With fewer than four fields the empty string fails to parse and the method returns
            // 0.
            return Double.parseDouble(data.size() > 3 ? data.get(3).trim() : "");
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static String getTripDistance() {
        return data.size() > 5 && !data.get(5).trim().equals("") ? data.get(5) : "" ;
    }

    public static String getTripHours() {
        return data.size() > 7 && !data.get(7).trim().equals("") ? data.get(7) : "" ;
    }

    public static String getUtcDate() {
        return data.size() > 9 && !data.get(9).trim().equals("") ? data.get(9) : "" ;
    }

    public static String getUtcTime() {
        return data.size() > 10 && !data.get(10).trim().equals("") ? data.get(10) : "" ;
    }

    public static String getSatelliteCount() {
        return data.size() > 15 && !data.get(15).trim().equals("") ? data.get(15) : "" ;
    }

    public static String getDop() {
        return data.size() > 17 && !data.get(17).trim().equals("") ? data.get(17) : "" ;
    }

    public static String getSeqNo() {
        return data.size() > 18 && !data.get(18).trim().equals("") ? data.get(18) : "" ;
    }

    /**
     * Returns the list given to setStreamLog, or null if none was set.
     */
    public static ArrayList<String> getStreamLog() {
        return streamLog;
    }

    /**
     * Disconnect errors are logged and ignored, and the client is set to null either way, so a
     * second call only writes the log lines.
     */
    private void resetTelnet() {
        ObdController.logAdapter.add(new java.sql.Timestamp(System.currentTimeMillis()) + ": Entering "+ tag +"-resetTelnet");
        try {
            if (telnet != null) {
                try {
                    telnet.disconnect();
                    ObdController.logAdapter.add(new java.sql.Timestamp(System.currentTimeMillis()) + ": Telnet Disconnected");
                } catch (Exception e) {
                    ErrorLogger.logError(e);
                }
                telnet = null;
                ObdController.logAdapter.add(new java.sql.Timestamp(System.currentTimeMillis()) + ": Telnet reset complete");
            }
        } catch (Exception e) {
            ErrorLogger.logError(e);
        }
        ObdController.logAdapter.add(new java.sql.Timestamp(System.currentTimeMillis()) + ": Exiting "+ tag +"-resetTelnet");
    }

    /**
     * actions[0] is the device address. Calling it with no arguments throws inside the try, so the
     * failure is logged and the result is null.
     */
    protected String runInBackground(String... actions) {
        ObdController.logAdapter.add(new java.sql.Timestamp(System.currentTimeMillis()) + ": Entering "+ tag +"-doInBackground");
        try {
            return doStreamProcess(actions[0]);
        } catch (Exception e) {
            ErrorLogger.logError(e);
            ObdController.logAdapter.add(new java.sql.Timestamp(System.currentTimeMillis()) + ": Exiting "+ tag +"-doInBackground");
            return null;
        }
    }

    @Override
    protected String doInBackground(String... strings) {
        return runInBackground(strings);
    }

    /**
     * Resets first, then routes on the result. "restart" starts the device process again, "Host is
     * unresolved" only shows a status, and "connection lost" marks Wi-Fi disconnected. "No route
     * to host" reopens the network in direct mode, and null reconnects in direct mode; in any
     * other mode both schedule forgetExistingNetwork after 100 ms.
     */
    protected void handlePostExecute(String s) {
        Log.d("ELD- OBD", "Entering "+ tag +"-onPostExecute");
        super.onPostExecute(s);
        ObdController.logAdapter.add(new java.sql.Timestamp(System.currentTimeMillis()) + ": Calling  reset on post execute");
        resetInstance();
        String typeOfConnection = controller.getPreferences().getString("eldConnection", null);
        if (s != null && s.equals("restart")) {
            wifiConnection.initializeEldProcess();
        } else if (s != null && s.equals("Host is unresolved")) {
            controller.setStatus(s);
        } else if (s != null && s.equals("connection lost")) {
            WifiActions.setStatus("disconnected");
        } else if (s != null && s.equals("No route to host")){
            if (typeOfConnection != null && typeOfConnection.equals("direct")) {
                controller.getObdConnection().openWifiNetwork(true);
            } else {
                controller.executeWithDelay("forgetExistingNetwork", controller.getObdConnection().onIpFetched, 100L);
            }
        } else {
            if (typeOfConnection != null && typeOfConnection.equals("direct")) {
                controller.getObdConnection().openWifiNetwork(false);
            } else {
                controller.executeWithDelay("forgetExistingNetwork", controller.getObdConnection().onIpFetched, 100L);
            }
        }
        running = false;
        Log.d("ELD- OBD", "Exiting "+ tag +"-onPostExecute");
    }

    @Override
    protected void onCancelled() {
        Log.d("ELD- OBD", "Entering "+ tag +"-onCancelled");
        super.onCancelled();
        resetInstance();
        String typeOfConnection = controller.getPreferences().getString("eldConnection", null);
        if (typeOfConnection != null && typeOfConnection.equals("direct")) {
            controller.getObdConnection().openWifiNetwork(false);
        } else {
            controller.executeWithDelay("forgetExistingNetwork", controller.getObdConnection().onIpFetched, 100L);
        }
        running = false;
        Log.d("ELD- OBD", "Exiting "+ tag +"-onCancelled");
    }

    @Override
    protected void onPostExecute(String s) {
        handlePostExecute(s);
    }

    @Override
    protected void onPreExecute() {
        ObdController.logAdapter.add(new java.sql.Timestamp(System.currentTimeMillis()) + ": Entering "+ tag +"-onPreExecute");
        super.onPreExecute();
        running = true;
        ObdController.logAdapter.add(new java.sql.Timestamp(System.currentTimeMillis()) + ": Exiting "+ tag +"-onPreExecute");
    }

    /**
     * Closes the link, clears running and cancels the task with interruption. It then installs an
     * empty field list, so the getters return their defaults and the setters are ignored until the
     * next "Data:" line, and finally clears forceCancel.
     */
    public void resetInstance() {
        ObdController.logAdapter.add(new java.sql.Timestamp(System.currentTimeMillis()) + ": Entering "+ tag +"-resetInstance");
        resetTelnet();
        running = false;
        cancel(true);
        // A new list rather than clear(), so a list obtained earlier from getData keeps its last
        // values.
        data = new ArrayList<>();
        forceCancel = false;
        ObdController.logAdapter.add(new java.sql.Timestamp(System.currentTimeMillis()) + ": Exiting "+ tag +"-resetInstance");
    }
}
