// Stand-in of the device's instrumentation test host: the runner `am instrument` starts; here a test is the host and calls onCreate, then onStart.
package android.test;

import android.app.Activity;
import android.app.Instrumentation;
import android.os.Bundle;
import android.test.suitebuilder.TestSuiteBuilder;
import android.util.Log;

import junit.framework.AssertionFailedError;
import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestListener;
import junit.framework.TestSuite;

public class InstrumentationTestRunner extends Instrumentation {
    public static final int REPORT_VALUE_RESULT_START = 1;
    public static final int REPORT_VALUE_RESULT_OK = 0;
    public static final int REPORT_VALUE_RESULT_ERROR = -1;
    public static final int REPORT_VALUE_RESULT_FAILURE = -2;

    private TestSuite mSuite;

    /**
     * Picks the tests: the classes of the "class" argument (comma-separated, as with
     * am instrument -e class), else getAllTests().
     */
    @Override
    public void onCreate(Bundle arguments) {
        super.onCreate(arguments);
        String classes = arguments != null ? arguments.getString("class") : null;
        if (classes == null) {
            mSuite = getAllTests();
            return;
        }
        mSuite = new TestSuite(getClass().getName());
        for (String name : classes.split(",")) {
            try {
                // Each entry must be a whole class name: unlike Android, which accepts
                // "Class#method", such an entry names no class here and becomes a not-found
                // warning.
                mSuite.addTestSuite(Class.forName(name.trim(), false, getClass().getClassLoader()).asSubclass(TestCase.class));
            } catch (ClassNotFoundException e) {
                mSuite.addTest(TestSuite.warning("Class not found: " + name));
            }
        }
    }

    /**
     * The tests of the runner's own package and those below it.
     */
    public TestSuite getAllTests() {
        // Android's default returns null, and its runner then gathers every test of the app; this
        // stub scans only the runner's own package and those below it.
        return new TestSuiteBuilder(getClass()).includePackages(getClass().getPackage().getName()).build();
    }

    protected AndroidTestRunner getAndroidTestRunner() {
        return new AndroidTestRunner();
    }

    /**
     * Runs the tests, reporting each one through sendStatus, then calls finish.
     */
    @Override
    public void onStart() {
        AndroidTestRunner runner = getAndroidTestRunner();
        runner.setInstrumentation(this);
        runner.setTest(mSuite);
        runner.addTestListener(new StatusReporter(mSuite.countTestCases()));
        runner.runTest();
        finish(Activity.RESULT_OK, new Bundle());
    }

    /**
     * On a device this ends the instrumentation and hands the results to am instrument; here the
     * host just gets onStart's return.
     */
    @Override
    public void finish(int resultCode, Bundle results) {
    }

    /**
     * Reports START before each test and OK, FAILURE or ERROR after it, with the keys class, test,
     * current, numtests and, for a failed test, stack.
     */
    private class StatusReporter implements TestListener {
        private final int mTotal;
        private int mCurrent;
        private Bundle mStatus;
        private int mResult;

        StatusReporter(int total) {
            mTotal = total;
        }

        public void startTest(Test test) {
            // Unlike Android's runner, this status carries no "id" and no "stream" key.
            mStatus = new Bundle();
            mStatus.putString("class", test.getClass().getName());
            mStatus.putString("test", ((TestCase) test).getName());
            mStatus.putInt("current", ++mCurrent);
            mStatus.putInt("numtests", mTotal);
            mResult = REPORT_VALUE_RESULT_OK;
            sendStatus(REPORT_VALUE_RESULT_START, new Bundle(mStatus));
        }

        public void addError(Test test, Throwable t) {
            mResult = REPORT_VALUE_RESULT_ERROR;
            mStatus.putString("stack", Log.getStackTraceString(t));
        }

        public void addFailure(Test test, AssertionFailedError t) {
            mResult = REPORT_VALUE_RESULT_FAILURE;
            mStatus.putString("stack", Log.getStackTraceString(t));
        }

        public void endTest(Test test) {
            sendStatus(mResult, mStatus);
        }
    }
}
