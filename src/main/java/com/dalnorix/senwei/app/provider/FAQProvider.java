/*
 * Answers data-service queries whose action condition matches the get-FAQ action, and passes every
 * other query to the inherited TestProvider handling. The query step only builds an operation.
 * When exec runs, it issues an API GET, and the response handler parses the body into a data node.
 * On success the handler delivers that node to the callback and stores the same node in the
 * provider cache. A bad status, a missing body or an unparsable body sets an error code on the
 * clause and is delivered as an error.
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

public class FAQProvider extends TestProvider {

    static private final String TARGET_NAME = DP_FAQ;

    static public void register() {
        // Registers one new instance of this provider under TARGET_NAME; the argument 1 is passed
        // to the data service as given.
        XulDataService.registerDataProvider(TARGET_NAME, 1, new FAQProvider());
    }

    @Override
    public XulDataOperation execQueryClause(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo) throws XulDataException {
        XulClauseInfo.Conditions action = clauseInfo.getCondition(DK_ACTION);
        if (action != null && action.test(DKV_ACT_GET_FAQ)) {
            return getFAQ(ctx, clauseInfo);
        }
        return super.execQueryClause(ctx, clauseInfo);
    }

    private XulDataOperation getFAQ(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo) {
        // Creating the operation sends nothing; ctx and clauseInfo are captured and used only when
        // exec is called.
        XulDataOperation dataOperation = new XulDataOperation() {
            @Override
            public boolean exec(final XulDataCallback callback) throws XulDataException {
                final XulDataService.Clause clause = clauseInfo.getClause();
                XulHttpStack.XulHttpTask httpTask = createApiHttpTask(ctx, "n23_a_1");
                httpTask.get(new XulHttpStack.XulHttpResponseHandler() {
                    @Override
                    public int onResult(XulHttpStack.XulHttpTask task, XulHttpRequest request, XulHttpResponse response) {
                        try {
                            if (response.code != 200 || response.data == null) {
                                clause.setError(-1, "api failed");
                            } else {
                                XulDataNode faqList = XulDataNode.build(response.data);
                                if (faqList != null) {
                                    // Delivery comes before caching, so only a list that parsed to
                                    // a non-null node is ever cached.
                                    ctx.deliverResult(callback, clause, faqList);
                                    //缓存FAQ列表
                                    ProviderCacheManager.cacheObject(CACHE_SETTINGS_FAQ, faqList);
                                    // Returning here skips the deliverError call below.
                                    return 0;
                                }
                                clause.setError(-2, "invalid api data");
                            }
                            ctx.deliverError(callback, clause);
                        } catch (Exception e) {
                            // An exception thrown while delivering or caching is only printed, and
                            // the callback is not notified again.
                            e.printStackTrace();
                        }
                        return 0;
                    }
                });
                // exec returns true as soon as the GET is issued; the outcome reaches the callback
                // only through the handler.
                return true;
            }
        };
        return dataOperation;
    }
}
