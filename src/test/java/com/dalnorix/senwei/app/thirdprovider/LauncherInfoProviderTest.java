package com.dalnorix.senwei.app.thirdprovider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.net.Uri;
import android.os.Build;

import com.dalnorix.senwei.app.utils.DeviceInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The device information a launcher asks the app for, through the ContentResolver.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherInfoProviderTest {
    @Test
    public void answersTheDeviceInfoToALauncher() {
        // The two arguments fill the two placeholders of the selection, launcher for from and cp1
        // for cpId.
        try (Cursor info = query("deviceInfo", "from=? and cpId=?", "launcher", "cp1")) {
            assertTrue(info.moveToFirst());
            assertEquals(0, info.getInt(info.getColumnIndexOrThrow("status")));
            assertEquals(DeviceInfo.getDeviceId(), info.getString(info.getColumnIndexOrThrow("device_id")));
            assertEquals(DeviceInfo.getMac(), info.getString(info.getColumnIndexOrThrow("mac")));
            assertEquals("1.0.0", info.getString(info.getColumnIndexOrThrow("apk_version")));
            assertEquals(Build.VERSION.RELEASE, info.getString(info.getColumnIndexOrThrow("system_version")));
            assertEquals(Build.MODEL, info.getString(info.getColumnIndexOrThrow("model")));
        }
    }

    @Test
    public void refusesACallerWithoutCpIdAndAnUnknownPath() {
        // Only one argument is given for two placeholders. The provider answers status 1, the
        // reason param error, and an empty mac instead of a null one.
        try (Cursor noCpId = query("deviceInfo", "from=? and cpId=?", "launcher")) {
            assertTrue(noCpId.moveToFirst());
            assertEquals(1, noCpId.getInt(noCpId.getColumnIndexOrThrow("status")));
            assertEquals("param error", noCpId.getString(noCpId.getColumnIndexOrThrow("reason")));
            assertEquals("", noCpId.getString(noCpId.getColumnIndexOrThrow("mac")));
        }
        // userInfo is not a path this provider answers, yet the result is still a row, not a null
        // cursor.
        try (Cursor otherPath = query("userInfo", "from=? and cpId=?", "launcher", "cp1")) {
            assertTrue(otherPath.moveToFirst());
            assertEquals(1, otherPath.getInt(otherPath.getColumnIndexOrThrow("status")));
            assertEquals("uri is not support", otherPath.getString(otherPath.getColumnIndexOrThrow("reason")));
        }
    }

    /**
     * Adds path to the provider's base URI and passes selection and args through unchanged, with
     * no projection and no sort order.
     */
    private static Cursor query(String path, String selection, String... args) {
        return RuntimeEnvironment.getApplication().getContentResolver()
                .query(Uri.parse("content://com.dalnorix.launcherInfo/" + path), null, selection, args, null);
    }
}
