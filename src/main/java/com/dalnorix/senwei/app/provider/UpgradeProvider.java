/*
 * Registers a data provider that answers query clauses by calling an upgrade-check API over HTTP
 * and reshaping the reply into an "upgrade_info" node. execClause sends verb 1 to doCheckUpgrade,
 * which returns a deferred operation. That operation's exec only starts an asynchronous GET. The
 * response handler then parses the body, copies the version attributes, splits the description
 * into items, and reports through ctx to the caller's callback. A missing body is reported as
 * error -1, and any parsing exception as error -2.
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

public class UpgradeProvider extends TestProvider {

    public static final String TARGET_NAME = DP_UPGRADE;

    /**
     * This must run before the data service can route clauses named TARGET_NAME here. It registers
     * one shared instance with the argument 1.
     */
    public static void register() {
        XulDataService.registerDataProvider(TARGET_NAME, 1, new UpgradeProvider());
    }

    @Override
    public XulDataOperation execClause(XulDataServiceContext ctx, XulClauseInfo clauseInfo)
            throws XulDataException {
        // Only verb 1 is handled. Any other verb returns null, so no operation is created for it.
        switch (clauseInfo.getVerb()) {
            case 1:
                return doQuery(ctx, clauseInfo);
        }
        return null;
    }

    private XulDataOperation doQuery(final XulDataServiceContext ctx, XulClauseInfo clauseInfo) {

        return doCheckUpgrade(ctx, clauseInfo);
    }

    private XulDataOperation doCheckUpgrade(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo) {
        XulDataOperation dataCollection = new XulDataOperation() {
            // The clause is captured once, so the result or the error is attached to the same
            // clause object the caller passed in.
            public XulDataService.Clause clause = clauseInfo.getClause();

            @Override
            public boolean exec(final XulDataCallback callback) throws XulDataException {
                // The request runs asynchronously, so the true returned below comes back before
                // any response. The callback is only invoked later, from onResult.
                XulHttpStack.XulHttpTask httpStack = createApiHttpTask(ctx, "n22_a_1");
                httpStack.get(new XulHttpStack.XulHttpResponseHandler() {

                    @Override
                    public int onResult(XulHttpStack.XulHttpTask task, XulHttpRequest request, XulHttpResponse response) {
                        if (response.data == null) {
                            clause.setError(-1, "response data is null");
                            ctx.deliverError(callback, clause);
                        } else {
                            try {
                                // The first child of the parsed root is treated as the version
                                // entry. A missing child or attribute throws, which the catch
                                // reports as error -2 instead of delivering a partial node.
                                XulDataNode versionNode = XulDataNode.build(response.data);
                                XulDataNode appVersionNode = versionNode.getFirstChild();

                                XulDataNode upgradeInfo = XulDataNode.obtainDataNode("upgrade_info");
                                upgradeInfo.appendChild("version_name", appVersionNode.getAttributeValue("ver").trim());
                                upgradeInfo.appendChild("state", appVersionNode.getAttributeValue("state").trim());
                                upgradeInfo.appendChild("type", appVersionNode.getAttributeValue("type").trim());
                                upgradeInfo.appendChild("url", appVersionNode.getAttributeValue("url").trim());

                                // each blank-line separated paragraph of the description becomes a numbered item
                                XulDataNode descesNode = upgradeInfo.appendChild("desces");
                                // For example, "Fix A\r\n\r\nFix B" yields the items ("1、", "Fix
                                // A") and ("2、", "Fix B"). Text without the separator, even an
                                // empty string, yields a single item.
                                String[] descArray = appVersionNode.getAttributeValue("desc").split("\\r\\n\\r\\n");
                                int size = descArray.length;

                                for (int i = 0; i < size; i++) {
                                    XulDataNode itemNode = descesNode.appendChild("item");
                                    itemNode.appendChild("index", (i + 1) + "、");
                                    itemNode.appendChild("desc", "" + descArray[i]);
                                }

                                ctx.deliverResult(callback, clause, upgradeInfo);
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
