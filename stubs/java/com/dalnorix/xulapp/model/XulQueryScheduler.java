// Stand-in of the UI framework: defers wrapped clauses until exec() and chains what runs when they complete.
package com.dalnorix.xulapp.model;

import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xulapp.utils.XulExecutable;

import java.util.ArrayList;

/**
 * A run completes when every wrapped clause has had its first delivery; a clause fails on onError
 * or when its onResult leaves an error on the clause. Then the callback of create(..) is called,
 * and each scheduled edge: mode 0 on success, mode 1 on failure, mode 2 always. A scheduled
 * scheduler runs once all its incoming edges are done, and fails when one of them did not pass.
 */
public class XulQueryScheduler {
    private final XulDataCallback _callback;
    private final ArrayList<Runnable> _waiting = new ArrayList<>();
    private final ArrayList<Edge> _edges = new ArrayList<>();
    private boolean _started;
    private boolean _finished;
    private boolean _failed;
    private int _pending;
    private int _upstream;
    private int _upstreamDone;
    private XulDataService.Clause _lastClause;
    private XulDataService.Clause _failedClause;

    private XulQueryScheduler(XulDataCallback callback) {
        _callback = callback;
    }

    public static XulQueryScheduler create() {
        return new XulQueryScheduler(null);
    }

    public static XulQueryScheduler create(XulDataCallback callback) {
        return new XulQueryScheduler(callback);
    }

    public XulDataCallback wrap(XulDataCallback callback) {
        _pending++;
        return new WrappedCallback(callback);
    }

    public XulQueryScheduler schedule(XulExecutable handler, int mode) {
        _edges.add(new Edge(handler, mode));
        return this;
    }

    public XulQueryScheduler schedule(XulQueryScheduler next, int mode) {
        next._upstream++;
        _edges.add(new Edge(next, mode));
        return this;
    }

    public void exec() {
        if (_started) {
            return;
        }
        _started = true;
        ArrayList<Runnable> waiting = new ArrayList<>(_waiting);
        _waiting.clear();
        for (Runnable start : waiting) {
            start.run();
        }
        tryFinish();
    }

    private void tryFinish() {
        if (!_started || _finished || _pending > 0) {
            return;
        }
        _finished = true;
        if (_callback != null) {
            if (_failed) {
                _callback.onError(_failedClause, _failedClause == null ? 0 : _failedClause.getError());
            } else {
                _callback.onResult(_lastClause, 0, null);
            }
        }
        XulDataService.Clause clause = _failed ? _failedClause : _lastClause;
        for (Edge edge : _edges) {
            boolean pass = edge.mode == 2 || (edge.mode == 1) == _failed;
            if (edge.target instanceof XulQueryScheduler) {
                ((XulQueryScheduler) edge.target).onUpstreamDone(pass, clause);
            } else if (pass) {
                ((XulExecutable) edge.target).exec(clause);
            }
        }
    }

    private void onUpstreamDone(boolean pass, XulDataService.Clause clause) {
        _upstreamDone++;
        if (!pass && !_failed) {
            _failed = true;
            _failedClause = clause;
        }
        if (pass) {
            _lastClause = clause;
        }
        if (_upstreamDone == _upstream) {
            exec();
        }
    }

    private static class Edge {
        final Object target;
        final int mode;

        Edge(Object target, int mode) {
            this.target = target;
            this.mode = mode;
        }
    }

    /**
     * Every delivery reaches the wrapped callback; only the first one completes the clause.
     */
    class WrappedCallback extends XulDataCallback {
        private final XulDataCallback _target;
        private boolean _done;

        WrappedCallback(XulDataCallback target) {
            _target = target;
        }

        /**
         * Starts the clause's operation now if the scheduler runs, else when it does.
         */
        void start(Runnable operation) {
            if (_started) {
                operation.run();
            } else {
                _waiting.add(operation);
            }
        }

        @Override
        public void onResult(XulDataService.Clause clause, int code, XulDataNode data) {
            _target.onResult(clause, code, data);
            complete(clause, clause != null && clause.getError() != 0);
        }

        @Override
        public void onError(XulDataService.Clause clause, int code) {
            _target.onError(clause, code);
            complete(clause, true);
        }

        private void complete(XulDataService.Clause clause, boolean failed) {
            if (_done) {
                return;
            }
            _done = true;
            _lastClause = clause;
            if (failed && !_failed) {
                _failed = true;
                _failedClause = clause;
            }
            _pending--;
            tryFinish();
        }
    }
}
