/*
 * Loads the bundled version config and pushes it into static holders. config() first has XmlConfig
 * fill the shared static ConfigData, then AppVersion copies its version and factory fields, then
 * initAppFunc overwrites AppFunction switches by reflection. The order matters, since both later
 * steps read what initData stored. The Context argument is not used.
 */
package com.dalnorix.senwei.app.config;

import android.content.Context;
import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public class AppConfigManager {
	private static final String TAG = AppConfigManager.class.getSimpleName();
	private XmlConfig mConfig;

	private static AppConfigManager mInstance;

	private AppConfigManager() {
		mConfig = new XmlConfig();
	}

	public static AppConfigManager instance() {
		if (mInstance == null) {
			mInstance = new AppConfigManager();
		}
		return mInstance;
	}

	public void config(Context context) {
		mConfig.initData();
		initAppVersion();
		initAppFunc();
	}

	/*--------------------  init methods -------------------*/

	private void initAppVersion() {
		//init param of version from ConfigData.class.
		AppVersion.init(XmlConfig.configData);
	}

	private void initAppFunc() {
		//init param of function from ConfigData.class.
		Field[] fields = AppFunction.class.getDeclaredFields();
		ConfigData configData = XmlConfig.configData;

		// A missing or empty map (no option elements, or a parse that failed earlier) leaves every
		// switch at its default.
		if (configData.functions == null || configData.functions.isEmpty()) {
			return;
		}

		for (Field field : fields) {
			if (Modifier.isStatic(field.getModifiers())) {
				//filter static field.
				field.setAccessible(true);
				// Only fields named in the map change, so a switch absent from the XML keeps its
				// default; map entries with no matching field are ignored.
				if (configData.functions.containsKey(field.getName())) {
					try {
						field.setBoolean(null, configData.functions.get(field.getName()));
						Log.i(TAG, field.getName() + " = " + field.getBoolean(null));
					} catch (IllegalArgumentException e) {
						e.printStackTrace();

					} catch (IllegalAccessException e) {
						e.printStackTrace();

					}
				}
			}
		}
	}

}
