// Stand-in of the device's instrumentation test host: a JUnit 3 test case of an application; the one under test is the one the host started.
package android.test;

import android.app.Application;

import junit.framework.TestCase;

public class ApplicationTestCase<T extends Application> extends TestCase {
    /**
     * The class is ignored here, unlike Android, which keeps it for createApplication.
     */
    public ApplicationTestCase(Class<T> applicationClass) {
    }
}
