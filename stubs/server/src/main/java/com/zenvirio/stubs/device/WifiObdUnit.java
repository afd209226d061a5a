package com.zenvirio.stubs.device;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the Wi-Fi OBD unit (the access point device the app reaches at 192.168.4.1), on
 * 127.0.0.1: its telnet port streams the record line ("Data: " + 20 fields, once a second) to each
 * client and answers the lines a client sends: "SETVIN,<vin>" sets the VIN it reports, "INFO" and
 * "DEBUG" print its state as "DEBUG" lines, "RSTINFO" clears its trip counters' report ("RSTINFO
 * done"), "SETUP,<name>,<passphrase>" answers "New SSID <name>" and joins the phone's Wi-Fi Direct group
 * of that name (PhoneWifiP2p) at 192.168.49.10, which the app reaches through "eld.p2pHost". Its
 * web server shows the firmware page (naming the user slot, "User1" or "User2", that takes the next
 * image) and accepts "/upload.php" (multipart, key and fw): a correct key flashes the image, whose
 * header "FW <version>" gives the version the records report afterwards, and answers "Flash OK".
 * joinPhone (Robolectric's Wi-Fi shadows) lets the phone see its network. The app is pointed at it
 * with the settings eld.deviceHost, eld.telnetPort and eld.webPort.
 */
public class WifiObdUnit {
    static final String P2P_ADDRESS = "0a:1e:c0:4a:7b:21", P2P_IP = "192.168.49.10";
    public final String ssid;
    public final Truck truck;
    public volatile int firmwareVersion;
    public volatile String p2pName;
    public final List<String> received = Collections.synchronizedList(new ArrayList<String>());
    public final List<byte[]> uploads = Collections.synchronizedList(new ArrayList<byte[]>());
    private final ServerSocket telnet;
    private final HttpServer web;
    private volatile boolean running = true;
    private int userSlot = 1;

    private WifiObdUnit(String ssid, int firmwareVersion, Truck truck) throws IOException {
        this.ssid = ssid;
        this.firmwareVersion = firmwareVersion;
        this.truck = truck;
        telnet = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        web.createContext("/", this::page);
        web.start();
        Thread accept = new Thread(this::acceptLoop, "wifi-obd-telnet");
        accept.setDaemon(true);
        accept.start();
    }

    /** Starts the unit and points the app's device settings at it. */
    public static WifiObdUnit start(String ssid, int firmwareVersion, Truck truck) {
        try {
            WifiObdUnit unit = new WifiObdUnit(ssid, firmwareVersion, truck);
            System.setProperty("eld.deviceHost", "127.0.0.1");
            System.setProperty("eld.telnetPort", String.valueOf(unit.telnet.getLocalPort()));
            System.setProperty("eld.webPort", String.valueOf(unit.web.getAddress().getPort()));
            return unit;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Makes the unit's network visible to the phone (Robolectric's Wi-Fi shadows). */
    public WifiObdUnit joinPhone(android.content.Context context) {
        WifiNetwork.show(context, ssid);
        return this;
    }

    public void stop() {
        running = false;
        try {
            telnet.close();
        } catch (IOException ignored) {
        }
        web.stop(0);
    }

    private void acceptLoop() {
        while (running) {
            try {
                Socket client = telnet.accept();
                Thread t = new Thread(() -> serve(client), "wifi-obd-client");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket client) {
        try (Socket s = client) {
            OutputStream out = s.getOutputStream();
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.US_ASCII));
            long nextRecord = System.currentTimeMillis() + 500;
            s.setSoTimeout(50);
            while (running) {
                try {
                    String line = in.readLine();
                    if (line == null) {
                        return;
                    }
                    line = line.trim();
                    if (!line.isEmpty()) {
                        received.add(line);
                        answer(line, out);
                    }
                } catch (java.net.SocketTimeoutException idle) {
                    // no command this moment
                }
                if (System.currentTimeMillis() >= nextRecord) {
                    nextRecord += 1000;
                    write(out, Truck.line(truck.read(firmwareVersion)));
                }
            }
        } catch (IOException e) {
            // the client went away
        }
    }

    private void answer(String line, OutputStream out) throws IOException {
        if (line.startsWith("SETVIN,")) {
            truck.vin = line.substring("SETVIN,".length()).trim();
        } else if (line.equals("INFO") || line.equals("DEBUG")) {
            write(out, "DEBUG " + ssid + " firmware " + firmwareVersion + " " + truck.state() + "\r\n");
            if (p2pName != null) {
                write(out, "DEBUG " + p2pName + " HAS IP " + P2P_IP + "\r\n");
            }
        } else if (line.equals("RSTINFO")) {
            write(out, "RSTINFO done\r\n");
        } else if (line.startsWith("SETUP,")) {
            String[] parts = line.split(",");
            write(out, "New SSID " + (parts.length > 1 ? parts[1] : "") + "\r\n");
            // then it joins the phone's Wi-Fi Direct group of that name and passphrase
            p2pName = parts.length > 2 && PhoneWifiP2p.join(parts[1], parts[2], P2P_ADDRESS, P2P_IP) ? parts[1] : null;
        }
    }

    private static synchronized void write(OutputStream out, String text) throws IOException {
        out.write(text.getBytes(StandardCharsets.US_ASCII));
        out.flush();
    }

    private void page(HttpExchange ex) throws IOException {
        byte[] body;
        int code = 200;
        if (ex.getRequestURI().getPath().equals("/upload.php") && ex.getRequestMethod().equals("POST")) {
            byte[] request = UpdateHostStub.read(ex.getRequestBody());
            String contentType = ex.getRequestHeaders().getFirst("Content-Type");
            byte[] key = Multipart.part(request, contentType, "key");
            byte[] fw = Multipart.part(request, contentType, "fw");
            if (key != null && new String(key, StandardCharsets.US_ASCII).trim().equals("123456") && fw != null && fw.length > 0) {
                uploads.add(fw);
                String header = new String(fw, 0, Math.min(16, fw.length), StandardCharsets.US_ASCII);
                if (header.startsWith("FW ")) {
                    firmwareVersion = Integer.parseInt(header.substring(3).split("\\D")[0]);
                }
                userSlot = userSlot == 1 ? 2 : 1;
                body = "<html><body>Flash OK</body></html>".getBytes(StandardCharsets.US_ASCII);
            } else {
                code = 400;
                body = "<html><body>Upload refused</body></html>".getBytes(StandardCharsets.US_ASCII);
            }
        } else if (ex.getRequestURI().getPath().equals("/")) {
            body = ("<html><head><title>" + ssid + "</title></head><body>\n<h1>" + ssid + "</h1>\n<p>Firmware " + firmwareVersion
                    + "</p>\n<p>Next image: User" + userSlot + "</p>\n</body></html>\n").getBytes(StandardCharsets.US_ASCII);
        } else {
            code = 404;
            body = "not found".getBytes(StandardCharsets.US_ASCII);
        }
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
