/*
 * Keeps a static table from API id to ApiInfo (scheme, host, port, path, query pairs and transform
 * flag). A static initializer fills it from OttApiMap's definitions, and the sync methods later
 * patch it from server config documents. syncN1A1Data and syncN3A2Data walk XulDataNode trees and
 * call updateApiInfo for an exact id or updateApiClassInfo for an id prefix. They pass
 * UPDATE_API_* bit flags that choose which parts of the given URL overwrite the entry.
 * MangoUrlTransformer reads entries through getApiInfo. Other server values go to the OTT config
 * cache domain, ProviderCacheManager, UIDataHandlerHelper, MediaQualityHelper and static flags on
 * PlayAuthProvider.
 */
package com.dalnorix.senwei.app.ottapi;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Pair;

import com.dalnorix.senwei.app.CommonCacheId;
import com.dalnorix.senwei.app.helper.MediaQualityHelper;
import com.dalnorix.senwei.app.helper.UIDataHandlerHelper;
import com.dalnorix.senwei.app.provider.PlayAuthProvider;
import com.dalnorix.senwei.app.provider.ProviderCacheManager;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulUtils;
import com.dalnorix.xulapp.cache.XulCacheCenter;
import com.dalnorix.xulapp.cache.XulCacheDomain;
import com.dalnorix.xulapp.utils.XulLog;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class OttApi {
	private static final String TAG = OttApi.class.getSimpleName();

	/**
	 * Entries are changed in place by ApiInfo.update, so any holder of an ApiInfo sees later
	 * syncs.
	 */
	static HashMap<String, ApiInfo> _allApiInfo = new HashMap<String, ApiInfo>();

	/**
	 * Returns the entry this id had before, or null (HashMap.put semantics).
	 */
	public static ApiInfo addApiInfo(String id, String url, String func, boolean transform) {
		return _allApiInfo.put(id, ApiInfo.build(id, url, func, transform));
	}

	public static ApiInfo addApiFunc(String id, String func) {
		return addApiFunc(id, func, false);
	}

	private static ApiInfo addApiFunc(String id, String func, boolean transform) {
		// Builds an entry with scheme "http", port -1 and only the nns_func pair. Host and path
		// stay null until a sync sets them.
		return _allApiInfo.put(id, ApiInfo.build(id, "http", null, -1, null, func, transform));
	}

	static {
		// Definitions with an initUrl are parsed from that URL. The others get the func-only
		// entry. A repeated name overwrites the earlier entry.
		for (OttApiMap.ApiDefinition apiDef : OttApiMap.getApiDefinitions()) {
			if (!TextUtils.isEmpty(apiDef.initUrl)) {
				addApiInfo(apiDef.name, apiDef.initUrl, apiDef.func, apiDef.transform);
			}
			else {
				addApiFunc(apiDef.name, apiDef.func, apiDef.transform);
			}
		}
	}

	/**
	 * Returns null for an unknown id and creates nothing.
	 */
	public static ApiInfo updateApiInfo(String id, String url, boolean transform, int updateFlags) {
		ApiInfo apiInfo = _allApiInfo.get(id);
		if (apiInfo != null) {
			apiInfo = apiInfo.update(url, transform, updateFlags);
		}
		return apiInfo;
	}

	/**
	 * Prefix match: the id "n3" updates every entry whose key starts with "n3", the exact key
	 * included.
	 */
	public static void updateApiClassInfo(String id, String url, boolean transform, int updateFlags) {
		for (Map.Entry<String, ApiInfo> entry : _allApiInfo.entrySet()) {
			if (entry.getKey().startsWith(id)) {
				entry.getValue().update(url, transform, updateFlags);
			}
		}
	}

	public static ApiInfo getApiInfo(String id) {
		return _allApiInfo.get(id);
	}

	public static XulCacheDomain getEnvCache() {
		XulCacheDomain cacheDomain = XulCacheCenter.getCacheDomain(CommonCacheId.CACHE_ID_OTT_CONFIG);
		if (cacheDomain == null) {
			// The domain is built only when XulCacheCenter has none under this id, and is reused
			// after that.
			cacheDomain = XulCacheCenter.buildCacheDomain(CommonCacheId.CACHE_ID_OTT_CONFIG).
					setDomainFlags(131088).
					build();
		}
		return cacheDomain;
	}

	public static String getEnvString(String key) {
		return getEnvCache().getAsString(key);
	}

	public static final String ENV_NNS_TAG = "query_params.nns_tag";
	/**
	 * Bit flags for ApiInfo.update, combined with |. hasFlags needs every bit of the tested flag
	 * to be set.
	 */
	public static final int UPDATE_API_HOST = 1;
	public static final int UPDATE_API_PORT = 2;
	public static final int UPDATE_API_SCHEMA = 4;
	public static final int UPDATE_API_PATH = 8;
	public static final int UPDATE_API_QUERY = 16;
	public static final int UPDATE_API_QUERY_APPEND = 32;
	public static final int UPDATE_API_TRANSFORM = 64;

	public static class ApiInfo {
		public String id;
		public boolean transform = true;
		public String schema = "http";
		public String host;
		/**
		 * -1 means the default port for the scheme, and toString then leaves the port out.
		 */
		public int port = -1;
		/**
		 * Ordered name/value pairs. Stays null when the entry has neither query parameters nor a
		 * func.
		 */
		public ArrayList<Pair<String, String>> queryStr;
		public String path;
		public String outputType;

		public static ApiInfo build(String id, String url, String func, boolean transform) {
			Uri parse = Uri.parse(url);
			ApiInfo apiInfo = new ApiInfo();
			apiInfo.id = id;
			apiInfo.transform = transform;
			apiInfo.schema = parse.getScheme();
			apiInfo.host = parse.getHost();

			int defaultPort = "https".equals(apiInfo.schema) ? 443 : 80;
			int port = parse.getPort();
			if (port == -1) {
				port = defaultPort;
			}
			if (port != defaultPort) {
				apiInfo.port = port;
			} else {
				apiInfo.port = -1;
			}

			// nns_func is placed before the URL's own parameters. getQueryParameter returns only
			// the first value for each name.
			Set<String> queryParameterNames = parse.getQueryParameterNames();
			if (!queryParameterNames.isEmpty()) {
				ArrayList<Pair<String, String>> queryStr = apiInfo.queryStr = new ArrayList<Pair<String, String>>();
				if (!TextUtils.isEmpty(func)) {
					queryStr.add(Pair.create("nns_func", func));
				}
				for (String name : queryParameterNames) {
					queryStr.add(Pair.create(name, parse.getQueryParameter(name)));
				}
			}
			else if (!TextUtils.isEmpty(func)) {
				ArrayList<Pair<String, String>> queryStr = apiInfo.queryStr = new ArrayList<Pair<String, String>>();
				queryStr.add(Pair.create("nns_func", func));
			}
			// The encoded path is kept, so percent-escapes stay as they are in the URL.
			apiInfo.path = parse.getEncodedPath();

			return apiInfo;
		}

		public static ApiInfo build(String id, String schema, String host, int port, String path, String func, boolean transform) {
			ApiInfo apiInfo = new ApiInfo();
			apiInfo.id = id;
			apiInfo.transform = transform;
			apiInfo.schema = schema;
			apiInfo.host = host;

			int defaultPort = "https".equals(apiInfo.schema) ? 443 : 80;
			// Unlike the URL form, -1 is not mapped to the default here. A port equal to the
			// default leaves the field at -1, and any other value is stored as given.
			if (port != defaultPort) {
				apiInfo.port = port;
			}

			if (!TextUtils.isEmpty(func)) {
				ArrayList<Pair<String, String>> queryStr = apiInfo.queryStr = new ArrayList<Pair<String, String>>();
				queryStr.add(Pair.create("nns_func", func));
			}
			apiInfo.path = path;

			return apiInfo;
		}

		@Override
		public String toString() {
			return schema + "://" + host + (port > 0 ? ":" + port : "") + path;
		}

		/**
		 * Only parts whose flag is set change, and the others keep their values. The scheme is set
		 * before the port, so when both flags are given, the default port comes from the new
		 * scheme.
		 */
		public ApiInfo update(String url, boolean transform, int updateFlags) {
			Uri parse = Uri.parse(url);
			if (hasFlags(updateFlags, UPDATE_API_TRANSFORM)) {
				this.transform = transform;
			}
			if (hasFlags(updateFlags, UPDATE_API_SCHEMA)) {
				this.schema = parse.getScheme();
			}
			if (hasFlags(updateFlags, UPDATE_API_HOST)) {
				this.host = parse.getHost();
			}
			if (hasFlags(updateFlags, UPDATE_API_PORT)) {
				int defaultPort = "https".equals(this.schema) ? 443 : 80;
				int port = parse.getPort();
				if (port == -1) {
					port = defaultPort;
				}
				if (port != defaultPort) {
					this.port = port;
				} else {
					this.port = -1;
				}
			}
			// Without QUERY_APPEND the list is replaced by the URL's parameters. With it they are
			// added to the existing list, and names already present are added again. A URL with no
			// parameters leaves the list alone either way. QUERY_APPEND without QUERY does
			// nothing.
			if (hasFlags(updateFlags, UPDATE_API_QUERY)) {
				Set<String> queryParameterNames = parse.getQueryParameterNames();
				if (!queryParameterNames.isEmpty()) {
					ArrayList<Pair<String, String>> queryStr = null;
					if (hasFlags(updateFlags, UPDATE_API_QUERY_APPEND)) {
						queryStr = this.queryStr;
					}
					if (queryStr == null) {
						queryStr = this.queryStr = new ArrayList<Pair<String, String>>();
					}
					for (String name : queryParameterNames) {
						queryStr.add(Pair.create(name, parse.getQueryParameter(name)));
					}
				}
			}
			if (hasFlags(updateFlags, UPDATE_API_PATH)) {
				this.path = parse.getEncodedPath();
			}

			return this;
		}

		/**
		 * Passing 0 as hasFlags always returns true.
		 */
		protected boolean hasFlags(int flags, int hasFlags) {
			return (flags & hasFlags) == hasFlags;
		}
	}

	/**
	 * Stores the root's nns_tag attribute, then uses the child names of each n3_a node as id
	 * prefixes. Host, path and query are appended from each url attribute. Any exception is logged
	 * and swallowed, and updates made before it are kept.
	 */
	public static void syncN3A2Data(InputStream inputStream) {
		try {
			XulDataNode dataNode = XulDataNode.build(inputStream);
			String nnsTag = dataNode.getAttributeValue("nns_tag");

			getEnvCache().put(ENV_NNS_TAG, nnsTag);

			for (XulDataNode n3a_node = dataNode.getFirstChild(); n3a_node != null; n3a_node = n3a_node.getNext()) {
				if (!"n3_a".equals(n3a_node.getName())) {
					continue;
				}
				for (XulDataNode n3a_item_node = n3a_node.getFirstChild(); n3a_item_node != null; n3a_item_node = n3a_item_node.getNext()) {
					String id = n3a_item_node.getName();
					String url = n3a_item_node.getAttributeValue("url");
					// The false is ignored because UPDATE_API_TRANSFORM is not in the flags.
					// Scheme and port are not changed either.
					updateApiClassInfo(id, url, false,
							UPDATE_API_HOST | UPDATE_API_PATH | UPDATE_API_QUERY | UPDATE_API_QUERY_APPEND);
				}
			}
		} catch (Exception e) {
			XulLog.e(TAG, e);
		}
	}

	public static void syncN1A1Data(InputStream inputStream) {
		try {
			XulDataNode dataNode = XulDataNode.build(inputStream);

			for (XulDataNode n1a_node = dataNode.getFirstChild(); n1a_node != null; n1a_node = n1a_node.getNext()) {
				String name = n1a_node.getName();
				if ("parameter_list".equals(name)) {
					for (XulDataNode paramNode = n1a_node.getFirstChild(); paramNode != null; paramNode = paramNode.getNext()) {
						// A parameter without both a key and a value node is skipped.
						XulDataNode keyNode = paramNode.getChildNode("key");
						XulDataNode valueNode = paramNode.getChildNode("value");
						if (keyNode == null || valueNode == null) {
							continue;
						}
						String group = keyNode.getAttributeValue("group");
						if ("CDN".equals(group)) {
							String id = keyNode.getValue();
							String url = valueNode.getValue();
							if (!TextUtils.isEmpty(id)) {
								// A CDN key, lowercased, is an exact id, so "ABC" updates "abc".
								// Scheme, host and port come from the value, and transform is
								// turned on.
								updateApiInfo(id.toLowerCase(), url, true,
										UPDATE_API_TRANSFORM |
										UPDATE_API_SCHEMA |
										UPDATE_API_HOST |
										UPDATE_API_PORT);
							}
						} else if (TextUtils.isEmpty(group)) {
							keyNode.getValue();
							valueNode.getValue();
						} else if ("API_HOST".equals(group)) {
							String id = keyNode.getValue();
							String url = valueNode.getValue();
							if (!TextUtils.isEmpty(id) && id.startsWith("API_HOST_")) {
								// Strips the 9-character "API_HOST_" prefix and lowercases the
								// rest, so "API_HOST_X1" updates "x1". Transform stays as it was.
								updateApiInfo(id.substring(9).toString().toLowerCase(), url, false,
										UPDATE_API_SCHEMA | UPDATE_API_HOST | UPDATE_API_PORT);
							}
						} else if ("ad".equals(group)) {
							// ad parameters are ignored
						} else if ("report".equals(group)) {
							String k = keyNode.getValue();
							String v = valueNode.getValue();

							if ("report_statistic_report_url".equals(k)) {
								// Both report keys map to fixed ids and replace everything except
								// transform. The URL's query parameters are appended to the
								// existing pairs.
								updateApiInfo("n602_a_1", v, false,
										UPDATE_API_SCHEMA |
										UPDATE_API_HOST |
										UPDATE_API_PORT |
										UPDATE_API_PATH |
										UPDATE_API_QUERY |
										UPDATE_API_QUERY_APPEND);
							}
							if ("report_device_network_stat_url".equals(k)) {
								updateApiInfo("n603_a_4", v, false,
										UPDATE_API_SCHEMA |
										UPDATE_API_HOST |
										UPDATE_API_PORT |
										UPDATE_API_PATH |
										UPDATE_API_QUERY |
										UPDATE_API_QUERY_APPEND);
							}
						} else if ("terminal".equals(group)) {
							String param = keyNode.getValue();
							String val = valueNode.getValue();
							// Terminal parameters are dispatched by key in updateTerminalParams.
							// Unknown keys are ignored there.
							updateTerminalParams(param, val);
						} else {
							String param = keyNode.getValue();
							String val = valueNode.getValue();
							updateUnsupportParams(param, val);
						}
					}
				} else {
					// Any other child node's name is used as an id prefix, with the URL in its url
					// attribute. Nodes without a url are skipped.
					String url = n1a_node.getAttributeValue("url");
					if (!TextUtils.isEmpty(url)) {
						updateApiClassInfo(name, url, false,
								UPDATE_API_SCHEMA | UPDATE_API_HOST | UPDATE_API_PORT | UPDATE_API_PATH | UPDATE_API_QUERY | UPDATE_API_QUERY_APPEND);
					}
				}
			}
		} catch (Exception e) {
			XulLog.e(TAG, e);
		}
	}

	private static void updateTerminalParams(String param, String val) {
		if ("terminal_media_mode_value".equals(param)) {
			XulDataNode qualityInfo = XulDataNode.obtainDataNode("qualityInfo");
			// A non-empty value is lowercased, and an empty or null value is stored as it is.
			qualityInfo.setValue(TextUtils.isEmpty(val) ? val : val.toLowerCase());
			ProviderCacheManager.persistentXulDataNode("media_quality_map", qualityInfo);

			// prepareData runs only after the node has been persisted.
			MediaQualityHelper.prepareData();
		} else if ("main_page_refresh_time".equals(param)) {
			try {
				// A non-numeric or null value throws NumberFormatException, and the refresh
				// interval then stays unchanged.
				long interval = Long.parseLong(val);
				UIDataHandlerHelper.setRefreshInterval(interval);
			} catch (NumberFormatException ignore) {
			}
		} else if ("free_play_time_second".equals(param)) {
			ProviderCacheManager.persistentString("free_play_time_second", val);
		} else if ("terminal_default_channel_asset_id".equals(param)) {
			ProviderCacheManager.persistentString("terminal_default_channel_asset_id", val);
		} else if ("terminal_feedback_url".equals(param)) {
			ProviderCacheManager.cacheString("terminal_feedback_url", val);
		} else if ("terminal_vda_bbs_url".equals(param)) {
			ProviderCacheManager.cacheString("terminal_vda_bbs_url", val);
		} else if ("terminal_scan_code_download_url".equals(param)) {
			ProviderCacheManager.cacheString("terminal_scan_code_download_url", val);
		} else if ("payment_expire_time_length".equals(param)) {
			// An empty or null value is stored as "60".
			ProviderCacheManager.cacheString("payment_expire_time_length", TextUtils.isEmpty(val) ? "60" : val);
		}
	}

	private static void updateUnsupportParams(String param, String val) {
		// Needed because a switch on a null String throws NullPointerException.
		if (param == null) {
			return;
		}
		switch (param) {
		case "m3u8_live_enable":
			// Each flag is true only for exactly "1". Any other value, null included, sets it to
			// false.
			PlayAuthProvider.FUNCTION_ENABLE_LIVE_M3U8 = "1".equals(val);
			break;
		case "m3u8_tstv_enable":
			PlayAuthProvider.FUNCTION_ENABLE_TSTV_M3U8 = "1".equals(val);
			break;
		case "m3u8_playbill_enable":
			PlayAuthProvider.FUNCTION_ENABLE_PLAYBACK_M3U8 = "1".equals(val);
			break;
		case "m3u8_vod_enable":
			PlayAuthProvider.FUNCTION_ENABLE_VOD_M3U8 = "1".equals(val);
			break;
		default:
			break;
		}
	}

	public static final String ENV_MGTV_LICENSE = "mgtv.license";

	/**
	 * Parses JSON whose first child carries err, msg and the license. Unlike the other sync
	 * methods, errors are thrown to the caller.
	 */
	public static void syncMgtvLicense(InputStream inputStream) throws Exception {
		XulDataNode dataNode = XulDataNode.buildFromJson(inputStream);
		String state = dataNode.getAttributeValue("state");
		XulDataNode err = dataNode.getFirstChild();
		// A missing or non-numeric err parses to -1, so it takes the error path.
		int errCode = XulUtils.tryParseInt(err.getAttributeValue("err"), -1);
		String status = err.getAttributeValue("status");
		if (errCode != 0) {
			throw new Exception(err.getAttributeValue("msg"));
		}
		XulDataNode msgNode = err.getChildNode("msg");
		// On success the license comes from the msg child node and is stored under
		// ENV_MGTV_LICENSE in the config cache.
		String license = msgNode.getAttributeValue("license");
		getEnvCache().put(ENV_MGTV_LICENSE, license);
	}
}
