/*
 * Holds stateless helpers for input checks, bundle conversion, app exit, the home-screen check and
 * the first-run language check. Each method stands alone, and none shares state with another.
 */
package com.dalnorix.senwei.app.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Process;
import android.text.TextUtils;

import com.dalnorix.senwei.app.UiManager;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xulapp.XulPresenter;
import com.dalnorix.xulapp.utils.XulLog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.regex.Pattern;

public class GeneralUtils {
    private static final String TAG = GeneralUtils.class.getSimpleName();
    // Same rule as the register and reset-password pages.
    private static final Pattern MOBILE_NUM_PATTERN = Pattern.compile("^(13|14|17|15|18)\\d{9}$");

    /**
     * True for a non-empty string of digits only, e.g. "10020203"; null gives false.
     */
    public static boolean isNumeric(String str) {
        return !TextUtils.isEmpty(str) && TextUtils.isDigitsOnly(str);
    }

    public static boolean isMobileNum(String num) {
        return num != null && MOBILE_NUM_PATTERN.matcher(num).matches();
    }

    /**
     * Turns bundle entries into children of an "ext_info" node (name = key, value = the value as
     * text), the form UiManager.openUiPage hands on as behaviour parameters. A null bundle gives
     * null.
     */
    public static XulDataNode bundleToXulDataNode(Bundle bundle) {
        if (bundle == null) {
            return null;
        }
        XulDataNode extInfo = XulDataNode.obtainDataNode("ext_info");
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            // Example: an Integer 5 under "page" becomes a child "page" with text "5"; a null
            // value stays null.
            extInfo.appendChild(key, value == null ? null : String.valueOf(value));
        }
        return extInfo;
    }

    /**
     * Closes every open page, then ends the process.
     */
    public static void exitApp() {
        XulLog.i(TAG, "exitApp");
        ArrayList<WeakReference<XulPresenter>> allActivities = UiManager.getAllActivities();
        if (allActivities != null) {
            // Iterates a copy, so changes to the shared list during xulDestroy cannot upset the
            // loop; cleared references are skipped.
            for (WeakReference<XulPresenter> it : new ArrayList<>(allActivities)) {
                XulPresenter presenter = it == null ? null : it.get();
                if (presenter != null) {
                    presenter.xulDestroy();
                }
            }
        }
        // Runs after the pages are destroyed, so each page has had its xulDestroy call before the
        // process ends.
        Process.killProcess(Process.myPid());
    }

    /**
     * Whether this app is the default home screen (launcher).
     */
    public static boolean isHomeApp(Context context) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        // MATCH_DEFAULT_ONLY resolves to the default handler; only when its package equals this
        // app's is the result true.
        ResolveInfo resolveInfo = context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return resolveInfo != null && resolveInfo.activityInfo != null
                && context.getPackageName().equals(resolveInfo.activityInfo.packageName);
    }

    /**
     * The language page is shown until a language has been chosen once: App.setCurrentLang
     * stores it as "language" in the "config" preferences.
     */
    public static boolean isNeedSetLanguage(Context context) {
        // Only the key's presence counts; any stored value, even an empty one, means a language
        // was chosen.
        return !context.getSharedPreferences("config", Context.MODE_PRIVATE).contains("language");
    }
}
