// Stand-in of the UI framework: builds clauses and routes them to the data provider registered for their target.
package com.dalnorix.xulapp.model;

import com.dalnorix.xulapp.utils.XulLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

public class XulDataService {
    private static final String TAG = XulDataService.class.getSimpleName();

    static final int VERB_QUERY = 1;
    static final int VERB_DELETE = 2;
    static final int VERB_INSERT = 8;
    static final int VERB_INVOKE = 16;

    /**
     * Target name to provider; read by name through reflection by the app's ApplicationTest.
     */
    private static HashMap<String, ProviderEntry> _providerMap = new HashMap<>();
    private static final XulDataServiceContext _context = new XulDataServiceContext();

    /**
     * The clauses this instance started and cancelClause() may still cancel.
     */
    private final ArrayList<Clause> _clauses = new ArrayList<>();

    public static void registerDataProvider(String target, int verbMask, XulDataProvider provider) {
        synchronized (_providerMap) {
            _providerMap.put(target, new ProviderEntry(verbMask, provider));
        }
    }

    public static XulDataService obtainDataService() {
        return new XulDataService();
    }

    public QueryClause query(String target) {
        return new QueryClause(this, target);
    }

    public InsertClause insert(String target) {
        return new InsertClause(this, target);
    }

    public DeleteClause delete(String target) {
        return new DeleteClause(this, target);
    }

    public InvokeClause invoke(String target, String func) {
        InvokeClause clause = new InvokeClause(this, target);
        clause._func = func;
        return clause;
    }

    /**
     * Cancels the operations of every clause this instance started; nothing more of them reaches
     * a callback.
     */
    public void cancelClause() {
        ArrayList<Clause> clauses;
        synchronized (_clauses) {
            clauses = new ArrayList<>(_clauses);
            _clauses.clear();
        }
        for (Clause clause : clauses) {
            clause._cancelled = true;
            if (clause._operation != null) {
                clause._operation.cancel();
            }
        }
    }

    /**
     * Asks the provider for the clause's operation at once and starts it, or, for a callback
     * wrapped by a XulQueryScheduler, when that scheduler runs. A missing provider, a null
     * operation or an exception becomes an error delivered to the callback.
     */
    XulDataOperation execClause(final Clause clause, final XulDataCallback callback, boolean pull) {
        ProviderEntry entry;
        synchronized (_providerMap) {
            entry = _providerMap.get(clause._target);
        }
        XulDataOperation operation = null;
        String failure = null;
        if (entry == null || (entry.verbMask & clause._verb) == 0) {
            failure = "no provider for " + clause._target + " verb " + clause._verb;
        } else {
            XulClauseInfo clauseInfo = new XulClauseInfo(clause);
            try {
                if (pull) {
                    operation = entry.provider.execPullClause(_context, clauseInfo);
                } else {
                    operation = entry.provider.execClause(_context, clauseInfo);
                }
                if (operation == null) {
                    failure = "no operation for " + clause._target;
                }
            } catch (Exception e) {
                XulLog.e(TAG, e);
                failure = String.valueOf(e.getMessage());
            }
        }
        clause._operation = operation;
        synchronized (_clauses) {
            _clauses.add(clause);
        }

        final XulDataOperation op = operation;
        final String reason = failure;
        Runnable start = new Runnable() {
            @Override
            public void run() {
                if (clause._cancelled) {
                    return;
                }
                if (op == null) {
                    fail(clause, callback, reason);
                    return;
                }
                try {
                    op.exec(callback);
                } catch (Exception e) {
                    XulLog.e(TAG, e);
                    fail(clause, callback, String.valueOf(e.getMessage()));
                }
            }
        };
        if (callback instanceof XulQueryScheduler.WrappedCallback) {
            ((XulQueryScheduler.WrappedCallback) callback).start(start);
        } else {
            start.run();
        }
        return operation;
    }

    private static void fail(Clause clause, XulDataCallback callback, String message) {
        if (clause.getError() == 0) {
            clause.setError(-1, message);
        }
        _context.deliverError(callback, clause);
    }

    private static class ProviderEntry {
        final int verbMask;
        final XulDataProvider provider;

        ProviderEntry(int verbMask, XulDataProvider provider) {
            this.verbMask = verbMask;
            this.provider = provider;
        }
    }

    public static abstract class Clause {
        final XulDataService _service;
        final String _target;
        final int _verb;
        String _func;
        final LinkedHashMap<String, String[]> _conditions = new LinkedHashMap<>();
        final LinkedHashMap<String, String[]> _dataItems = new LinkedHashMap<>();
        final ArrayList<Object> _values = new ArrayList<>();
        volatile XulDataOperation _operation;
        volatile boolean _cancelled;
        volatile int _error;
        volatile String _message;

        Clause(XulDataService service, String target, int verb) {
            _service = service;
            _target = target;
            _verb = verb;
        }

        public Clause setError(int error) {
            _error = error;
            return this;
        }

        public Clause setError(int error, String message) {
            _error = error;
            _message = message;
            return this;
        }

        public int getError() {
            return _error;
        }

        public String getMessage() {
            return _message;
        }

        public XulDataOperation dataOperation() {
            return _operation;
        }

        /**
         * True when a provider took the clause.
         */
        public boolean exec(XulDataCallback callback) {
            return _service.execClause(this, callback, false) != null;
        }

        boolean isCancelled() {
            return _cancelled;
        }

        /**
         * After its first delivery a single-shot clause has nothing left to cancel; a pull
         * collection keeps delivering pages.
         */
        void delivered() {
            if (!(_operation instanceof XulPullDataCollection)) {
                synchronized (_service._clauses) {
                    _service._clauses.remove(this);
                }
            }
        }
    }

    public static class Condition<T extends Clause> {
        private final T _clause;
        private final String _key;

        Condition(T clause, String key) {
            _clause = clause;
            _key = key;
        }

        public T is(String value) {
            _clause._conditions.put(_key, new String[]{value});
            return _clause;
        }

        public T is(String... values) {
            _clause._conditions.put(_key, values == null ? new String[0] : values);
            return _clause;
        }

        public T is(int value) {
            return is(String.valueOf(value));
        }
    }

    public static class QueryClause extends Clause {
        QueryClause(XulDataService service, String target) {
            super(service, target, VERB_QUERY);
        }

        public Condition<QueryClause> where(String key) {
            return new Condition<>(this, key);
        }

        /**
         * Returns the provider's collection at once; its first page reaches the callback.
         */
        public XulPullDataCollection pull(XulDataCallback callback) {
            XulDataOperation operation = _service.execClause(this, callback, true);
            return operation instanceof XulPullDataCollection ? (XulPullDataCollection) operation : null;
        }
    }

    public static class InsertClause extends Clause {
        InsertClause(XulDataService service, String target) {
            super(service, target, VERB_INSERT);
        }

        public Condition<InsertClause> where(String key) {
            return new Condition<>(this, key);
        }

        public InsertClause set(String key, String... values) {
            _dataItems.put(key, values);
            return this;
        }

        public InsertClause value(Object value) {
            _values.add(value);
            return this;
        }
    }

    public static class DeleteClause extends Clause {
        DeleteClause(XulDataService service, String target) {
            super(service, target, VERB_DELETE);
        }

        public Condition<DeleteClause> where(String key) {
            return new Condition<>(this, key);
        }
    }

    public static class InvokeClause extends Clause {
        InvokeClause(XulDataService service, String target) {
            super(service, target, VERB_INVOKE);
        }

        public InvokeClause set(String key, String... values) {
            _dataItems.put(key, values);
            return this;
        }
    }
}
