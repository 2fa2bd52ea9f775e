package com.dalnorix.senwei.app.thirdprovider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.dalnorix.senwei.app.App;
import com.dalnorix.senwei.app.config.AppVersion;
import com.dalnorix.senwei.app.utils.DeviceInfo;
import com.dalnorix.senwei.app.utils.NetTools;
import com.dalnorix.xulapp.utils.XulLog;

public class LauncherInfoProvider extends ContentProvider {
    private static final String TAG = MyMediaProvider.class.getSimpleName();
    private static final String AUTHORITY = "com.dalnorix.launcherInfo";
    private static final int DEVICE_INFO = 1;
    private static UriMatcher mMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    private Uri commonuri = Uri.parse("content://com.dalnorix.launcherInfo");

    static {
        mMatcher.addURI(AUTHORITY, "deviceInfo", DEVICE_INFO);
    }

    /**
     * Column order shared by every row builder here; each row must supply exactly ten values in
     * this order.
     */
    private static final String[] DEVICE_INFO_COLUMNNAMES = new String[]{"status", "reason", "device_id", "device_serial_number", "mac", "network_status", "apk_version", "system_version", "model", "licence"};

    @Override
    public boolean onCreate() {
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Uri content://com.dalnorix.launcherInfo/deviceInfo
        if (mMatcher.match(uri) == DEVICE_INFO) {
            // Projection and sortOrder are ignored; only selection and selectionArgs are read.
            return createDeviceInfo(selection, selectionArgs);
        }
        return createError(1, "uri is not support");
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    private Cursor createDeviceInfo(String selection, String[] selectionArgs) {
        DeviceInfoParam param = parseDeviceInfoParam(selection, selectionArgs);
        // param is never null from parseDeviceInfoParam, but an empty from or cpId makes it
        // invalid.
        if (param == null || !param.valid()) {
            return createErrorDeviceInfo(1, "param error");
        }
        String deviceId = DeviceInfo.getDeviceId();
        // The serial number is read through DeviceInfo.getInfoFromSystem with this key.
        String deviceSerialNumber = DeviceInfo.getInfoFromSystem("sys.stb.serial.number");
        String mac = DeviceInfo.getMac();
        String networkStatus = NetTools.getNetState(App.getAppContext()).getValue();
        String apkVersion = AppVersion.getVersionNumber();
        String systemVersion = Build.VERSION.RELEASE;
        String model = Build.MODEL;
        // The licence column is always empty on the success row.
        String licence = "";

        return createDeviceInfo(0, "", deviceId, deviceSerialNumber, mac, networkStatus, apkVersion, systemVersion, model, licence);
    }

    private DeviceInfoParam parseDeviceInfoParam(String selection, String[] selectionArgs) {
        // Null fields make the default result invalid, so an empty selection always yields a param
        // error.
        DeviceInfoParam param = new DeviceInfoParam(null, null);
        if (TextUtils.isEmpty(selection)) {
            return param;
        }
        /* selection form: from=? and cpId=? */
        String[] selections = selection.split(" and ");
        // split never returns null; a selection without " and " (spaces included, case-sensitive)
        // gives one part and is rejected.
        if (selections == null || selections.length < 2) {
            return param;
        }
        String from = "", cpId = "";
        int idx = 0;
        for (String item : selections) {
            // Every "?" in a part is replaced by the next argument, or by "" once arguments run
            // out or are null. idx advances once per part: args {"tv","42"} turn "from=? and
            // cpId=?" into "from=tv" and "cpId=42".
            if (item.indexOf("?") > 0) {
                item = item.replace("?", selectionArgs != null && idx < selectionArgs.length ? selectionArgs[idx] : "");
                idx ++;
            }
            int equPos = item.indexOf("=");
            // Skips parts with no key or no value; with args {"tv"} the second part becomes
            // "cpId=", is skipped, and cpId stays "".
            if (equPos <= 0 || equPos >= (item.length() - 1)) {
                continue;
            }
            String k = item.substring(0, equPos).trim();
            String v = item.substring(equPos + 1).trim();
            // Unrecognised keys are ignored, and a repeated key keeps its last value.
            if ("from".equals(k)) {
                from = v;
            }
            if ("cpId".equals(k)) {
                cpId = v;
            }
        }
        return new DeviceInfoParam(from, cpId);
    }


    /**
     * Builds the row directly and bypasses the logging overload.
     */
    private Cursor createError(int errcode, String errmsg) {
        MatrixCursor mc = new MatrixCursor(DEVICE_INFO_COLUMNNAMES);
        mc.addRow(new Object[]{errcode, errmsg, "", "", "", "", "", "", "", ""});
        return mc;
    }

    /**
     * Routes through the logging overload with every device field empty.
     */
    private Cursor createErrorDeviceInfo(int errcode, String errmsg) {
        return createDeviceInfo(errcode, errmsg, "", "", "", "", "", "", "", "");
    }

    private Cursor createDeviceInfo(int errcode, String errmsg, String deviceId, String deviceSerialNumber, String mac, String networkStatus, String apkVersion, String systemVersion, String model, String licence) {
        // Writes every field of the row to the log under the tag dsminfo before building the
        // cursor.
        XulLog.d("dsminfo", new StringBuffer()
                .append("code:").append(errcode)
                .append(";reason:").append(errmsg)
                .append(";deviceId:").append(deviceId)
                .append(";deviceSerialNumber:").append(deviceSerialNumber)
                .append(";mac:").append(mac)
                .append(";networkStatus:").append(networkStatus)
                .append(";apkVersion:").append(apkVersion)
                .append(";systemVersion:").append(systemVersion)
                .append(";model:").append(model)
                .append(";licence:").append(licence).toString());

        MatrixCursor mc = new MatrixCursor(DEVICE_INFO_COLUMNNAMES);
        mc.addRow(new Object[]{errcode, errmsg, deviceId, deviceSerialNumber, mac, networkStatus, apkVersion, systemVersion, model, licence});
        return mc;
    }

    /**
     * Holds the two values parsed from the selection; valid requires both to be non-empty.
     */
    private class DeviceInfoParam {
        public final String from;
        public final String cpId;

        public DeviceInfoParam(String from, String cpId) {
            this.from = from;
            this.cpId = cpId;
        }

        public boolean valid() {
            return !TextUtils.isEmpty(from) && !TextUtils.isEmpty(cpId);
        }
    }


}
