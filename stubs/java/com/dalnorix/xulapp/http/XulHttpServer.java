// Stand-in of the UI framework: a small HTTP/1.1 server on a plain ServerSocket, one thread per connection.
package com.dalnorix.xulapp.http;

import com.dalnorix.xulapp.utils.XulLog;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Map;

public class XulHttpServer {
    private static final String TAG = XulHttpServer.class.getSimpleName();

    private final ServerSocket _serverSocket;

    /** Binds at once (throws when the port is taken) and accepts connections on its own thread. */
    public XulHttpServer(String host, int port) throws IOException {
        _serverSocket = new ServerSocket(port, 16, InetAddress.getByName(host));
        Thread acceptThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!_serverSocket.isClosed()) {
                    try {
                        final Socket socket = _serverSocket.accept();
                        Thread connThread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                new XulHttpServerHandler(socket).handle();
                            }
                        }, "XulHttpServer-conn");
                        connThread.setDaemon(true);
                        connThread.start();
                    } catch (IOException e) {
                        XulLog.w(TAG, "accept failed", e);
                    }
                }
            }
        }, "XulHttpServer-" + port);
        acceptThread.setDaemon(true);
        acceptThread.start();
    }

    /** Answers a request; returns null when the handler sends the response itself later. */
    protected XulHttpServerResponse handleRequest(XulHttpServerHandler handler, XulHttpServerRequest request) {
        return handler.getResponse(request).setStatus(404).setMessage("Not Found");
    }

    public static class XulHttpServerRequest {
        public String method;
        /** The path without the query string. */
        public String path;
        /** Decoded query parameters; null when there are none. */
        public Map<String, String> queries;
    }

    /** One connection: reads its request and makes the response that goes back on it. */
    public class XulHttpServerHandler {
        private final Socket _socket;

        XulHttpServerHandler(Socket socket) {
            _socket = socket;
        }

        public XulHttpServerResponse getResponse(XulHttpServerRequest request) {
            return new XulHttpServerResponse(_socket);
        }

        void handle() {
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(_socket.getInputStream(), "ISO-8859-1"));
                String[] requestLine = String.valueOf(reader.readLine()).split(" ");
                for (String line = reader.readLine(); line != null && !line.isEmpty(); line = reader.readLine()) {
                    // headers are not used
                }
                XulHttpServerRequest request = new XulHttpServerRequest();
                request.method = requestLine[0];
                String target = requestLine.length > 1 ? requestLine[1] : "/";
                int queryStart = target.indexOf('?');
                request.path = queryStart < 0 ? target : target.substring(0, queryStart);
                if (queryStart >= 0) {
                    request.queries = parseQueries(target.substring(queryStart + 1));
                }
                XulHttpServerResponse response = handleRequest(this, request);
                if (response != null) {
                    response.send();
                }
            } catch (Exception e) {
                XulLog.w(TAG, "request failed", e);
                getResponse(null).setStatus(500).setMessage("Internal Server Error").send();
            }
        }
    }

    private static Map<String, String> parseQueries(String query) throws UnsupportedEncodingException {
        LinkedHashMap<String, String> queries = new LinkedHashMap<String, String>();
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            queries.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
        return queries;
    }

    /** Collects status, headers and body, then send() writes them out and closes the connection. */
    public static class XulHttpServerResponse {
        private final Socket _socket;
        private int _status = 200;
        private String _message = "OK";
        private final StringBuilder _headers = new StringBuilder();
        private final ByteArrayOutputStream _body = new ByteArrayOutputStream();

        public XulHttpServerResponse(Socket socket) {
            _socket = socket;
        }

        public XulHttpServerResponse setStatus(int status) {
            _status = status;
            return this;
        }

        public XulHttpServerResponse setMessage(String message) {
            _message = message;
            return this;
        }

        public XulHttpServerResponse addHeader(String name, String value) {
            _headers.append(name).append(": ").append(value).append("\r\n");
            return this;
        }

        public XulHttpServerResponse writeStream(InputStream in) {
            try {
                _body.write(XulHttpClientFilter.readAll(in));
            } catch (IOException e) {
                XulLog.w(TAG, "read response body failed", e);
            }
            return this;
        }

        public void send() {
            if (_socket == null) {
                return;
            }
            try {
                OutputStream out = _socket.getOutputStream();
                // A status no HTTP client reads (a failed request's -1) goes out as 502, with its message.
                int status = _status >= 100 && _status <= 599 ? _status : 502;
                String message = _message == null ? "" : _message.replaceAll("[\\r\\n]+", " ");
                String head = "HTTP/1.1 " + status + " " + message + "\r\n" + _headers
                        + "Content-Length: " + _body.size() + "\r\nConnection: close\r\n\r\n";
                out.write(head.getBytes("UTF-8"));
                _body.writeTo(out);
                out.flush();
            } catch (IOException e) {
                XulLog.w(TAG, "send response failed", e);
            } finally {
                try {
                    _socket.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
