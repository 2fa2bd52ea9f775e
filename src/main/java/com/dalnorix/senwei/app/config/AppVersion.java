/*
 * Keeps build identity in static fields: init copies values from ConfigData, then picks the N1A
 * server URL by release type. The getters combine these fields into version strings, and the
 * setters let callers change single fields afterwards. getVersion, getVersionType,
 * isOperatorMarketVersion and dumpData all read state that only init or the setters fill, so they
 * expect init to have run first.
 */
package com.dalnorix.senwei.app.config;

import android.text.TextUtils;

import com.dalnorix.xulapp.utils.XulLog;

public class AppVersion {
	private static final String TAG = AppVersion.class.getSimpleName();
	private static ReleaseType releaseType;
	/**
	 * Final reference, but its three fields are reassigned on every init.
	 */
	private static final AppVersionNumber versionNumber = new AppVersionNumber();
	private static final String URL_N1A1_DEBUG = "http://debug.interface.example/vds/STBindex";
	private static final String URL_N1A1_BETA = "http://beta.interface.example/vds/STBindex";
	private static final String URL_N1A1_NC_RELEASE = "http://203.0.113.10/vds/STBindex";

	private static String N1AUrl;
	private static String mgtvChannelName;
	private static String factoryName;
	private static String factoryCode;
	private static String policy;
	private static String cooprationCode;
	private static String deviceCodeMinor;
	private static String deviceCodeMajor;

	public enum ReleaseType {
		Release,
		Beta,
		Demo,
		Debug,
		Debug_Test,
		Debug_Release,
		Pre_Release,
		NC_Release,
		NC_Beta,
		NC_Debug,
	}

	/**
	 * ReleaseType.valueOf needs an exact, case-sensitive constant name: an empty string
	 * (XmlConfig's default when the element is absent) throws IllegalArgumentException, and null
	 * throws NullPointerException, in both cases before the fields after it are assigned.
	 */
	static void init(ConfigData configData) {
		policy = configData.policy;
		mgtvChannelName = configData.mgtvChannelName;
		versionNumber.majorVersion = configData.majorVersion;
		versionNumber.minorVersion = configData.minorVersion;
		versionNumber.patchVersion = configData.patchVersion;
		releaseType = ReleaseType.valueOf(configData.releaseType);
		factoryCode = configData.factoryId;
		factoryName = configData.factoryName;
		cooprationCode = configData.cooprationCode;
		deviceCodeMajor = configData.deviceCodeMajor;
		deviceCodeMinor = configData.deviceCodeMinor;
		N1AUrl = configData.N1AUrl;

		// Runs after N1AUrl is copied so it can replace it: Debug, Beta and NC_Release get fixed
		// URLs, and every other type keeps the XML value.
		updateN1A1UrlByReleaseType();
	}

	private static void updateN1A1UrlByReleaseType() {
		if (null != releaseType) {
			XulLog.i(TAG, "init() -- releaseType=" + releaseType.name());
			if (ReleaseType.Debug.equals(releaseType)) {
				N1AUrl = URL_N1A1_DEBUG;
				XulLog.i(TAG, "init() -- update debug N1A1");
			} else if (ReleaseType.Beta.equals(releaseType)) {
				N1AUrl = URL_N1A1_BETA;
				XulLog.i(TAG, "init() -- update beta N1A1");
			} else if (ReleaseType.NC_Release.equals(releaseType)) {
				N1AUrl = URL_N1A1_NC_RELEASE;
				XulLog.i(TAG, "init() -- update nc_release N1A1");
			}
		}
	}

	public static String getVersion() {
		// Example: version 1.2.3, factoryName "F", device codes "A" and "B", type Debug gives
		// "1.2.3.F.A.B_Debug".
		return String.format("%s.%s", versionNumber.toString(), getVersionType());
	}

	public static String getVersionNumber() {
		return versionNumber.toString();
	}

	public static String getVersionType() {
		// Fields that are still null print as the text "null" rather than failing.
		String result = String.format("%s.%s.%s", factoryName,deviceCodeMajor,deviceCodeMinor);
		result = String.format("%s_%s",result,releaseType);
		return result;
	}

	public static boolean isOperatorMarketVersion() {
		String version = getVersion();
		// A substring test over the whole version string, so "MARKET" in the factory name or
		// either device code makes this true; no ReleaseType name contains it.
		return !TextUtils.isEmpty(version) &&  version.contains("MARKET");
	}

	public static class AppVersionNumber {
		String majorVersion;
		String minorVersion;
		String patchVersion;

		@Override
		public String toString() {
			// Unset parts print as "null", e.g. "null.null.null" before init.
			return String.format("%s.%s.%s", majorVersion, minorVersion, patchVersion);
		}
	}

	public static String getFactoryCode() {
		return factoryCode;
	}

	public static void setFactoryCode(String factoryCode) {
		AppVersion.factoryCode = factoryCode;
	}

	public static String getFactoryName() {
		return factoryName;
	}

	public static void setFactoryName(String factoryName) {
		AppVersion.factoryName = factoryName;
	}

	public static String getPolicy() {
		return policy;
	}

	public static void setPolicy(String policy) {
		AppVersion.policy = policy;
	}

	public static String getCooprationCode() {
		return cooprationCode;
	}

	public static void setCooprationCode(String cooprationCode) {
		AppVersion.cooprationCode = cooprationCode;
	}

	public static String getDeviceCodeMajor() {
		return deviceCodeMajor;
	}

	public static void setDeviceCodeMajor(String deviceCodeMajor) {
		AppVersion.deviceCodeMajor = deviceCodeMajor;
	}

	public static String getDeviceCodeMinor() {
		return deviceCodeMinor;
	}

	public static void setDeviceCodeMinor(String deviceCodeMinor) {
		AppVersion.deviceCodeMinor = deviceCodeMinor;
	}

	public static String getN1AUrl() {
		return N1AUrl;
	}

	/**
	 * Setting this by hand is not undone later; only init reruns the release-type override.
	 */
	public static void setN1AUrl(String n1AUrl) {
		N1AUrl = n1AUrl;
	}

	public static ReleaseType getReleaseType() {
		return releaseType;
	}

	/**
	 * Does not recompute N1AUrl; the URL stays as it was for the previous type.
	 */
	public static void setReleaseType(ReleaseType releaseType) {
		AppVersion.releaseType = releaseType;
	}

	public static String dumpData() {
		StringBuilder builder = new StringBuilder();

		builder.append("versionNumber: ").append(versionNumber.toString()).append("\n");
		// Calls name() on releaseType, so it needs init or setReleaseType to have set a value.
		builder.append("releaseType : ").append(releaseType.name()).append("\n");
		builder.append("mgtvChannelName : ").append(mgtvChannelName).append("\n");
		builder.append("factoryCode : ").append(factoryCode).append("\n");
		builder.append("factoryName : ").append(factoryName).append("\n");
		builder.append("policy : ").append(policy).append("\n");
		builder.append("cooprationCode : ").append(cooprationCode).append("\n");
		builder.append("deviceCodeMajor : ").append(deviceCodeMajor).append("\n");
		builder.append("deviceCodeMinor : ").append(deviceCodeMinor).append("\n");

		return builder.toString();
	}
}
