/*
 * Base for Android application test cases: it hands the application class under test to
 * ApplicationTestCase and gives each subclass a TAG holding its own simple class name.
 */
package com.dalnorix.test;

import android.app.Application;
import android.test.ApplicationTestCase;

public abstract class XulBaseApplicationTestCase<T extends Application> extends ApplicationTestCase<T> {

    /**
     * Uses the runtime subclass name, so each test logs under its own class.
     */
    protected final String TAG = this.getClass().getSimpleName();

    public XulBaseApplicationTestCase(Class<T> applicationClass) {
        super(applicationClass);
    }
}
