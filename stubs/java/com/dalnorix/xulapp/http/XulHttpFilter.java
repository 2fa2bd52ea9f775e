// Stand-in of the UI framework: one layer of the XulHttpStack filter chain.
package com.dalnorix.xulapp.http;

/**
 * doRequest runs from the last registered filter to the first and returns 0 to go on, or -1 after
 * ctx.postResponse() to end the chain; handleResponse then runs back up in registration order.
 */
public abstract class XulHttpFilter {
    public String name() {
        return getClass().getSimpleName();
    }

    public int doRequest(XulHttpStack.XulHttpCtx ctx, XulHttpRequest request) {
        return 0;
    }

    public int handleResponse(XulHttpStack.XulHttpCtx ctx, XulHttpResponse response) {
        return 0;
    }
}
