/*
 * Holds feature switches as public static booleans that any code reads directly. dumpData logs
 * each static field's current value by reflection, so a new switch shows up in the dump with no
 * change here.
 */
package com.dalnorix.senwei.app.config;

import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public class AppFunction {
	//it is default value of function switches, overridden by initAppFunc() in AppConfigManager.class.
	public static boolean FUNCTION_ENABLE_TRANSFORM_URL = true;
	public static boolean FUNCTION_ENABLE_URL_ENCRYPT = true;
	public static boolean FUNCTION_ENABLE_OTTTV_PROXY = false;
	public static boolean FUNCTION_ENABLE_DRM = false;
	public static boolean FUNCTION_ENABLE_WECHAT_CONTROL = true;

	public static void dumpData() {
		Field[] fields = AppFunction.class.getDeclaredFields();

		Log.i("AppFuncCfg", "--------------------- dumpData begin ---------------------");
		for (Field f : fields) {
			if (Modifier.isStatic(f.getModifiers())) {
				f.setAccessible(true);
				try {
					// f.get(null) boxes the boolean for printing; any exception is swallowed, so
					// one unreadable field does not stop the rest of the dump.
					Log.i("AppFuncCfg", String.format("\t AppFuncCfg.%s = %s", f.getName(), f.get(null).toString()));
				} catch (Exception e) {
				}
			}
		}
		Log.i("AppFuncCfg", "--------------------- dumpData end ---------------------");
	}
}
