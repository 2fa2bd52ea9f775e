/*
 * Data provider registered under DP_BACKGROUND that answers a query by mapping its type condition
 * to a server background type and fetching it over HTTP. execQueryClause picks the type, and
 * getBackground wraps an asynchronous GET that sends it as nns_type inside a data operation. The
 * response handler parses the body into a XulDataNode and delivers it to the caller's callback
 * together with the original clause.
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

public class BackgroundProvider extends TestProvider {
    public final static String TARGET_NAME = DP_BACKGROUND;
    public static void register() {
        XulDataService.registerDataProvider(TARGET_NAME, 1, new BackgroundProvider());
    }

    @Override
    public XulDataOperation execQueryClause(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo) throws XulDataException {
        // type is a blank final assigned exactly once in the block below, so every branch must set
        // it or the code will not compile.
        final String type;

        {
            // The first test that passes wins, in the order screensaver, topic, weather; for
            // example a condition matching DKV_TYPE_BACKGROUND_WEATHER yields public_weather,
            // while an absent or unmatched condition falls back to topic_package.
            XulClauseInfo.Conditions actionCondition = clauseInfo.getCondition(DK_TYPE);
            if (actionCondition != null) {
                if (actionCondition.test(DKV_TYPE_BACKGROUND_SCREENSAVER)) {
                    type = "screensaver_package";
                } else if (actionCondition.test(DKV_TYPE_BACKGROUND_TOPIC)) {
                    type = "topic_package";
                } else if (actionCondition.test(DKV_TYPE_BACKGROUND_WEATHER)) {
                    type = "public_weather";
                } else {
                    type = "topic_package";
                }
            } else {
                type = "topic_package";
            }
        }

        return getBackground(ctx, clauseInfo, type);
    }

    private XulDataOperation getBackground(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo, final String type) {
        XulDataOperation dataOperation = new XulDataOperation() {
            @Override
            public boolean exec(final XulDataCallback callback) throws XulDataException {
                // The clause is read when the operation executes, not when it is created.
                final XulDataService.Clause clause = clauseInfo.getClause();

                // createApiHttpTask is inherited from TestProvider and builds the request from the
                // service context.
                createApiHttpTask(ctx, "n36_a_2")
                        .addQuery("nns_type", type)
                        .get(new XulHttpStack.XulHttpResponseHandler() {
                            @Override
                            public int onResult(XulHttpStack.XulHttpTask task, XulHttpRequest request, XulHttpResponse response) {
                                try {
                                    // If the body fails to parse or delivery throws, the trace is
                                    // printed and no result reaches the callback for this request.
                                    XulDataNode serverData = XulDataNode.build(response.data);
                                    ctx.deliverResult(callback, clause, serverData);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                // The handler returns 0 in every case, parse failure included.
                                return 0;
                            }
                        });
                // exec returns true right after starting the request; the data arrives later
                // through callback.
                return true;
            }
        };
        return dataOperation;
    }
}
