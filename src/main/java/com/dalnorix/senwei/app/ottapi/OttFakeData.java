/*
 * Short-circuits requests whose API definition name is in fakeDataApi: instead of going to the
 * network, it posts a 200 response read from the bundled asset api/<apiId>.xml and returns -1,
 * while every other request returns 0 and passes on.
 */
package com.dalnorix.senwei.app.ottapi;

import com.dalnorix.xulapp.XulApplication;
import com.dalnorix.xulapp.http.XulHttpFilter;
import com.dalnorix.xulapp.http.XulHttpRequest;
import com.dalnorix.xulapp.http.XulHttpResponse;
import com.dalnorix.xulapp.http.XulHttpStack;

import java.util.HashSet;

public class OttFakeData extends XulHttpFilter {
    private static HashSet<String> fakeDataApi = new HashSet<String>();

    @Override
    public String name() {
        return "OTT Fake Data";
    }

    @Override
    public int doRequest(XulHttpStack.XulHttpCtx ctx, XulHttpRequest request) {
        String apiId = ctx.getInitialRequest().path;

        OttApiMap.ApiDefinition apiDefine = OttApiMap.getApiDefinition(apiId);
        // The set is matched against the definition's name, but the asset file is named after the
        // request path.
        if (apiDefine == null || !fakeDataApi.contains(apiDefine.name)) {
            return 0;
        }
        XulHttpResponse resp = new XulHttpResponse();
        resp.code = 200;
        resp.data = XulApplication.getAppInstance().xulGetAssets("api/" + apiId + ".xml");

        ctx.postResponse(resp);
        return -1;
    }

    @Override
    public int handleResponse(XulHttpStack.XulHttpCtx ctx, XulHttpResponse resp) {
        return super.handleResponse(ctx, resp);
    }
}
