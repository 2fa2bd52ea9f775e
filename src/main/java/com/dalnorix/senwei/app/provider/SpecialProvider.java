/*
 * Supplies data for a special, identified by the DK_SPECIAL_ID condition. A query clause with
 * action DKV_ACT_SPECIAL_ONLINE makes one request to api n24_a_4 and delivers the parsed reply
 * unchanged. A pull clause with action DKV_ACT_SPECIAL_ITEM_LIST gets a paged HTTP collection over
 * api n24_a_2. That collection rewrites each page into item nodes through getListData and stops
 * when a page comes back short.
 */
package com.dalnorix.senwei.app.provider;

import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulUtils;
import com.dalnorix.xulapp.http.XulHttpRequest;
import com.dalnorix.xulapp.http.XulHttpResponse;
import com.dalnorix.xulapp.http.XulHttpStack;
import com.dalnorix.xulapp.model.XulClauseInfo;
import com.dalnorix.xulapp.model.XulDataCallback;
import com.dalnorix.xulapp.model.XulDataException;
import com.dalnorix.xulapp.model.XulDataOperation;
import com.dalnorix.xulapp.model.XulDataService;
import com.dalnorix.xulapp.model.XulDataServiceContext;
import com.dalnorix.xulapp.model.XulPullDataCollection;
import com.dalnorix.xulapp.model.utils.XulHttpPullDataCollection;
import com.dalnorix.xulapp.model.utils.XulPullCollectionException;
import com.dalnorix.xulapp.utils.XulLog;

import java.io.InputStream;

public class SpecialProvider extends TestProvider {
	public static final String TARGET_NAME = DP_SPECIAL;

	public static void register(){
		XulDataService.registerDataProvider(TARGET_NAME, 1, new SpecialProvider());
	}

	@Override
	public XulDataOperation execQueryClause(XulDataServiceContext ctx, XulClauseInfo clauseInfo) throws XulDataException {
		XulClauseInfo.Conditions action = clauseInfo.getCondition(DK_ACTION);
		XulClauseInfo.Conditions specialId= clauseInfo.getCondition(DK_SPECIAL_ID);
		// Both conditions are checked before the action is looked at. A clause missing either one
		// fails with XulDataException, even if the superclass could have handled its action.
		if (action == null){
			throw new XulDataException("action is required");
		}
		if (specialId == null){
			throw new XulDataException("speical id is required");
		}
		if (action.test(DKV_ACT_SPECIAL_ONLINE)){
			return getSpecialOnline(ctx, clauseInfo, specialId.getValue());
		}
		return super.execQueryClause(ctx, clauseInfo);

	}

	@Override
	public XulDataOperation execPullClause(XulDataServiceContext ctx, XulClauseInfo clauseInfo) throws XulDataException {
		XulClauseInfo.Conditions action = clauseInfo.getCondition(DK_ACTION);
		XulClauseInfo.Conditions specialId= clauseInfo.getCondition(DK_SPECIAL_ID);
		if (action == null){
			throw new XulDataException("action is required");
		}
		if (specialId == null){
			throw new XulDataException("speical id is required");
		}
		if (action.test(DKV_ACT_SPECIAL_ITEM_LIST)){
			return getSpecialItemList(ctx, clauseInfo, specialId.getValue());
		}
		return super.execPullClause(ctx, clauseInfo);
	}

	private XulDataOperation getSpecialItemList(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo, final String specialId){

		// The collection runs the paging itself. For each page it calls createHttpTask with the
		// current page index and size, then calls buildResult with that page's response body.
		final XulPullDataCollection pullDataCollection = new XulHttpPullDataCollection(ctx, clauseInfo, 0, 300) {
			@Override
			protected XulDataNode buildResult(final InputStream data) throws XulPullCollectionException {
				XulDataNode result = XulDataNode.obtainDataNode("special_list");



				// Example: with a page size of 20, a page of 13 items ends the pull. A page of
				// exactly 20 does not, so one more, empty page is fetched before pulling stops.
				int totalSubItem = getListData(result, data);
				// stop pulling once a page returns fewer items than the page size
				if (totalSubItem < _curPageSize) {
					finishPullData();
				}

				return result;
			}

			@Override
			protected XulHttpStack.XulHttpTask createHttpTask(int curPageIdx, int curPageSize) {
				// Each page request sends the special id along with the page index and size chosen
				// by the collection.
				return createApiHttpTask(ctx, "n24_a_2")
						.addQuery("nns_special_id", specialId)
						.addQuery("nns_page_index", curPageIdx)
						.addQuery("nns_page_size", curPageSize)
						;
			}
		};
		return pullDataCollection;
	}

	/**
	 * Appends one item for each child of the parsed root. Each item copies name, video_id,
	 * video_type and view_type from the child's attributes, gets an id built from video id and
	 * type, and gets the child's posters node. The return value is the item count, because result
	 * is a new node for each page.
	 */
	private int getListData(XulDataNode result, InputStream serverData) throws XulPullCollectionException {
		try{
			XulDataNode data = XulDataNode.build(serverData);
			// A null document adds no items, so the page counts as 0 items and pulling ends.
			if(data != null){
				for(XulDataNode n=data.getFirstChild(); n!=null; n=n.getNext()){
					XulDataNode item = result.appendChild("item");
					String videoType = n.getAttributeValue("video_type");
					String videoId = n.getAttributeValue("video_id");
					item.appendChild("name", n.getAttributeValue("name"));
					item.appendChild("video_id", videoId);
					item.appendChild("video_type", videoType);
					item.appendChild("view_type", n.getAttributeValue("view_type"));
					String mediaId = DataModelUtils.buildMediaId(videoId, videoType);
					item.appendChild("id", mediaId);
					item.appendChild(DataModelUtils.getPostersNode(n));

				}
			}
			result.setAttribute("size", result.size());
		} catch (Exception e) {
			XulLog.e(TAG, e);
			// Any parse or conversion failure is logged and rethrown as the collection's exception
			// type, with a numeric code parsed from the string constant.
			throw new XulPullCollectionException(XulUtils.tryParseInt("101301003"), "Get list data failed!");
		}
		return result.size();
	}

	private XulDataOperation getSpecialOnline(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo, final String specialId){

		XulDataOperation dataOperation = new XulDataOperation() {
			@Override
			public boolean exec(final XulDataCallback callback) throws XulDataException {
				final XulDataService.Clause clause = clauseInfo.getClause();
				// exec returns true as soon as the request is queued; the callback is answered
				// later from onResult.
				createApiHttpTask(ctx, "n24_a_4").addQuery("nns_special_id", specialId).get(new XulHttpStack.XulHttpResponseHandler() {
					@Override
					public int onResult(XulHttpStack.XulHttpTask task, XulHttpRequest request, XulHttpResponse response) {


						// The response code is not checked. If parsing throws, the callback gets a
						// null result.
						try {
							XulDataNode serverData = XulDataNode.build(response.data);
							ctx.deliverResult(callback, clause, serverData);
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
