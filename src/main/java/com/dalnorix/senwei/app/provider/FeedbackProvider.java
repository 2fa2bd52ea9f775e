/*
 * Serves two actions for the feedback data name. The get action fetches a feedback list and
 * reshapes it into an opinions node, and the post action sends a chosen question id and returns
 * the parsed reply. Each action returns a deferred operation whose exec sends the request; the
 * response handler then delivers the result to the callback. Clauses with no action condition, or
 * with any other action, go to the parent provider. Unlike the FAQ provider, both handlers report
 * a failure as a null result rather than calling deliverError.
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

public class FeedbackProvider extends TestProvider {

    static private final String TARGET_NAME = DP_FEEDBACK;

    static public void register() {
        XulDataService.registerDataProvider(TARGET_NAME, 1, new FeedbackProvider());
    }

    @Override
    public XulDataOperation execQueryClause(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo) throws XulDataException {
        XulClauseInfo.Conditions action = clauseInfo.getCondition(DK_ACTION);
        // The get action is tested before the post action, and a null action skips both tests.
        if (action != null) {
            if (action.test(DKV_ACT_GET_FEEDBACK)) {
                return getFeedbackContent(ctx, clauseInfo);
            } else if (action.test(DKV_ACT_POST_FEEDBACK)) {
                // The id is read here, at query time, and is captured by the operation that
                // postFeedbackId builds.
                String faqID = clauseInfo.getConditionValue(DK_FEEDBACK_ID);
                return postFeedbackId(ctx, clauseInfo, faqID);
            }
        }
        return super.execQueryClause(ctx, clauseInfo);
    }

    /**
     * 获取反馈意见列表
     */
    private XulDataOperation getFeedbackContent(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo) {
        XulDataOperation dataOperation = new XulDataOperation() {
            @Override
            public boolean exec(final XulDataCallback callback) throws XulDataException {
                final XulDataService.Clause clause = clauseInfo.getClause();
                XulHttpStack.XulHttpTask httpTask = createApiHttpTask(ctx, "n23_a_2");
                httpTask.get(new XulHttpStack.XulHttpResponseHandler() {
                    @Override
                    public int onResult(XulHttpStack.XulHttpTask task, XulHttpRequest request, XulHttpResponse response){
                        try {
                            // The HTTP code is not checked. A null body or a failed build throws
                            // inside the try, and the callback then gets a null result.
                            XulDataNode dataNode = XulDataNode.build(response.data);

                            // This is the start of a sibling walk; if it is null the loop never
                            // runs, and an empty opinions node is delivered.
                            XulDataNode data = dataNode.getChildNode("item", "i");

                            XulDataNode opinions = XulDataNode.obtainDataNode("opinions");
                            // Each server node becomes one item holding one opinion copied from
                            // its content child, and all other fields are dropped. For example,
                            // two server items with contents "a" and "b" yield opinions with two
                            // items whose opinions are "a" and "b".
                            while(data != null) {
                                XulDataNode item = XulDataNode.obtainDataNode("item");
                                opinions.appendChild(item);

                                item.appendChild("opinion", data.getChildNodeValue("content"));
                                // getNext moves to the following node, and the walk stops when it
                                // returns null.
                                data = data.getNext();
                            }
                            ctx.deliverResult(callback, clause, opinions);
                        } catch (Exception e) {
                            e.printStackTrace();
                            // On any exception, including one caused by a null body, the callback
                            // receives a null result instead of an error.
                            ctx.deliverResult(callback, clause, null);
                        }
                        return 0;
                    }
                });
                return true;
            }
        };
        return dataOperation;
    }

    /**
     * Sends the chosen questionID as nns_question_id.
     */
    private XulDataOperation postFeedbackId(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo, String questionID) {
        XulDataOperation dataOperation = new XulDataOperation() {
            @Override
            public boolean exec(final XulDataCallback callback) throws XulDataException {
                final XulDataService.Clause clause = clauseInfo.getClause();
                // The task and its query parameter are built inside exec, so each call to exec
                // sends a new request.
                XulHttpStack.XulHttpTask httpTask = createApiHttpTask(ctx, "n602_a_3")
                        .addQuery("nns_question_id", questionID);
                httpTask.get(new XulHttpStack.XulHttpResponseHandler() {
                    @Override
                    public int onResult(XulHttpStack.XulHttpTask task, XulHttpRequest request, XulHttpResponse response){
                        try {
                            XulDataNode dataNode = XulDataNode.build(response.data);
                            // The status code is not looked at, and whatever build returns is
                            // delivered as the result.
                            ctx.deliverResult(callback, clause, dataNode);
                        } catch (Exception e) {
                            e.printStackTrace();
                            ctx.deliverResult(callback, clause, null);
                        }
                        return 0;
                    }
                });
                return true;
            }
        };
        return dataOperation;
    }
}
