/*
 * Plain holder that XmlConfig fills from the XML asset; AppVersion and AppConfigManager read it.
 * functions maps FUNCTION_ switch names to their flags.
 */
package com.dalnorix.senwei.app.config;

import java.util.Map;

class ConfigData {
	String mgtvChannelName;
	String N1AUrl;
	String majorVersion;
	String minorVersion;
	String patchVersion;
	String factoryId;
	String factoryName;
	String factoryInnerName;
	String policy;
	String cooprationCode;
	String deviceCodeMajor;
	String deviceCodeMinor;
	String releaseType;
	Map<String, Boolean> functions;
}
