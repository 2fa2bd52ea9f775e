/*
 * An HTTP filter that answers API requests from an in-memory cache domain and saves successful
 * responses into it. doRequest skips APIs marked noCache, lets a NO-CACHE request go past the
 * lookup, and answers a CACHE-ONLY request from the cache or with a 404. Any other request is
 * looked up and, on a hit, answered with a 200. handleResponse buffers each 200 body, stores it
 * under the request string, and hands the response a fresh stream. Both the lookup and the store
 * use request.toString() as the key, so they match only when the request has the same form at both
 * points.
 */
package com.dalnorix.senwei.app.ottapi;

import com.dalnorix.senwei.app.CommonCacheId;
import com.dalnorix.xulapp.cache.XulCacheCenter;
import com.dalnorix.xulapp.cache.XulCacheDomain;
import com.dalnorix.xulapp.http.XulHttpFilter;
import com.dalnorix.xulapp.http.XulHttpRequest;
import com.dalnorix.xulapp.http.XulHttpResponse;
import com.dalnorix.xulapp.http.XulHttpStack;
import com.dalnorix.xulapp.utils.XulLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

public class OttApiCache extends XulHttpFilter {
	private static String TAG = OttApiCache.class.getSimpleName();
	/**
	 * Cached entries live 30 minutes, and the domain holds up to 4 MiB in memory.
	 */
	private static long CACHE_DOMAIN_LIFE_TIME = TimeUnit.MINUTES.toMillis(30);

	private XulCacheDomain _apiCacheDomain;

	public OttApiCache() {
		_apiCacheDomain = XulCacheCenter.buildCacheDomain(CommonCacheId.CACHE_ID_API)
				.setDomainFlags(131072)
				.setLifeTime(CACHE_DOMAIN_LIFE_TIME)
				.setMaxMemorySize(4 * 1024 * 1024)
				.build();
	}

	@Override
	public String name() {
		return "OTT Api cache";
	}

	@Override
	public int doRequest(XulHttpStack.XulHttpCtx ctx, XulHttpRequest request) {
		String reqApi = ctx.getInitialRequest().path;

		if (isFiltered(reqApi)) {
			return 0;
		}

		if (request.hasQueryKey("NO-CACHE")) {
			// The marker is removed so it is not part of request.toString(), which is the cache
			// key.
			request.removeQueryString("NO-CACHE");
			return 0;
		}

		if (request.hasQueryKey("CACHE-ONLY")) {
			request.removeQueryString("CACHE-ONLY");
			// fetchCacheItem returns -1 only after it has posted a cached reply. Either way a
			// CACHE-ONLY request never goes on, so -1 is returned.
			if (fetchCacheItem(ctx, request) != 0) {
				return -1;
			}
			replyResponse(ctx, 404, "No Cache", null);
			return -1;
		}

		return fetchCacheItem(ctx, request);
	}

	protected void replyResponse(XulHttpStack.XulHttpCtx ctx, int code, String message, InputStream in) {
		XulHttpResponse response = new XulHttpResponse();
		response.code = code;
		response.message = message;
		response.data = in;
		ctx.postResponse(response);
	}

	protected int fetchCacheItem(XulHttpStack.XulHttpCtx ctx, XulHttpRequest request) {
		// The key is the full request string, so requests that differ in any query value use
		// different entries.
		String cacheKey = request.toString();
		byte[] cacheData = _apiCacheDomain.getAsBinary(cacheKey);
		if (cacheData != null) {
			XulHttpRequest initialRequest = ctx.getInitialRequest();
			XulLog.d(TAG, "Cache hit, api(" + initialRequest.path + ")=", cacheKey);
			replyResponse(ctx, 200, "Cache hit", new ByteArrayInputStream(cacheData));
			return -1;
		}
		return 0;
	}

	@Override
	public int handleResponse(XulHttpStack.XulHttpCtx ctx, XulHttpResponse response) {
		String apiUrl = ctx.getInitialRequest().path;
		XulHttpRequest request = ctx.getRequest();

		// Only 200 responses with a body, for APIs not marked noCache, are stored.
		if (!isFiltered(apiUrl) && response.data != null && response.code == 200) {
			byte[] data = getDataBytes(response.data);
			if (data != null && _apiCacheDomain != null) {
				String cacheKey = request.toString();
				_apiCacheDomain.put(cacheKey, data);
				// The original stream has been read to its end, so the response gets a new stream
				// over the same bytes.
				response.data = new ByteArrayInputStream(data);
				XulLog.d(TAG, "Save data to cache, api=", cacheKey);
			}
		}
		return 0;
	}

	private boolean isFiltered(String apiUrl) {
		if (_apiCacheDomain == null) {
			XulLog.w(TAG, "Api cache is null!");
			return true;
		}
		OttApiMap.ApiDefinition apiDefinition = OttApiMap.getApiDefinition(apiUrl);
		// APIs with no definition in OttApiMap are cached.
		return apiDefinition != null && apiDefinition.noCache;
	}

	/**
	 * Reads 1024-byte chunks until read returns 0 or less. On IOException it returns null, so
	 * nothing is cached and response.data is left as it was.
	 */
	private byte[] getDataBytes(InputStream data) {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] bytes = new byte[1024];
		while (true) {
			try {
				int len = data.read(bytes);
				if (len <= 0) {
					break;
				}
				buf.write(bytes, 0, len);
			} catch (IOException e) {
				XulLog.w(TAG, "Get data bytes from input stream failed.", e);
				return null;
			}
		}
		return buf.toByteArray();
	}
}
