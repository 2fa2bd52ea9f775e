/*
 * Looks up a behavior class by name and calls its doPrefetch(XulDataService, String, XulView,
 * XulDataNode) by reflection, so preloading can run for a behavior without a compile-time link to
 * it. An unknown name or missing method ends quietly, and a failing call only prints a stack
 * trace.
 */
package com.dalnorix.senwei.app.prefetch;

import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulView;
import com.dalnorix.xulapp.behavior.XulBehaviorManager;
import com.dalnorix.xulapp.model.XulDataService;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

public class Tools {
    public static void behaviorDoPrefetch(String behaviorName, XulDataService dataService,
                                          String prefetchType, XulView srcView, XulDataNode extInfo) {
        /*
        * 行为类的预加载方法:
        *   public static doPrefetch(XulDataService dataService, String prefetchType, XulView srcView, XulDataNode extInfo)
        * */
        Class<?> behaviorClass = XulBehaviorManager.obtainBehaviorClass(behaviorName);
        // An unknown behavior name means there is nothing to prefetch.
        if (behaviorClass == null) {
            return;
        }
        Method doPrefetch = null;
        try {
            // getMethod finds only public methods, inherited ones included; when none matches, the
            // exception leaves doPrefetch null and the call is skipped.
            doPrefetch = behaviorClass.getMethod("doPrefetch",
                    XulDataService.class, String.class, XulView.class, XulDataNode.class);
            if (!Modifier.isStatic(doPrefetch.getModifiers()) && !Modifier.isPublic(doPrefetch.getModifiers())) {
                // can not invoke doPrefetch
                doPrefetch = null;
            }
        } catch (Exception ignore) {
        }
        if (doPrefetch != null) {
            try {
                // The null target calls doPrefetch as a static method; anything thrown here is
                // printed and swallowed.
                doPrefetch.invoke(null, dataService, prefetchType, srcView, extInfo);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
