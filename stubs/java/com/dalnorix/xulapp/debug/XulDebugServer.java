// Stand-in of the UI framework: the debug server on a loopback port that runs registered commands.
package com.dalnorix.xulapp.debug;

import com.dalnorix.xulapp.http.XulHttpServer;
import com.dalnorix.xulapp.utils.XulLog;

import java.io.IOException;
import java.util.concurrent.CopyOnWriteArrayList;

public class XulDebugServer {
    private static final String TAG = XulDebugServer.class.getSimpleName();
    /** System property that sets the port. */
    public static final String PORT_PROPERTY = "xul.debug.port";
    private static final int DEFAULT_PORT = 55550;

    public static final XulHttpServer.XulHttpServerResponse PENDING_RESPONSE = new XulHttpServer.XulHttpServerResponse(null);

    private static final CopyOnWriteArrayList<IXulDebugCommandHandler> _handlers = new CopyOnWriteArrayList<IXulDebugCommandHandler>();
    private static XulHttpServer _server;

    /** Listens on 127.0.0.1; a port already taken is only logged. */
    public static synchronized void startUp() {
        if (_server != null) {
            return;
        }
        int port = Integer.getInteger(PORT_PROPERTY, DEFAULT_PORT);
        try {
            _server = new XulHttpServer("127.0.0.1", port) {
                @Override
                protected XulHttpServerResponse handleRequest(XulHttpServerHandler handler, XulHttpServerRequest request) {
                    for (IXulDebugCommandHandler commandHandler : _handlers) {
                        XulHttpServerResponse response = commandHandler.execCommand(request.path, handler, request);
                        if (response == PENDING_RESPONSE) {
                            return null;
                        }
                        if (response != null) {
                            return response;
                        }
                    }
                    return super.handleRequest(handler, request);
                }
            };
            XulLog.i(TAG, "debug server listening on 127.0.0.1:" + port);
        } catch (IOException e) {
            XulLog.w(TAG, "debug server not started on port " + port, e);
        }
    }

    public static void registerCommandHandler(IXulDebugCommandHandler handler) {
        _handlers.add(handler);
    }
}
