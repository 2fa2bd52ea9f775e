/*
 * Runs one shell command per connection through the loopback daemon and collects everything the
 * daemon writes back until it closes the stream. A client is single-use: construct it, call
 * writeMess once, then call readNetResponseSync. That call closes the socket whether the read
 * succeeds or fails, so the client cannot be used again afterwards.
 */
package com.dalnorix.senwei.app.utils;

import com.dalnorix.xulapp.utils.XulLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Client of the box's privileged shell daemon, which listens on a loopback port, runs each
 * command line it receives and closes the connection when the command has finished. Where the
 * daemon is absent the constructor fails with an IOException.
 */
public class HMSocketClient {
    private static final String TAG = HMSocketClient.class.getSimpleName();
    private static final String DAEMON_HOST = "127.0.0.1";
    private static final int DAEMON_PORT = 7788;
    /**
     * Bounds only the connect step, so a box without the daemon fails within 3 s.
     */
    private static final int CONNECT_TIMEOUT = 3 * 1000;
    // A traceroute of 10 hops with 2 s waits can take about a minute.
    private static final int READ_TIMEOUT = 90 * 1000;

    private final Socket _socket;

    public HMSocketClient() throws IOException {
        _socket = new Socket();
        try {
            _socket.connect(new InetSocketAddress(DAEMON_HOST, DAEMON_PORT), CONNECT_TIMEOUT);
            // Applies to each single read, so a command that stays silent for more than 90 s makes
            // the read throw SocketTimeoutException.
            _socket.setSoTimeout(READ_TIMEOUT);
        } catch (IOException e) {
            // Closes the unconnected socket before rethrowing, so a failed constructor leaves no
            // open descriptor behind.
            _socket.close();
            throw e;
        }
    }

    /**
     * Sends one shell command line to the daemon.
     */
    public void writeMess(String shellCmd) throws IOException {
        XulLog.d(TAG, "writeMess " + shellCmd);
        OutputStream out = _socket.getOutputStream();
        // The newline ends the command line, and the daemon runs each line it receives.
        out.write((shellCmd + "\n").getBytes("UTF-8"));
        out.flush();
    }

    /**
     * Waits until the daemon has run the command and closed the connection, then returns what it
     * replied.
     */
    public String readNetResponseSync() throws IOException {
        try {
            InputStream in = _socket.getInputStream();
            ByteArrayOutputStream response = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int len;
            // Ends only at -1, which means the daemon closed the connection; on a timeout the
            // bytes gathered so far are discarded along with the exception.
            while ((len = in.read(buffer)) != -1) {
                response.write(buffer, 0, len);
            }
            // Decodes only after all chunks are joined, so a multi-byte character split across two
            // 1024-byte reads still comes out whole.
            String result = response.toString("UTF-8");
            XulLog.d(TAG, "readNetResponseSync " + result);
            return result;
        } finally {
            // Runs on success and on failure, which ends the client's single use.
            _socket.close();
        }
    }
}
