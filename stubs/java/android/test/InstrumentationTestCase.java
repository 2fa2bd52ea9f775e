// Stand-in of the device's instrumentation test host: a JUnit 3 test case that the runner hands its instrumentation.
package android.test;

import android.app.Instrumentation;

import junit.framework.TestCase;

public class InstrumentationTestCase extends TestCase {
    private Instrumentation mInstrumentation;

    public void injectInstrumentation(Instrumentation instrumentation) {
        mInstrumentation = instrumentation;
    }

    public Instrumentation getInstrumentation() {
        return mInstrumentation;
    }
}
