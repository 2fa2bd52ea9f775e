/*
 * Instrumentation test base that sets mContext before each test and supports async tests. Such a
 * test creates the static latch with one count per expected callback, and callbacks count it down.
 * verifyResult then waits, clears the latch and asserts that the count reached zero.
 */
package com.dalnorix.test;

import android.content.Context;
import android.test.InstrumentationTestCase;
import android.util.Log;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * 测试用例基类。
 * 封装异步测试逻辑。
 */
public abstract class XulBaseTestCase extends InstrumentationTestCase {

    /**
     * getClass() is the concrete subclass, so each test logs under its own name.
     */
    protected final String TAG = this.getClass().getSimpleName();
    protected Context mContext = null;
    /**
     * 默认最大等待时间，单位为毫秒
     */
    private static long DEF_MAX_WAIT_TIME = 1000;
    /**
     * 控制异步线程同步的计数器
     */
    protected static CountDownLatch countDownLatch = null;

    @Override
    protected void setUp() throws Exception {
        super.setUp();
        mContext = getInstrumentation().getContext();
    }

    @Override
    protected void tearDown() throws Exception {
        super.tearDown();
    }

    /**
     * 验证异步测试逻辑的结果。使用默认最大等待时间。
     */
    protected void verifyResult() {
        verifyResult(DEF_MAX_WAIT_TIME);
    }

    /**
     * 验证异步测试逻辑的结果。使用自定义最大等待时间。
     *
     * @param maxWaitTimeInMs 最大等待时间，单位为毫秒。
     */
    protected void verifyResult(long maxWaitTimeInMs) {
        // Example: a latch of 2 with one countDown inside the wait leaves count 1, and the
        // assertion fails. The latch is cleared before asserting, so each async test creates a new
        // one before calling this.
        try {
            // 等待
            countDownLatch.await(maxWaitTimeInMs, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Log.w(TAG, "CountDownLatch await is interrupted.");
        } finally {
            long currentCount = countDownLatch.getCount();
            countDownLatch = null;
            // 检测计数是否已耗用完毕
            assertEquals(0, currentCount);
        }
    }
}
