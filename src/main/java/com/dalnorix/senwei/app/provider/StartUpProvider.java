/*
 * Runs the app's start-up sequence as a data provider. A verb-1 clause adds its callback to a
 * shared sticky callback, and the caller whose addCallback returns 1 starts prepareStartUpData.
 * That method chains HTTP requests through two task barriers: n1_a_1 goes through n1a1Barrier,
 * whose ok handler sends n3_a_2, n36_a_1 and n82_a_1, runs user authorization and starts time
 * sync, while startUpBarrier's ok handler delivers a success node. Failures set the static state
 * to ERROR and deliver an error, so the next clause builds a new callback set and starts over.
 */
package com.dalnorix.senwei.app.provider;

import android.content.ContentResolver;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.dalnorix.senwei.app.App;
import com.dalnorix.senwei.app.CommonMessage;
import com.dalnorix.senwei.app.helper.UIDataHandlerHelper;
import com.dalnorix.senwei.app.ottapi.OttApi;
import com.dalnorix.senwei.app.utils.NetTools;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulUtils;
import com.dalnorix.xulapp.XulApplication;
import com.dalnorix.xulapp.http.XulHttpRequest;
import com.dalnorix.xulapp.http.XulHttpResponse;
import com.dalnorix.xulapp.http.XulHttpStack;
import com.dalnorix.xulapp.http.XulHttpTaskBarrier;
import com.dalnorix.xulapp.message.XulMessageCenter;
import com.dalnorix.xulapp.message.XulSubscriber;
import com.dalnorix.xulapp.model.XulClauseInfo;
import com.dalnorix.xulapp.model.XulDataCallback;
import com.dalnorix.xulapp.model.XulDataException;
import com.dalnorix.xulapp.model.XulDataOperation;
import com.dalnorix.xulapp.model.XulDataService;
import com.dalnorix.xulapp.model.XulDataServiceContext;
import com.dalnorix.xulapp.model.XulStickyDataCallback;
import com.dalnorix.xulapp.utils.XulLog;
import com.dalnorix.xulapp.utils.XulTime;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class StartUpProvider extends TestProvider {
    public final static String TARGET_NAME = DP_STARTUP;

    /**
     * Holds the callbacks waiting on the current start-up run; setting it to null makes the next
     * verb-1 clause build a new set and start a fresh run.
     */
    XulStickyDataCallback _stickyDataCallback;

    /**
     * Static so getCurrentState can read it; it moves to STARTING when a run begins, then to
     * SUCCESS or ERROR.
     */
    private static StartUpState state = StartUpState.READY;
    /**
     * Time of the first n1_a_1 attempt; retries measure their 30-second window from here and do
     * not reset it.
     */
    private long firstRunN1A1TimeStamp;
    private UIDataHandlerHelper uiDataHandlerHelper;
    /**
     * Non-null once the time-sync loop exists; doSyncTime checks it so one provider builds the
     * loop once, and the handler compares itself with it before acting.
     */
    XulHttpStack.XulHttpResponseHandler _syncTimeHandler = null;

    /**
     * The constructor is private, so instances come only from register(); registering with the
     * message center lets handleLocaleChanged receive its event.
     */
    private StartUpProvider() {
        XulMessageCenter.getDefault().register(this);
    }

    public static void register() {
        XulDataService.registerDataProvider(TARGET_NAME, 1, new StartUpProvider());
    }

    @Override
    public XulDataOperation execClause(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo) throws XulDataException {
        XulDataOperation operation = null;

        // Only verb 1 is handled; any other verb returns a null operation.
        if (clauseInfo.getVerb() == 1) {
            String restart = clauseInfo.getConditionValue("restart");
            // 强制重启服务
            if ("true".equals(restart) || state == StartUpState.ERROR) {
                // A restart value of "true" or a failed earlier run drops the old callback set, so
                // this clause starts a fresh run instead of joining one that already ended in
                // error.
                _stickyDataCallback = null;
            }

            if (_stickyDataCallback == null) {
                _stickyDataCallback = new XulStickyDataCallback();
            }

            operation = new XulDataOperation() {
                @Override
                public boolean exec(XulDataCallback callback) {
                    // A returned count of 1 marks this caller as the first in the set, so only it
                    // starts the run; later callers just wait on the same sticky callback for the
                    // shared result.
                    int num = _stickyDataCallback.addCallback(ctx, clauseInfo.getClause(), callback);
                    if (num == 1) {
                        // 发送启动事件
                        TestProvider.notifyEvent(CommonMessage.EVENT_STARTUP_BEGIN);
                        state = StartUpState.STARTING;
                        prepareStartUpData(ctx, clauseInfo);
                    }
                    return true;
                }
            };
        }


        return operation;
    }

    /**
     * Sends an update with no values to the token URI of the authorities content provider; it runs
     * only from the start-up success handler.
     */
    private void updateAuthProvider() {
        ContentResolver cr = App.getAppContext().getContentResolver();
        Uri uri = Uri.parse("content://com.dalnorix.authorities/token/");
        cr.update(uri, null, null, null);
    }

    protected void prepareStartUpData(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo) {
        XulLog.d(TAG, "prepareStartUpData");
        // n1a1Barrier covers only the first request; startUpBarrier covers the requests and
        // authorization that follow, and its ok handler finishes start-up.
        final XulHttpTaskBarrier n1a1Barrier = new XulHttpTaskBarrier();
        final XulHttpTaskBarrier startUpBarrier = new XulHttpTaskBarrier();
        final XulDataService.Clause clause = clauseInfo.getClause();

        startUpBarrier.onOk(new Runnable() {
            @Override
            public void run() {
                // The node only serves as a marker: callers receive an attribute
                // startup="success".
                XulDataNode dummy = XulDataNode.obtainDataNode("dummy");
                dummy.setAttribute("startup", "success");
                updateAuthProvider();
                ctx.deliverResult(_stickyDataCallback, clauseInfo.getClause(), dummy);
                state = StartUpState.SUCCESS;
                // 发送启动成功事件
                TestProvider.notifyEvent(CommonMessage.EVENT_STARTUP_END);
            }
        });

        Runnable errorHandler = new Runnable() {
            @Override
            public void run() {
                state = StartUpState.ERROR;

                clause.setError(-1, "10020203");
                ctx.deliverError(_stickyDataCallback, clause);
            }
        };

        Runnable errorHandlerForN1 = new Runnable() {
            @Override
            public void run() {
                // Inside the 30-second window it waits 10 seconds and, if the network is up then,
                // resends n1_a_1 on the same barrier. Example: a failure 25 s after the first
                // attempt schedules a retry at about 35 s; if that fails, 35 s is past 30 s, so
                // the run ends in ERROR with its own code.
                if (retryN1A1()) {
                    XulLog.d(TAG, "N1A1 接口访问失败， 重试...");
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!NetTools.isConnected()) {
                                state = StartUpState.ERROR;
                                ctx.deliverError(_stickyDataCallback, clause);
                            } else {
                                startRunN1A1(ctx, n1a1Barrier, clause);
                            }
                        }
                    }, 10000);
                } else {
                    XulLog.d(TAG, "N1A1 接口访问失败， 取消重试...");
                    state = StartUpState.ERROR;
                    clause.setError(-1, "10020201");
                    ctx.deliverError(_stickyDataCallback, clause);
                }
            }
        };

        n1a1Barrier.onError(errorHandlerForN1);

        startUpBarrier.onError(errorHandler);
        n1a1Barrier.onOk(new Runnable() {
            @Override
            public void run() {
                // These requests start only after n1_a_1 succeeds; n3_a_2 and n36_a_1 are wrapped
                // by startUpBarrier, so their outcome decides start-up success.
                TestProvider.createApiHttpTask(ctx, "n3_a_2")
                        .get(startUpBarrier.wrap(new XulHttpStack.XulHttpResponseHandler() {
                            @Override
                            public int onResult(XulHttpStack.XulHttpTask task, XulHttpRequest request, XulHttpResponse response) {
                                if (response.data == null) {
                                    response.code = -1;
                                    clause.setError(-1, "10020204");
                                    ctx.deliverError(_stickyDataCallback, clause);
                                } else {
                                    OttApi.syncN3A2Data(response.data);
                                }

                                return 0;
                            }
                        }));
                TestProvider.createApiHttpTask(ctx, "n36_a_1")
                        .get(startUpBarrier.wrap(new XulHttpStack.XulHttpResponseHandler() {
                            @Override
                            public int onResult(XulHttpStack.XulHttpTask task, XulHttpRequest request, XulHttpResponse response) {
                                if (response.data == null) {
                                    response.code = -1;
                                    clause.setError(-1, "10020201");
                                    ctx.deliverError(_stickyDataCallback, clause);
                                } else {
                                    UIDataHandlerHelper.prepareN36Data(response.data);
                                    // Parsed n36 data is handed to a fresh helper that drives the
                                    // main-page refresh.
                                    doRefreshN36Data();
                                }

                                return 0;
                            }
                        }));
                // n82_a_1 is not wrapped by a barrier, so it has no effect on start-up success or
                // failure; it only fills the cp caches.
                TestProvider.createApiHttpTask(ctx, "n82_a_1")
                        .get(new XulHttpStack.XulHttpResponseHandler() {
                            @Override
                            public int onResult(XulHttpStack.XulHttpTask task, XulHttpRequest request, XulHttpResponse response) {
                                prepareN82Data(response.data);
                                return 0;
                            }
                        });
                // Authorization receives startUpBarrier too, so it is part of what startUpBarrier
                // waits on.
                UserInfoProvider.authorize(ctx, startUpBarrier, clause);

                // Time sync starts here but is not wrapped by either barrier.
                doSyncTime(ctx);
            }
        });

        // Taken before the first attempt so the retry window counts from the very first request.
        firstRunN1A1TimeStamp = XulUtils.timestamp();
        startRunN1A1(ctx, n1a1Barrier, clause);
    }

    private void startRunN1A1(final XulDataServiceContext ctx, final XulHttpTaskBarrier n1a1Barrier,
                              final XulDataService.Clause clause) {
        createApiHttpTask(ctx, "n1_a_1")
                .get(n1a1Barrier.wrap(new XulHttpStack.XulHttpResponseHandler() {
                    @Override
                    public int onResult(XulHttpStack.XulHttpTask task, XulHttpRequest request, XulHttpResponse response) {
                        n1a1Barrier.resetErrorCountter();
                        if (response.data == null) {
                            // An empty body sets code -1 and a clause error; OttApi only receives
                            // non-empty bodies.
                            response.code = -1;
                            clause.setError(-1, "101200402");
                        } else {
                            OttApi.syncN1A1Data(response.data);
                        }

                        return 0;
                    }
                }));
    }

    private boolean retryN1A1() {
        // 存在重试超时，则不重试了
        return XulUtils.timestamp() - firstRunN1A1TimeStamp < 1000 * 30;
    }

    private void doRefreshN36Data() {
        // Unregisters and drops any earlier helper before a new one starts its main-page refresh
        // task, so this field holds at most one.
        if (uiDataHandlerHelper != null) {
            uiDataHandlerHelper.unregister();
            uiDataHandlerHelper = null;
        }

        uiDataHandlerHelper = new UIDataHandlerHelper();
        uiDataHandlerHelper.startRefreshMainPageTask();
    }

    private void doSyncTime(final XulDataServiceContext ctx) {
        // Only the first call builds the handler and sends n2_a_3; later start-ups leave the
        // running loop alone.
        if (_syncTimeHandler == null) {
            _syncTimeHandler = new XulHttpStack.XulHttpResponseHandler() {
                // Send time of the current request, reset before each resend so delta covers only
                // that round trip.
                long _beginTime = XulUtils.timestamp();
                SimpleDateFormat _format = new SimpleDateFormat("yyyyMMdd'T'HHmmssZ");
                // Counts down only on failures and is never restored: failures 1 to 10 leave it at
                // 9 down to 0 and retry, and the eleventh takes it to -1 and the loop stops.
                int _retryCounter = 10;

                @Override
                public int onResult(XulHttpStack.XulHttpTask task, XulHttpRequest request, XulHttpResponse response) {
                    // A handler that is no longer the one held in _syncTimeHandler ignores its
                    // response.
                    if (_syncTimeHandler == this) {
                        try {
                            XulDataNode dataNode = XulDataNode.build(response.data);
                            String nodeData = dataNode.getValue();
                            XulLog.d(TAG, "doSyncTime ", nodeData);
                            // The value must match yyyyMMdd'T'HHmmssZ, or parse throws and the
                            // retry path below runs.
                            Date serverDate = _format.parse(nodeData);
                            long delta = XulUtils.timestamp() - _beginTime;

                            // delta is the time elapsed since the request was sent, passed along
                            // with the server time.
                            boolean syncOk = XulTime.syncTime(serverDate.getTime(), delta);

                            // Schedules the next sync in 2 hours (7,200,000 ms) if syncTime
                            // returned true, or in 15 s if not; this path leaves the retry counter
                            // alone.
                            XulApplication.getAppInstance().postDelayToMainLooper(new Runnable() {
                                @Override
                                public void run() {
                                    _beginTime = XulUtils.timestamp();
                                    TestProvider.createApiHttpTask(ctx, "n2_a_3")
                                            .get(_syncTimeHandler);
                                }
                            }, syncOk ? 1000 * 60 * 60 * 2 : 1000 * 15);
                        } catch (Exception e) {
                            e.printStackTrace();
                            if (--_retryCounter >= 0) {
                                XulLog.w(TAG, "failed synchronize time! retry:" + _retryCounter);

                                XulApplication.getAppInstance().postDelayToMainLooper(new Runnable() {
                                    @Override
                                    public void run() {
                                        _beginTime = XulUtils.timestamp();
                                        TestProvider.createApiHttpTask(ctx, "n2_a_3")
                                                .get(_syncTimeHandler);
                                    }
                                }, 10000);
                            }
                        }
                    }

                    return 0;
                }
            };
            TestProvider.createApiHttpTask(ctx, "n2_a_3")
                    .get(_syncTimeHandler);
        }
    }

    /**
     * Reads the node that getChildNode("l", "il") returns and sends its cp_list and current_cp
     * children to their caches; other children are skipped, and a parse error is only logged, so
     * the caches keep their old content.
     */
    private void prepareN82Data(InputStream inputStream) {
        XulDataNode n82;
        try {
            n82 = XulDataNode.build(inputStream);
            XulDataNode il = n82.getChildNode("l", "il");
            if (il != null) {
                for (XulDataNode cp = il.getFirstChild(); cp != null; cp = cp.getNext()) {
                    if ("cp_list".equals(cp.getName())) {
                        prepareCpList(cp);
                    } else if ("current_cp".equals(cp.getName())) {
                        prepareCurrentCp(cp);
                    }
                }
            }
        } catch (Exception e) {
            XulLog.e(TAG, e);
        }
    }

    /**
     * Wraps each entry's children in a new cp node, so the entry's own name and attributes are not
     * kept; an empty cp_list still caches an empty list node.
     */
    private void prepareCpList(XulDataNode cpList) {
        XulDataNode cpNode = cpList.getFirstChild();
        XulDataNode r = XulDataNode.obtainDataNode("list");

        for (; cpNode != null; cpNode = cpNode.getNext()) {
            XulDataNode n = r.appendChild("cp");
            for (XulDataNode cp = cpNode.getFirstChild(); cp != null; cp = cp.getNext()) {
                n.appendChild(cp);
            }
        }
        ProviderCacheManager.cacheObject(CACHE_CP_LIST, r);
    }

    /**
     * Copies each child straight into the list node without rewrapping it, unlike prepareCpList.
     */
    private void prepareCurrentCp(XulDataNode cpList) {
        XulDataNode cpNode = cpList.getFirstChild();
        XulDataNode r = XulDataNode.obtainDataNode("list");

        for (; cpNode != null; cpNode = cpNode.getNext()) {
            r.appendChild(cpNode);
        }

        ProviderCacheManager.cacheObject(CACHE_CP_CURRENT, r);
    }

    public static StartUpState getCurrentState() {
        return state;
    }

    /**
     * Makes the next clause start a fresh run in the new language; the state field keeps its
     * current value.
     */
    @XulSubscriber(tag = CommonMessage.EVENT_LOCALE_LANG_CHANGED)
    private void handleLocaleChanged(Object uselessObject) {
        // 让服务强制刷新一次
        _stickyDataCallback = null;
    }

    public enum StartUpState {
        READY,
        STARTING,
        ERROR,
        SUCCESS
    }
}
