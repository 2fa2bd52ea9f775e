/*
 * An HTTP filter that, when the API named by the initial request path has its transform flag set,
 * rewrites a query-string request into a path-encoded one. doRequest looks up the ApiInfo in
 * OttApi's shared table and, if transform is set, puts the result of transformUrl into the context
 * in place of the current request. transformUrl moves nns_func and every parameter not listed in
 * _queryExceptions into the path as CamelCase segments, and the path ends in .shtml. Listed
 * parameters stay in the query string, but appendCdnName renames them, so nns_user_id becomes
 * UserId.
 */
package com.dalnorix.senwei.app.ottapi;

import android.text.TextUtils;

import com.dalnorix.xulapp.http.XulHttpFilter;
import com.dalnorix.xulapp.http.XulHttpRequest;
import com.dalnorix.xulapp.http.XulHttpStack;
import com.dalnorix.xulapp.utils.XulLog;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

public class MangoUrlTransformer extends XulHttpFilter {
	private static final String TAG = MangoUrlTransformer.class.getSimpleName();

	@Override
	public String name() {
		return "MangoTV URL transformer";
	}

	@Override
	public int doRequest(XulHttpStack.XulHttpCtx ctx, XulHttpRequest request) {
		// The API id comes from the initial request's path, so the replacement made just below
		// does not change which entry is found.
		String apiId = ctx.getInitialRequest().path;
		OttApi.ApiInfo apiInfo = OttApi.getApiInfo(apiId);
		if (apiInfo != null) {
			if (apiInfo.transform) {
				request = transformUrl(request);
				// The local variable is reassigned as well as the context, so the log line shows
				// the rewritten form.
				ctx.replaceRequest(request);
			}

			XulLog.d(TAG, "API(%s) %s: %s", apiInfo.transform ? "transformed" : "original", apiId, request.toString());

		}

		// Always returns 0. OttApiCache returns the same value when it lets a request go on.
		return 0;
	}

	// Folds nns_func and the non-excepted query parameters into the path: path/Func--Key__value.shtml
	private XulHttpRequest transformUrl(XulHttpRequest request) {
		XulHttpRequest oldRequest = request;
		// The clone carries no query string. Its query map is replaced below with only the
		// parameters that are kept.
		XulHttpRequest newRequest = request.makeCloneNoQueryString();
		StringBuilder urlBuilder = new StringBuilder();

		urlBuilder.append(oldRequest.path);

		// Example: path "/api" with nns_func=get_video_list gives "/api/GetVideoList". An empty or
		// missing func adds no segment.
		String funcId = oldRequest.getQueryString("nns_func");
		if (!TextUtils.isEmpty(funcId)) {
			urlBuilder.append('/');
			appendCdnName(urlBuilder, funcId);
		}

		LinkedHashMap<String, String> queries = oldRequest.queries;
		LinkedHashMap<String, String> newQueries = new LinkedHashMap<String, String>();
		newRequest.queries = newQueries;
		// LinkedHashMap iterates in insertion order, so the segments appear in the same order as
		// the original query parameters.
		for (Map.Entry<String, String> entry : queries.entrySet()) {
			String key = entry.getKey();
			if ("nns_func".equals(key)) {
				continue;
			}

			if (keepQueryString(key)) {
				newQueries.put(appendCdnName(new StringBuilder(), key).toString(), entry.getValue());
				continue;
			}

			// Example: nns_video_id=42 appends "--VideoId__42". The value is appended as it is,
			// without any escaping.
			urlBuilder.append("--");
			appendCdnName(urlBuilder, key);
			urlBuilder.append("__");
			urlBuilder.append(entry.getValue());
		}

		urlBuilder.append(".shtml");
		newRequest.path = urlBuilder.toString();
		return newRequest;
	}

	/**
	 * Parameter names that stay in the query string instead of being folded into the path.
	 */
	static HashSet<String> _queryExceptions = new HashSet<String>();
	static {
		_queryExceptions.add("nns_token");
		_queryExceptions.add("nns_user_id");
		_queryExceptions.add("nns_user_agent");
		_queryExceptions.add("nns_mac_id");
		_queryExceptions.add("nns_mac");
		_queryExceptions.add("nns_smart_card_id");
		_queryExceptions.add("nns_device_id");
		_queryExceptions.add("nns_user_password");
		_queryExceptions.add("nns_webtoken");
		_queryExceptions.add("nns_epg_server");
		_queryExceptions.add("nns_net_id");
		_queryExceptions.add("nns_login_id");
		_queryExceptions.add("nns_ex_data");
		_queryExceptions.add("nns_pack");
		_queryExceptions.add("nns_license_id");
	}

	private boolean keepQueryString(String key) {
		return _queryExceptions.contains(key);
	}

	// Converts "nns_foo_bar" to "FooBar"
	private static StringBuilder appendCdnName(StringBuilder builder, String name) {
		// split drops trailing empty parts, and the length checks skip empty middle parts, so
		// "nns__a" gives "A". "nns" is dropped only as the first part, so "foo_nns" gives
		// "FooNns". toUpperCase uses the default locale.
		String[] parts = name.split("_");
		for (int i = 0, partsLength = parts.length; i < partsLength; i++) {
			String part = parts[i];
			if (i == 0 && "nns".equals(part)) {
				continue;
			}
			int partLength = part.length();
			if (partLength > 1) {
				builder.append(part.substring(0, 1).toUpperCase());
				builder.append(part.substring(1));
			} else if (partLength == 1) {
				builder.append(part.toUpperCase());
			}
		}

		return builder;
	}
}
