/*
 * Serves firmware through HttpServer on a free loopback port: release and file fill the tables
 * that exchange reads under the same lock, and each request is logged to requests before it is
 * answered. Images are filled with bytes made from their index and version, then overwritten at
 * the start by the "FW <version>" header.
 */
package com.zenvirio.stubs.device;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for the device maker's firmware update host (the app's setting "eld.updateHost"), on
 * 127.0.0.1: "/eld/get.php?mac=&firmware=<v>&check=1" answers the newest version if it is newer
 * than v, else "0"; "/eld/get.php?mac=&firmware=<v>[&reqversion=<r>]" sends the image of version r
 * (or the newest) when that is newer than v, else an empty body; "/eld/debug.php" (POST
 * source=&data=&action=upload) stores the device's debug dump; "/appDownload/firmwareBackup/v<n>/<file>"
 * serves the Wi-Fi unit's firmware files.
 */
public class UpdateHostStub {
    private final HttpServer http;
    private final TreeMap<Integer, byte[]> bleImages = new TreeMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    public final List<Map<String, String>> debugUploads = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    private UpdateHostStub(HttpServer http) {
        this.http = http;
    }

    public static UpdateHostStub start() {
        try {
            HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            UpdateHostStub stub = new UpdateHostStub(http);
            http.createContext("/", stub::exchange);
            http.start();
            return stub;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** A firmware image as the device reads it: header "FW <version>" and then the code, blocks of 16 bytes. */
    public static byte[] image(int version, int size) {
        byte[] image = new byte[size];
        for (int i = 0; i < size; i++) {
            image[i] = (byte) (i * 7 + version);
        }
        byte[] header = ("FW " + version + "\n").getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(header, 0, image, 0, header.length);
        return image;
    }

    public synchronized UpdateHostStub release(int version, byte[] image) {
        bleImages.put(version, image);
        return this;
    }

    public synchronized UpdateHostStub file(String path, byte[] content) {
        files.put(path, content);
        return this;
    }

    private void exchange(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> query = form(ex.getRequestURI().getRawQuery());
        requests.add(ex.getRequestMethod() + " " + ex.getRequestURI());
        byte[] body;
        int code = 200;
        synchronized (this) {
            if (path.equals("/eld/get.php")) {
                int current = number(query.get("firmware"));
                Integer newest = bleImages.isEmpty() ? null : bleImages.lastKey();
                if (query.containsKey("check")) {
                    body = (newest != null && newest > current ? String.valueOf(newest) : "0").getBytes(StandardCharsets.US_ASCII);
                } else {
                    Integer wanted = query.containsKey("reqversion") ? Integer.valueOf(number(query.get("reqversion"))) : newest;
                    // A reqversion request gets that image even when it is not newer than
                    // firmware; number keeps only leading digits, so "74a" reads as 74 and no
                    // digits as 0.
                    body = wanted != null && bleImages.containsKey(wanted) && (wanted > current || query.containsKey("reqversion"))
                            ? bleImages.get(wanted) : new byte[0];
                }
            } else if (path.equals("/eld/debug.php") && ex.getRequestMethod().equals("POST")) {
                debugUploads.add(form(new String(read(ex.getRequestBody()), StandardCharsets.UTF_8)));
                body = "OK".getBytes(StandardCharsets.US_ASCII);
            } else if (path.startsWith("/appDownload/") && files.containsKey(path.substring("/appDownload/".length()))) {
                body = files.get(path.substring("/appDownload/".length()));
            } else {
                code = 404;
                body = "not found".getBytes(StandardCharsets.US_ASCII);
            }
        }
        // A length of -1 tells HttpServer that no body follows, as for the empty image reply.
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static int number(String text) {
        StringBuilder digits = new StringBuilder();
        for (int i = 0; text != null && i < text.length() && Character.isDigit(text.charAt(i)); i++) {
            digits.append(text.charAt(i));
        }
        return digits.length() == 0 ? 0 : Integer.parseInt(digits.toString());
    }

    static Map<String, String> form(String text) {
        Map<String, String> values = new LinkedHashMap<>();
        if (text == null) {
            return values;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                values.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        for (int n; (n = in.read(chunk)) > 0; ) {
            out.write(chunk, 0, n);
        }
        return out.toByteArray();
    }
}
