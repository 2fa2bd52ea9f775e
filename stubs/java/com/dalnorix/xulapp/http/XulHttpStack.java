// Stand-in of the UI framework: HTTP tasks run off the main thread through a chain of filters.
package com.dalnorix.xulapp.http;

import com.dalnorix.xulapp.utils.XulLog;

import java.util.LinkedHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class XulHttpStack {
    private static final String TAG = XulHttpStack.class.getSimpleName();

    private static volatile XulHttpFilter[] _filters = new XulHttpFilter[0];

    private static final ExecutorService _workers = Executors.newCachedThreadPool(new ThreadFactory() {
        private int _count;

        @Override
        public synchronized Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "XulHttpWorker-" + (++_count));
            thread.setDaemon(true);
            return thread;
        }
    });

    public interface XulHttpResponseHandler {
        int onResult(XulHttpTask task, XulHttpRequest request, XulHttpResponse response);
    }

    /** Instantiates the filters in registration order; requests pass them from the last to the first. */
    public static void initFilters(Class[] filterClasses) {
        XulHttpFilter[] filters = new XulHttpFilter[filterClasses.length];
        for (int i = 0; i < filterClasses.length; i++) {
            try {
                filters[i] = (XulHttpFilter) filterClasses[i].getConstructor().newInstance();
            } catch (Exception e) {
                throw new IllegalArgumentException("cannot create http filter " + filterClasses[i], e);
            }
        }
        _filters = filters;
    }

    /** The initial request's path is the API id; the filters fill in the rest. */
    public static XulHttpTask newTask(String apiId) {
        XulHttpRequest request = new XulHttpRequest();
        request.path = apiId;
        return new XulHttpTask(request);
    }

    public static XulHttpTask newTask(String hostAndPort, String path) {
        XulHttpRequest request = new XulHttpRequest();
        request.schema = "http";
        int colon = hostAndPort.lastIndexOf(':');
        if (colon < 0) {
            request.host = hostAndPort;
        } else {
            request.host = hostAndPort.substring(0, colon);
            request.port = Integer.parseInt(hostAndPort.substring(colon + 1));
        }
        request.path = path;
        return new XulHttpTask(request);
    }

    public static class XulHttpTask {
        final XulHttpRequest _request;
        LinkedHashMap<String, String> _form;
        byte[] _body;
        boolean _post;
        private volatile boolean _cancelled;

        XulHttpTask(XulHttpRequest request) {
            _request = request;
        }

        public XulHttpTask addQuery(String key, String value) {
            _request.addQueryString(key, value);
            return this;
        }

        public XulHttpTask addQuery(String key, int value) {
            return addQuery(key, String.valueOf(value));
        }

        /** Sent as an urlencoded POST body. */
        public XulHttpTask addForm(String key, String value) {
            if (_form == null) {
                _form = new LinkedHashMap<String, String>();
            }
            _form.put(key, value);
            return this;
        }

        public XulHttpTask setBody(byte[] body) {
            _body = body;
            return this;
        }

        public void get(XulHttpResponseHandler handler) {
            start(false, handler);
        }

        public void post(XulHttpResponseHandler handler) {
            start(true, handler);
        }

        /** The handler of a cancelled task is not called. */
        public void cancel() {
            _cancelled = true;
        }

        private void start(boolean post, final XulHttpResponseHandler handler) {
            _post = post;
            _workers.execute(new Runnable() {
                @Override
                public void run() {
                    if (_cancelled) {
                        return;
                    }
                    XulHttpResponse response = new XulHttpCtx(XulHttpTask.this).run();
                    if (_cancelled || handler == null) {
                        return;
                    }
                    // Handlers run one at a time, so tasks a handler starts and wraps in a barrier
                    // are all counted before any of them can complete it.
                    synchronized (XulHttpStack.class) {
                        try {
                            handler.onResult(XulHttpTask.this, _request, response);
                        } catch (Exception e) {
                            XulLog.e(TAG, e);
                        }
                    }
                }
            });
        }
    }

    /** One request's pass through the filter chain. */
    public static class XulHttpCtx {
        final XulHttpTask task;
        final long startTime = System.currentTimeMillis();
        private XulHttpRequest _request;
        private XulHttpResponse _response;

        XulHttpCtx(XulHttpTask task) {
            this.task = task;
        }

        public XulHttpRequest getInitialRequest() {
            return task._request;
        }

        /** While a filter runs: the request it was given or replaced; in handleResponse: as it left it. */
        public XulHttpRequest getRequest() {
            return _request;
        }

        public void replaceRequest(XulHttpRequest request) {
            _request = request;
        }

        public void postResponse(XulHttpResponse response) {
            _response = response;
        }

        XulHttpResponse run() {
            XulHttpFilter[] filters = _filters;
            XulHttpRequest[] leftRequests = new XulHttpRequest[filters.length];
            int level = filters.length - 1;
            try {
                _request = task._request.makeClone();
                for (; level >= 0; level--) {
                    int result = filters[level].doRequest(this, _request);
                    leftRequests[level] = _request;
                    if (result < 0 || _response != null) {
                        break;
                    }
                }
                if (_response == null) {
                    _response = failure("no filter answered");
                }
                // The response climbs back through the filters that passed the request on.
                for (level++; level < filters.length; level++) {
                    _request = leftRequests[level];
                    filters[level].handleResponse(this, _response);
                }
            } catch (Exception e) {
                XulLog.e(TAG, "filter " + (level >= 0 && level < filters.length ? filters[level].name() : "") + " failed", e);
                _response = failure(e.toString());
            }
            return _response;
        }

        private static XulHttpResponse failure(String message) {
            XulHttpResponse response = new XulHttpResponse();
            response.code = -1;
            response.message = message;
            return response;
        }
    }
}
