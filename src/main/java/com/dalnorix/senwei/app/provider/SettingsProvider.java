/*
 * Serves settings-related data to the data service. Only verb 1 is handled, and the operation is
 * chosen by testing the DK_TYPE condition against a set of type constants. Most types return a
 * node already held by ProviderCacheManager, with no network access. The FAQ type checks its cache
 * first; on a miss it fetches api n23_a_1, flattens the reply with createFaqList, delivers it and
 * caches it for later requests. register must run before the data service can route DP_SETTINGS
 * clauses here.
 */
package com.dalnorix.senwei.app.provider;

import android.text.TextUtils;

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
import com.dalnorix.xulapp.utils.XulLog;

import java.io.InputStream;

public class SettingsProvider extends TestProvider {
    public static final String TARGET_NAME = DP_SETTINGS;
    private static String TAG = SettingsProvider.class.getSimpleName();

    /**
     * Registers one shared instance under TARGET_NAME, passing 1 as the second argument, so every
     * settings clause the data service routes here uses this instance.
     */
    public static void register() {
        XulDataService.registerDataProvider(TARGET_NAME, 1, new SettingsProvider());
    }

    @Override
    public XulDataOperation execClause(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo) throws XulDataException {

        // Clauses with any verb other than 1 get no operation, so this provider leaves them
        // unhandled.
        if (clauseInfo.getVerb() != 1) {
            return null;
        }
        XulDataOperation op = null;
        XulClauseInfo.Conditions condition = null;
        condition = clauseInfo.getCondition(DK_TYPE);
        // The type checks are separate ifs, not else-if, so every test runs; if more than one
        // matched, the last matching block's operation is the one returned.
        if (condition.test(DKV_TYPE_MAINPAGE_TOOLS)) {
            op = new XulDataOperation() {
                @Override
                public boolean exec(XulDataCallback callback) throws XulDataException {
                    // Delivers whatever the cache holds for this key, including null when nothing
                    // has been cached. The data must therefore be cached somewhere else before
                    // this type is requested.
                    XulDataNode cachedObject = (XulDataNode) ProviderCacheManager.getCachedObject(CACHE_SETTINGS_MAIN_PAGE_TOOLS);
                    ctx.deliverResult(callback, clauseInfo.getClause(), cachedObject);
                    return true;
                }
            };
        }
        if (condition.test(DKV_TYPE_TH_MAINPAGE_TOOLS)) {
            op = new XulDataOperation() {
                @Override
                public boolean exec(XulDataCallback callback) throws XulDataException {
                    XulDataNode cachedObject = (XulDataNode) ProviderCacheManager.getCachedObject(CACHE_TH_MAIN_PAGE_FUNCTION);
                    ctx.deliverResult(callback, clauseInfo.getClause(), cachedObject);
                    return true;
                }
            };
        }
        if (condition.test(DKV_TYPE_MAINPAGE_MENU)) {
            op = new XulDataOperation() {
                @Override
                public boolean exec(XulDataCallback callback) throws XulDataException {
                    XulDataNode cachedObject = (XulDataNode) ProviderCacheManager.getCachedObject(CACHE_SETTINGS_MAIN_PAGE_MENU);
                    ctx.deliverResult(callback, clauseInfo.getClause(), cachedObject);
                    return true;
                }
            };
        }
        if (condition.test(DKV_TYPE_MAINPAGE_MENU_FOR_OLD)) {
            op = new XulDataOperation() {
                @Override
                public boolean exec(XulDataCallback callback) throws XulDataException {
                    XulDataNode cachedObject = (XulDataNode) ProviderCacheManager.getCachedObject(CACHE_MAIN_MENU_FOR_OLD);
                    ctx.deliverResult(callback, clauseInfo.getClause(), cachedObject);
                    return true;
                }
            };
        }

        if (condition.test(DKV_TYPE_SERVICE_FAQ)) {
            op = new XulDataOperation() {
                @Override
                public boolean exec(XulDataCallback callback) throws XulDataException {
                    final XulDataService.Clause clause = clauseInfo.getClause();

                    XulDataNode cachedObject = (XulDataNode) ProviderCacheManager.getCachedObject(CACHE_SETTINGS_FAQ);
                    // A cache hit answers at once and skips the request entirely.
                    if (cachedObject != null) {
                        ctx.deliverResult(callback, clause, cachedObject);
                        return true;
                    }

                    // exec returns true as soon as the request is queued. The callback is answered
                    // later from onResult, with either the parsed list or an error.
                    createApiHttpTask(ctx, "n23_a_1").get(new XulHttpStack.XulHttpResponseHandler() {
                        @Override
                        public int onResult(XulHttpStack.XulHttpTask task, XulHttpRequest request, XulHttpResponse response) {
                            // A non-200 code or a missing body sets error -1. A body that
                            // createFaqList cannot turn into a list sets -2. Both cases fall
                            // through to deliverError.
                            if (response.code != 200 || response.data == null) {
                                clause.setError(-1, "api failed");
                            } else {
                                XulDataNode list = createFaqList(response.data);
                                if (list != null) {
                                    ctx.deliverResult(callback, clause, list);
                                    // Only a successfully parsed list is cached, so a failed reply
                                    // is never stored and the next request tries the API again.
                                    ProviderCacheManager.cacheObject(CACHE_SETTINGS_FAQ, list);
                                    return 0;
                                }
                                clause.setError(-2, "invalid api data");
                            }
                            ctx.deliverError(callback, clause);
                            return 0;
                        }
                    });
                    return true;

                }
            };
        }
        if (condition.test(DKV_TYPE_USERCENTER_MENU)){
            op = new XulDataOperation() {
                @Override
                public boolean exec(XulDataCallback callback) throws XulDataException {
                    final XulDataService.Clause clause = clauseInfo.getClause();
                    XulDataNode cachedObject = (XulDataNode) ProviderCacheManager.getCachedObject(CACHE_USERCENTER_PAGE_MENU);
                    ctx.deliverResult(callback, clause, cachedObject);
                    return true;

                }
            };
        }
        if (condition.test(DKV_TYPE_SEARCHPAGE_SEARCH_RANGE)){
            op = new XulDataOperation() {
                @Override
                public boolean exec(XulDataCallback callback) throws XulDataException {
                    final XulDataService.Clause clause = clauseInfo.getClause();
                    XulDataNode cachedObject = (XulDataNode) ProviderCacheManager.getCachedObject(CACHE_SEARCH_RANGE);
                    ctx.deliverResult(callback, clause, cachedObject);
                    return true;
                }
            };
        }
        // Null when the type matched none of the tested values.
        return op;
    }

    /**
     * Flattens a two-level reply: each child of the root is a category, and each category's
     * children are entries with question and answer child values. Every entry where both texts are
     * non-empty becomes an item, kept in document order, whose title attribute is the question and
     * whose value is the answer. Example: categories holding 3 and 2 entries, one of them missing
     * its answer, give a list of 4 items. Any exception is logged and returns null, which the
     * caller reports as invalid api data.
     */
    private static XulDataNode createFaqList(InputStream data) {
        XulDataNode list = null;
        try {
            XulDataNode document = XulDataNode.build(data);

            list = XulDataNode.obtainDataNode("list");


            // Categories are not kept as nodes; only their entries are, so an empty category
            // leaves nothing in the list.
            for (XulDataNode category = document.getFirstChild(); category != null; category = category.getNext()) {

                for (XulDataNode question = category.getFirstChild(); question != null; question = question.getNext()) {
                    String q = question.getChildNodeValue("question");
                    String a = question.getChildNodeValue("answer");

                    if (!TextUtils.isEmpty(q) && !TextUtils.isEmpty(a)) {
                        XulDataNode item = list.appendChild("item");
                        item.setAttribute("title", q);
                        item.setValue(a);
                    }
                }
            }
        } catch (Exception e) {
            XulLog.e(TAG, e);
            return null;
        }
        return list;
    }
}
