// Stand-in of the UI framework: shares one result or error among all subscribers and replays it to late ones.
package com.dalnorix.xulapp.model;

import com.dalnorix.xul.XulDataNode;

import java.util.ArrayList;

public class XulStickyDataCallback extends XulDataCallback {
    private final ArrayList<Subscriber> _subscribers = new ArrayList<>();
    private boolean _done;
    private boolean _failed;
    private int _error;
    private String _message;
    private XulDataNode _data;

    /**
     * Returns the number of subscribers so far; a subscriber that comes after the outcome gets it
     * at once.
     */
    public synchronized int addCallback(XulDataServiceContext ctx, XulDataService.Clause clause, XulDataCallback callback) {
        Subscriber subscriber = new Subscriber(ctx, clause, callback);
        _subscribers.add(subscriber);
        if (_done) {
            replay(subscriber);
        }
        return _subscribers.size();
    }

    @Override
    public synchronized void onResult(XulDataService.Clause clause, int code, XulDataNode data) {
        _done = true;
        _failed = false;
        _data = data;
        for (Subscriber subscriber : _subscribers) {
            replay(subscriber);
        }
    }

    @Override
    public synchronized void onError(XulDataService.Clause clause, int code) {
        _done = true;
        _failed = true;
        _error = clause == null ? code : clause.getError();
        _message = clause == null ? null : clause.getMessage();
        for (Subscriber subscriber : _subscribers) {
            replay(subscriber);
        }
    }

    private void replay(Subscriber subscriber) {
        if (_failed) {
            subscriber.clause.setError(_error, _message);
            subscriber.ctx.deliverError(subscriber.callback, subscriber.clause);
        } else {
            subscriber.ctx.deliverResult(subscriber.callback, subscriber.clause, _data);
        }
    }

    private static class Subscriber {
        final XulDataServiceContext ctx;
        final XulDataService.Clause clause;
        final XulDataCallback callback;

        Subscriber(XulDataServiceContext ctx, XulDataService.Clause clause, XulDataCallback callback) {
            this.ctx = ctx;
            this.clause = clause;
            this.callback = callback;
        }
    }
}
