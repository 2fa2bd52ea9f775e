// Stand-in of the device's instrumentation test host: runs a JUnit 3 test tree, giving each InstrumentationTestCase the instrumentation first.
package android.test;

import android.app.Instrumentation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import junit.framework.Test;
import junit.framework.TestListener;
import junit.framework.TestResult;
import junit.framework.TestSuite;

public class AndroidTestRunner {
    private final List<TestListener> mListeners = new ArrayList<TestListener>();
    private Test mTest;
    private Instrumentation mInstrumentation;

    public void setTest(Test test) {
        mTest = test;
    }

    public void setInstrumentation(Instrumentation instrumentation) {
        mInstrumentation = instrumentation;
    }

    public void addTestListener(TestListener testListener) {
        mListeners.add(testListener);
    }

    public void runTest() {
        injectInstrumentation(mTest);
        TestResult result = new TestResult();
        for (TestListener listener : mListeners) {
            result.addListener(listener);
        }
        mTest.run(result);
    }

    /**
     * Only an InstrumentationTestCase gets anything here, by walking nested TestSuites; Android's
     * runner also gives each AndroidTestCase a context, which this stub never does.
     */
    private void injectInstrumentation(Test test) {
        if (test instanceof TestSuite) {
            for (Test child : Collections.list(((TestSuite) test).tests())) {
                injectInstrumentation(child);
            }
        } else if (test instanceof InstrumentationTestCase) {
            ((InstrumentationTestCase) test).injectInstrumentation(mInstrumentation);
        }
    }
}
