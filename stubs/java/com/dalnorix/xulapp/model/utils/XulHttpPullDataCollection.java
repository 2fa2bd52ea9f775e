// Stand-in of the UI framework: a pull collection that fetches each page with an HTTP task of the subclass.
package com.dalnorix.xulapp.model.utils;

import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xulapp.http.XulHttpRequest;
import com.dalnorix.xulapp.http.XulHttpResponse;
import com.dalnorix.xulapp.http.XulHttpStack;
import com.dalnorix.xulapp.model.XulClauseInfo;
import com.dalnorix.xulapp.model.XulDataCallback;
import com.dalnorix.xulapp.model.XulDataException;
import com.dalnorix.xulapp.model.XulDataService;
import com.dalnorix.xulapp.model.XulDataServiceContext;
import com.dalnorix.xulapp.model.XulPullDataCollection;
import com.dalnorix.xulapp.utils.XulLog;

import java.io.InputStream;

public abstract class XulHttpPullDataCollection extends XulPullDataCollection {
    private static final String TAG = XulHttpPullDataCollection.class.getSimpleName();

    private final XulDataServiceContext _ctx;
    private final XulClauseInfo _clauseInfo;
    private final int _firstPageIdx;
    /**
     * The index of the page being fetched; buildResult sees the page it builds.
     */
    protected int _curPageIdx;
    protected int _curPageSize;
    protected XulDataCallback _callback;
    private volatile boolean _finished;
    private volatile XulHttpStack.XulHttpTask _task;

    public XulHttpPullDataCollection(XulDataServiceContext ctx, XulClauseInfo clauseInfo) {
        this(ctx, clauseInfo, 0, 30);
    }

    public XulHttpPullDataCollection(XulDataServiceContext ctx, XulClauseInfo clauseInfo, int firstPageIdx, int pageSize) {
        _ctx = ctx;
        _clauseInfo = clauseInfo;
        _firstPageIdx = firstPageIdx;
        _curPageIdx = firstPageIdx;
        _curPageSize = pageSize;
    }

    protected abstract XulDataNode buildResult(InputStream data) throws XulPullCollectionException;

    protected abstract XulHttpStack.XulHttpTask createHttpTask(int curPageIdx, int curPageSize);

    protected void deliverResult(XulDataServiceContext ctx, XulDataService.Clause clause, XulDataNode result) {
        ctx.deliverResult(_callback, clause, result);
    }

    /**
     * No page is fetched after this, until reset().
     */
    protected void finishPullData() {
        _finished = true;
    }

    @Override
    public boolean exec(XulDataCallback callback) throws XulDataException {
        return pull(callback);
    }

    /**
     * Fetches the next page for the callback; while one is on its way, no other is asked for.
     */
    @Override
    public boolean pull(XulDataCallback callback) {
        if (_finished) {
            return false;
        }
        _callback = callback;
        if (_task != null) {
            return true;
        }
        final XulHttpStack.XulHttpTask task = createHttpTask(_curPageIdx, _curPageSize);
        if (task == null) {
            _ctx.deliverError(_callback, _clauseInfo.getClause());
            return false;
        }
        _task = task;
        task.get(new XulHttpStack.XulHttpResponseHandler() {
            @Override
            public int onResult(XulHttpStack.XulHttpTask httpTask, XulHttpRequest request, XulHttpResponse response) {
                if (_task == task) {
                    onPage(response);
                }
                return 0;
            }
        });
        return true;
    }

    /**
     * The page index moves on and the next pull is allowed before the page is delivered, so the
     * callback may pull at once.
     */
    private void onPage(XulHttpResponse response) {
        XulDataService.Clause clause = _clauseInfo.getClause();
        if (response.code != 200 || response.data == null) {
            clause.setError(response.code == 200 ? -1 : response.code, response.message);
        } else {
            try {
                XulDataNode result = buildResult(response.data);
                _curPageIdx++;
                _task = null;
                deliverResult(_ctx, clause, result);
                return;
            } catch (XulPullCollectionException e) {
                clause.setError(e.code, e.getMessage());
            } catch (Exception e) {
                XulLog.e(TAG, e);
                clause.setError(-1, String.valueOf(e.getMessage()));
            }
        }
        _task = null;
        _ctx.deliverError(_callback, clause);
    }

    @Override
    public boolean reset() {
        cancel();
        _curPageIdx = _firstPageIdx;
        _finished = false;
        return true;
    }

    @Override
    public boolean cancel() {
        XulHttpStack.XulHttpTask task = _task;
        _task = null;
        if (task != null) {
            task.cancel();
        }
        return true;
    }
}
