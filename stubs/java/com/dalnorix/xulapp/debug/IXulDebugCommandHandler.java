// Stand-in of the UI framework: a command of the debug server.
package com.dalnorix.xulapp.debug;

import com.dalnorix.xulapp.http.XulHttpServer;

public interface IXulDebugCommandHandler {
    /**
     * Returns the response to send, XulDebugServer.PENDING_RESPONSE when it will be sent later,
     * or null when the url is not this handler's.
     */
    XulHttpServer.XulHttpServerResponse execCommand(String url, XulHttpServer.XulHttpServerHandler serverHandler,
                                                    XulHttpServer.XulHttpServerRequest request);
}
