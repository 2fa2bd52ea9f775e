/*
 * Registers a data provider that reads, adds, deletes and syncs a user's media lists (favorites,
 * play history and follows) through HTTP API tasks built by TestProvider.createApiHttpTask. Each
 * exec*Clause method checks the clause conditions and picks a helper by the DK_TYPE condition. The
 * helper returns a XulDataOperation that does no network work until its exec is called. exec sends
 * one request, and its response handler either parses the body into a XulDataNode for
 * deliverResult, or sets -1 and a message on the clause and calls deliverError. No state is kept
 * between operations: every value a request needs is captured when the operation is built.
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

/**
 * Provider for DP_MEDIA_COLLECT clauses; all endpoint creation and the shared constants come from
 * TestProvider.
 */
public class MediaCollectProvider extends TestProvider
{
    /**
     * Key under which register() places this provider with XulDataService, so clauses aimed at
     * DP_MEDIA_COLLECT are routed here.
     */
    public static final String TARGET_NAME = DP_MEDIA_COLLECT;

	public static void register()
	{
        // Only one instance is created, and it is shared by every clause it serves; that works
        // because the provider has no instance fields to change. The second argument, 15, is
        // passed to the data service unchanged.
        XulDataService.registerDataProvider(TARGET_NAME, 15, new MediaCollectProvider());
	}

    /**
     * Builds the operation that uploads guest play history taken from the "syncData" condition;
     * execQueryClause reaches it only when the action condition matches DKV_ACT_SYNC_RECORD and
     * the type is history.
     */
    private XulDataOperation doSyncGuestHistory(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo) {
        return new XulDataOperation() {
            @Override
            public boolean exec(final XulDataCallback callback) throws XulDataException {
                // The value is sent as given, without parsing, so the sync data must already be in
                // the form the server expects.
                String jsonData = clauseInfo.getConditionValue("syncData");
                final XulDataService.Clause clause = clauseInfo.getClause();
                final XulHttpStack.XulHttpTask task = TestProvider.createApiHttpTask(ctx, "n40_a_11");

                // Unlike the other operations, the sync data travels as a form field in a POST
                // body rather than as a query parameter.
                task.addForm("nns_sync_data", jsonData);
                task.post(new XulHttpStack.XulHttpResponseHandler() {
                    @Override
                    public int onResult(XulHttpStack.XulHttpTask task, XulHttpRequest request, XulHttpResponse response) {
                        // The handler does not read the response and hands the caller no data
                        // node, so the caller learns only that the request finished.
                        ctx.deliverResult(callback, clause, null);
                        return 0;
                    }
                });
                // Returns true right after posting; the callback is reached only through onResult.
                return true;
            }
        };
    }

    /**
     * Same flow as doSyncGuestHistory but for favorites, using a different API name; the
     * "syncData" condition goes into the same "nns_sync_data" form field.
     */
    private XulDataOperation doSyncGuestFavorites(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo) {
        return new XulDataOperation() {
            @Override
            public boolean exec(final XulDataCallback callback) throws XulDataException {
                String jsonData = clauseInfo.getConditionValue("syncData");
                final XulDataService.Clause clause = clauseInfo.getClause();
                final XulHttpStack.XulHttpTask task = TestProvider.createApiHttpTask(ctx, "n40_a_10");

                task.addForm("nns_sync_data", jsonData);
                task.post(new XulHttpStack.XulHttpResponseHandler() {
                    @Override
                    public int onResult(XulHttpStack.XulHttpTask task, XulHttpRequest request, XulHttpResponse response) {
                        ctx.deliverResult(callback, clause, null);
                        return 0;
                    }
                });
                return true;
            }
        };
    }

	/**
	 * Checks the fields every insert needs before looking at the type, so a clause of any type,
	 * including one handled by the superclass, fails without a type, media id, category id or
	 * media name. Favorites and history also read an optional platform type and optional cp
	 * fields; follows uses only the ids and the name.
	 */
	@Override
	public XulDataOperation execInsertClause(XulDataServiceContext ctx, XulClauseInfo clauseInfo) throws XulDataException {
		XulClauseInfo.Conditions condition = clauseInfo.getCondition(DK_TYPE);
		if (condition == null) {
			throw new XulDataException("type is required");
		}
        XulClauseInfo.Conditions condition1 = clauseInfo.getCondition(DK_MEDIA_ID);
        if (condition1 == null) {
            throw new XulDataException("mediaId is required");
        }
        XulClauseInfo.Conditions condition2 = clauseInfo.getCondition(DK_CATEGORY_ID);
        if (condition2 == null) {
            throw new XulDataException("categoryId is required");
        }

        // The name is read as a condition value, not a Conditions object, so only a missing value
        // fails; an empty string passes this check.
        String name = clauseInfo.getConditionValue(DK_MEDIA_NAME);
        if (name == null) {
            throw new XulDataException("media-name is required");
        }

        // Both optional: extension_field is forwarded only when cp_id is non-empty (see addCollect
        // and addPlaylist), so an extension_field sent without a cp_id is dropped.
        String cpId = clauseInfo.getConditionValue("cp_id");
        String cpData = clauseInfo.getConditionValue("extension_field");

        // Parsing takes place before the type dispatch, so these values are built even when the
        // clause ends up at super.execInsertClause; the resulting objects supply videoId,
        // videoTypeId(), subIndex, assetId and categoryId to the requests.
        DataModelUtils.MediaId mediaId = DataModelUtils.parseMediaId(condition1.getValue());
        DataModelUtils.CategoryId categoryId = DataModelUtils.parseCategoryId(condition2.getValue());
        XulLog.i(TAG,"insert clause : categoryIdObj==>"+categoryId+", mediaIdObj==>"+mediaId+", categoryId.getValue()=" + condition2.getValue());
        // Favorites branch: a missing or empty platform type becomes "0", because
        // String.valueOf(0) yields "0".
        if (condition.test(DKV_TYPE_FAVORITES)) {
            String platformType = clauseInfo.getConditionValue(DK_PLATFORM_TYPE);
            if (TextUtils.isEmpty(platformType)) {
                platformType = String.valueOf(0);
            }
            return addCollect(ctx, clauseInfo, mediaId, categoryId, name, cpId, cpData, platformType);
        } else if (condition.test(DKV_TYPE_HISTORY)) {
            // History needs a break point array of exactly four strings; null or any other length,
            // say three, throws before a request is built. addPlaylist reads elements 1 to 3.
            String[] breakPointInfo = clauseInfo.getDataItemStrings(DK_BREAK_POINT);
            if (breakPointInfo == null || breakPointInfo.length != 4) {
                throw new XulDataException("break point is required");
            }
            String platformType = clauseInfo.getConditionValue(DK_PLATFORM_TYPE);
            // Same "0" default as in the favorites branch, applied separately so each branch reads
            // the condition itself.
            if (TextUtils.isEmpty(platformType)) {
                platformType = String.valueOf(0);
            }
            return addPlaylist(ctx, clauseInfo, mediaId, categoryId, name, breakPointInfo, cpId, cpData, platformType);
        } else if (condition.test(DKV_TYPE_FOLLOWS)) {
            // Follows insert sends no platform type or cp fields, so those conditions are ignored
            // for this type.
            return addCatch(ctx, clauseInfo, mediaId, categoryId, name);
        }
        // Any other type value falls through to the superclass, after this method's own checks
        // have already passed.
        return super.execInsertClause(ctx, clauseInfo);
	}

	/**
	 * A sync action takes precedence for favorites and history. With the action set to the sync
	 * value and the type set to follows, the sync branch matches nothing and control falls through
	 * to queryCatch; without the action, each type maps to its list query.
	 */
	@Override
	public XulDataOperation execQueryClause(XulDataServiceContext ctx, XulClauseInfo clauseInfo) throws XulDataException {
		XulClauseInfo.Conditions condition = clauseInfo.getCondition(DK_TYPE);
		if (condition == null) {
			throw new XulDataException("type is required");
		}

        XulClauseInfo.Conditions condition1 = clauseInfo.getCondition(DK_ACTION);
        // A missing action condition or one with another value skips sync entirely and leads to an
        // ordinary list query.
        if (condition1 != null && condition1.test(DKV_ACT_SYNC_RECORD)) {
            if (condition == null) {
                throw new XulDataException("type is required");
            }
            if (condition.test(DKV_TYPE_FAVORITES)) {
                return doSyncGuestFavorites(ctx, clauseInfo);
            } else if (condition.test(DKV_TYPE_HISTORY)) {
                return doSyncGuestHistory(ctx, clauseInfo);
            }
        }

		// None of the three list queries read any clause condition beyond the type; each request
		// carries only what createApiHttpTask adds.
		if (condition.test(DKV_TYPE_FAVORITES)) {
			return queryCollect(ctx, clauseInfo);
		} else if (condition.test(DKV_TYPE_HISTORY)) {
			return queryPlaylist(ctx, clauseInfo);
		} else if (condition.test(DKV_TYPE_FOLLOWS)) {
			return queryCatch(ctx, clauseInfo);
		} else {
			return super.execQueryClause(ctx, clauseInfo);
		}
	}

	/**
	 * Deletes need a type and a collect id; the same id string is forwarded under a different
	 * query parameter for each type, so the caller must supply the id that belongs to the chosen
	 * list.
	 */
	@Override
	public XulDataOperation execDeleteClause(XulDataServiceContext ctx, XulClauseInfo clauseInfo) throws XulDataException {
		XulClauseInfo.Conditions condition = clauseInfo.getCondition(DK_TYPE);
		if (condition == null) {
			throw new XulDataException("type is required");
		}
		XulClauseInfo.Conditions condition1 = clauseInfo.getCondition(DK_COLLECT_ID);
		if (condition1 == null) {
			throw new XulDataException("collectId is required");
		}
        // Taken as the raw condition value with no parsing; an empty string is forwarded as it is.
        String collectIdString = condition1.getValue();
        if (condition.test(DKV_TYPE_FAVORITES)) {
            return deleteCollect(ctx, clauseInfo, collectIdString);
        } else if (condition.test(DKV_TYPE_HISTORY)) {
            return deletePlaylist(ctx, clauseInfo, collectIdString);
        } else if (condition.test(DKV_TYPE_FOLLOWS)) {
            return deleteCatch(ctx, clauseInfo, collectIdString);
        }
        return super.execDeleteClause(ctx, clauseInfo);
	}

    /**
     * Builds the favorites delete operation; the id is captured at build time and sent as
     * "nns_collect_id".
     */
    private XulDataOperation deleteCollect(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo, final String collectId) {
        XulDataOperation dataOperation = new XulDataOperation() {
            @Override
            public boolean exec(final XulDataCallback callback) throws XulDataException {
                final XulDataService.Clause clause = clauseInfo.getClause();
                // Issued as a GET with the id in the query string; the same pattern is repeated in
                // the other delete and query helpers.
                TestProvider.createApiHttpTask(ctx, "n40_a_3")
                        .addQuery("nns_collect_id", collectId)
                        .get(new XulHttpStack.XulHttpResponseHandler() {
                            @Override
                            public int onResult(XulHttpStack.XulHttpTask task, XulHttpRequest request, XulHttpResponse response) {
                                // The try covers both parsing and deliverResult, so an exception
                                // thrown by either sends the clause down the error path.
                                try {
                                    XulDataNode serverData = XulDataNode.build(response.data);
                                    ctx.deliverResult(callback, clause, serverData);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    // The error code is always -1 and the message names the API
                                    // that was called, which is the only way to tell which request
                                    // failed.
                                    clause.setError(-1, "n40_a_3 failed");
                                    ctx.deliverError(callback, clause);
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
     * History delete: same flow as deleteCollect, with the id sent as "nns_playlist_id".
     */
    private XulDataOperation deletePlaylist(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo, final String playlistId) {
        XulDataOperation dataOperation = new XulDataOperation() {
            @Override
            public boolean exec(final XulDataCallback callback) throws XulDataException {
                final XulDataService.Clause clause = clauseInfo.getClause();
                TestProvider.createApiHttpTask(ctx, "n40_a_6")
                        .addQuery("nns_playlist_id", playlistId)
                        .get(new XulHttpStack.XulHttpResponseHandler() {
                            @Override
                            public int onResult(XulHttpStack.XulHttpTask task, XulHttpRequest request, XulHttpResponse response) {
                                try {
                                    XulDataNode serverData = XulDataNode.build(response.data);
                                    ctx.deliverResult(callback, clause, serverData);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    clause.setError(-1, "n40_a_6 failed");
                                    ctx.deliverError(callback, clause);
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
     * Follows delete: same flow as deleteCollect, with the id sent as "nns_catch_id".
     */
    private XulDataOperation deleteCatch(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo, final String catchId) {
        XulDataOperation dataOperation = new XulDataOperation() {
            @Override
            public boolean exec(final XulDataCallback callback) throws XulDataException {
                final XulDataService.Clause clause = clauseInfo.getClause();
                TestProvider.createApiHttpTask(ctx, "n40_a_9")
                        .addQuery("nns_catch_id", catchId)
                        .get(new XulHttpStack.XulHttpResponseHandler() {
                            @Override
                            public int onResult(XulHttpStack.XulHttpTask task, XulHttpRequest request, XulHttpResponse response) {
                                try {
                                    XulDataNode serverData = XulDataNode.build(response.data);
                                    ctx.deliverResult(callback, clause, serverData);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    clause.setError(-1, "n40_a_9 failed");
                                    ctx.deliverError(callback, clause);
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
     * Favorites list query; the clause is fetched inside exec, so the operation reads it when it
     * runs rather than when it is built.
     */
    private XulDataOperation queryCollect(final XulDataServiceContext ctx,final XulClauseInfo clauseInfo) {
        XulDataOperation dataOperation = new XulDataOperation() {
            @Override
            public boolean exec(final XulDataCallback callback) throws XulDataException {
                final XulDataService.Clause clause = clauseInfo.getClause();
                // No query parameters are added here; whatever selects the user or session must
                // come from createApiHttpTask.
                TestProvider.createApiHttpTask(ctx, "n40_a_1")
                        .get(new XulHttpStack.XulHttpResponseHandler() {
                            @Override
                            public int onResult(XulHttpStack.XulHttpTask task, XulHttpRequest request, XulHttpResponse response) {
                                try {
                                    XulDataNode serverData = XulDataNode.build(response.data);
                                    ctx.deliverResult(callback, clause, serverData);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    clause.setError(-1, "n40_a_1 failed");
                                    ctx.deliverError(callback, clause);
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
     * History list query; same handler shape as queryCollect, with its own API name in the error
     * message.
     */
    private XulDataOperation queryPlaylist(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo) {
        XulDataOperation dataOperation = new XulDataOperation() {
            @Override
            public boolean exec(final XulDataCallback callback) throws XulDataException {
                final XulDataService.Clause clause = clauseInfo.getClause();
                TestProvider.createApiHttpTask(ctx, "n40_a_4")
                        .get(new XulHttpStack.XulHttpResponseHandler() {
                            @Override
                            public int onResult(XulHttpStack.XulHttpTask task, XulHttpRequest request, XulHttpResponse response) {
                                try {
                                    XulDataNode serverData = XulDataNode.build(response.data);
                                    ctx.deliverResult(callback, clause, serverData);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    clause.setError(-1, "n40_a_4 failed");
                                    ctx.deliverError(callback, clause);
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
     * Follows list query; same handler shape as queryCollect.
     */
    private XulDataOperation queryCatch(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo) {
        XulDataOperation dataOperation = new XulDataOperation() {
            @Override
            public boolean exec(final XulDataCallback callback) throws XulDataException {
                final XulDataService.Clause clause = clauseInfo.getClause();
                TestProvider.createApiHttpTask(ctx, "n40_a_7")
                        .get(new XulHttpStack.XulHttpResponseHandler() {
                            @Override
                            public int onResult(XulHttpStack.XulHttpTask task, XulHttpRequest request, XulHttpResponse response) {
                                try {
                                    XulDataNode serverData = XulDataNode.build(response.data);
                                    ctx.deliverResult(callback, clause, serverData);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    clause.setError(-1, "n40_a_7 failed");
                                    ctx.deliverError(callback, clause);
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
     * Builds the favorites insert; all values are validated and defaulted in execInsertClause
     * before they are captured here.
     */
    private XulDataOperation addCollect(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo, final DataModelUtils.MediaId mediaId, final DataModelUtils.CategoryId categoryId, final String name, final String cpId, final String cpData, final String platformType) {
        XulDataOperation dataOperation = new XulDataOperation() {
            @Override
            public boolean exec(final XulDataCallback callback) throws XulDataException {
                //2：添加收藏
                final XulDataService.Clause clause = clauseInfo.getClause();
                // The media identity is split across three parameters (video id, type id, sub
                // index) and the category identity across two (asset id, category id), taken from
                // the parsed id objects.
                XulHttpStack.XulHttpTask httpTask =  TestProvider.createApiHttpTask(ctx, "n40_a_2")
                        .addQuery("nns_video_id", mediaId.videoId)
                        .addQuery("nns_video_type", mediaId.videoTypeId())
                        .addQuery("nns_video_index", mediaId.subIndex)
                        .addQuery("nns_media_asset_id", categoryId.assetId)
                        .addQuery("nns_category_id", categoryId.categoryId)
                        .addQuery("nns_platform_type", platformType)
                        .addQuery("nns_video_name", name);
                // The cp fields go in as a pair: extension_field is sent, possibly null, only when
                // cp_id is non-empty.
                if(!TextUtils.isEmpty(cpId)){
                    httpTask.addQuery("nns_cp_id", cpId);
                    httpTask.addQuery("nns_extension_field", cpData);
                }
                httpTask.get(new XulHttpStack.XulHttpResponseHandler() {
                    @Override
                    public int onResult(XulHttpStack.XulHttpTask task, XulHttpRequest request, XulHttpResponse response) {
                        try {
                            XulDataNode serverData = XulDataNode.build(response.data);
                            ctx.deliverResult(callback, clause, serverData);

                        } catch (Exception e) {
                            e.printStackTrace();
                            clause.setError(-1, "n40_a_2 failed");
                            ctx.deliverError(callback, clause);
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
     * Builds the history insert; breakPointInfo is already checked to hold four elements, so
     * indices 1 to 3 are safe to read.
     */
    private XulDataOperation addPlaylist(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo, final DataModelUtils.MediaId mediaId, final DataModelUtils.CategoryId categoryId, final String name, final String[] breakPointInfo, final String cpId, final String cpData, final String platformType) {
        // Concatenating the array prints its default Object.toString form, not its elements.
        XulLog.d(TAG, "addPlaylist---"+mediaId + "-" + categoryId+ "-" +breakPointInfo);
        XulDataOperation dataOperation = new XulDataOperation() {
            @Override
            public boolean exec(final XulDataCallback callback) throws XulDataException {
                //5:添加播放记录
                final XulDataService.Clause clause = clauseInfo.getClause();
                // Break point mapping: element 3 becomes "nns_quality", element 1
                // "nns_played_time_len" and element 2 "nns_time_len". A caller that reorders the
                // array sends these values under the wrong names.
                XulHttpStack.XulHttpTask httpTask = TestProvider.createApiHttpTask(ctx, "n40_a_5")
                        .addQuery("nns_video_id", mediaId.videoId)
                        .addQuery("nns_video_type", mediaId.videoTypeId())
                        .addQuery("nns_video_index", mediaId.subIndex)
                        .addQuery("nns_media_asset_id", categoryId.assetId)
                        .addQuery("nns_category_id", categoryId.categoryId)
                        .addQuery("nns_quality", breakPointInfo[3])
                        .addQuery("nns_played_time_len", breakPointInfo[1])
                        .addQuery("nns_time_len",breakPointInfo[2])
                        .addQuery("nns_platform_type", platformType)
                        .addQuery("nns_video_name", name);
                if(!TextUtils.isEmpty(cpId)){
                    httpTask.addQuery("nns_cp_id", cpId);
                    httpTask.addQuery("nns_extension_field", cpData);
                }

                httpTask.get(new XulHttpStack.XulHttpResponseHandler() {
                    @Override
                    public int onResult(XulHttpStack.XulHttpTask task, XulHttpRequest request, XulHttpResponse response) {
                        // Only this handler checks for a null body before parsing; a null body
                        // takes the same -1 error path as a parse failure, so the message is the
                        // same in both cases.
                        if (response.data == null) {
                            clause.setError(-1, "n40_a_5 failed");
                            ctx.deliverError(callback, clause);
                        }else {
                            try {
                                XulDataNode serverData = XulDataNode.build(response.data);
                                ctx.deliverResult(callback, clause, serverData);
                            } catch (Exception e) {
                                e.printStackTrace();
                                clause.setError(-1, "n40_a_5 failed");
                                ctx.deliverError(callback, clause);
                            }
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
     * Builds the follows insert, which carries the same media and category parameters and name as
     * favorites but no platform type or cp fields.
     */
    private XulDataOperation addCatch(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo, final DataModelUtils.MediaId mediaId, final DataModelUtils.CategoryId categoryId, final String name) {
        XulDataOperation dataOperation = new XulDataOperation() {
            @Override
            public boolean exec(final XulDataCallback callback) throws XulDataException {
                //8：添加追剧
                final XulDataService.Clause clause = clauseInfo.getClause();
                // Parameters are chained straight into get() because nothing here is optional.
                TestProvider.createApiHttpTask(ctx, "n40_a_8")
                        .addQuery("nns_video_id", mediaId.videoId)
                        .addQuery("nns_video_type", mediaId.videoTypeId())
                        .addQuery("nns_video_index", mediaId.subIndex)
                        .addQuery("nns_media_asset_id", categoryId.assetId)
                        .addQuery("nns_category_id", categoryId.categoryId)
                        .addQuery("nns_video_name", name)
                        .get(new XulHttpStack.XulHttpResponseHandler() {
                            @Override
                            public int onResult(XulHttpStack.XulHttpTask task, XulHttpRequest request, XulHttpResponse response) {
                                try {
                                    XulDataNode serverData = XulDataNode.build(response.data);
                                    ctx.deliverResult(callback, clause, serverData);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    clause.setError(-1, "n40_a_8 failed");
                                    ctx.deliverError(callback, clause);
                                }

                                return 0;
                            }
                        });
                // As in every helper, true only signals that the request was started; success or
                // failure reaches the callback from onResult.
                return true;
            }
        };
        return dataOperation;
    }

}
