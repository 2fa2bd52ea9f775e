// Stand-in of the UI framework: a data operation made of one HTTP task of the subclass.
package com.dalnorix.xulapp.model.utils;

import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xulapp.http.XulHttpRequest;
import com.dalnorix.xulapp.http.XulHttpResponse;
import com.dalnorix.xulapp.http.XulHttpStack;
import com.dalnorix.xulapp.model.XulClauseInfo;
import com.dalnorix.xulapp.model.XulDataCallback;
import com.dalnorix.xulapp.model.XulDataOperation;
import com.dalnorix.xulapp.model.XulDataService;
import com.dalnorix.xulapp.model.XulDataServiceContext;
import com.dalnorix.xulapp.utils.XulLog;

import java.io.InputStream;

public abstract class XulHttpDataOperation extends XulDataOperation {
    private static final String TAG = XulHttpDataOperation.class.getSimpleName();

    private final XulDataServiceContext _ctx;
    private final XulClauseInfo _clauseInfo;
    private volatile XulHttpStack.XulHttpTask _task;

    public XulHttpDataOperation(XulDataServiceContext ctx, XulClauseInfo clauseInfo) {
        _ctx = ctx;
        _clauseInfo = clauseInfo;
    }

    /**
     * Null means the response held no data.
     */
    protected abstract XulDataNode buildResult(InputStream data) throws XulPullCollectionException;

    protected abstract XulHttpStack.XulHttpTask createHttpTask();

    @Override
    public boolean exec(final XulDataCallback callback) {
        final XulDataService.Clause clause = _clauseInfo.getClause();
        XulHttpStack.XulHttpTask task = createHttpTask();
        if (task == null) {
            _ctx.deliverError(callback, clause);
            return false;
        }
        _task = task;
        task.get(new XulHttpStack.XulHttpResponseHandler() {
            @Override
            public int onResult(XulHttpStack.XulHttpTask httpTask, XulHttpRequest request, XulHttpResponse response) {
                if (response.code != 200 || response.data == null) {
                    clause.setError(response.code == 200 ? -1 : response.code, response.message);
                    _ctx.deliverError(callback, clause);
                    return 0;
                }
                try {
                    _ctx.deliverResult(callback, clause, buildResult(response.data));
                } catch (XulPullCollectionException e) {
                    clause.setError(e.code, e.getMessage());
                    _ctx.deliverError(callback, clause);
                } catch (Exception e) {
                    XulLog.e(TAG, e);
                    clause.setError(-1, String.valueOf(e.getMessage()));
                    _ctx.deliverError(callback, clause);
                }
                return 0;
            }
        });
        return true;
    }

    @Override
    public boolean cancel() {
        XulHttpStack.XulHttpTask task = _task;
        if (task != null) {
            task.cancel();
        }
        return true;
    }
}
