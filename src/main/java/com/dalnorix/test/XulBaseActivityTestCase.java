/*
 * Activity test base that passes the activity class to the platform and gives subclasses a TAG of
 * their runtime class name.
 */
package com.dalnorix.test;

import android.test.ActivityInstrumentationTestCase2;

public abstract class XulBaseActivityTestCase extends ActivityInstrumentationTestCase2 {

    protected final String TAG = this.getClass().getSimpleName();

    public XulBaseActivityTestCase(Class activityClass) {
        super(activityClass);
    }
}
