/*
 * Queries the app's token provider through the ContentResolver while the static start-up state is
 * forced to READY. It expects one row with state 1, the checking reason, null webtoken and
 * user_id, and the app's version, and it expects the query to move the start-up state to STARTING.
 */
package com.dalnorix.senwei.app.thirdprovider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.net.Uri;

import com.dalnorix.senwei.app.config.AppVersion;
import com.dalnorix.senwei.app.provider.StartUpProvider;
import com.dalnorix.senwei.app.provider.StartUpProvider.StartUpState;
import com.dalnorix.senwei.app.utils.AppStringHelper;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * What another app reads from the app's token provider before the app has started up and before
 * anyone has logged in.
 */
@RunWith(RobolectricTestRunner.class)
public class AuthProviderTest {
    @Test
    public void answersCheckingWithoutTokenBeforeStartUpAndStartsIt() throws Exception {
        // The start-up state is static and other test classes may have run a start-up already.
        Field field = StartUpProvider.class.getDeclaredField("state");
        // state is a private static field, and setAccessible lets the test read and overwrite it.
        field.setAccessible(true);
        // The old value is put back in finally, so forcing READY does not leak into later test
        // classes.
        Object saved = field.get(null);
        field.set(null, StartUpState.READY);
        try (Cursor token = RuntimeEnvironment.getApplication().getContentResolver()
                .query(Uri.parse("content://com.dalnorix.authorities/token/"), null, null, null, null)) {
            assertTrue(token.moveToFirst());
            assertEquals("1", token.getString(token.getColumnIndexOrThrow("state")));
            assertEquals(AppStringHelper.getStringById(AppStringHelper.AUTHPROVIDER_CHECKING),
                    token.getString(token.getColumnIndexOrThrow("reason")));
            assertNull(token.getString(token.getColumnIndexOrThrow("webtoken")));
            assertNull(token.getString(token.getColumnIndexOrThrow("user_id")));
            assertEquals(AppVersion.getVersion(), token.getString(token.getColumnIndexOrThrow("version")));
            // The query itself has moved the state from the forced READY to STARTING.
            assertEquals(StartUpState.STARTING, StartUpProvider.getCurrentState());
        } finally {
            field.set(null, saved);
        }
    }
}
