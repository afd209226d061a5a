package com.caltafen.ble;

import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Downloads the firmware file over HTTP into the cache directory on a background thread. When a
 * download has finished, the URI of the file is put into the manager's firmwareQueue.
 */
public class FirmwareDownloader {

    private static final AtomicLong nextId = new AtomicLong(1);

    private final Map<Long, String> statuses = new ConcurrentHashMap<>();

    /**
     * Start downloading
     * @param uri address of the file to download
     * @param manager receives the downloaded file's URI in its firmwareQueue
     * @return id of the download, for queryStatus
     */
    public long startDownload(final Uri uri, final EldDeviceManager manager) {
        final long id = nextId.getAndIncrement();
        statuses.put(id, "STATUS_PENDING");

        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                try {
                    statuses.put(id, "STATUS_RUNNING");
                    connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
                    connection.setConnectTimeout(15000);
                    connection.setReadTimeout(30000);
                    int responseCode = connection.getResponseCode();
                    if (responseCode != HttpURLConnection.HTTP_OK) {
                        statuses.put(id, "ERROR HTTP " + responseCode);
                        return;
                    }

                    File file = new File(manager.context.getCacheDir(), "firmware_" + id + ".bin");
                    InputStream in = connection.getInputStream();
                    OutputStream out = new FileOutputStream(file);
                    try {
                        byte[] buffer = new byte[4096];
                        int count;
                        while ((count = in.read(buffer)) != -1) {
                            out.write(buffer, 0, count);
                        }
                    } finally {
                        out.close();
                        in.close();
                    }

                    statuses.put(id, "STATUS_SUCCESSFUL Filename:" + file.getAbsolutePath());
                    manager.firmwareQueue.put(Uri.fromFile(file).toString());
                } catch (Exception e) {
                    Log.i("ELD_FW", "Download failed: " + e);
                    statuses.put(id, "ERROR " + e);
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        }).start();

        return id;
    }

    /**
     * @param id id returned by startDownload
     * @return "STATUS_PENDING", "STATUS_RUNNING", "STATUS_SUCCESSFUL Filename:&lt;path&gt;" or
     * "ERROR ..." when the download failed or the id is unknown
     */
    public String queryStatus(long id) {
        String status = statuses.get(id);
        return status != null ? status : "ERROR unknown download " + id;
    }
}
