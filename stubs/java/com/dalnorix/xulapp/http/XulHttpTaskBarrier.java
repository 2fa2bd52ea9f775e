// Stand-in of the UI framework: waits for a group of wrapped HTTP tasks, then runs onOk or onError.
package com.dalnorix.xulapp.http;

/**
 * wrap() counts a pending task; a step fails when its response code is not 200 after its handler
 * ran. When none is pending, onError runs if any step failed, else onOk, on the completing thread.
 * Failures are kept across rounds until resetErrorCountter().
 */
public class XulHttpTaskBarrier {
    private int _pending;
    private int _errors;
    private volatile Runnable _onOk;
    private volatile Runnable _onError;

    public XulHttpTaskBarrier onOk(Runnable onOk) {
        _onOk = onOk;
        return this;
    }

    public XulHttpTaskBarrier onError(Runnable onError) {
        _onError = onError;
        return this;
    }

    public synchronized void resetErrorCountter() {
        _errors = 0;
    }

    public XulHttpStack.XulHttpResponseHandler wrap(final XulHttpStack.XulHttpResponseHandler handler) {
        synchronized (this) {
            _pending++;
        }
        return new XulHttpStack.XulHttpResponseHandler() {
            @Override
            public int onResult(XulHttpStack.XulHttpTask task, XulHttpRequest request, XulHttpResponse response) {
                try {
                    return handler.onResult(task, request, response);
                } finally {
                    finish(response.code != 200);
                }
            }
        };
    }

    private void finish(boolean failed) {
        Runnable done;
        synchronized (this) {
            if (failed) {
                _errors++;
            }
            if (--_pending > 0) {
                return;
            }
            done = _errors > 0 ? _onError : _onOk;
        }
        if (done != null) {
            done.run();
        }
    }
}
