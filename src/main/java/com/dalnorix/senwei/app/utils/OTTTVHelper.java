package com.dalnorix.senwei.app.utils;

import android.text.TextUtils;

import com.dalnorix.OTTTV;
import com.dalnorix.senwei.app.config.AppFunction;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xulapp.XulApplication;
import com.dalnorix.xulapp.http.XulHttpRequest;
import com.dalnorix.xulapp.http.XulHttpResponse;
import com.dalnorix.xulapp.http.XulHttpStack;
import com.dalnorix.xulapp.http.XulHttpTaskBarrier;
import com.dalnorix.xulapp.utils.XulLog;

import java.io.InputStream;

public class OTTTVHelper {

    /**
     * Fire-and-forget: the reply is only logged, and nothing is sent when the proxy flag is off.
     */
    public static void stopStream(int index) {
        if (AppFunction.FUNCTION_ENABLE_OTTTV_PROXY) {
            XulHttpStack.newTask("127.0.0.1:7778", "/api/stop_stream")
                    .addQuery("index", index)
                    .get(new XulHttpStack.XulHttpResponseHandler() {
                        @Override
                        public int onResult(XulHttpStack.XulHttpTask task, XulHttpRequest request, XulHttpResponse response) {
                            if (response.code == 200) {
                                XulLog.i("Player", "关闭流成功!");
                            } else {
                                XulLog.i("Player", "关闭流失败!");
                            }
                            return 0;
                        }
                    });
        }
    }

    /**
     * Callers read these fields inside run(). They are filled just before run is called, on both
     * success and error.
     */
    public static abstract class LocationObserve extends CancellableRunnable {
        protected boolean _success;
        protected String _streamUrl;
        protected int _streamIndex;
    }

    /**
     * 通过本地中间件先启动流，再获取播放地址，结果通过 observe 回调
     */
    public static void getLocationUrl(String url, final String cdn, final LocationObserve observe) {
        // With the flag off, no request is made and the observer is never run.
        if (AppFunction.FUNCTION_ENABLE_OTTTV_PROXY) {
            OTTTV.init(XulApplication.getAppContext());
            final String url_path = url;
            XulLog.i("Player", "getLocationUrl 中间件启动  请求启动流 api:" + url_path);
            // One barrier wraps both chained handlers, so an error in either request reaches the
            // same onError callback.
            final XulHttpTaskBarrier barrier = new XulHttpTaskBarrier();
            barrier.onError(new Runnable() {
                @Override
                public void run() {
                    // On failure the fields are reset to false, 0 and null before the observer
                    // runs.
                    if (observe != null) {
                        observe._success = false;
                        observe._streamIndex = 0;
                        observe._streamUrl = null;
                        observe.run();
                    }
                }
            });
            XulHttpStack.newTask("127.0.0.1:7778", "/api/switch_stream")
                    .addQuery("cdn", cdn)
                    .addQuery("data_url", url_path)
                    .get(barrier.wrap(new XulHttpStack.XulHttpResponseHandler() {
                        @Override
                        public int onResult(final XulHttpStack.XulHttpTask task, XulHttpRequest request, XulHttpResponse response) {
                            if (response.code == 200) {
                                Result mResult = getResultfromXml(response.data);
                                // A 200 reply with no stream element is rewritten to code 400, and
                                // the second request is not sent.
                                if (mResult.stream == null) {
                                    response.code = 400;
                                    return 0;
                                }
                                XulLog.i("Player", "getLocationUrl 中间件启动流成功");
                                // The index travels as the attribute string from the first reply,
                                // e.g. "3".
                                XulHttpStack.newTask("127.0.0.1:7778", "/api/get_stream_play_url")
                                        .addQuery("index", mResult.stream.index)
                                        .get(barrier.wrap(new XulHttpStack.XulHttpResponseHandler() {
                                            @Override
                                            public int onResult(XulHttpStack.XulHttpTask task, XulHttpRequest request, XulHttpResponse response) {
                                                // A non-200 reply falls through to return 0 without
                                                // touching the observer here.
                                                if (response.code == 200) {
                                                    XulLog.i("Player", "getLocationUrl 中间件获得播放流收到回应");
                                                    Result mResult = getResultfromXml(response.data);
                                                    XulLog.i("Player", "getLocationUrl 中间件获得播放流地址成功");
                                                    // Success needs an observer, a stream element and a
                                                    // non-empty play_url. Otherwise the code is
                                                    // rewritten to 400.
                                                    if (observe != null && mResult.stream != null && !TextUtils.isEmpty(mResult.stream.play_url)) {
                                                        observe._success = true;
                                                        // The index string is parsed as a decimal integer,
                                                        // e.g. "3" becomes 3.
                                                        observe._streamIndex = Integer.valueOf(mResult.stream.index);
                                                        observe._streamUrl = mResult.stream.play_url;
                                                        observe.run();
                                                    } else {
                                                        response.code = 400;
                                                    }
                                                }
                                                return 0;
                                            }
                                        }));
                            }
                            return 0;
                        }
                    }));

        }
    }

    /**
     * Holds the attributes of the reply's result element and, in stream, the last stream element
     * seen.
     */
    static class Result {
        @Override
        public String toString() {
            return "Result [ret=" + ret + ", reason=" + reason + ", api_run_ms=" + api_run_ms + ", stream=" + stream
                    + "]";
        }

        String ret;

        String reason;

        String api_run_ms;

        Stream stream;
    }

    static class Stream {
        @Override
        public String toString() {
            return "Stream [index=" + index + ", play_url=" + play_url + ", code=" + code + ", reason=" + reason + "]";
        }

        String code;
        String index;
        String play_url;
        String reason;
    }

    public static Result getResultfromXml(InputStream in) {
        Result result = new Result();
        try {
            XulDataNode respData = XulDataNode.build(in);
            // Only direct children of the root are read. Unknown element names are skipped, and a
            // later stream element replaces an earlier one.
            for (XulDataNode n = respData.getFirstChild(); n != null; n = n.getNext()) {
                String nodeName = n.getName();
                if ("result".equals(nodeName)) {
                    result.api_run_ms = n.getAttributeValue("api_run_ms");
                    result.reason = n.getAttributeValue("reason");
                    result.ret = n.getAttributeValue("ret");
                } else if ("stream".equals(nodeName)) {
                    Stream stream = new Stream();
                    stream.code = n.getAttributeValue("code");
                    stream.play_url = n.getAttributeValue("play_url");
                    stream.index = n.getAttributeValue("index");
                    stream.reason = n.getAttributeValue("reason");
                    result.stream = stream;
                }
            }
            return result;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }


}
