/*
 * Creates one shared prefetch dispatcher that finds client classes in its own package by
 * reflection and registers an instance of each with the inherited registry. It then subscribes to
 * the message center so that each activity focus change reaches the inherited onPrefetchEvent with
 * the focused view. init must run before any focus event is handled, and calls after the instance
 * exists do nothing.
 */
package com.dalnorix.senwei.app.prefetch;

import com.dalnorix.senwei.app.CommonActivity;
import com.dalnorix.senwei.app.CommonMessage;
import com.dalnorix.xul.XulView;
import com.dalnorix.xulapp.XulApplication;
import com.dalnorix.xulapp.message.XulMessageCenter;
import com.dalnorix.xulapp.message.XulSubscriber;
import com.dalnorix.xulapp.message.XulThreadMode;
import com.dalnorix.xulapp.model.XulSmartDataPrefetch;
import com.dalnorix.xulapp.utils.XulLog;
import com.dalnorix.xulapp.utils.XulSystemUtil;

import java.util.Set;

public class SmartDataPrefetch extends XulSmartDataPrefetch {
    final private static String TAG = SmartDataPrefetch.class.getSimpleName();

    static SmartDataPrefetch _instance;

    public static void init() {
        if (_instance == null) {
            _instance = new SmartDataPrefetch();
            // Clients are registered before subscribing, so the first delivered focus event
            // already finds them.
            _instance.registerClient();
            XulMessageCenter.getDefault().register(_instance);
        }
    }

    // 2097157: focus changed message
    @XulSubscriber(mode = XulThreadMode.MAIN, tag = CommonMessage.EVENT_ACTIVITY_FOCUS_CHANGED)
    public void onFocusChanged(CommonActivity.PageEventInfo event) {
        // The event carries the focus through a reference whose get may return null, so a missing
        // holder and an emptied reference both end the handler without prefetching.
        if (event.focus == null) {
            return;
        }
        XulView focus = event.focus.get();
        if (focus == null) {
            return;
        }
        onPrefetchEvent(CommonMessage.EVENT_ACTIVITY_FOCUS_CHANGED, focus);
    }

    private void registerClient() {
        Class<XulDataPrefetchClient> baseClass = XulDataPrefetchClient.class;
        XulLog.d(TAG, "autoRegister XulSmartDataPrefetch clients");
        // Every class in this package is scanned, so a new client only has to live here and
        // implement XulDataPrefetchClient to be picked up.
        Set<String> classList = XulSystemUtil.getClassInPackage(
                XulApplication.getAppContext(), getClass().getPackage().getName());
        for (String className : classList) {
            try {
                Class<?> curClass = Class.forName(className);
                if (baseClass.isAssignableFrom(curClass)) {
                    XulLog.d(TAG, "autoRegister ", className);
                    // newInstance needs an accessible no-argument constructor; a class that fails
                    // to load or construct, such as an abstract one, is skipped by the empty
                    // catch.
                    Object client = curClass.newInstance();
                    registerPrefetchClient((XulDataPrefetchClient) client);
                }
            } catch (Exception ignore) {
            }
        }
    }
}
