/*
 * Sends API requests through the app's HTTP stack and its installed filters to a server on a local
 * port. The first test fetches n1_a_1 twice, bypassing the cache and then not, and expects the
 * second answer to come from the cache with identical bytes. The second serves the port with a
 * bare HttpServer that records the raw query, to check where the common parameters go. fetch turns
 * the stack's asynchronous handler into a blocking call through a queue, so both tests read a
 * Reply on the test thread.
 */
package com.dalnorix.senwei.app.ottapi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.dalnorix.xulapp.http.XulHttpStack;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/**
 * API requests through the filter chain the app installs (App.getXulHttpStackFilters), to the
 * address book API n1_a_1 whose URL the settings asset gives. NO-CACHE makes a request reach the
 * server whatever earlier tests in the JVM left in the shared cache.
 */
@RunWith(RobolectricTestRunner.class)
public class OttApiFilterChainTest {
    /**
     * Both tests serve on this port, so they cannot run at the same time.
     */
    private static final int PORT = 18080;

    /** What the response handler was given: code, message and the body, null without one. */
    private static final class Reply {
        final int code;
        final String message;
        /**
         * Null when the response had no body.
         */
        final byte[] data;

        Reply(int code, String message, byte[] data) {
            this.code = code;
            this.message = message;
            this.data = data;
        }
    }

    @Test
    public void answersACacheableApiTheSecondTimeFromTheCache() throws Exception {
        StubServer server = StubServer.start(PORT);
        Reply first;
        Reply second;
        try {
            // The NO-CACHE request reaches the server and its answer is cached; only the second,
            // plain request can then be a cache hit, so the order matters.
            first = fetch(XulHttpStack.newTask("n1_a_1").addQuery("NO-CACHE", ""));
            second = fetch(XulHttpStack.newTask("n1_a_1"));
        } finally {
            server.stop();
        }
        assertEquals(200, first.code);
        assertTrue(new String(first.data, StandardCharsets.UTF_8).contains("/vds/STBindex"));
        assertEquals(200, second.code);
        assertEquals("Cache hit", second.message);
        assertArrayEquals(first.data, second.data);
    }

    @Test
    public void sendsTheCommonParametersAfterTheCallersOwn() throws Exception {
        BlockingQueue<String> queries = new LinkedBlockingQueue<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        // The handler records the raw query and answers 200 without a body, which is all this test
        // needs.
        server.createContext("/", exchange -> {
            queries.add(exchange.getRequestURI().getRawQuery());
            // A length of -1 sends no body, so the reply's data is null.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        try {
            fetch(XulHttpStack.newTask("n1_a_1").addQuery("NO-CACHE", "").addQuery("nns_user_agent", "stb"));
        } finally {
            server.stop(0);
        }
        // The handler runs on the server's thread, so the query is awaited for up to 5 seconds.
        String query = queries.poll(5, TimeUnit.SECONDS);
        assertNotNull(query);
        // The caller's own parameter must come first, followed by the common ones starting with
        // nns_mac.
        assertTrue(query, query.startsWith("nns_user_agent=stb&nns_mac="));
        assertTrue(query, query.contains("&nns_version=1.0.0.F.A.B_Release&"));
        assertTrue(query, query.contains("&nns_time_zone=8"));
    }

    /** Runs the task and waits for its handler, which the HTTP stack calls on its own thread. */
    private static Reply fetch(XulHttpStack.XulHttpTask task) throws InterruptedException {
        BlockingQueue<Reply> replies = new LinkedBlockingQueue<>();
        task.get((t, request, response) -> {
            try {
                // A read failure becomes a Reply with code -2, so the waiting thread still gets an
                // answer instead of timing out.
                replies.add(new Reply(response.code, response.message, response.data == null ? null : response.data.readAllBytes()));
            } catch (IOException e) {
                replies.add(new Reply(-2, e.toString(), null));
            }
            return 0;
        });
        // A null after 20 seconds means the handler never ran.
        Reply reply = replies.poll(20, TimeUnit.SECONDS);
        assertNotNull("no reply", reply);
        return reply;
    }
}
