/*
 * Builds the app's TestRunner instrumentation by hand under Robolectric and limits it to
 * ApplicationTest with the class argument. It then runs onCreate and onStart, finds the XML report
 * written below TEST_DIR_NAME, and checks that the report names both tests, holds no failure and
 * is fully closed.
 */
package com.dalnorix.senwei.test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.ActivityThread;
import android.app.Application;
import android.content.ComponentName;
import android.os.Bundle;
import android.os.Environment;

import com.dalnorix.senwei.test.functiontest.ApplicationTest;
import com.dalnorix.test.XulTestEnv;
import com.dalnorix.test.XulTestUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowInstrumentation.InstrumentationReflector;

/**
 * Runs the app's in-app tests through its own runner, as am instrument would on a device.
 */
@RunWith(RobolectricTestRunner.class)
public class TestRunnerTest {
    @Test
    public void runsTheInAppTestsAndWritesTheXmlReport() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TestRunner runner = new TestRunner();
        // What the device does before onCreate: give the runner its context and the app's.
        reflector(InstrumentationReflector.class, runner).init((ActivityThread) RuntimeEnvironment.getActivityThread(), app, app, new ComponentName(app, TestRunner.class), null, null);
        Bundle arguments = new Bundle();
        // OttApiCacheTest is left out: the app does not define its API n41_a_1.
        arguments.putString("class", ApplicationTest.class.getName());
        // The report is read as soon as onStart returns, so the test relies on onStart having
        // finished the run by then.
        runner.onCreate(arguments);
        runner.onStart();

        // The report is looked for under external storage when XulTestUtil finds an SD card, and
        // under the app's cache directory otherwise.
        File root = XulTestUtil.isSDCardAvailable() ? Environment.getExternalStorageDirectory() : app.getCacheDir();
        Path report;
        try (Stream<Path> files = Files.walk(new File(root, TestRunner.TEST_DIR_NAME).toPath())) {
            // Walks the whole TEST_DIR_NAME tree and takes the first file named TEST_FILE_NAME.
            // get() throws when none was written, and try-with-resources closes the directory
            // stream that walk keeps open.
            report = files.filter(file -> file.endsWith(XulTestEnv.TEST_FILE_NAME)).findFirst().get();
        }
        String xml = new String(Files.readAllBytes(report), StandardCharsets.UTF_8);
        assertTrue(xml, xml.contains("name=\"testAutoRegister\""));
        assertTrue(xml, xml.contains("name=\"testAutoRegisterPerformance\""));
        assertFalse(xml, xml.contains("<failure"));
        // The report must end with both closing tags, so a run that was cut short fails here.
        assertTrue(xml, xml.endsWith("</testsuite></testsuites>"));
    }
}
