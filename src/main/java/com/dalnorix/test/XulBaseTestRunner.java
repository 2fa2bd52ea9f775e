/*
 * Instrumentation runner that, besides running the tests, writes a JUnit-style XML report. onStart
 * opens the file in a timestamped report directory and starts the testsuites and testsuite
 * elements. sendStatus turns each test's start and result into a testcase element, and the last
 * test closes the testsuite. finish closes the document and the file. A null serializer marks
 * failed output setup, after which no results are written.
 */
package com.dalnorix.test;

import android.content.Context;
import android.os.Bundle;
import android.test.AndroidTestRunner;
import android.test.InstrumentationTestRunner;
import android.test.suitebuilder.TestSuiteBuilder;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

import junit.framework.TestSuite;

import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

/**
 * 自定义单元测试执行类。
 * <p>
 * 通过该类，可以对其功能进行必要的扩展，实现测试结果文件的保存。
 * </p>
 */

public abstract class XulBaseTestRunner extends InstrumentationTestRunner {
    private static final String TAG = XulBaseTestRunner.class.getSimpleName();
    /**
     * Set at each test's start status and subtracted when its result arrives, giving that test's
     * duration.
     */
    private long mTestStartTime;
    private Writer mWriter;
    /**
     * Null when opening the report failed; recordTestResult then writes nothing.
     */
    private XmlSerializer mXmlSerializer;
    private Context mContext;
    /**
     * Replaced by a non-empty outfile instrumentation argument; the .xml suffix is appended later
     * if missing.
     */
    private String mOutFileName = XulTestEnv.TEST_FILE_NAME;


    @Override
    public void onCreate(Bundle arguments) {
        super.onCreate(arguments);
        if (arguments != null) {
            String customFileName = arguments.getString(XulTestEnv.TEST_FILE_OPTION);
            if (!TextUtils.isEmpty(customFileName)) {
                mOutFileName = customFileName;
            }
        }
        mContext = getContext();
    }

    @Override
    protected AndroidTestRunner getAndroidTestRunner() {
        // Each run also notifies XulTestListener, which only logs test events.
        AndroidTestRunner runner = super.getAndroidTestRunner();
        // 添加自定义测试监听器
        XulTestListener testListener = new XulTestListener();
        runner.addTestListener(testListener);
        return runner;
    }

    public TestSuite getAllTests() {
        // Collects every test under the com.dalnorix package tree.
        TestSuite suite = new TestSuiteBuilder(XulBaseTestRunner.class).includePackages("com.dalnorix").build();
        return suite;
    }


    public ClassLoader getLoader() {
        return XulBaseTestRunner.class.getClassLoader();
    }

    @Override
    public void onStart() {
        // The report must be open before super.onStart, since that runs the tests whose status
        // callbacks write into it.
        File resultFile = getTestResultFile();
        startTestOutput(resultFile);
        super.onStart();
    }

    public String getTestRootDirName() {
        return XulTestEnv.TEST_DIR_NAME;
    }

    /**
     * The suffix check is case-sensitive: report becomes report.xml, but report.XML becomes
     * report.XML.xml. getTestReportDir also creates a new timestamped directory and stores it in
     * XulTestUtil, so bitmaps saved during the run land beside this report.
     */
    private File getTestResultFile() {
        if (!mOutFileName.endsWith(XulTestEnv.TEST_FILE_POSTFIX)) {
            mOutFileName += XulTestEnv.TEST_FILE_POSTFIX;
        }
        return new File(XulTestUtil.getTestReportDir(mContext, getTestRootDirName()), mOutFileName);
    }

    private void startTestOutput(File outputFile) {
        try {
            mWriter = new FileWriter(outputFile);
            mXmlSerializer = newSerializer(mWriter);

            // Null encoding and standalone arguments leave both out of the XML declaration.
            mXmlSerializer.startDocument(null, null);
            mXmlSerializer.startTag(null, "testsuites");
            mXmlSerializer.startTag(null, "testsuite");
        } catch (Exception e) {
            mXmlSerializer = null;
            Log.e(TAG, "创建测试输出文件错误", e);
        }
    }

    private XmlSerializer newSerializer(Writer writer)
            throws Exception {
        XmlPullParserFactory pullParserFactory = XmlPullParserFactory.newInstance();
        XmlSerializer serializer = pullParserFactory.newSerializer();
        serializer.setOutput(writer);

        return serializer;
    }

    @Override
    public void sendStatus(int resultCode, Bundle results) {
        // The base status is still sent first; only start, error, failure and OK codes are
        // recorded.
        super.sendStatus(resultCode, results);

        switch (resultCode) {
            case REPORT_VALUE_RESULT_START:
                recordTestStart();
                break;
            case REPORT_VALUE_RESULT_ERROR:
            case REPORT_VALUE_RESULT_FAILURE:
            case REPORT_VALUE_RESULT_OK:
                recordTestResult(resultCode, results);
                break;

            default:
                break;
        }
    }

    /**
     * 记录单个测试套件方法的测试结果。
     *
     * @param resultCode 测试结果，包括错误、失败、成功
     * @param results    测试结果详情
     */
    void recordTestResult(int resultCode, Bundle results) {
        if (mXmlSerializer == null) {
            return;
        }
        // Seconds since the matching start status: 1234 ms gives 1.234, formatted with three
        // decimals below.
        float time = (System.currentTimeMillis() - mTestStartTime) / 1000.0f;
        String className = results.getString("class");
        String testMethod = results.getString("test");
        String stack = results.getString("stack");
        int current = results.getInt("current");
        int total = results.getInt("numtests");

        try {
            mXmlSerializer.startTag(null, "testcase");
            mXmlSerializer.attribute(null, "classname", className);
            mXmlSerializer.attribute(null, "name", testMethod);
            // Errors and failures get a failure element and no time attribute; only passing tests
            // record their time.
            if (resultCode != REPORT_VALUE_RESULT_OK) {
                mXmlSerializer.startTag(null, "failure");
                if (stack != null) {
                    // The first stack line is split at its first colon.
                    // "junit.framework.AssertionFailedError: expected:<0> but was:<1>" gives type
                    // junit.framework.AssertionFailedError and message " expected:<0> but
                    // was:<1>", with the leading space kept. Without a colon, the message is
                    // empty.
                    String reason = stack.substring(0, stack.indexOf('\n'));
                    String message = "";
                    int index = reason.indexOf(':');
                    if (index > -1) {
                        message = reason.substring(index + 1);
                        reason = reason.substring(0, index);
                    }
                    mXmlSerializer.attribute(null, "message", message);
                    mXmlSerializer.attribute(null, "type", reason);
                    mXmlSerializer.text(stack);
                }
                mXmlSerializer.endTag(null, "failure");
            } else {
                mXmlSerializer.attribute(null, "time", String
                        .format("%.3f", time));
            }
            mXmlSerializer.endTag(null, "testcase");

            // When the current number equals the total, the last test has reported. The single
            // testsuite element is then closed after empty system-out and system-err elements, and
            // flushed.
            if (current == total) {
                mXmlSerializer.startTag(null, "system-out");
                mXmlSerializer.endTag(null, "system-out");

                mXmlSerializer.startTag(null, "system-err");
                mXmlSerializer.endTag(null, "system-err");

                mXmlSerializer.endTag(null, "testsuite");
                mXmlSerializer.flush();
            }

        } catch (IOException e) {
            Log.e(TAG, "记录测试结果错误", e);
        }

    }

    /**
     * 记录单个测试套件方法开始的时间。
     */
    void recordTestStart() {
        mTestStartTime = System.currentTimeMillis();
    }

    @Override
    public void finish(int resultCode, Bundle results) {
        // Closes testsuites and the file before the base finish ends the instrumentation.
        endTestSuites();
        super.finish(resultCode, results);
    }

    /**
     * 保存并关闭测试结果文件
     */
    private void endTestSuites() {
        try {
            mXmlSerializer.endTag(null, "testsuites");
            mXmlSerializer.endDocument();
            mXmlSerializer.flush();

            mWriter.flush();
            mWriter.close();
        } catch (Exception e) {
            Log.e(TAG, "保存测试结果错误", e);
        }
    }

}
