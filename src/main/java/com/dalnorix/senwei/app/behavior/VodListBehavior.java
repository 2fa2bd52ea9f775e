/*
 * Runs a video-on-demand list page: at start-up it reads the page parameters, sizes screens and
 * scroll steps by content type, and requests the category tags (bound to "asset_info") and the
 * filter label rows (bound to "bind_label"). A click on a category tag or a filter label resets
 * the paging state, clears the poster list and requests page 0 either by category or by bind
 * labels, and mCurrentRequestType records which of the two request routines later pages use. The
 * first result of each request chain fills the massive area with one placeholder per poster in
 * page_ctrl's total, and every page after that overwrites placeholders in order through
 * mPosterIdx. Poster focus and left/right keys on the scroll bar move the seek bar and the slider
 * one screen at a time and request the next page. mIsRequestingVideoList and
 * _videoListSyncPullData keep one request in flight and make callbacks from superseded requests
 * return early.
 */
package com.dalnorix.senwei.app.behavior;

import android.graphics.Paint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;

import com.dalnorix.senwei.app.App;
import com.dalnorix.senwei.app.UiManager;
import com.dalnorix.senwei.app.provider.DataModelUtils;
import com.dalnorix.senwei.app.provider.TestProvider;
import com.dalnorix.senwei.app.render.VodListPageSeekBarRender;
import com.dalnorix.xul.Render.XulViewRender;
import com.dalnorix.xul.Utils.XulArrayList;
import com.dalnorix.xul.Wrapper.XulMassiveAreaWrapper;
import com.dalnorix.xul.Wrapper.XulSliderAreaWrapper;
import com.dalnorix.xul.XulArea;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulRenderContext;
import com.dalnorix.xul.XulUtils;
import com.dalnorix.xul.XulView;
import com.dalnorix.xulapp.XulPresenter;
import com.dalnorix.xulapp.behavior.XulBehaviorManager;
import com.dalnorix.xulapp.behavior.XulUiBehavior;
import com.dalnorix.xulapp.model.XulDataCallback;
import com.dalnorix.xulapp.model.XulDataService;
import com.dalnorix.xulapp.model.XulPullDataCollection;
import com.dalnorix.xulapp.utils.XulLog;
import com.dalnorix.xulapp.utils.XulResPrefetchManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

/**
 * Created through the factory that register() installs under TAG, the simple class name.
 */
public class VodListBehavior extends BaseBehavior {
	private static final String TAG = VodListBehavior.class.getSimpleName();

	/**
	 * Raw "categoryId" parameter; appOnStartUp rewrites it with a filled-in category id, and it is
	 * the DK_CAT value for the info, bind-label and filtered list queries.
	 */
	private String mInputCategoryIdJsonString = "";
	private String mInputCategoryId = "";
	private String mMediaAssetId = "";
	private String mCategoryName = "";
	/**
	 * Category sent by requestVideoListData; a tag click carrying this same id is ignored, and
	 * resetVideoListRequestParams sets it back to "".
	 */
	private String mSelectedCategory = "";
	private XulView mVideoListMassiveArea = null;
	private XulMassiveAreaWrapper mVideoListMassiveWrapper = null;
	private XulView mVideoListSliderArea = null;
	private XulSliderAreaWrapper mVideoListAreaWrapper = null;
	private XulView mTotalNumberLabel = null;
	private XulView mPageTitleLabel = null;
	private XulView mSearchTextLabel = null;
	private XulView mFilterTextLabel = null;
	private XulView mPosterNoDataTipLabel = null;
	private XulView mAllSubSortTagLayer = null;
	private XulView mAllSubSortTag = null;
	private String mAllCategoryId = "";
	/**
	 * Total page count from page_ctrl; 0 means unknown, and then requests are not limited by page.
	 */
	private int mTotalPageNumber = 0;
	/**
	 * Index of the next page to request, starting at 0 and advanced right after each pull is
	 * issued.
	 */
	int mCurrentPageIndex = 0;
	/**
	 * Latest list pull; callbacks compare their own operation against it and return early when a
	 * newer request has replaced it.
	 */
	private XulPullDataCollection _videoListSyncPullData = null;
	private XulUiBehavior.XulCancelable _videoListSyncOp = null;
	/**
	 * 1-based index of the next poster slot to fill; it keeps counting across pages, so page 2
	 * continues where page 1 ended.
	 */
	private int mPosterIdx = 1;
	private String mFilterConditions = "";
	/**
	 * Selected label per filter row, keyed by the row digit (first character of pos); row "1"
	 * holds the sort choice, and the TreeMap walks rows in ascending order.
	 */
	private TreeMap<String, BindLabel> mRowColumnLabelDataMap = new TreeMap<>();
	/**
	 * Screen number to the 0-based index of the first poster on that screen, both as strings,
	 * filled by preloadPagePosters.
	 */
	private TreeMap<String, String> mScreenIndexPosterIndexMap = new TreeMap<>();
	private VodListPageSeekBarRender mVodListScrollBarRender = null;
	private XulView mScrollBarView = null;
	private int mCurrentScreen = 1;
	private int mPreviousScreen = 1;
	/**
	 * Seek bar distance for one screen: (max - min) / mTotalScreens, set in updatePageParams.
	 */
	private float mScrollXDelta = 0f;
	/**
	 * Seek bar position last passed to setSeekBarPos, kept between min and max scroll range.
	 */
	private float mCurrentScrollRange = 0f;
	/**
	 * Slider scroll position in pixels, a whole number of screens times mPosterScrollDelta,
	 * clamped to the slider's scroll range.
	 */
	private int mSliderScrollPos = 0;
	private String mPageType = "";
	private int mCurrentPostersPerScreen = 6;
	private String mTotalPage = "0";
	private String mCurrentPage = "0";
	private String mTotalPoster = "0";
	/**
	 * Row digit of the last filter row, from the "lastLine" attribute or "1" by default; key down
	 * is blocked on this row.
	 */
	private String mLastFilterLine = "";
	/**
	 * Number of poster screens, rounded up: for example 14 posters at 6 per screen gives 3.
	 */
	private int mTotalScreens = 0;
	/**
	 * Slider pixels per screen, set in appOnStartUp from poster width, margin and count and scaled
	 * by mXScalar.
	 */
	private float mPosterScrollDelta = 0f;
	private float mXScalar = 0f;
	private int mLastScreenIndex = 0;
	/**
	 * True once placeholder items exist for every poster; until then results are not written into
	 * the massive area.
	 */
	private boolean mAlreadyPreloaded = false;
	/**
	 * True while a list request is in flight, so focus events and key presses do not issue a
	 * second request.
	 */
	private boolean mIsRequestingVideoList = false;
	/**
	 * Sort id last sent with a bind-label request; it starts as "click", matching the default kept
	 * for filter row 1.
	 */
	private String mSortType = "click";
	private String mCurrentRequestType = "";
	private XulView mFilterButton = null;
	private XulView mPageBackGroundImage = null;

	/**
	 * Poster widths and margins are in design pixels and are multiplied by the render context's X
	 * scalar before use.
	 */
	private static final int MOVIE_POSTER_MARGIN = 22;
	private static final int MOVIE_POSTER_WIDTH = 312;
	private static final int TV_SERIES_POSTER_MARGIN = 20;
	private static final int TV_SERIES_POSTER_WIDTH = 288;
	private static final int MUSIC_POSTER_MARGIN = 4;
	private static final int MUSIC_POSTER_WIDTH = 4;
	private static final int MAX_MOVIE_POSTER_NUMBER_PER_SCREEN = 6;
	private static final int MAX_TV_SERIES_POSTER_NUMBER_PER_SCREEN = 12;
	private static final int MAX_MUSIC_POSTER_NUMBER_PER_SCREEN = 4;

	/**
	 * Page size sent with every list request.
	 */
	private static final int MAX_REQUEST_ITEMS_PER_PAGE = 16;
	private static final int MAX_DISPLAY_ITEMS_PER_PAGE = 30;

	/**
	 * The two values of mCurrentRequestType, which requestNextPageListData uses to choose the
	 * routine for later pages.
	 */
	private static final String REQUEST_TYPE_BY_CATEGORY = "requestByCategory";
	private static final String REQUEST_TYPE_BY_FILTER = "requestByFilterConditions";

	/**
	 * Pieces for the HTML text of the poster info lines; KEY_FONT_FRAME takes a color and then the
	 * text it wraps.
	 */
	private static final String KEY_WHITE_SPACE = " ";
	private static final String KEY_ESCAPE_WHITE_SPACE = "&nbsp";
	private static final String KEY_COLOR_WHITE = "#FFFFFF";
	private static final String KEY_COLOR_LIGHT_BLUE = "#B2B2B2";
	private static final String KEY_COLOR_LIGHT_GRAY = "#262531";
	private static final String KEY_FONT_FRAME = "<font color=\"%s\">%s</font>";
	private static final String KEY_SLASH = "/";
	private static final String KEY_COMMA = ",";
	private static final String KEY_VERTICAL_BAR = "|";

	private static final boolean ENABLE_DEBUG = false;

	public VodListBehavior(XulPresenter presenter) {
		super(presenter);
	}

	public static void register() {
		XulLog.i(TAG, "register()");
		XulBehaviorManager.registerBehavior(TAG, new XulBehaviorManager.IBehaviorFactory() {
			public XulUiBehavior createBehavior(XulPresenter presenter) {
				return new VodListBehavior(presenter);
			}
			public Class getBehaviorClass() {
				return VodListBehavior.class;
			}
		});
	}

	/**
	 * The overview above applies; the steps below read parameters, choose sizes, build the full
	 * category id and start both requests.
	 */
	protected void appOnStartUp(boolean success) {
		String tag = "appOnStartUp";
		XulLog.i(TAG, tag + " success=" + success);
		XulResPrefetchManager.prefetchImage("@color:FF2E2C37", 0, 0, 0, 0, -1);
		// Must run first: the title label, the no-data tip, the background and the filter button
		// used below are the views it caches.
		initXulViews();

		//get input parameters
		Bundle extraInfo = _presenter.xulGetBehaviorParams();
		// With no bundle every parameter stays empty, so the invalid-parameter branch below is
		// taken and nothing is requested.
		if (null != extraInfo) {
			mInputCategoryIdJsonString = extraInfo.getString("categoryId");
			mMediaAssetId = extraInfo.getString("media_asset_id");
			mInputCategoryId = extraInfo.getString("category_id");
			mCategoryName = extraInfo.getString("name");
			mPageType = extraInfo.getString("content_type");
		}

		if (null != mPageTitleLabel) {
			setXulAttr(mPageTitleLabel, "text", mCategoryName);
		}

		XulLog.i(TAG, tag + " INPUT parameters: name=" + mCategoryName + ", categoryId=" + mInputCategoryId + ", categoryIdJsonString=" + mInputCategoryIdJsonString + ", mediaAssetId=" + mMediaAssetId + ", contentType=" + mPageType);
		// Without any of the three identifiers there is nothing to query, so only the no-data tip
		// is shown.
		if (TextUtils.isEmpty(mInputCategoryIdJsonString) && TextUtils.isEmpty(mMediaAssetId) && TextUtils.isEmpty(mInputCategoryId)) {
			setXulStyle(mPosterNoDataTipLabel, "display", "block");
			XulLog.i(TAG, "invalid params!");
		} else {
			// Seeded with the raw string before it is rewritten below, so a later tag click
			// carrying exactly this string is treated as the same category.
			mSelectedCategory = mInputCategoryIdJsonString;
			mXScalar = xulGetRenderContext().getXScalar();

			// Example at xScalar 1: tv gives (288 + 20) * (12 / 2) = 1848 pixels per screen, music
			// (4 + 4) * 4 = 32, and the movie branch (312 + 22) * 6 = 2004.
			if ("tv".equals(mPageType)) {
				mCurrentPostersPerScreen = MAX_TV_SERIES_POSTER_NUMBER_PER_SCREEN;
				// tv posters are laid out in two rows
				mPosterScrollDelta = (TV_SERIES_POSTER_WIDTH + TV_SERIES_POSTER_MARGIN) * (MAX_TV_SERIES_POSTER_NUMBER_PER_SCREEN / 2) * mXScalar;
				setXulAttr(mPageBackGroundImage, "img.0", "file:///.assets/images/vod_list/tv_list_bg.jpg");
			} else if ("music".equals(mPageType)) {
				mCurrentPostersPerScreen = MAX_MUSIC_POSTER_NUMBER_PER_SCREEN;
				mPosterScrollDelta = (MUSIC_POSTER_WIDTH + MUSIC_POSTER_MARGIN) * MAX_MUSIC_POSTER_NUMBER_PER_SCREEN * mXScalar;
			} else {
				mCurrentPostersPerScreen = MAX_MOVIE_POSTER_NUMBER_PER_SCREEN;
				mPosterScrollDelta = (MOVIE_POSTER_WIDTH + MOVIE_POSTER_MARGIN) * MAX_MOVIE_POSTER_NUMBER_PER_SCREEN * mXScalar;
				if ("food".equals(mPageType) && null != mFilterButton) {
					setXulStyle(mFilterButton, "display", "none");
				}
				if ("movie".equals(mPageType)) {
					setXulAttr(mPageBackGroundImage, "img.0", "file:///.assets/images/vod_list/movie_list_bg.jpg");
				} else {
					setXulAttr(mPageBackGroundImage, "img.0", "file:///.assets/images/bkg/default.jpg");
				}
			}
			XulLog.i(TAG, "xScalar=" + mXScalar + ", poster scroll delta=" + mPosterScrollDelta);

			// A parsed id with an empty category part is given the "category_id" parameter, or
			// "1000" when that is empty too, and then serialized back; a null parse leaves the
			// string as it was.
			DataModelUtils.CategoryId categoryId = DataModelUtils.parseCategoryId(mInputCategoryIdJsonString);
			if (null != categoryId) {
				XulLog.i(TAG, "original inputCategoryIdJsonString = " + categoryId);
				if (TextUtils.isEmpty(categoryId.categoryId)) {
					if (!TextUtils.isEmpty(mInputCategoryId)) {
						categoryId.categoryId = mInputCategoryId;
					} else {
						categoryId.categoryId = "1000";
					}
				}
				mInputCategoryIdJsonString = categoryId.toString();
				XulLog.i(TAG, "new inputCategoryIdJsonString = " + categoryId);
			}

			// The id of the "All" tag is stored on both its layer and its label, so a click on
			// either reports it through nns_category_id.
			mAllCategoryId = DataModelUtils.buildCategoryId(mMediaAssetId, "1000", "vod");
			setXulAttr(mAllSubSortTagLayer, "nns_category_id", mAllCategoryId);
			setXulAttr(mAllSubSortTag, "nns_category_id", mAllCategoryId);

			// The loading view stays up until the info request fails or a list request finishes;
			// the two requests below run independently.
			showLoadingView();

			requestMediaAssetsInfo();
			requestMediaAssetBindLabels();
		}
	}

	/**
	 * Queries the filter label rows for the input category, rebuilds them with
	 * handleBindLabelListData and binds the whole result to "bind_label"; errors are only logged.
	 */
	private void requestMediaAssetBindLabels() {
		XulLog.i(TAG, "requestMediaAssetBindLabels");
		XulDataService ds = xulGetDataService();
		ds.query(TestProvider.DP_CATALOGS)
			.where(TestProvider.DK_CAT).is(mInputCategoryIdJsonString)
			.where(TestProvider.DK_FILTER).is(TestProvider.DKV_FILTER_BIND_LABELS)
			.pull(new XulDataCallback() {
				public void onError(XulDataService.Clause clause, int code) {
					XulLog.i(TAG, " onError! getMediaAssetsBindLabels! code=" + code);
				}

				public void onResult(XulDataService.Clause clause, int code, XulDataNode data) {
					XulLog.i(TAG, " onSuccess! getMediaAssetsBindLabels! code=" + code);
					if (null == data) {
						XulLog.i(TAG, "result bind label data is null!");
					} else {
						XulDataNode subItems = data.getChildNode("sub_items");
						if (null == subItems) {
							XulLog.i(TAG, "bind label sub items data is null!");
						} else {
							// Read before handleBindLabelListData, which only replaces it with "1"
							// when the attribute is missing or empty.
							mLastFilterLine = subItems.getAttributeValue("lastLine");
							XulLog.i(TAG, "last filter pos=" + mLastFilterLine);
							XulDataNode subLabel = subItems.getFirstChild();
							handleBindLabelListData(subItems, subLabel);
							xulGetRenderContext().refreshBinding("bind_label", data);
						}
					}
				}
			});
	}

	/**
	 * Edits the label tree in place: every group with a label_list gets an "All" entry with an
	 * empty id at column 1, and a sort row is put at the top as row 1. Groups are numbered from 2
	 * because row 1 is taken by the sort row; row also advances for groups without a label_list,
	 * so the third group is always row 4 and its "All" entry gets pos "4#1".
	 */
	private void handleBindLabelListData(XulDataNode subItems, XulDataNode subLabel) {
		int row = 2;
		while (null != subLabel) {
			XulDataNode subLabelList = subLabel.getChildNode("label_list");
			if (null != subLabelList) {
				XulDataNode allSubLabel = XulDataNode.obtainDataNode("item");
				allSubLabel.appendChild("type", "label");
				allSubLabel.appendChild("name", App.xulQueryLang("#lang/videolist/labelAll", "全部"));
				allSubLabel.appendChild("id", "");
				allSubLabel.appendChild("pos", row + "#1");
				subLabelList.prependChild(allSubLabel);
			}
			subLabel = subLabel.getNext();
			row++;
		}

		// The sort row offers "click" at 1#2 and "time" at 1#3.
		XulDataNode firstLineData = XulDataNode.obtainDataNode("item");
		firstLineData.appendChild("id", "sort");
		firstLineData.appendChild("name", App.xulQueryLang("#lang/videolist/labelSort", "排序"));
		firstLineData.appendChild("type", "label_type");
		firstLineData.appendChild("pos", "1#1");

		XulDataNode firstLineLabelList = firstLineData.appendChild("label_list");
		XulDataNode firstLineSubLabel = firstLineLabelList.appendChild("item");
		firstLineSubLabel.appendChild("id", "click");
		firstLineSubLabel.appendChild("name", App.xulQueryLang("#lang/videolist/labelClick", "热度"));
		firstLineSubLabel.appendChild("type", "label");
		firstLineSubLabel.appendChild("pos", "1#2");

		// Records "click" as the preselected sort in row 1, so the first filter click computes
		// sortType "click" even if row 1 was never touched.
		if (null != mRowColumnLabelDataMap) {
			BindLabel bindLabel = new BindLabel();
			bindLabel.mId = "click";
			bindLabel.mName = App.xulQueryLang("#lang/videolist/labelClick", "热度");
			bindLabel.mType = "label";
			bindLabel.mPos = "1#2";
			mRowColumnLabelDataMap.put("1", bindLabel);
		}

		firstLineSubLabel = firstLineLabelList.appendChild("item");
		firstLineSubLabel.appendChild("id", "time");
		firstLineSubLabel.appendChild("name", App.xulQueryLang("#lang/videolist/labelTime", "更新"));
		firstLineSubLabel.appendChild("type", "label");
		firstLineSubLabel.appendChild("pos", "1#3");

		if (TextUtils.isEmpty(mLastFilterLine)) {
			mLastFilterLine = "1";
		}

		// Added after the loop so the loop numbering started from the server's first group.
		subItems.prependChild(firstLineData);
	}

	/**
	 * Loads the category info; a null result, an empty sub_items list or an error shows the
	 * no-data tip and an error dialog, and otherwise the data is bound to "asset_info".
	 */
	private void requestMediaAssetsInfo() {
        XulLog.i(TAG, "requestMediaAssetsInfo， mInputCategoryIdJsonString=" + mInputCategoryIdJsonString);
		XulDataService ds = xulGetDataService();
		ds.query(TestProvider.DP_CATALOGS)
			.where(TestProvider.DK_CAT).is(mInputCategoryIdJsonString)
			.where(TestProvider.DK_FILTER).is(TestProvider.DKV_FILTER_CAT)
			.pull(new XulDataCallback() {
				public void onResult(XulDataService.Clause clause, int code, XulDataNode data) {
					XulLog.i(TAG, " get media assets info onResult! code=" + code);
					if (null == data) {
						setXulStyle(mPosterNoDataTipLabel, "display", "block");
						dismissLoadingView();
						showVodListErrorDialog("10020703");
					} else {
						XulDataNode categoryList = data.getChildNode("sub_items");
						if (null == categoryList || categoryList.size() <= 0) {
							setXulStyle(mPosterNoDataTipLabel, "display", "block");
							dismissLoadingView();
							showVodListErrorDialog("10020703");
						} else {
							XulLog.i(TAG, "category number=" + categoryList.size());
							refreshSubSortTypesData(data);
						}
					}
				}

				public void onError(XulDataService.Clause clause, int code) {
					XulLog.i(TAG, "fail to get categories!");
					setXulStyle(mPosterNoDataTipLabel, "display", "block");
					dismissLoadingView();
					showVodListErrorDialog("10020703");
				}
			});
	}

	/**
	 * Both the button and Back close the page; the button text is set on the base class's
	 * overErrorDialog after showErrorDialog returns.
	 */
	private void showVodListErrorDialog(String errCode) {
		showErrorDialog(errCode, false, new SelfDialogListener() {
			@Override
			public void onButtonClick(String buttonId) {
				finish();
			}

			@Override
			public void onBack() {
				finish();
			}
		});

		overErrorDialog.setOkButtonText(App.xulQueryLang("#lang/usercenter/back", "返回"));
	}

	/**
	 * Chooses a branch by type, command or action, in that order of checks; the base class handles
	 * the event first.
	 */
	public void xulDoAction(XulView view, String action, String type, String command, Object userdata) {
		XulLog.i(TAG, "xulDoAction action=" + action + ", type=" + type + ", command=" + command + ", userData=" + userdata + ", view=" + view);
		super.xulDoAction(view, action, type, command, userdata);
		// A poster gained focus: its screen_index becomes the current screen, the seek bar follows
		// it, and the next page is requested if the flags allow.
		if ("m_focus_on_video_list".equals(type)) {
			if (null != mVideoListMassiveWrapper) {
				XulView currentView = xulGetRenderContext().getLayout().getFocus();
				int current_num = mVideoListMassiveWrapper.getItemIdx(currentView);
				int total_massive_poster = mVideoListMassiveWrapper.itemNum();
				XulLog.i(TAG, "currently focused poster number=" + current_num + ", total poster number" + total_massive_poster);
			}

			if (null != view) {
				String screenIndex = view.getAttrString("screen_index");
				if (!TextUtils.isEmpty(screenIndex)) {
					mCurrentScreen = XulUtils.tryParseInt(screenIndex);
					XulLog.i(TAG, "now in screen:" + mCurrentScreen);
				}
			}

			increaseScrollBarByPosterFocus();
			requestNextPageListData();
		} else if ("on_poster_click".equals(command)) {
			// The detail page gets the poster id, its full category string, the asset id parsed
			// from that string and the page it came from.
			XulDataNode dataNode = view.getBindingData().get(0);
			String id = dataNode.getChildNodeValue("id");
			String category = dataNode.getChildNodeValue("category");
			DataModelUtils.CategoryId categoryData = DataModelUtils.parseCategoryId(category);
			String categoryId = categoryData.categoryId;
			String mediaAssetId = categoryData.assetId;
			// invoke detail page with the id
			XulLog.i(TAG, "TRANSFER params to detailed page: mediaId=" + id + ", categoryId=" + category + ", mediaAssetId=" + mediaAssetId + ", sourcePath=" + xulGetCurPageId());
			XulDataNode extInfo = XulDataNode.obtainDataNode("extInfo");
			extInfo.appendChild("mediaId", id);
			extInfo.appendChild("categoryId", category);
			extInfo.appendChild("media_asset_id", mediaAssetId);
			extInfo.appendChild("sourcePath", xulGetCurPageId());
			extInfo.appendChild("contenttype", mPageType);
			UiManager.openUiPage("page_video_detail", extInfo);
		} else if ("m_click_sort_type_tag".equals(action)) {
			// The filter summary binding is emptied on every tag click, including clicks on the
			// category already shown.
			if (null != view) {
				String categoryId = view.getAttrString("nns_category_id");
				XulDataNode filterRoot = XulDataNode.obtainDataNode("list");
				xulGetRenderContext().refreshBinding("filter_conditions", filterRoot);
                XulLog.i(TAG, " previous selected category=" + mSelectedCategory + ", current selected category=" + categoryId);
                if (TextUtils.isEmpty(categoryId) || categoryId.equals(mSelectedCategory)) {
                    XulLog.i(TAG, "select the same category, no operation is needed!");
					dismissLoadingView();
                } else {
                    // resetVideoListRequestParams sets mSelectedCategory to "", so the new id is
                    // assigned after it and before the request that reads it.
                    resetVideoListRequestParams();
                    clearVideoListMassiveContent();
                    mSelectedCategory = categoryId;     // must be ahead of requestVideoListData()
                    mCurrentRequestType = REQUEST_TYPE_BY_CATEGORY;
					showLoadingView();
                    requestVideoListData();
                }
			}
		} else if ("on_sort_type_tags_binding_updated".equals(action)) {
			// Runs after layout so the tag views built from the new binding can be found. The tag
			// whose id equals the input category gets a synthetic click and the search stops
			// there; with no match the "All" tag layer is clicked instead.
			xulGetRenderContext().scheduleLayoutFinishedTask(new Runnable() {
				@Override
				public void run() {
					XulArrayList<XulView> categoryTags = xulGetRenderContext().findItemsByClass("class_layer_sub_sort_type");
					List<String> categories = new ArrayList<>();
					if (null != categoryTags && categoryTags.size() >= 0) {
						int size = categoryTags.size();
						XulLog.i(TAG, "number of category tags=" + size);
						for (XulView category : categoryTags) {
							if (null != category) {
								String categoryId = category.getAttrString("nns_category_id");
								XulLog.i(TAG, "sub categoryId=" + categoryId + ", input categoryId=" + mInputCategoryIdJsonString);
								if (!TextUtils.isEmpty(categoryId) && categoryId.equals(mInputCategoryIdJsonString)) {
									XulLog.i(TAG, "FOUND the same category! fire click on it!");
									categories.add(categoryId);
									xulFireEvent("appEvents:fireClickOnCategoryTag", new Object[]{category});
									return;
								}
							}
						}
					}

					XulLog.i(TAG, "NOT FOUND the same category! fire click on \"ALL\" tag!");
					categories.add(mAllCategoryId);
					xulFireEvent("appEvents:fireClickOnCategoryTag", new Object[]{mAllSubSortTagLayer});
				}
			});
		} else if ("on_sub_filter_label_click".equals(command)) {
			if (null != view) {
                // pos has the form "row#column", and only its first character is used as the row
                // key, so a new click replaces the earlier selection in the same row.
                BindLabel label = new BindLabel();
                label.mName = view.getAttrString("text");
                label.mId = view.getAttrString("id");
                label.mType = view.getAttrString("type");
				label.mPos = view.getAttrString("pos");

				XulLog.i(TAG, "info of clicked tag label=>" + label);
				if (!TextUtils.isEmpty(label.mPos)) {
					String row = label.mPos.substring(0, 1);
					XulLog.i(TAG, "at row:" + row);
					mRowColumnLabelDataMap.put(row, label);
				}

				// Rows are visited in key order; ids from every row except "1" and with a
				// non-empty id are joined with "|", and every stored label adds its name to the
				// summary list. Example: {"1": click, "2": All with id "", "3": "x", "4": "y"}
				// gives "x|y", while the summary lists all four names.
				String filterConditions = "";
				if (null != mRowColumnLabelDataMap && mRowColumnLabelDataMap.size() > 0) {
					XulDataNode filterRoot = XulDataNode.obtainDataNode("list");
					Set<String> posList = mRowColumnLabelDataMap.keySet();
					int idx = 0;
					for (String key : posList) {
						XulDataNode item = filterRoot.appendChild("item");
						BindLabel label1 = mRowColumnLabelDataMap.get(key);
						if (null != label1) {
							XulLog.i(TAG, "SELECTED BIND LABELS : add pos(" + key + ")=" + label1.mName);
							if (!TextUtils.isEmpty(label1.mId) && !"1".equals(key)) {
								if (0 != idx && !TextUtils.isEmpty(filterConditions)) {
									filterConditions = filterConditions + KEY_VERTICAL_BAR + label1.mId;
								} else {
									filterConditions = filterConditions + label1.mId;
								}
							}
							item.appendChild("name", label1.mName);
						}
						idx++;
					}

					// Row 1 supplies the sort id, defaulting to "click" when the row has no entry.
					BindLabel firstLineFilterLabel = mRowColumnLabelDataMap.get("1");
					String sortType = "click";
					if (null != firstLineFilterLabel) {
						sortType = firstLineFilterLabel.mId;
						XulLog.i(TAG, "read sortType=" + sortType);
					}

					XulLog.i(TAG, "previous filter condition=" + mFilterConditions + ", current filter condition=" + filterConditions + ", previous sort type=" + mSortType + ", current sort type=" + sortType);
					if (null != mFilterConditions) {
						// Nothing is requested unless the filter string or the sort id has
						// changed; otherwise both are stored, paging is reset and page 0 is
						// requested by bind labels.
						if (!mFilterConditions.equals(filterConditions) || (null != mSortType && !mSortType.equals(sortType))) {
							XulLog.i(TAG, "update the list data with different filter conditions!");
							xulGetRenderContext().refreshBinding("filter_conditions", filterRoot);
							mFilterConditions = filterConditions;
							mSortType = sortType;
							// This reset also sets mSelectedCategory to "", so after a filtered
							// load any category tag click reloads the list.
							resetVideoListRequestParams();
							clearVideoListMassiveContent();
							mCurrentRequestType = REQUEST_TYPE_BY_FILTER;
							showLoadingView();
							requestVideoListByBindLabels();
						} else {
							XulLog.i(TAG, "still the same filter condition, no need to update!");
						}
					}
				}
			}
		} else if ("open_search_page".equals(command)) {
			UiManager.openUiPage("page_sw_search");
		}
	}

	/**
	 * Only ACTION_DOWN is examined; left and right move the scroll bar state but are not consumed,
	 * so the default focus handling in super still runs afterward.
	 */
	public boolean xulOnDispatchKeyEvent(KeyEvent event) {
		XulLog.i(TAG, "xulOnDispatchKeyEvent event=" + event);
		try {
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				if (KeyEvent.KEYCODE_BACK == event.getKeyCode()) {
					// An open filter list, meaning one with height above 0, is closed by Back
					// instead of leaving the page.
					XulView filterListArea = xulGetRenderContext().findItemById("area_filter_list");
					if (null != filterListArea) {
						int height = XulUtils.tryParseInt(filterListArea.getAttrString("height"), 0);
						XulLog.i(TAG, "filter list area height=" + height);
						if (height > 0) {
							xulFireEvent("appEvents:hideFilterList");
							return true;
						}
					}
				} else if (KeyEvent.KEYCODE_DPAD_RIGHT == event.getKeyCode()) {
					scrollLeftToRight();
				} else if (KeyEvent.KEYCODE_DPAD_LEFT == event.getKeyCode()) {
					scrollRightToLeft();
				} else if (KeyEvent.KEYCODE_DPAD_UP == event.getKeyCode()) {
					// Pressing up on a row 1 filter tag and pressing down on the row in
					// mLastFilterLine are consumed, which keeps focus inside the filter rows.
					XulView currentFocusedView = xulGetRenderContext().getLayout().getFocus();
					if (null != currentFocusedView && currentFocusedView.hasClass("style_filter_tag")) {
						String pos = currentFocusedView.getAttrString("pos");
						XulLog.i(TAG, "KEY UP! filter tag at(" + pos + ")=>" + currentFocusedView);
						if (!TextUtils.isEmpty(pos)) {
							String line = pos.substring(0, 1);
							if ("1".equals(line)) {
								XulLog.i(TAG, "Now at the first line of filter tags, forbid key up!");
								return true;
							}
						}
					}
				} else if (KeyEvent.KEYCODE_DPAD_DOWN == event.getKeyCode()) {
					XulView currentFocusedView = xulGetRenderContext().getLayout().getFocus();
					if (null != currentFocusedView && currentFocusedView.hasClass("style_filter_tag")) {
						String pos = currentFocusedView.getAttrString("pos");
						XulLog.i(TAG, "KEY DOWN! filter tag at(" + pos + ")=>" + currentFocusedView);
						if (!TextUtils.isEmpty(pos)) {
							String line = pos.substring(0, 1);
							if (!TextUtils.isEmpty(mLastFilterLine) && mLastFilterLine.equals(line)) {
								XulLog.i(TAG, "Now at the last line of filter tags, forbid key down!");
								return true;
							}
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return super.xulOnDispatchKeyEvent(event);
	}

	/**
	 * With a poster focused, the seek bar is set to max - (total - screen) * delta, where screen 1
	 * counts as 0 so it lands on min. Because delta is (max - min) / total, this is the same
	 * position as min + screen * delta: with min 0, max 100 and 5 screens, screen 3 gives 100 - 2
	 * * 20 = 60. With the scroll bar focused, it moves one screen back instead.
	 */
	private void scrollRightToLeft() {
		String tag = "scrollRightToLeft";
		XulView currentView = xulGetRenderContext().getLayout().getFocus();
		if (null != currentView && currentView.hasClass("poster_layer_style")) {
			XulLog.i(TAG, tag + " scroll right to left on poster!");
			int screenIndex = Integer.parseInt(currentView.getAttrString("screen_index"));
			mCurrentScreen = screenIndex;
			XulLog.i(TAG, tag + " screenIndex=" + screenIndex);
			if (1 == screenIndex) {
				screenIndex = 0;
			}
			XulLog.i(TAG, tag + " current screen=" + mCurrentScreen);
			if (null != mVodListScrollBarRender) {
				float maxScrollRange = mVodListScrollBarRender.getMaxScrollRange();
				float newScrollRange = maxScrollRange - (mTotalScreens - screenIndex) * mScrollXDelta;
				float minScrollRange = mVodListScrollBarRender.getMinScrollRange();
				if (newScrollRange > minScrollRange) {
					mCurrentScrollRange = newScrollRange;
				} else {
					mCurrentScrollRange = minScrollRange;
				}
				XulLog.i(TAG, tag + " focus on poster, current scroll range=" + mCurrentScrollRange);
				mVodListScrollBarRender.setSeekBarPos(mCurrentScrollRange);
			}
		} else if (null != mScrollBarView && mScrollBarView.isFocused()) {
			XulLog.i(TAG, tag + " scroll right to left! current screen index=" + mCurrentScreen + ", total screens=" + mTotalScreens);
			// Screen 1 is the first screen, so nothing happens there. Otherwise the bar moves
			// back, the first poster of the new screen becomes the dynamic focus, and the slider
			// goes to the start of that screen.
			if (1 != mCurrentScreen) {
				// go to the previous screen
				decreaseScrollBarRange();
				mCurrentScreen--;
				if (mCurrentScreen < 1) {
					mCurrentScreen = 1;
				} else if (mCurrentScreen > mTotalScreens) {
					mCurrentScreen = mTotalScreens;
				}
				updateVideoListDynamicFocus();
				if (null != mVideoListAreaWrapper && mCurrentScreen > 0) {
					decreaseSliderScrollPos();
					// On returning to screen 1 the bar takes a second step back, mirroring the
					// extra step forward onto the last screen, and the slider returns to 0.
					if (1 == mCurrentScreen) {
						decreaseScrollBarRange();
						mSliderScrollPos = 0;
					}
					requestNextPageListData();
					mVideoListAreaWrapper.scrollTo(mSliderScrollPos, true);
				}
			}
		}
	}

	/**
	 * With a poster focused, the seek bar follows that poster's screen. With the scroll bar
	 * focused, the slider goes to mCurrentScreen * mPosterScrollDelta before the screen number is
	 * incremented, which is the start of the next screen; for example screen 2 at 2004 pixels per
	 * screen scrolls to 4008, limited to the slider's scroll range.
	 */
	private void scrollLeftToRight() {
		String tag = "scrollLeftToRight";
		XulView currentView = xulGetRenderContext().getLayout().getFocus();
		if (null != currentView && currentView.hasClass("poster_layer_style")) {
			XulLog.i(TAG, tag + " scroll left to right on poster!");
			mCurrentScreen = Integer.parseInt(currentView.getAttrString("screen_index"));
			XulLog.i(TAG, tag + " current screen=" + mCurrentScreen);
			increaseScrollBarByPosterFocus();
		} else if (null != mScrollBarView && mScrollBarView.isFocused()) {
			XulLog.i(TAG, tag + " scroll left to right! current screen index=" + mCurrentScreen + ", total screens=" + mTotalScreens);
			if (mCurrentScreen != mTotalScreens) {
				// go to the next screen
				if (null != mVideoListAreaWrapper && mCurrentScreen < mTotalScreens) {
					increaseSliderScrollPos();
					increaseScrollBarRange();
					// Moving onto the last screen adds a second step, so the bar reaches its max
					// there.
					if (mTotalScreens - 1 == mCurrentScreen) {
						increaseScrollBarRange();
					}
					requestNextPageListData();
					mVideoListAreaWrapper.scrollTo(mSliderScrollPos, true);
				}

				mCurrentScreen++;
				if (mCurrentScreen > mTotalScreens) {
					mCurrentScreen = mTotalScreens;
				}
				updateVideoListDynamicFocus();
			}
		}
	}

	/**
	 * Puts the seek bar at min + screen * mScrollXDelta, with screen 1 pinned to min and the
	 * result capped at max; for example min 0, delta 20, screen 3 gives 60.
	 */
	private void increaseScrollBarByPosterFocus() {
		String tag = "increaseScrollBarByPosterFocus";
		if (null != mVodListScrollBarRender) {
			float minScrollRange = mVodListScrollBarRender.getMinScrollRange();
			float newScrollRange = minScrollRange + mCurrentScreen * mScrollXDelta;
			float maxScrollRange = mVodListScrollBarRender.getMaxScrollRange();
			if (1 == mCurrentScreen) {
				newScrollRange = minScrollRange;
			}
			if (newScrollRange < maxScrollRange) {
				mCurrentScrollRange = newScrollRange;
			} else {
				mCurrentScrollRange = maxScrollRange;
			}
			XulLog.i(TAG, tag + " focus on poster, current scroll range=" + mCurrentScrollRange);
			mVodListScrollBarRender.setSeekBarPos(mCurrentScrollRange);
		}
	}

	/**
	 * Looks up the first poster of the current screen and makes it the slider area's dynamic
	 * focus; missing indexes, or indexes at or beyond the item count, leave it unchanged.
	 */
	private void updateVideoListDynamicFocus() {
		XulLog.i(TAG, "updateVideoListDynamicFocus, current screen=" + mCurrentScreen);
		String posterIndex = mScreenIndexPosterIndexMap.get(mCurrentScreen + "");
		XulLog.i(TAG, "updateVideoListDynamicFocus, new dynamic focus will be set on poster index=" + posterIndex);
		if (null != mVideoListMassiveWrapper && !TextUtils.isEmpty(posterIndex)) {
			int idx = XulUtils.tryParseInt(posterIndex);
			if (idx < mVideoListMassiveWrapper.itemNum()) {
				((XulArea) mVideoListSliderArea).setDynamicFocus(mVideoListMassiveWrapper.getItemView(idx));
			}
		}
	}

	/**
	 * Takes the last view carrying poster_layer_style, or null when none exists, and passes it to
	 * xulDoAction with action "focus" and an empty type and command.
	 */
	private void simulatePosterFocusEvent() {
		XulLog.i(TAG, "simulatePosterFocusEvent");
		XulRenderContext renderContext = xulGetRenderContext();
		XulArrayList<XulView> posters = renderContext.findItemsByClass("poster_layer_style");
		XulView posterView = null;
		if (null != posters && posters.size() > 0) {
			int size = posters.size();
			posterView = posters.get(size - 1);
		}
		xulDoAction(posterView, "focus", "", "", null);
	}

	/**
	 * Slider position for the screen after mCurrentScreen, computed before the screen number is
	 * incremented and limited to the slider's scroll range.
	 */
	private void increaseSliderScrollPos() {
		String tag = "increaseSliderScrollPos";
		int scrollRange = mVideoListAreaWrapper.getScrollRange();
		mSliderScrollPos = XulUtils.roundToInt(mCurrentScreen * mPosterScrollDelta);
		XulLog.i(TAG, tag + " slider scroll pos=" + mSliderScrollPos + ", scroll range=" + scrollRange);
		if (mSliderScrollPos >= scrollRange) {
			mSliderScrollPos = scrollRange;
		}
	}

	/**
	 * Adds one screen step to the bar position, capped at max; it does nothing before any screen
	 * count is known.
	 */
	private void increaseScrollBarRange() {
		String tag = "increaseScrollBarRange";
		if (null != mVodListScrollBarRender && mTotalScreens > 0) {
			float newScrollRange = mCurrentScrollRange + mScrollXDelta;
			float maxScrollRange = mVodListScrollBarRender.getMaxScrollRange();
			if (newScrollRange < maxScrollRange) {
				mCurrentScrollRange = newScrollRange;
			} else {
				mCurrentScrollRange = maxScrollRange;
			}
			XulLog.i(TAG, tag + " focus on scroll bar, current scroll range=" + mCurrentScrollRange);
			mVodListScrollBarRender.setSeekBarPos(mCurrentScrollRange);
		}
	}

	/**
	 * Slider position for the screen before mCurrentScreen, clamped between 0 and the slider's
	 * scroll range.
	 */
	private void decreaseSliderScrollPos() {
		String tag = "decreaseSliderScrollPos";
		int scrollRange = mVideoListAreaWrapper.getScrollRange();
		int curScreenIdx = mCurrentScreen - 1;
		mSliderScrollPos = XulUtils.roundToInt(curScreenIdx * mPosterScrollDelta);
		XulLog.i(TAG, tag + " slider scroll pos=" + mSliderScrollPos + ", scroll range=" + scrollRange);
		if (mSliderScrollPos <= 0) {
			mSliderScrollPos = 0;
		} else if (mSliderScrollPos >= scrollRange) {
			mSliderScrollPos = scrollRange;
		}
	}

	/**
	 * Subtracts one screen step from the bar position, never going below min; it does nothing
	 * before any screen count is known.
	 */
	private void decreaseScrollBarRange() {
		String tag = "decreaseScrollBarRange";
		if (null != mVodListScrollBarRender && mTotalScreens > 0) {
			float newScrollRange = mCurrentScrollRange - mScrollXDelta;
			float minScrollRange = mVodListScrollBarRender.getMinScrollRange();
			if (newScrollRange > minScrollRange) {
				mCurrentScrollRange = newScrollRange;
			} else {
				mCurrentScrollRange = minScrollRange;
			}
			XulLog.i(TAG, tag + " focus on scroll bar, current scroll range=" + mCurrentScrollRange);
			mVodListScrollBarRender.setSeekBarPos(mCurrentScrollRange);
		}
	}

	/**
	 * When the focus change touches the video slider and the slider has scrolled below 0 (the
	 * minimum, 0 * xScalar), it snaps back to 0 and brings the new focus into view.
	 */
	public void keepPageScrollPosition(XulView oldFocus, XulView newFocus, boolean animation) {
		XulRenderContext xulRenderContext = xulGetRenderContext();

		XulSliderAreaWrapper videoListSlider = XulSliderAreaWrapper.fromXulView(xulRenderContext.findItemById("slider_video_list"));
		if (videoListSlider != null && (videoListSlider.getAsArea().hasChild(newFocus) || videoListSlider.getAsArea().hasChild(oldFocus))) {
			int scrollPos = videoListSlider.getScrollPos();
			int minScrollPos = (int) (0 * xulRenderContext.getXScalar());
			if (scrollPos < minScrollPos) {
				videoListSlider.scrollTo(minScrollPos, animation);
				videoListSlider.makeChildVisible(newFocus, animation);
			}
		}
	}

	/**
	 * Requests the next page filtered by mFilterConditions and sorted by mSortType; it returns
	 * without a request while one is in flight or once the page index reaches a known page total.
	 */
	private void requestVideoListByBindLabels() {
		XulLog.i(TAG, "requestVideoListByBindLabels");
		if (null != _videoListSyncOp) {
			_videoListSyncOp.cancel();
			_videoListSyncOp = null;
			XulLog.i(TAG, "reset _videoListSyncOp!");
		}

		XulLog.i(TAG, "current page index=" + mCurrentPageIndex + ", total page=" + mTotalPageNumber + ", is requesting data=" + mIsRequestingVideoList);
		if (!mIsRequestingVideoList && (mTotalPageNumber <= 0 || mCurrentPageIndex < mTotalPageNumber)) {
			XulDataCallback dataCallback = new XulDataCallback() {
				public void onError(XulDataService.Clause clause, int code) {
					XulLog.i(TAG, "get video list by bind label onError!");
					dismissLoadingView();
					// A stale error only dismisses the loading view; only the current request
					// clears the list, shows the tip and releases the in-flight flag.
					XulPullDataCollection pullDS = ((XulPullDataCollection) clause.dataOperation());
					if (_videoListSyncPullData != pullDS) {
						XulLog.i(TAG, "e - pull video list data by bind label operation does not match!");
						return;
					}
					clearVideoListMassiveContent();
					setXulStyle(mPosterNoDataTipLabel, "display", "block");
					mIsRequestingVideoList = false;
				}

				public void onResult(XulDataService.Clause clause, int code, XulDataNode data) {
					XulPullDataCollection pullDS = ((XulPullDataCollection) clause.dataOperation());
					XulLog.i(TAG, "get video list by bind label onResult! clause=" + clause + ", code=" + code + ", pullDS=" + pullDS);
					if (_videoListSyncPullData != pullDS) {
						XulLog.i(TAG, "s - pull video list data by bind label operation does not match!");
						dismissLoadingView();
						return;
					}

					// The order matters: the page totals must be read before preloading can size
					// the placeholders, and the placeholders must exist before
					// getPosterListXulNodeData writes results into them.
					updatePageParams(data);
					XulLog.i(TAG, "already preloaded?" + mAlreadyPreloaded);
					if (!mAlreadyPreloaded) {
						preloadPagePosters();
					}
					// The no-data tip follows this page's item count, not the total.
					XulDataNode subs = getPosterListXulNodeData(data).getChildNode("sub_items");
					if (null != subs) {
						XulLog.i(TAG, "poster sub item number=" + subs.size());
						if (subs.size() > 0) {
							setXulStyle(mPosterNoDataTipLabel, "display", "none");
						} else {
							setXulStyle(mPosterNoDataTipLabel, "display", "block");
						}
					} else {
						XulLog.i(TAG, "poster sub item is null!");
						setXulStyle(mPosterNoDataTipLabel, "display", "block");
					}
					dismissLoadingView();
					mIsRequestingVideoList = false;
				}
			};
			// The returned operation becomes the current one, and the page index advances at once,
			// so the next call asks for the following page.
			mIsRequestingVideoList = true;
			XulDataService dataService = xulGetDataService();
			_videoListSyncPullData = dataService.query(TestProvider.DP_CATALOGS)
					.where(TestProvider.DK_FILTER).is(TestProvider.DKV_FILTER_FETCH_VIDEO_LIST_BY_BIND_LABELS)
					.where(TestProvider.DK_CAT).is(mInputCategoryIdJsonString)
					.where(TestProvider.DK_VIDEO_TYPE).is("0")
					.where(TestProvider.DK_BIND_LABELS).is(mFilterConditions)
					.where(TestProvider.DK_SORT_TYPE).is(mSortType)
					.where(TestProvider.DK_ITEMS_PER_PAGE).is(MAX_REQUEST_ITEMS_PER_PAGE + "")
					.where(TestProvider.DK_CUR_REQ_PAGE).is(mCurrentPageIndex + "")
					.pull(dataCallback);
			increaseCurrentPageIndex();
		}
	}

	private void increaseCurrentPageIndex() {
		mCurrentPageIndex++;
		XulLog.i(TAG, "increaseCurrentPageIndex, currentPageIndex=" + mCurrentPageIndex);
	}

	/**
	 * Returns screens, pages, poster index, preload state and the in-flight flag to their start
	 * values, empties the screen map and moves the seek bar to its min, so the next result
	 * rebuilds the placeholders.
	 */
	private void resetVideoListRequestParams() {
		XulLog.i(TAG, "resetVideoListRequestParams");
		mPosterIdx = 1;
		mCurrentScreen = 1;
		mPreviousScreen = 1;
		mTotalScreens = 0;
		mTotalPageNumber = 0;
		mSliderScrollPos = 0;
		mTotalPage = "0";
		mTotalPoster = "0";
		mCurrentPage = "0";
		mLastScreenIndex = 0;
		mAlreadyPreloaded = false;
		mIsRequestingVideoList = false;
		mCurrentPageIndex = 0;
		mSelectedCategory = "";
		mScreenIndexPosterIndexMap.clear();
		if (null != mVodListScrollBarRender) {
			mVodListScrollBarRender.setSeekBarPos(mVodListScrollBarRender.getMinScrollRange());
			XulLog.i(TAG, "reset pos of seek bar!");
			mCurrentScrollRange = mVodListScrollBarRender.getMinScrollRange();
		}
	}

	/**
	 * Same flow as requestVideoListByBindLabels, but it queries by mSelectedCategory with only the
	 * page size and page index.
	 */
	private void requestVideoListData() {
		XulLog.i(TAG, "requestVideoListData");
		if (null != _videoListSyncOp) {
			_videoListSyncOp.cancel();
			_videoListSyncOp = null;
			XulLog.i(TAG, "reset _videoListSyncOp!");
		}

		XulLog.i(TAG, "current page index=" + mCurrentPageIndex + ", total page=" + mTotalPageNumber + ", is requesting data=" + mIsRequestingVideoList);
		if (!mIsRequestingVideoList && (mTotalPageNumber <= 0 || mCurrentPageIndex < mTotalPageNumber)) {
			XulDataService ds = xulGetDataService();
			XulDataCallback videoListRequestCallback = new XulDataCallback() {
				public void onError(XulDataService.Clause clause, int code) {
					XulLog.i(TAG, "get video list onError!");
					dismissLoadingView();
					XulPullDataCollection pullDS = ((XulPullDataCollection) clause.dataOperation());
					if (_videoListSyncPullData != pullDS) {
						XulLog.i(TAG, "e - pull video list data operation does not match!");
						return;
					}
					mIsRequestingVideoList = false;
					clearVideoListMassiveContent();
					setXulStyle(mPosterNoDataTipLabel, "display", "block");
				}

				public void onResult(XulDataService.Clause clause, int code, XulDataNode data) {
					XulPullDataCollection pullDS = ((XulPullDataCollection) clause.dataOperation());
					XulLog.i(TAG, "get video list onResult! clause=" + clause + ", code=" + code + ", pullDS=" + pullDS);
					if (_videoListSyncPullData != pullDS) {
						XulLog.i(TAG, "s - pull video list data operation does not match!");
						dismissLoadingView();
						return;
					}

					updatePageParams(data);
					XulLog.i(TAG, "already preloaded?" + mAlreadyPreloaded);
					if (!mAlreadyPreloaded) {
						preloadPagePosters();
					}

					XulDataNode subs = getPosterListXulNodeData(data).getChildNode("sub_items");
					if (null != subs) {
						XulLog.i(TAG, "poster sub item number=" + subs.size());
						if (subs.size() > 0) {
							setXulStyle(mPosterNoDataTipLabel, "display", "none");
						} else {
							setXulStyle(mPosterNoDataTipLabel, "display", "block");
						}
					} else {
						XulLog.i(TAG, "poster sub item is null!");
						setXulStyle(mPosterNoDataTipLabel, "display", "block");
					}
					dismissLoadingView();
					mIsRequestingVideoList = false;
				}
			};

			mIsRequestingVideoList = true;

			_videoListSyncPullData = ds.query(TestProvider.DP_CATALOGS)
					.where(TestProvider.DK_CAT).is(mSelectedCategory)
					.where(TestProvider.DK_ITEMS_PER_PAGE).is(MAX_REQUEST_ITEMS_PER_PAGE + "")
					.where(TestProvider.DK_CUR_REQ_PAGE).is(mCurrentPageIndex + "")
					.pull(videoListRequestCallback);
			increaseCurrentPageIndex();
		}
	}

	/**
	 * Adds one placeholder per poster in mTotalPoster, each with a 1-based poster_index and
	 * screen_index = ceil((idx + 1) / postersPerScreen). With 6 per screen and 14 posters, indexes
	 * 0–5 fall on screen 1, 6–11 on screen 2 and 12–13 on screen 3, and the map gets {1: 0, 2: 6,
	 * 3: 12}. A total of 0 or less leaves the flag false, so the next result tries again.
	 */
	private void preloadPagePosters() {
		String tag = "preloadPagePosters";
		XulLog.i(TAG, tag);
		if (mAlreadyPreloaded) {
			XulLog.i(TAG, "posters was already pre-loaded!");
			return;
		}

		int totalPosterNumber = XulUtils.tryParseInt(mTotalPoster);
		XulLog.i(TAG, tag + " total poster number=" + totalPosterNumber);
		if (totalPosterNumber > 0) {
			if (null != mVideoListMassiveWrapper) {
				int lastScreenIndex = 0;
				for (int idx = 0; idx < totalPosterNumber; idx++) {
					XulDataNode item = XulDataNode.obtainDataNode("item");
					item.appendChild("poster_index", "" + (idx + 1));
					int screenIndex = ((idx + 1) / mCurrentPostersPerScreen);
					if (((idx + 1) % mCurrentPostersPerScreen) > 0) {
						screenIndex++;
					}
					if (lastScreenIndex != screenIndex) {
						XulLog.i(TAG, tag + " put INTO map -- screenIndex:" + screenIndex + ", posterIdx:" + idx);
						mScreenIndexPosterIndexMap.put(screenIndex + "", "" + idx);
						lastScreenIndex = screenIndex;
					}
					item.appendChild("screen_index", "" + screenIndex);
					mVideoListMassiveWrapper.addItem(item);
				}
				mVideoListMassiveWrapper.syncContentView();

				mAlreadyPreloaded = true;
			}
		} else {
			XulLog.i(TAG, tag + " ERROR! total poster=" + totalPosterNumber);
			mAlreadyPreloaded = false;
		}
	}

	/**
	 * Shows the page index area, decorates every poster node in place through handlePosterData and
	 * returns the same data node. Once placeholders exist, each poster replaces slot mPosterIdx -
	 * 1; for example, after a first page of 16, the next page's first item goes to slot 16.
	 */
	private XulDataNode getPosterListXulNodeData(XulDataNode data) {
		if (null != data) {
			setXulStyle(xulGetRenderContext().findItemById("area_page_index"), "display", "block");
			int i = mPosterIdx - 1;
			XulDataNode posterItems = data.getChildNode("sub_items");
			XulArrayList<XulDataNode> posterDataArray = new XulArrayList<>();
			if (null != posterItems) {
				for (XulDataNode posterItem = posterItems.getFirstChild(); null != posterItem; posterItem = posterItem.getNext()) {
					posterItem = handlePosterData(posterItem);
					posterDataArray.add(posterItem);
					if (null != mVideoListMassiveWrapper && mAlreadyPreloaded) {
						mVideoListMassiveWrapper.updateItems(mPosterIdx - 1, posterItem);
						mVideoListMassiveWrapper.syncContentView();
					}
					mPosterIdx++;
				}
			}
		}
		return data;
	}

	/**
	 * Reads the totals from page_ctrl and derives the screen count and the seek bar step. Example:
	 * 14 posters at 6 per screen give 2 full screens plus 2 left over, so 3 screens, and a bar
	 * range of 0 to 90 gives a step of 30. Without page_ctrl nothing changes.
	 */
	private void updatePageParams(XulDataNode data) {
		XulDataNode pageCtrl = data.getChildNode("page_ctrl");
		if (null != pageCtrl) {
			mTotalPage = pageCtrl.getChildNodeValue("totalPageNumber");
			mCurrentPage = pageCtrl.getChildNodeValue("currentPageNumber");
			mTotalPoster = pageCtrl.getChildNodeValue("totalPosterNumber");
			XulLog.i(TAG, "totalPageNumber=" + mTotalPage + ", currentPageNumber=" + mCurrentPage + ", totalPosterNumber=" + mTotalPoster);
			try {
				int totalPoster = XulUtils.tryParseInt(mTotalPoster);
				mTotalScreens = totalPoster / mCurrentPostersPerScreen;
				int r = totalPoster % mCurrentPostersPerScreen;
				mTotalPageNumber = XulUtils.tryParseInt(mTotalPage);
				if (r > 0) {
					mTotalScreens++;
				}
				if (null != mVodListScrollBarRender && mTotalScreens > 0) {
                    mScrollXDelta = (mVodListScrollBarRender.getMaxScrollRange() - mVodListScrollBarRender.getMinScrollRange()) / Float.valueOf(mTotalScreens);
				}
				XulLog.i(TAG, "scroll x delta=" + mScrollXDelta + ", totalScreens=" + mTotalScreens);
			} catch (Exception e) {
				e.printStackTrace();
			}

			setXulAttr(mTotalNumberLabel, "text", mTotalPoster);
		}
	}

	/**
	 * Adds poster_index and screen_index using the same rounded-up division as the placeholders.
	 * For every page type except tv and music it also builds two HTML lines: video_info with the
	 * duration or episode status, kind and area, and person_name_html with two role titles and
	 * names cut to fit.
	 */
	private XulDataNode handlePosterData(XulDataNode posterItem) {
		posterItem.appendChild("poster_index", "" + mPosterIdx);
		int screenIndex = (mPosterIdx/mCurrentPostersPerScreen);
		if ((mPosterIdx%mCurrentPostersPerScreen) > 0) {
			screenIndex++;
		}
		posterItem.appendChild("screen_index", "" + screenIndex);


		if (!needHandlePosterData()) {
			XulLog.i(TAG, "no need to handle poster data!");
			return posterItem;
		}

		String viewType = posterItem.getChildNodeValue("view_type");

		// handle first line poster html
		String kindStr = "";
		String areaStr = "";
		String timeLenStr = "";
		String newIndexStr = "";
		String allIndexStr = "";
		String newIndexReleasedDate = "";
		// Separator: two &nbsp, a space, a bar, a space and two &nbsp, colored gray by the font
		// frame.
		String sepStr = KEY_ESCAPE_WHITE_SPACE + KEY_ESCAPE_WHITE_SPACE + KEY_WHITE_SPACE + KEY_VERTICAL_BAR + KEY_WHITE_SPACE + KEY_ESCAPE_WHITE_SPACE + KEY_ESCAPE_WHITE_SPACE;
		String separator = String.format(KEY_FONT_FRAME, KEY_COLOR_LIGHT_GRAY, sepStr);
		
		XulDataNode tagList = posterItem.getChildNode("tags");
		if (null != tagList) {
			// When a tag type appears more than once, the last one wins.
			for (XulDataNode tag = tagList.getFirstChild(); null!= tag; tag = tag.getNext()) {
				String type = tag.getAttributeValue("type");
				if ("timeLen".equals(type)) {
					timeLenStr = tag.getValue();
				} else if ("area".equals(type)) {
					areaStr = tag.getValue();
				} else if ("kind".equals(type)) {
					kindStr = tag.getValue();
				}  else if ("allIndex".equals(type)) {
					allIndexStr = tag.getValue();
				} else if ("newIndex".equals(type)) {
					newIndexStr = tag.getValue();
				} else if ("newIndexReleasedTime".equals(type)) {
					// The release time is trimmed and cut to its first 10 characters when it is
					// that long.
					newIndexReleasedDate = tag.getValue();
					// strip surrounding whitespace and keep only the date part
					if (!TextUtils.isEmpty(newIndexReleasedDate)) {
						newIndexReleasedDate = newIndexReleasedDate.trim();
					}
					if (!TextUtils.isEmpty(newIndexReleasedDate)) {
						if (newIndexReleasedDate.length() >= 10) {
							newIndexReleasedDate = newIndexReleasedDate.substring(0, 10);
						}
					}
				}
			}

			// Kind gets "/" replaced by ",", and it gets a trailing separator only when an area
			// follows it.
			if (!TextUtils.isEmpty(kindStr)) {
				String sep = !TextUtils.isEmpty(areaStr) ? separator : "";
				kindStr = String.format(KEY_FONT_FRAME, KEY_COLOR_LIGHT_BLUE, kindStr.replace(KEY_SLASH, KEY_COMMA) + sep);
			}
		}
		if (!TextUtils.isEmpty(areaStr)) {
			areaStr = String.format(KEY_FONT_FRAME, KEY_COLOR_LIGHT_BLUE, areaStr.replace(KEY_SLASH, KEY_COMMA));
		}
		String videoInfoHtmlStr = "";
		String firstPart = "";

		// Non-numeric time lengths throw and are caught, leaving the first part empty; lengths of
		// 0 or less add nothing.
		if ("0".equals(viewType)) {		// view type 0 => show movie total time
			try {
                if (!TextUtils.isEmpty(timeLenStr)) {
					int timeLen = Integer.valueOf(timeLenStr);
					if (timeLen > 0) {
						String minuteStr = String.format(App.xulQueryLang("#lang/videolist/total_minutes", "%s分钟"), "" + timeLen);
						String sep = (TextUtils.isEmpty(kindStr) && TextUtils.isEmpty(areaStr)) ? "" : separator;
						firstPart = String.format(KEY_FONT_FRAME, KEY_COLOR_LIGHT_BLUE, minuteStr + sep);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {	// show movie update status
			try {
				int newIndex = Integer.valueOf(newIndexStr);
				int allIndex = Integer.valueOf(allIndexStr);
				if (newIndex > allIndex) {
					newIndex = allIndex;
				}
				// newIndex < allIndex => serial update 		e.g. 更新至 30 集
				// newIndex == allIndex => complete update 	e.g. 共 18 集
				if (newIndex >= 1 && newIndex < allIndex) {
					String episodeStr = String.format(App.xulQueryLang("#lang/videolist/current_index", " 更新至 %s 集"), "" + newIndex);
					if ("2".equals(viewType)) {
						episodeStr = String.format(App.xulQueryLang("#lang/videolist/new_index_release_time", " 更新至 %s 期"), newIndexReleasedDate);
					}
					String sep = (TextUtils.isEmpty(kindStr) && TextUtils.isEmpty(areaStr)) ? "" : separator;
					firstPart = String.format(KEY_FONT_FRAME, KEY_COLOR_LIGHT_BLUE, episodeStr + sep);
				} else if (newIndex == allIndex) {
					String episodeStr = String.format(App.xulQueryLang("#lang/videolist/all_index", " 共 %s 集"), "" + allIndex);
					if ("2".equals(viewType)) {
						episodeStr = String.format(App.xulQueryLang("#lang/videolist/new_index_release_time", " 更新至 %s 期"), newIndexReleasedDate);
					}
					String sep = (TextUtils.isEmpty(kindStr) && TextUtils.isEmpty(areaStr)) ? "" : separator;
					firstPart = String.format(KEY_FONT_FRAME, KEY_COLOR_LIGHT_BLUE, episodeStr + sep);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		videoInfoHtmlStr = firstPart + kindStr + areaStr;
		posterItem.appendChild("video_info", videoInfoHtmlStr);

		// handle second line poster html
		String title1 = "";
		String title2 = "";
		String space = KEY_ESCAPE_WHITE_SPACE + KEY_ESCAPE_WHITE_SPACE + KEY_ESCAPE_WHITE_SPACE + KEY_ESCAPE_WHITE_SPACE + KEY_ESCAPE_WHITE_SPACE;

		String content1 = "";
		String content2 = "";
		int spaceWidth = 0;	// px
		int maxWidth = 0;
		// Text is measured at 30 * xScalar to match the label font; the width limit is twice
		// round(990 * xScalar), which is 1980 at scalar 1.
		Paint titlePaint = new Paint();
		titlePaint.setAntiAlias(true);
		titlePaint.setTextSize(30.0f * mXScalar);
		spaceWidth = Math.round(titlePaint.measureText(space));
		maxWidth = Math.round(990.0f * mXScalar) * 2;

		XulDataNode relatedPersonList = posterItem.getChildNode("related_persons");
		String actorStr = "";
		String directorStr = "";
		String hostStr = "";
		String attendantStr = "";
		String screenWriterStr = "";
		if (null != relatedPersonList) {
			// When a role appears more than once, the last one wins.
			for (XulDataNode person = relatedPersonList.getFirstChild(); null != person; person = person.getNext()) {
				String role = person.getAttributeValue("role");
				if ("actor".equals(role)) {
					actorStr = person.getValue();
				} else if ("guest".equals(role)) {
					attendantStr = person.getValue();
				} else if ("director".equals(role)) {
					directorStr = person.getValue();
				} else if ("host".equals(role)) {
					hostStr = person.getValue();
				} else if ("screenwriter".equals(role)) {
					screenWriterStr = person.getValue();
				}
            }
		}

		// View type "3" uses the screenwriter (or else the director) and the actor under their own
		// titles; types "2" and "5" use host and guest; all other types use director and actor,
		// with different titles for "7" and "4".
		if ("3".equals(viewType)) {
			if (!TextUtils.isEmpty(screenWriterStr)) {
				title1 = App.xulQueryLang("#lang/videolist/screen_writer", "原著: ");
				content1 = screenWriterStr;
			} else if (!TextUtils.isEmpty(directorStr)) {
				title1 = App.xulQueryLang("#lang/videolist/director", "导演：");
				content1 = directorStr;
			}
			if (!TextUtils.isEmpty(actorStr)) {
				title2 = App.xulQueryLang("#lang/videolist/dubbing_specialist", " 配音: ");
				content2 = actorStr;
			}
		} else if ("2".equals(viewType) || "5".equals(viewType)) {
			if (!TextUtils.isEmpty(hostStr)) {
				title1 = App.xulQueryLang("#lang/videolist/host", "主持人: ");
				content1 = hostStr;
			}
			if (!TextUtils.isEmpty(attendantStr)) {
				title2 = App.xulQueryLang("#lang/videolist/attendant", " 嘉宾: ");
				content2 = attendantStr;
			}
		} else {
			if (!TextUtils.isEmpty(directorStr)) {
				if ("7".equals(viewType)) {
					title1 = App.xulQueryLang("#lang/videolist/narrator", "解说:");
				} else if ("4".equals(viewType)) {
					title1 = App.xulQueryLang("#lang/videolist/actor", " 演员: ");
				} else {
					title1 = App.xulQueryLang("#lang/videolist/director", "导演：");
				}
				content1 = directorStr;
			}
			if (!TextUtils.isEmpty(actorStr)) {
				if ("7".equals(viewType)) {
					title2 = App.xulQueryLang("#lang/videolist/athlete", " 运动员:");
				} else if ("4".equals(viewType)) {
					title2 = App.xulQueryLang("#lang/videolist/singer", " 歌手:");
				} else {
					title2 = App.xulQueryLang("#lang/videolist/actor", " 演员: ");
                }
				content2 = actorStr;
			}
		}

		int title1Width = Math.round(titlePaint.measureText(title1));
		int title2Width = Math.round(titlePaint.measureText(title2));
		int content1Width = Math.round(titlePaint.measureText(content1));
		int content2Width = Math.round(titlePaint.measureText(content2));
		int width1;
		// When content1 is present and title1 plus content1 reach the limit, content1 is cut and
		// the whole second part is dropped. Otherwise the first of width2 (with the spacer),
		// width3 (with title2) or width4 (with content2) to reach the limit decides what is
		// cleared or cut.
		if (!TextUtils.isEmpty(content1)) {		// there is content1, content2 may be empty
			width1 = content1Width + Math.round(titlePaint.measureText(title1));
			if (width1 >= maxWidth) {
				content1 = cutContent(content1, title1Width, titlePaint, maxWidth);
				space = "";
				title2 = "";
				content2 = "";
			} else if (!TextUtils.isEmpty(content2)) {
				int width2 = width1 + spaceWidth;
				int width3 = width2 + title2Width;
				int width4 = width3 + content2Width;
				if (width2 >= maxWidth) {
					space = " ...";
					title2 = "";
					content2 = "";
				} else if (width3 >= maxWidth) {
					title2 = cutContent(title2, width1 + spaceWidth, titlePaint, maxWidth);
					content2 = "";
				} else if (width4 >= maxWidth) {
					content2 = cutContent(content2, width1 + spaceWidth + title2Width, titlePaint, maxWidth);
				}
			}
		} else if (!TextUtils.isEmpty(content2)){			// there is only content2, no content1
			width1 = content2Width + Math.round(titlePaint.measureText(title2));
			if (width1 >= maxWidth) {
				content2 = cutContent(content2, title1Width, titlePaint, maxWidth);
			}
		}

		String directorHtmlStr = "";
		String actorHtmlStr = "";
		// Titles are white and names light blue; the second part gets the spacer and a leading
		// space only when a first part precedes it.
		if (!TextUtils.isEmpty(content1)) {
			directorHtmlStr = String.format(KEY_FONT_FRAME, KEY_COLOR_WHITE, title1) + String.format(KEY_FONT_FRAME, KEY_COLOR_LIGHT_BLUE, content1);
		}
		if (!TextUtils.isEmpty(content2)) {
			String whiteSpaceStr = "";
			if (!TextUtils.isEmpty(content1)) {
				whiteSpaceStr = space;
				title2 = KEY_WHITE_SPACE + title2;
			}
			actorHtmlStr = String.format(KEY_FONT_FRAME, KEY_COLOR_WHITE, whiteSpaceStr + title2) + String.format(KEY_FONT_FRAME, KEY_COLOR_LIGHT_BLUE, content2);
		}

		String personHtmlStr = directorHtmlStr + actorHtmlStr;
		posterItem.appendChild("person_name_html", personHtmlStr);

		return posterItem;
	}

	/**
	 * tv and music posters keep only the index attributes and get no info HTML.
	 */
	private boolean needHandlePosterData() {
		boolean needed = true;
		if ("tv".equals(mPageType) || "music".equals(mPageType)) {
			needed = false;
		}
		return needed;
	}

	/**
	 * Grows a prefix one character at a time until originalWidth plus the prefix width reaches
	 * maxWidth, then returns that prefix plus " ...". For example, with an offset of 1900, a max
	 * of 1980 and 30-pixel characters, the third character crosses the limit, giving the first 3
	 * characters plus " ...". An offset already at the max gives " ..." alone, text that fits
	 * comes back unchanged, and null gives "".
	 */
	private String cutContent(String content, int originalWidth, Paint paint, int maxWidth) {
		if (null != content) {
			int strLen = content.length();
			int chWidth = 0;
			String cnt = "";
			for (int idx = 0; idx < strLen; idx++) {
				if (idx > 0) {
					cnt = content.substring(0, idx);
					chWidth = Math.round(paint.measureText(cnt));
				}
				if (originalWidth + chWidth >= maxWidth) {
					content = cnt + " ...";
					break;
				}
			}
		} else {
			XulLog.i(TAG, "error! null == content!");
			content = "";
		}

		return content;
	}

	/**
	 * Caches the page's views by id; each lookup runs only while its field is null, so repeated
	 * calls are cheap, and the wrappers are built only once their views are found.
	 */
	private void initXulViews() {
		XulRenderContext xulRenderContext = xulGetRenderContext();
	    if (null == xulRenderContext) {
            XulLog.i(TAG, "xulRenderContext is null!");
			return;
        }

		if (null == mPageBackGroundImage) {
			mPageBackGroundImage = xulRenderContext.findItemById("image_page_background");
			XulLog.i(TAG, "finish initializing mPageBackGroundImage!" + mPageBackGroundImage);
		}

		if (null == mFilterButton) {
			mFilterButton = xulRenderContext.findItemById("area_filter_button");
			XulLog.i(TAG, "finish initializing mFilterButton!" + mFilterButton);
		}

		if (null == mScrollBarView) {
			mScrollBarView = xulRenderContext.findItemById("poster_scroll_bar");
			XulLog.i(TAG, "finish initializing mScrollBarView!" + mScrollBarView);
		}

		if (null == mVodListScrollBarRender) {
			if (null != mScrollBarView) {
				XulViewRender render = mScrollBarView.getRender();
				// Only a VodListPageSeekBarRender is kept; with any other render every seek bar
				// step is skipped.
				if (render instanceof VodListPageSeekBarRender) {
					mVodListScrollBarRender = (VodListPageSeekBarRender) render;
				} else {
					mVodListScrollBarRender = null;
				}
			}
			XulLog.i(TAG, "finish initializing mVodListScrollBarRender!" + mVodListScrollBarRender);
		}

		if (null == mAllSubSortTagLayer) {
			mAllSubSortTagLayer = xulRenderContext.findItemById("layer_all_sub_sort_type");
			XulLog.i(TAG, "finish initializing mAllSubSortTagLayer!" + mAllSubSortTagLayer);
		}

		if (null == mAllSubSortTag) {
			mAllSubSortTag = xulRenderContext.findItemById("label_all_sub_sort_type");
			XulLog.i(TAG, "finish initializing mAllSubSortTag!" + mAllSubSortTag);
		}

		if (null == mPosterNoDataTipLabel) {
			mPosterNoDataTipLabel = xulRenderContext.findItemById("area_content_empty_tip");
			XulLog.i(TAG, "finish initializing mPosterNoDataTipLabel!" + mPosterNoDataTipLabel);
		}

		if (null == mVideoListSliderArea) {
			mVideoListSliderArea = xulRenderContext.findItemById("slider_video_list");
			XulLog.i(TAG, "finish initializing mVideoListSliderArea!" + mVideoListSliderArea);

		}

		if (null == mVideoListMassiveArea) {
			mVideoListMassiveArea = xulRenderContext.findItemById("area_massive_video_list");
			XulLog.i(TAG, "finish initializing videoListMassiveWrapper!" + mVideoListMassiveArea);
		}

		if (null != mVideoListMassiveArea && null == mVideoListMassiveWrapper) {
			mVideoListMassiveWrapper = XulMassiveAreaWrapper.fromXulView(mVideoListMassiveArea);
			XulLog.i(TAG, "finish initializing videoListMassiveWrapper!" + mVideoListMassiveWrapper);
		}

		if (null != mVideoListSliderArea && null == mVideoListAreaWrapper) {
			mVideoListAreaWrapper = XulSliderAreaWrapper.fromXulView(mVideoListSliderArea);
			XulLog.i(TAG, "finish initializing mVideoListAreaWrapper!" + mVideoListAreaWrapper);
		}

		if (null == mTotalNumberLabel) {
			mTotalNumberLabel = xulRenderContext.findItemById("label_total_video_number");
			XulLog.i(TAG, "finish initializing mTotalNumberLabel!" + mTotalNumberLabel);
		}

		if (null == mPageTitleLabel) {
			mPageTitleLabel = xulRenderContext.findItemById("label_page_title");
			XulLog.i(TAG, "finish initializing mPageTitleLabel!" + mPageTitleLabel);
		}

		if (null == mSearchTextLabel) {
			mSearchTextLabel = xulRenderContext.findItemById("label_search_text");
			XulLog.i(TAG, "finish initializing mSearchTextLabel!" + mSearchTextLabel);
		}

		if (null == mFilterTextLabel) {
			mFilterTextLabel = xulRenderContext.findItemById("label_filter_text");
			XulLog.i(TAG, "finish initializing mFilterTextLabel!" + mFilterTextLabel);
		}
	}

	/**
	 * Before any tag or filter click mCurrentRequestType is empty, and no page is requested.
	 */
	private void requestNextPageListData() {
		XulLog.i(TAG, "requestNextPageListData current request type=" + mCurrentRequestType);
		if (REQUEST_TYPE_BY_CATEGORY.equals(mCurrentRequestType)) {
			requestVideoListData();
		} else if (REQUEST_TYPE_BY_FILTER.equals(mCurrentRequestType)) {
			requestVideoListByBindLabels();
		}
	}

	/**
	 * Binds the category info, including the sub-sort tags, to "asset_info"; a null result is
	 * ignored.
	 */
	private void refreshSubSortTypesData(XulDataNode result) {
		String tag = "refreshSubSortTypesData";
		XulLog.i(TAG, tag);
		if (null != result) {
			refreshBinding("asset_info", result);
		}
	}

	/**
	 * Builds the massive wrapper if it is still missing, scrolls the slider to 0 without
	 * animation, drops the dynamic focus and removes all items, then hides the page index area and
	 * sets current_index_item's text to "0".
	 */
	private void clearVideoListMassiveContent() {
		if (null == mVideoListMassiveWrapper && null != mVideoListMassiveArea) {
			mVideoListMassiveWrapper = XulMassiveAreaWrapper.fromXulView(mVideoListMassiveArea);
		}
		if (null != mVideoListMassiveWrapper) {
			if (null != mVideoListAreaWrapper) {
				mVideoListAreaWrapper.scrollTo(0, false);
			}
			((XulArea) mVideoListSliderArea).setDynamicFocus(null);
			mVideoListMassiveWrapper.clear();
		}
		XulRenderContext xulRenderContext = xulGetRenderContext();
		setXulStyle(xulRenderContext.findItemById("area_page_index"), "display", "none");
		setXulAttr(xulRenderContext.findItemById("current_index_item"), "text", "0");
	}

	/**
	 * One selected filter label: its id is sent as a filter, its name shown in the summary, and
	 * mPos holds "row#column".
	 */
	private class BindLabel {
		public String mId = "";
		public String mName = "";
		public String mType = "";
		public String mPos = "";

		@Override
		public String toString() {
			return "BindLabel{mId='" + mId + "', mName='" + mName + "', mType='" + mType + "', mPos='" + mPos + "'}";
		}
	}
}
