/*
 * Exposes a query that sends a card serial number to a remote API and returns the server's
 * response as a data node. It only answers clauses whose verb is 1 and whose action condition
 * matches DKV_ACT_GET_WEATHER. The serial comes from the DK_AREA_CODE condition value. The
 * returned operation issues an HTTP GET when executed and delivers either the parsed node or an
 * error to the callback.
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

public class CouponCardProvider extends TestProvider {
    public static final String TARGET_NAME = DP_COUPONCARD;
    private static String TAG = CouponCardProvider.class.getSimpleName();

    public static void register() {
        XulDataService.registerDataProvider(TARGET_NAME, 1, new CouponCardProvider());
    }
    @Override
    public XulDataOperation execClause(XulDataServiceContext ctx, XulClauseInfo clauseInfo) {
        XulDataOperation operation = null;
        if (clauseInfo.getVerb() == 1) {
            XulClauseInfo.Conditions dkAction = clauseInfo.getCondition(DK_ACTION);
            if (dkAction != null && dkAction.test(DKV_ACT_GET_WEATHER)) {
                String areaCode = clauseInfo.getConditionValue(DK_AREA_CODE);
                operation = doCouponCardConvert(ctx, clauseInfo, areaCode);
            }
        }
        return operation;
    }
    private XulDataOperation doCouponCardConvert(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo, final String conponCardSN){
        XulDataOperation dataCollection = new XulDataOperation(){
            public XulDataService.Clause clause = clauseInfo.getClause();
            @Override
            public boolean exec(final XulDataCallback callback) throws XulDataException {
                // The card function and serial query parameters are added only when a serial is
                // present. Without one, the request goes out with just the base API parameters.
                final XulHttpStack.XulHttpTask httpStack = createApiHttpTask(ctx, "n60_a_19");
                if (conponCardSN != null) {
                    httpStack.addQuery("nns_func", "activate_exchange_card")
                            .addQuery("nns_card_sn", conponCardSN);
                }
                httpStack.get(new XulHttpStack.XulHttpResponseHandler() {
                    @Override
                    public int onResult(XulHttpStack.XulHttpTask task, XulHttpRequest request, XulHttpResponse response) {
                        // Error -1 means the response had no body. Error -2 means the body could
                        // not be built into a data node. Either way, the clause carries the error
                        // into deliverError.
                        if (response.data == null) {
                            clause.setError(-1, "response data is null");
                            ctx.deliverError(callback, clause);
                        } else {
                            try {
                                XulDataNode serverData = XulDataNode.build(response.data);
                                ctx.deliverResult(callback, clause, serverData);
                            } catch (Exception e) {
                                e.printStackTrace();
                                clause.setError(-2, "parse weather info error");
                                ctx.deliverError(callback, clause);
                            }
                        }
                        return 0;
                    }
                });
                return true;
            }
        };
        return dataCollection;
    }
}
