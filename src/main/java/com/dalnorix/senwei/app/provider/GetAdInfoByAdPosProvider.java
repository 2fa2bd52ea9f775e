/*
 * Serves ad data for one ad position. The query step reads the position id from the clause, and
 * the returned operation requests the API with that id as nns_ad_pos_id. The response handler
 * parses the body into a data node and delivers it to the callback. No action condition is
 * consulted, so every clause routed to this provider takes this single path and none reaches the
 * parent provider.
 */
package com.dalnorix.senwei.app.provider;

import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xulapp.http.XulHttpRequest;
import com.dalnorix.xulapp.http.XulHttpResponse;
import com.dalnorix.xulapp.http.XulHttpStack;
import com.dalnorix.xulapp.model.XulClauseInfo;
import com.dalnorix.xulapp.model.XulDataCallback;
import com.dalnorix.xulapp.model.XulDataException;
import com.dalnorix.xulapp.model.XulDataOperation;
import com.dalnorix.xulapp.model.XulDataService;
import com.dalnorix.xulapp.model.XulDataServiceContext;

public class GetAdInfoByAdPosProvider extends TestProvider {

    /**
     * Public, unlike the names in the other providers, so other code can refer to this
     * registration name.
     */
    static public final String TARGET_NAME = DP_GET_AD_INFO;

    static public void register() {
        XulDataService.registerDataProvider(TARGET_NAME, 1, new GetAdInfoByAdPosProvider());
    }

    @Override
    public XulDataOperation execQueryClause(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo) throws XulDataException {
        XulClauseInfo.Conditions actionCondition = clauseInfo.getCondition(DK_AD_POS_ID);
        // The clause is expected to carry a DK_AD_POS_ID condition, since getValue is called on it
        // directly; the value is read at query time.
        String adPosId = actionCondition.getValue();
        return getAdInfo(ctx, clauseInfo, adPosId);
    }

    /**
     * 请求广告数据
     */
    private XulDataOperation getAdInfo(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo, final String adPosId) {
        XulDataOperation dataOperation = new XulDataOperation() {
            @Override
            public boolean exec(final XulDataCallback callback) throws XulDataException {
                final XulDataService.Clause clause = clauseInfo.getClause();
                XulHttpStack.XulHttpTask httpTask = createApiHttpTask(ctx, "n7_a_3");
                httpTask
                        .addQuery("nns_ad_pos_id", adPosId)
                        .get(new XulHttpStack.XulHttpResponseHandler() {
                            @Override
                            public int onResult(XulHttpStack.XulHttpTask task, XulHttpRequest request, XulHttpResponse response){
                                try {
                                    // Neither the response code nor the body is checked. A parse
                                    // failure that throws is printed and reported to the callback
                                    // as an error.
                                    XulDataNode serverData = XulDataNode.build(response.data);
                                    // A null returned by build is delivered as a normal result,
                                    // not as an error.
                                    ctx.deliverResult(callback, clause, serverData);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    // The error code is set without a message here, and it must be
                                    // set before deliverError passes the clause on.
                                    clause.setError(-1);
                                    ctx.deliverError(callback, clause);
                                }
                                return 0;
                            }
                        });
                // exec returns true once the GET is issued; success or failure is reported later,
                // from the handler.
                return true;
            }
        };
        return dataOperation;
    }
}
