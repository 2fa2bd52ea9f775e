// Stand-in of the UI framework: hands results and errors from providers to callbacks on the main thread.
package com.dalnorix.xulapp.model;

import android.os.Handler;
import android.os.Looper;

import com.dalnorix.xul.XulDataNode;

public class XulDataServiceContext {
    XulDataServiceContext() {
    }

    public void deliverResult(XulDataCallback callback, XulDataService.Clause clause, XulDataNode data) {
        deliver(callback, clause, data, false);
    }

    public void deliverError(XulDataCallback callback, XulDataService.Clause clause) {
        deliver(callback, clause, null, true);
    }

    /**
     * Always posted, even from the main thread, so a caller holds what exec or pull returned
     * before any callback runs.
     */
    private void deliver(final XulDataCallback callback, final XulDataService.Clause clause, final XulDataNode data, final boolean error) {
        if (callback == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (clause != null) {
                    // A sticky callback serves the clauses of other services too: it does its own
                    // check for each of them.
                    if (clause.isCancelled() && !(callback instanceof XulStickyDataCallback)) {
                        return;
                    }
                    clause.delivered();
                }
                if (error) {
                    callback.onError(clause, clause == null ? 0 : clause.getError());
                } else {
                    callback.onResult(clause, 0, data);
                }
            }
        });
    }
}
