/*
 * Fetches messages newer than a given time from the n40_e_1 API and delivers them as an "items"
 * node. execClause returns an operation whose exec sends the request and returns at once. The HTTP
 * handler later parses the response, reshapes it with transforDataNodeToNewStyle and delivers it
 * to the callback passed to exec.
 */
package com.dalnorix.senwei.app.provider;

import com.dalnorix.senwei.app.config.AppVersion;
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

public class MessageProvider extends TestProvider {
    public static final String TARGET_NAME = DP_MESSAGE;

    public static void register() {
        XulDataService.registerDataProvider(TARGET_NAME, 1, new MessageProvider());
    }

    @Override
    public XulDataOperation execClause(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo) throws XulDataException {
        // The "time" condition is read once here and sent as nns_time each time the operation
        // runs.
        final String lastTime = clauseInfo.getConditionValue("time");
        XulDataOperation dataOperation = new XulDataOperation() {
            @Override
            public boolean exec(XulDataCallback callback) throws XulDataException {
                createApiHttpTask(ctx, "n40_e_1")
                        .addQuery("nns_time", lastTime)
                        .addQuery("nns_version", AppVersion.getVersionNumber())
                        .get(new XulHttpStack.XulHttpResponseHandler() {
                            @Override
                            public int onResult(XulHttpStack.XulHttpTask task, XulHttpRequest request, XulHttpResponse response) {
                                // A parse failure is printed and delivered as a null result, so the
                                // callback is always answered.
                                try {
                                    XulDataNode Data = XulDataNode.build(response.data);
                                    XulDataNode finalNode = transforDataNodeToNewStyle(Data);
                                    ctx.deliverResult(callback, clauseInfo.getClause(), finalNode);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    ctx.deliverResult(callback, clauseInfo.getClause(), null);
                                }
                                return 0;
                            }
                        });
                // true is returned before the response arrives; the result reaches the callback
                // later from the HTTP handler.
                return true;
            }

            @Override
            public boolean cancel() {
                return super.cancel();
            }
        };
        return dataOperation;
    }

    /**
     * Adds each entry under l/il to a new "items" node, together with a "state" child that points
     * at the unopened-message image. If either level is missing it returns null, and the callback
     * then receives a null result instead of an error.
     */
    private XulDataNode transforDataNodeToNewStyle(XulDataNode oldDataNode) {
        XulDataNode newXulDataNode = XulDataNode.obtainDataNode("items");
        XulDataNode XulTempNode = oldDataNode.getChildNode("l");
        if (XulTempNode == null) {
            return null;
        }
        XulTempNode = XulTempNode.getChildNode("il");
        if (XulTempNode == null) {
            return null;
        }
        for (XulDataNode nodeContent = XulTempNode.getFirstChild(); nodeContent != null; nodeContent = nodeContent.getNext()) {
            XulDataNode nodeAddState = nodeContent.makeClone();
            nodeAddState.appendChild("state", "file:///.assets/images/message_system/message_no_open.png");
            newXulDataNode.appendChild(nodeAddState);
        }
        return newXulDataNode;
    }
}
