/*
 * Holds one launchable app as plain fields filled by setters. setActivity builds the launch intent
 * from a component name and flags and replaces any earlier intent.
 */
package com.dalnorix.senwei.app.config;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.Drawable;

/**
 * One entry of the installed-apps grid: label, icon, package and the intent that launches it.
 */
public class LauncherAppInfo {
	private CharSequence title;
	private Intent intent;
	private int flags;
	private Drawable icon;
	private String packageName;

	public CharSequence getTitle() {
		return title;
	}

	public void setTitle(CharSequence title) {
		this.title = title;
	}

	/**
	 * Builds the launcher intent for the activity with the given intent flags.
	 */
	public void setActivity(ComponentName className, int launchFlags) {
		intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		intent.setComponent(className);
		// setFlags replaces the intent's flags rather than adding to them, so the given launch
		// flags are the only ones on the intent.
		intent.setFlags(launchFlags);
	}

	/**
	 * The ApplicationInfo flags of the app.
	 */
	public void setFlags(int flags) {
		this.flags = flags;
	}

	public Drawable getIcon() {
		return icon;
	}

	public void setIcon(Drawable icon) {
		this.icon = icon;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}
}
