/*
 * Calls the app's debug-server command over HTTP under Robolectric. One test serves the OTT API
 * from a StubServer on port 18080 and expects status 200 with the XML reply passed through. The
 * other names an API that has no address and expects status 502 with the API id in the status
 * message. The debug port comes from the xul.debug.port system property and is 55550 when that is
 * unset.
 */
package com.dalnorix.senwei.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/**
 * The command the app adds to the framework's debug server: /api/exec-ottapi/<apiId> runs that
 * API and answers with the server's reply, or with an error status when the API fails.
 */
@RunWith(RobolectricTestRunner.class)
public class AppDebugCommandTest {
    @Test
    public void execOttApiAnswersTheServersReply() throws Exception {
        int port = Integer.getInteger("xul.debug.port", 55550);
        StubServer server = StubServer.start(18080);
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/api/exec-ottapi/n1_a_1").openConnection();
            conn.setReadTimeout(20000);
            assertEquals(200, conn.getResponseCode());
            assertEquals("text/xml", conn.getContentType());
            String body = new String(conn.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            // Looks for the <n1> root and a /vds/STBindex path from the served data. The body is
            // the assert message, so a failure shows what came back.
            assertTrue(body, body.contains("<n1>") && body.contains("/vds/STBindex"));
        } finally {
            // The stub server is stopped in finally whether or not the request succeeds.
            server.stop();
        }
    }

    @Test
    public void apiThatCannotBeRequestedIsAnsweredWithAnErrorStatusAndItsMessage() throws Exception {
        int port = Integer.getInteger("xul.debug.port", 55550);
        // OttApiMap defines no n41_a_1, so no address is ever given to it.
        HttpURLConnection conn = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/api/exec-ottapi/n41_a_1").openConnection();
        conn.setReadTimeout(20000);
        // The status message, checked next, is also printed by the assertion when it fails.
        assertEquals(502, conn.getResponseCode());
        assertTrue(conn.getResponseMessage(), conn.getResponseMessage().contains("n41_a_1"));
    }
}
