/*
 * Runs one download per start call on a new thread. It writes into dest and sends progress and
 * outcome through the given Handler, so the results reach the handler's thread. Every path ends
 * with exactly one MSG_FINISHED or MSG_ERROR. MSG_STARTING and MSG_RECIVING come only when a real
 * transfer happens.
 */
package com.dalnorix.senwei.app.utils;

import android.os.Handler;

import com.dalnorix.xulapp.utils.XulLog;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads one file over HTTP on a background thread and reports to the handler:
 * MSG_STARTING (arg1 = total length, -1 if unknown), MSG_RECIVING (arg1 = percent, arg2 = bytes
 * received so far), then MSG_FINISHED (obj = JSONObject {"filePath": path}) or MSG_ERROR (obj =
 * the reason).
 */
public class FileDownloader {
    private static final String TAG = FileDownloader.class.getSimpleName();

    public static final int MSG_STARTING = 1;
    public static final int MSG_RECIVING = 2;
    public static final int MSG_FINISHED = 3;
    public static final int MSG_ERROR = 4;

    private static final int CONNECT_TIMEOUT = 15 * 1000;
    private static final int READ_TIMEOUT = 30 * 1000;

    private final Handler _handler;

    public FileDownloader(Handler handler) {
        _handler = handler;
    }

    /**
     * @param overwrite true starts the file afresh; false takes a file that already has content
     *                  as downloaded.
     */
    public void start(final String url, final File dest, final boolean overwrite) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                download(url, dest, overwrite);
            }
        }, TAG).start();
    }

    private void download(String url, File dest, boolean overwrite) {
        // With overwrite false and an existing non-empty file, finished is reported at once, with
        // no starting or progress messages.
        if (!overwrite && dest.length() > 0) {
            sendFinished(dest);
            return;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT);
            connection.setReadTimeout(READ_TIMEOUT);
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                sendError("http code " + code);
                return;
            }
            // getContentLength gives -1 when the server sends no length, which is passed on as the
            // "unknown" total.
            int total = connection.getContentLength();
            _handler.obtainMessage(MSG_STARTING, total, 0).sendToTarget();

            long received = 0;
            int lastPercent = -1;
            byte[] buffer = new byte[16 * 1024];
            // Opening with append false truncates dest, so a file already there is rewritten from
            // the start.
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(dest, false)) {
                int len;
                while ((len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                    received += len;
                    // Example: total 200000 and 16384 received gives 16384 * 100 / 200000 = 8; the
                    // long product cannot overflow for large files.
                    int percent = total > 0 ? (int) (received * 100 / total) : -1;
                    // One message per percent step (or per buffer when the length is unknown).
                    if (percent != lastPercent || total <= 0) {
                        lastPercent = percent;
                        // A message argument is an int, so the byte count is capped at
                        // Integer.MAX_VALUE.
                        _handler.obtainMessage(MSG_RECIVING, percent, (int) Math.min(received, Integer.MAX_VALUE)).sendToTarget();
                    }
                }
            }
            // Catches a stream that ended early, which read reports as a normal end of data.
            if (total > 0 && received != total) {
                sendError("incomplete, " + received + " of " + total + " bytes");
                return;
            }
            sendFinished(dest);
        } catch (Exception e) {
            XulLog.e(TAG, "download " + url + " failed", e);
            sendError(String.valueOf(e.getMessage()));
        } finally {
            // Runs on every path, including the non-200 return and exceptions.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void sendFinished(File dest) {
        try {
            JSONObject result = new JSONObject();
            result.put("filePath", dest.getAbsolutePath());
            _handler.obtainMessage(MSG_FINISHED, result).sendToTarget();
        } catch (Exception e) {
            // Any JSON failure is turned into MSG_ERROR, so the caller always gets one outcome
            // message.
            sendError(String.valueOf(e.getMessage()));
        }
    }

    private void sendError(String reason) {
        XulLog.e(TAG, "download error: " + reason);
        _handler.obtainMessage(MSG_ERROR, reason).sendToTarget();
    }
}
