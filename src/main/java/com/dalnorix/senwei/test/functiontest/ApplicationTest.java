/*
 * Instrumentation tests for the App application. One test reads the private static registries of
 * XulBehaviorManager and XulDataService by reflection to check that components were registered.
 * The other times App's private registerComponent, calling it once and then 100 times on the live
 * instance.
 */
package com.dalnorix.senwei.test.functiontest;

import com.dalnorix.senwei.app.App;
import com.dalnorix.senwei.app.provider.TestProvider;
import com.dalnorix.test.XulBaseApplicationTestCase;
import com.dalnorix.xul.XulUtils;
import com.dalnorix.xulapp.behavior.XulBehaviorManager;
import com.dalnorix.xulapp.model.XulDataService;
import com.dalnorix.xulapp.utils.XulLog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.AbstractMap;
import java.util.concurrent.TimeUnit;

public class ApplicationTest extends XulBaseApplicationTestCase {
    public ApplicationTest() {
        super(App.class);
    }

    public void testAutoRegister() throws Exception {
        // get(null) works only because the field is static; renaming it makes getDeclaredField
        // throw NoSuchFieldException and the test fail.
        Field filed = XulBehaviorManager.class.getDeclaredField("_behaviorFactories");
        filed.setAccessible(true);
        @SuppressWarnings("unchecked") AbstractMap behaviorMap = (AbstractMap) filed.get(null);
        // More than 3 means at least 4 registered entries.
        assertTrue(behaviorMap.size() > 3);
        assertNotNull(behaviorMap.get("MainPageBehavior"));

        filed = XulDataService.class.getDeclaredField("_providerMap");
        filed.setAccessible(true);
        @SuppressWarnings("unchecked") AbstractMap providerMap = (AbstractMap) filed.get(null);
        assertTrue(providerMap.size() > 3);
        assertNotNull(providerMap.get(TestProvider.DP_STARTUP));
    }

    public void testAutoRegisterPerformance() throws Exception {
        App app = (App) App.getAppInstance();
        Method registerMethod = app.getClass().getDeclaredMethod("registerComponent");
        registerMethod.setAccessible(true);

        long beginTime = XulUtils.timestamp();
        registerMethod.invoke(app);
        long end = XulUtils.timestamp();
        long consumeTime = end - beginTime;
        XulLog.d(TAG, "Auto register once consume time:", consumeTime);
        // One call must take under 1000 ms; below, 100 calls must total under 10000 ms, an average
        // under 100 ms each.
        assertTrue(consumeTime < TimeUnit.SECONDS.toMillis(1));

        beginTime = XulUtils.timestamp();
        int testTimes = 100;
        for (int i = 0; i < testTimes; i++) {
            registerMethod.invoke(app);
        }
        consumeTime = XulUtils.timestamp() - beginTime;
        XulLog.d(TAG, "Auto register %d times consume time: %s", testTimes, consumeTime);
        assertTrue(consumeTime < TimeUnit.SECONDS.toMillis(10));
    }
}
