/*
 * Reads version/version_info_target.xml from the app assets, parses it with XulDataNode and writes
 * the results into the static configData read by AppConfigManager and AppVersion. initData takes
 * channel, release type and version numbers from the config node, takes identity fields from the
 * factory node, and then scans the factory node's children for option switches. Any exception
 * while parsing is swallowed, leaving configData with whatever was assigned before the failure.
 */
package com.dalnorix.senwei.app.config;

import android.content.res.AssetManager;
import android.text.TextUtils;

import com.dalnorix.senwei.app.App;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xulapp.utils.XulLog;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

class XmlConfig {
	private static final String TAG = XmlConfig.class.getSimpleName();
	private static final String TARGET_FILE_PATH = "version/version_info_target.xml";

	public static ConfigData configData = new ConfigData();

	public XmlConfig() {
	}

	public void initData() {
		try {
			XulDataNode xmlCfg = XulDataNode.build(getAssets(TARGET_FILE_PATH));

			XulDataNode releaseConfig;
			XulDataNode versionNumberNode;
			XulDataNode factoryNode;

			releaseConfig = xmlCfg.getChildNode("config");
			// Values under config fall back to "" when absent; the factory values below use the
			// one-argument getter, which gives no default here.
			configData.mgtvChannelName = releaseConfig.getChildNodeValue("mgtvChannelName", "");
			configData.releaseType = releaseConfig.getChildNodeValue("releaseType", "");

			versionNumberNode = releaseConfig.getChildNode("versionNumber");

			configData.majorVersion = versionNumberNode.getChildNodeValue("majorVersion", "");
			configData.minorVersion = versionNumberNode.getChildNodeValue("minorVersion", "");
			configData.patchVersion = versionNumberNode.getChildNodeValue("patchVersion", "");

			factoryNode = xmlCfg.getChildNode("factory");
			configData.factoryId = factoryNode.getChildNodeValue("factoryId");
			configData.factoryInnerName = factoryNode.getChildNodeValue("factoryInnerName");
			configData.policy = factoryNode.getChildNodeValue("policy");
			configData.cooprationCode = factoryNode.getChildNodeValue("cooprationCode");
			configData.factoryName = factoryNode.getChildNodeValue("factoryName");
			configData.deviceCodeMajor = factoryNode.getChildNodeValue("deviceCodeMajor");
			configData.deviceCodeMinor = factoryNode.getChildNodeValue("deviceCodeMinor");
			configData.N1AUrl = factoryNode.getChildNodeValue("N1AUrl");

			// The option scan starts at the factory node's first child and follows its siblings,
			// so options must sit directly under factory; children such as factoryId are skipped
			// by the name check.
			XulDataNode funcNode = factoryNode.getFirstChild();
			parseFunc(funcNode);
		} catch (Exception e) {
		}
	}

	private void parseFunc(XulDataNode funcNode) {
		// A factory node with no children leaves the functions map as it was, null on the first
		// run.
		if (funcNode == null) {
			return;
		}

		Map<String, Boolean> functions = new HashMap<String, Boolean>();

		while (funcNode != null) {
			if ("option".equals(funcNode.getName())) {
				String name = funcNode.getAttributeValue("name");
				// Only names with the FUNCTION_ prefix are kept; if a name repeats, the later
				// option wins through put.
				if (!TextUtils.isEmpty(name) && name.startsWith("FUNCTION_")) {
					functions.put(name, optGetBoolean(funcNode.getValue()));
				}
			}
			funcNode = funcNode.getNext();
		}

		configData.functions = functions;

	}

	private boolean optGetBoolean(String bool) {
		// Only the exact text "true" is true; "TRUE", " true" or null give false.
		return "true".equals(bool);
	}

	public InputStream getAssets(String path) {
		InputStream stream = null;
		try {
			// On IOException the error is logged and null is returned, so the caller gets no
			// stream instead of an exception.
			stream = App.getAppContext().getAssets().open(path, AssetManager.ACCESS_UNKNOWN);
		} catch (IOException e) {
			XulLog.e(TAG, e);
		}
		return stream;
	}
}
