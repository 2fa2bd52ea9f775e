// Stand-in of the UI framework: logs each request's result and time taken.
package com.dalnorix.xulapp.http;

import com.dalnorix.xulapp.utils.XulLog;

public class XulHttpStatisticFilter extends XulHttpFilter {
    private static final String TAG = XulHttpStatisticFilter.class.getSimpleName();

    @Override
    public int handleResponse(XulHttpStack.XulHttpCtx ctx, XulHttpResponse response) {
        XulLog.d(TAG, "%s: %d %s (%d ms)", ctx.getInitialRequest().path, response.code, response.message,
                System.currentTimeMillis() - ctx.startTime);
        return 0;
    }
}
