/*
 * JUnit listener added to each run by XulBaseTestRunner that only writes test events to the debug
 * log, with the throwable for errors and failures.
 */
package com.dalnorix.test;

import android.util.Log;

import junit.framework.AssertionFailedError;
import junit.framework.Test;
import junit.framework.TestListener;

/**
 * 自定义监听器。
 * <p>
 * 由{@link com.dalnorix.test.XulBaseTestRunner}加入测试执行器。
 * 当任意测试方法开始、完成、错误或失败时，该监听器中的方法都会被调用。
 * </p>
 */
public class XulTestListener implements TestListener {
    private static final String TAG = XulTestListener.class.getSimpleName();

    public void addError(Test test, Throwable t) {
        Log.d(TAG, "addError", t);
    }

    public void addFailure(Test test, AssertionFailedError t) {
        Log.d(TAG, "addFailure", t);
    }

    public void endTest(Test test) {
        Log.d(TAG, "endTest");
    }

    public void startTest(Test test) {
        Log.d(TAG, "startTest");
    }

}
