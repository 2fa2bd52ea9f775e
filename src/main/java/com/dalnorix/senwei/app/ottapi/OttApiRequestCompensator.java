/*
 * Fills in each OTT API request before it is sent. The path of the context's first request is used
 * as an API id and looked up in both OttApiMap and OttApi; if either lookup fails the request
 * passes on untouched. Otherwise a clone is pointed at that API's schema, host, port and path,
 * gets device, version and shared query parameters, and replaces the request in the context.
 */
package com.dalnorix.senwei.app.ottapi;

import android.text.TextUtils;
import android.util.Pair;

import com.dalnorix.senwei.app.config.AppVersion;
import com.dalnorix.senwei.app.utils.DeviceInfo;
import com.dalnorix.xulapp.http.XulHttpFilter;
import com.dalnorix.xulapp.http.XulHttpRequest;
import com.dalnorix.xulapp.http.XulHttpStack;
import com.dalnorix.xulapp.utils.XulLog;

import java.util.LinkedHashMap;
import java.util.Map;

public class OttApiRequestCompensator extends XulHttpFilter {
    @Override
    public String name() {
        return "OTT request compensator";
    }

    private static final String TAG = OttApiRequestCompensator.class.getSimpleName();

    @Override
    public int doRequest(XulHttpStack.XulHttpCtx ctx, XulHttpRequest request) {
        String apiId = ctx.getInitialRequest().path;

        OttApiMap.ApiDefinition apiDefine = OttApiMap.getApiDefinition(apiId);
        if (apiDefine == null) {
            return 0;
        }

        OttApi.ApiInfo swApiInfo = OttApi.getApiInfo(apiId);
        if (swApiInfo == null) {
            return 0;
        }

        // Work on a clone so the caller's request object is left as it was; the clone only takes
        // effect through replaceRequest below.
        request = request.makeClone();

        completeRequest(swApiInfo, request);
        if (apiDefine != null) {
            if (!TextUtils.isEmpty(apiDefine.outputType)) {
                request.addQueryString("nns_output_type", apiDefine.outputType);
            }
            if (apiDefine.apiChecker != null) {
                // A failing checker is logged and swallowed, so the completed request is still
                // handed on.
                try {
                    apiDefine.apiChecker.doCheck(request);
                } catch (Exception e) {
                    XulLog.e(TAG, e);
                }
            }
        }

        ctx.replaceRequest(request);

        return 0;
    }

    /**
     * Query parameters are added in this order: the API's own pairs, then mac, mac id and version,
     * then the defaults, then the common data.
     */
    protected static void completeRequest(OttApi.ApiInfo swApiInfo, XulHttpRequest request) {
        request.schema = swApiInfo.schema;
        request.host = swApiInfo.host;
        request.port = swApiInfo.port;
        request.path = swApiInfo.path;
        if (swApiInfo.queryStr != null) {
            for (Pair<String, String> pair : swApiInfo.queryStr) {
                request.addQueryString(pair.first, pair.second);
            }
        }

        request.addQueryString("nns_mac", DeviceInfo.getMac()).
                addQueryString("nns_mac_id", DeviceInfo.getMac()).
                addQueryString("nns_version", AppVersion.getVersion());

        String userAgent = request.getQueryString("nns_user_agent");
        if (TextUtils.isEmpty(userAgent)) {
            request.addQueryString("nns_user_agent", "nn_player/std/1.0.0");
        }

        // Only a missing user id gets the default; an empty user id set earlier is kept, whereas
        // an empty user agent is replaced.
        String userId = request.getQueryString("nns_user_id");
        if (userId == null) {
            request.addQueryString("nns_user_id", DeviceInfo.getDefaultUserId());
        }

        if (commonData != null && !commonData.isEmpty()) {
            for (Map.Entry<String, String> entry : commonData.entrySet()) {
                request.addQueryString(entry.getKey(), entry.getValue());
            }
        }
    }

    private static LinkedHashMap<String, String> commonData;

    /**
     * Creates the map on first use; putting a key that already exists replaces its value but keeps
     * its original position in the order.
     */
    public static void addCommonData(String param, String data) {
        if (commonData == null) {
            commonData = new LinkedHashMap<String, String>();
        }
        commonData.put(param, data);
    }

    /**
     * Returns the live map, so changes made through it reach later requests; it is null until
     * addCommonData is first called.
     */
    public static LinkedHashMap<String, String> getCommonData() {
        return commonData;
    }


    public static void removeCommonData(String param) {
        if (commonData != null) {
            commonData.remove(param);
        }
    }
}
