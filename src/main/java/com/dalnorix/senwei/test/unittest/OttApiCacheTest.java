/*
 * Checks that a repeated HTTP GET for the same task key is answered from cache. The second request
 * is sent from inside the first callback, and a shared latch of 2 waits for both. The test then
 * expects code 200 with "OK" first and "Cache hit" second.
 */
package com.dalnorix.senwei.test.unittest;

import com.dalnorix.test.XulBaseTestCase;
import com.dalnorix.xulapp.http.XulHttpRequest;
import com.dalnorix.xulapp.http.XulHttpResponse;
import com.dalnorix.xulapp.http.XulHttpStack;

import java.net.HttpURLConnection;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class OttApiCacheTest extends XulBaseTestCase {
    /**
     * Written on the callback thread and read by the test thread only after verifyResult sees the
     * latch at zero.
     */
    private XulHttpResponse _responseFirst = null;
    private XulHttpResponse _responseSecond = null;

    /**
     * Sleeps 500 ms and asserts nothing.
     */
    public void test_00_dummy() throws InterruptedException {
        TimeUnit.MILLISECONDS.sleep(500); // 休眠500毫秒
    }

    public void test_01_ApiCache() throws InterruptedException {
        countDownLatch = new CountDownLatch(2);
        XulHttpStack.newTask("n41_a_1").get(new XulHttpStack.XulHttpResponseHandler() {
            @Override
            public int onResult(XulHttpStack.XulHttpTask task, XulHttpRequest request, XulHttpResponse responseFirst) {
                _responseFirst = copyResponse(responseFirst);

                // Sent only after the first response has arrived, so the first result can already
                // be cached.
                XulHttpStack.newTask("n41_a_1").get(new XulHttpStack.XulHttpResponseHandler() {
                    @Override
                    public int onResult(XulHttpStack.XulHttpTask task, XulHttpRequest request, XulHttpResponse responseSecond) {
                        _responseSecond = copyResponse(responseSecond);

                        countDownLatch.countDown();
                        return 0;
                    }
                });

                // Counts down for the first response; the nested request supplies the second count
                // later.
                countDownLatch.countDown();
                return 0;
            }
        });
        // Fails unless both callbacks counted down within 3000 ms.
        verifyResult(3000);

        assertEquals(HttpURLConnection.HTTP_OK, _responseFirst.code);
        assertEquals("OK", _responseFirst.message);
        assertNotNull(_responseFirst.data);

        assertEquals(HttpURLConnection.HTTP_OK, _responseSecond.code);
        assertEquals("Cache hit", _responseSecond.message);
        assertNotNull(_responseSecond.data);
    }

    /**
     * data is the same reference, not a copy of its contents.
     */
    private XulHttpResponse copyResponse(XulHttpResponse response) {
        XulHttpResponse copiedResponse = new XulHttpResponse();
        copiedResponse.code = response.code;
        copiedResponse.message = response.message;
        copiedResponse.data = response.data;
        return copiedResponse;
    }

}
