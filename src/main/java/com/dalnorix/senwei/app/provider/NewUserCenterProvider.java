/*
 * Answers data-service queries about products, payment channels, the user's purchase list and
 * product prices by sending HTTP GET requests built with TestProvider.createApiHttpTask.
 * execClause picks one of four builders from the clause's type condition, and each builder returns
 * a XulDataOperation. Its exec only queues the request and returns true. The response handler
 * later parses the body into a XulDataNode tree and passes either a result or an error to the
 * callback through the context. The channel query also reshapes its response with
 * buildPurchaseChannels into a channel list. The operations share no state except the clause
 * objects taken from clauseInfo.
 */
package com.dalnorix.senwei.app.provider;

import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xulapp.http.XulHttpRequest;
import com.dalnorix.xulapp.http.XulHttpResponse;
import com.dalnorix.xulapp.http.XulHttpStack;
import com.dalnorix.xulapp.message.XulMessageCenter;
import com.dalnorix.xulapp.model.XulClauseInfo;
import com.dalnorix.xulapp.model.XulDataCallback;
import com.dalnorix.xulapp.model.XulDataException;
import com.dalnorix.xulapp.model.XulDataOperation;
import com.dalnorix.xulapp.model.XulDataService;
import com.dalnorix.xulapp.model.XulDataServiceContext;
import com.dalnorix.xulapp.utils.XulLog;

import java.net.HttpURLConnection;

public class NewUserCenterProvider extends TestProvider {

    public static final String TARGET_NAME = DP_NEWUSERCENTERPROVIDER;
    /**
     * Sent unchanged as the nns_partner_id query value, and only on the payment channel request.
     */
    public static final String PARTNER_ID = "CNTV_BUSSINESS_ID";

    /**
     * Each new instance registers itself with the default message center, including the one
     * created in register.
     */
    public NewUserCenterProvider() {
        XulMessageCenter.getDefault().register(this);
    }

    /**
     * Creates a single provider and registers it with the data service under TARGET_NAME; queries
     * naming that target are routed to execClause.
     */
    public static void register() {
        XulDataService.registerDataProvider(TARGET_NAME, 1, new NewUserCenterProvider());
    }

    @Override
    public XulDataOperation execClause(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo) throws XulDataException {
        XulDataOperation operation = null;
        // Only verb 1 is served. Any other verb, or a type that matches none of the four values
        // below, leaves operation null, and null is returned to the data service.
        if (clauseInfo.getVerb() == 1) {
            XulClauseInfo.Conditions opType = clauseInfo.getCondition(DK_TYPE);
            if (opType.test(DKV_TYPE_PRODUCT)) {
                operation = getEnabledProductList(ctx, clauseInfo);
            } else if (opType.test(DKV_TYPE_CHANNEL)) {
                operation = getPaymentChannelInfo(ctx, clauseInfo);
            } else if (opType.test(DKV_TYPE_HISTORY)) {
                operation = getUserPayList(ctx, clauseInfo);
            } else if (opType.test(DKV_TYPE_PRICETAG)) {
                // The price-tag case reads productId here, when the clause is routed, while the
                // channel case reads the same condition later, inside exec.
                String productId = clauseInfo.getConditionValue("productId");
                operation = getProductFeeInfo(ctx, clauseInfo, productId);
            }
        }

        return operation;
    }

    /**
     * The request carries only nns_func=get_user_pay_list with no product filter, and the whole
     * parsed tree is delivered without reshaping.
     */
    private XulDataOperation getUserPayList(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo) {//获取当前用户售卖列表
        XulLog.i(TAG, "getUserPayList");

        XulDataOperation dataCollection = new XulDataOperation() {
            // Captured when the operation is built and used on every error path. The success path
            // fetches the clause again from clauseInfo.
            public XulDataService.Clause clause = clauseInfo.getClause();
            @Override
            public boolean exec(final XulDataCallback callback) throws XulDataException {
                TestProvider.createApiHttpTask(ctx, "n60_a_4")
                        .addQuery("nns_func", "get_user_pay_list")
                        .get(new XulHttpStack.XulHttpResponseHandler() {
                            @Override
                            public int onResult(XulHttpStack.XulHttpTask task, XulHttpRequest request, XulHttpResponse response) {
                                // Both a non-200 status and a 200 with no body count as failure.
                                // Each failure ends in exactly one deliverError call with code -1.
                                if (response.code == HttpURLConnection.HTTP_OK && response.data != null) {
                                    try {
                                        XulDataNode data = XulDataNode.build(response.data);
                                        // When build returns null, an error is delivered to the
                                        // callback.
                                        if (data != null) {
                                            ctx.deliverResult(callback,
                                                    clauseInfo.getClause(),
                                                    data);
                                        } else {
                                            clause.setError(-1, "getUserPayList null");
                                            ctx.deliverError(callback, clause);
                                        }
                                    } catch (Exception e) {
                                        XulLog.e(TAG, e);
                                        XulLog.i(TAG, "getUserPayList error");
                                        clause.setError(-1, "getUserPayList error");
                                        ctx.deliverError(callback, clause);
                                    }
                                } else {
                                    XulLog.i(TAG, "getUserPayList onResult response is null");
                                    response.code = -1;
                                    clause.setError(-1, "response data is null");
                                    ctx.deliverError(callback, clause);
                                }

                                // Every branch of the handler returns 0. The caller of exec
                                // already got true when the request was queued, before any of this
                                // ran.
                                return 0;
                            }
                        });

                return true;
            }
        };

        return dataCollection;
    }

    private XulDataOperation getEnabledProductList(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo) {
        XulLog.i(TAG, "getEnabledProductList");

        XulDataOperation dataCollection = new XulDataOperation() {
            public XulDataService.Clause clause = clauseInfo.getClause();
            // Read once, when the operation is created; a null value is sent as an empty
            // nns_product_id rather than leaving the parameter out.
            String productIds = clauseInfo.getConditionValue("productIds");

            @Override
            public boolean exec(final XulDataCallback callback) throws XulDataException {
                TestProvider.createApiHttpTask(ctx, "n219_a_5")
                        .addQuery("nns_func", "scaaa_get_buy_product_list")
                        .addQuery("nns_product_id",productIds==null?"":productIds)
                        .get(new XulHttpStack.XulHttpResponseHandler() {
                            @Override
                            public int onResult(XulHttpStack.XulHttpTask task, XulHttpRequest request, XulHttpResponse response) {

                                if (response.code == HttpURLConnection.HTTP_OK && response.data != null) {
                                    try {
                                        XulDataNode epg = XulDataNode.build(response.data);
                                        // If build returns null, an error is delivered to the
                                        // callback.
                                        if (epg != null) {
                                            // Only the "product" child of the parsed root reaches
                                            // the callback. A body without it gets the same error
                                            // text as a body that fails to parse, so the two cases
                                            // look alike to the caller.
                                            XulDataNode productList = epg.getChildNode("product");
                                            if (productList != null) {
                                                ctx.deliverResult(callback,
                                                        clauseInfo.getClause(),
                                                        productList);
                                            } else {
                                                clause.setError(-1, "getEnabledProductList null");
                                                ctx.deliverError(callback, clause);
                                            }
                                        } else {
                                            clause.setError(-1, "getEnabledProductList null");
                                            ctx.deliverError(callback, clause);
                                        }
                                    } catch (Exception e) {
                                        // Unlike the other handlers, this catch does not log the
                                        // exception itself, only a fixed message.
                                        XulLog.i(TAG, "getEnabledProductList error");
                                        clause.setError(-1, "getEnabledProductList error");
                                        ctx.deliverError(callback, clause);
                                    }
                                } else {
                                    XulLog.i(TAG, "getEnabledProductList onResult response is null");
                                    response.code = -1;
                                    clause.setError(-1, "response data is null");
                                    ctx.deliverError(callback, clause);
                                }

                                return 0;
                            }
                        });

                return true;
            }
        };

        return dataCollection;
    }

    /**
     * Fetches a price list for one product id, which was taken from the clause before this method
     * was called.
     */
    private XulDataOperation getProductFeeInfo(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo, final String productId) {//临时包的价格目录
        XulLog.i(TAG, "getProductFeeInfo");

        XulDataOperation dataCollection = new XulDataOperation() {
            public XulDataService.Clause clause = clauseInfo.getClause();
            @Override
            public boolean exec(final XulDataCallback callback) throws XulDataException {
                // nns_product_id is the only query added here; no nns_func is set, unlike the
                // pay-list and product-list requests.
                TestProvider.createApiHttpTask(ctx, "n219_a_12")
                        .addQuery("nns_product_id", productId)
                        .get(new XulHttpStack.XulHttpResponseHandler() {
                            @Override
                            public int onResult(XulHttpStack.XulHttpTask task, XulHttpRequest request, XulHttpResponse response) {
                                if (response.code == HttpURLConnection.HTTP_OK && response.data != null) {
                                    try {
                                        XulDataNode data = XulDataNode.build(response.data);
                                        // No null check follows build here, so whatever build
                                        // returns, including null, is delivered as the result.
                                        ctx.deliverResult(callback, clause, data);
                                    } catch (Exception e) {
                                        XulLog.e(TAG, e);
                                        clause.setError(-1, "getProductFeeInfo  error!");
                                        ctx.deliverError(callback, clause);
                                    }
                                } else {
                                    // Unlike the other handlers, this failure path leaves
                                    // response.code unchanged.
                                    clause.setError(-1, "getProductFeeInfo  onResult response.data is null");
                                    ctx.deliverError(callback, clause);
                                }

                                return 0;
                            }
                        });
                return true;
            }
        };
        return dataCollection;
    }

    private XulDataOperation getPaymentChannelInfo(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo) {
        return new XulDataOperation() {
            @Override
            public boolean exec(final XulDataCallback callback) throws XulDataException {
                // productId is read each time exec runs and passed to addQuery as it is, even when
                // the condition is absent.
                String productId = clauseInfo.getConditionValue("productId");
                TestProvider.createApiHttpTask(ctx, "n60_a_3")
                        .addQuery("nns_product_id", productId)
                        .addQuery("nns_partner_id", PARTNER_ID)
                        .get(new XulHttpStack.XulHttpResponseHandler() {
                            @Override
                            public int onResult(XulHttpStack.XulHttpTask task, XulHttpRequest request, XulHttpResponse response) {
                                // Fetched inside the handler, so each response uses the clause as
                                // it is at that moment, not at build time.
                                XulDataService.Clause clause = clauseInfo.getClause();
                                if (response.code == HttpURLConnection.HTTP_OK && response.data != null) {
                                    try {
                                        XulDataNode des;
                                        XulDataNode srcChannel = XulDataNode.build(response.data);
                                        // If build returns null, this call throws. The catch below
                                        // turns that into an error delivered to the callback.
                                        srcChannel = srcChannel.getChildNode("channel_list");
                                        // A response with no channel_list gives
                                        // buildPurchaseChannels a null input. It returns an empty
                                        // node, so the query still succeeds with no channels.
                                        des = buildPurchaseChannels(srcChannel);
                                        ctx.deliverResult(callback,
                                                clause,
                                                des);
                                    } catch (Exception e) {
                                        XulLog.i(TAG, "getPurchaseChannelInfo error");
                                        clause.setError(-1, "getPurchaseChannelInfo error");
                                        ctx.deliverError(callback, clause);
                                    }
                                } else {
                                    XulLog.i(TAG, "getPurchaseChannelInfo onResult response is null");
                                    clause.setError(-1, "response data is null");
                                    ctx.deliverError(callback, clause);
                                }

                                return 0;
                            }
                        });

                return true;
            }
        };
    }

    /**
     * Flattens a channel_list node into a new tree. For example, children i(id=1, name=A,
     * mode(id=m, name=M)), x, i(id=2, name=B) give channelList with two channel nodes. The first
     * holds id=1, name=A, modeId=m, modeName=M; the second holds only id=2 and name=B; x is
     * dropped.
     */
    private XulDataNode buildPurchaseChannels(XulDataNode srcChannels) {
        XulDataNode node;
        if (srcChannels != null) {
            node = XulDataNode.obtainDataNode("channelList");
            // Walks the direct children in document order through getFirstChild and getNext;
            // grandchildren are read only through the named lookups below.
            XulDataNode item = srcChannels.getFirstChild();
            while (item != null) {
                // Only children named "i" become channels. Every other child is skipped, but the
                // loop still advances past it.
                if (item.getName().equals("i")) {
                    XulDataNode channel = XulDataNode.obtainDataNode("channel");
                    String id = item.getChildNodeValue("id");
                    String name = item.getChildNodeValue("name");
                    channel.appendChild("id", id);
                    channel.appendChild("name", name);
                    XulDataNode mode = item.getChildNode("mode");
                    // A channel without a mode child simply has no modeId or modeName entries,
                    // rather than empty ones.
                    if (mode != null) {
                        String modeName = mode.getChildNodeValue("name");
                        String modeId = mode.getChildNodeValue("id");
                        // Stored under new names, modeId and modeName, so readers of the output
                        // must not look for a nested mode node.
                        channel.appendChild("modeId", modeId);
                        channel.appendChild("modeName", modeName);
                    }
                    // Channels are appended in the same order as their source items, so the list
                    // keeps the server's order.
                    node.appendChild(channel);
                }
                item = item.getNext();
            }
        } else {
            // A null input gives an empty node named "list", not "channelList". Consumers can
            // therefore see either root name, depending on whether channel_list was present.
            node = XulDataNode.obtainDataNode("list");
        }
        return node;
    }
}
