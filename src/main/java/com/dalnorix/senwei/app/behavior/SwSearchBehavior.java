/*
 * Drives a XUL search page. On startup it finds the page's views, pulls hot words and the
 * configured search ranges, and loads local search history. Actions arrive through xulDoAction,
 * which reads the keyword, sets the current range fields and calls doSearch; that toggles between
 * the hot-word area and the result area and pulls results. Each result callback then pulls actor
 * matches, and that callback either rebuilds the per-range count list or fills the result grid
 * with actors. The keyword, range ids and the isAllCategoryItem/isClickActor flags are shared
 * between action handlers and callbacks, which read whatever the fields hold when they run.
 */
package com.dalnorix.senwei.app.behavior;

import android.text.TextUtils;
import android.widget.FrameLayout;

import com.dalnorix.senwei.app.UiManager;
import com.dalnorix.senwei.app.provider.DataModelUtils;
import com.dalnorix.senwei.app.provider.TestProvider;
import com.dalnorix.senwei.app.utils.SearchHistoryHelper;
import com.dalnorix.senwei.app.utils.XulDataNodeParseHelper;
import com.dalnorix.senwei.app.widget.XulExt_ExternalEditBox;
import com.dalnorix.xul.IXulExternalView;
import com.dalnorix.xul.Utils.XulArrayList;
import com.dalnorix.xul.Wrapper.XulMassiveAreaWrapper;
import com.dalnorix.xul.Wrapper.XulSliderAreaWrapper;
import com.dalnorix.xul.XulArea;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulLayout;
import com.dalnorix.xul.XulPage;
import com.dalnorix.xul.XulView;
import com.dalnorix.xulapp.XulPresenter;
import com.dalnorix.xulapp.behavior.XulBehaviorManager;
import com.dalnorix.xulapp.behavior.XulUiBehavior;
import com.dalnorix.xulapp.model.XulDataCallback;
import com.dalnorix.xulapp.model.XulDataService;
import com.dalnorix.xulapp.model.XulPullDataCollection;
import com.dalnorix.xulapp.utils.XulLog;

import java.util.ArrayList;
import java.util.Locale;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

import org.json.JSONObject;

/**
 * 搜索页面模块交互逻辑  ^o^
 */
public class SwSearchBehavior extends BaseBehavior {
	/**
	 * Key under which register() adds the factory to XulBehaviorManager.
	 */
	public static final String NAME = "sw_search_behavior";
	private String mSearchStr = "";// xul通知的搜索key
	/**
	 * Paired with msearchRangeMediaAssetsId: the category click handler re-runs a search only when
	 * the keyword or the range differs from this stored pair.
	 */
	private String currentSearchStr = "";// 当前搜索结果中的对应的key
	/**
	 * Set by getFristSearchRange to the whole pipe-separated range string of the first range item,
	 * and copied into currentMediaAssetsCategoryId whenever all categories are searched.
	 */
	private String searchrange = "";// 当前搜索资源 对应的Category
	/**
	 * When true, resetSearchPage drops focus, and the result callback moves focus to the first
	 * result unless the category list holds it.
	 */
	private boolean isEnterFromHot = false; // 是否由热词区进入，进行更精准的焦点控制
	private String msearchRangeMediaAssetsId = "";// 记录上一次的搜索范围，未改变则不重复搜索
	/**
	 * Sent as the category filter of the result request and parsed for a video id in the
	 * recommendation request; for a single range it holds the clicked "assetId#categoryId" string.
	 */
	private String currentMediaAssetsCategoryId = "";
	private String currentCategroyId = "";// 当前搜索范围子项
	private String currentMediaAssetsId = "";// 当前搜索范围主类
	/**
	 * searchResultData keeps the last result response so builsearchRangeName can read its total
	 * and per-range counts; searchRangeNewData holds the range settings response.
	 */
	private XulDataNode searchResultData, searchRangeNewData;
	private XulView	mXulSearchBox, mXulSearchHotArea, mXulSearchCategroyArea, mXulSearchRsultArea,
			mXulSearchResultMassive, search_clear_btn, keyboard_area, area_keyboard,
			area_input_select;
	/**
	 * Parallel arrays split from the first range item on '|': entry i of one pairs with entry i of
	 * the other, and each category entry is cut at its '#' when counts are matched.
	 */
	private  String[] allRangeCategroy,allRangeName;
	/**
	 * Handle of the massive-area sync for the shown results; cancelOldSearchResult cancels and
	 * nulls it before a new sync is assigned.
	 */
	private XulUiBehavior.XulCancelable pageDataSyncOp = null;
	private boolean isNullAllPoster = false;
	private SearchHistoryHelper searchHistory;
	private ArrayList<SearchHistoryHelper.SearchHistoryItem>  searchhistoryList = new
			ArrayList<SearchHistoryHelper.SearchHistoryItem>();
	/**
	 * isAllCategoryItem makes the actor callback rebuild the range-count list; isClickActor makes
	 * it fill the result grid with actors instead.
	 */
	private boolean isAllCategoryItem,isClickActor;
	/**
	 * Defaults restored whenever an all-category search starts, and used to build the detail
	 * page's category id until a single range is chosen.
	 */
	private String dufaltCategoryId = "1000";
	private String dufaltAssetsId = "mtv2.0_stb_movie";

	public SwSearchBehavior(XulPresenter presenter) {
		super(presenter);
	}

	/**
	 * Registers a factory so the framework can create a new SwSearchBehavior for each presenter
	 * that names this behavior.
	 */
	public static void register() {
		XulBehaviorManager.registerBehavior(NAME, new XulBehaviorManager.IBehaviorFactory() {
			@Override
			public XulUiBehavior createBehavior(XulPresenter presenter) {
				return new SwSearchBehavior(presenter);
			}

			@Override
			public Class getBehaviorClass() {
				return SwSearchBehavior.class;
			}
		});
	}

	@Override
	public IXulExternalView xulCreateExternalView(String type, int w, int h, int params_w, int params_h, XulView dataSource) {
		// For "EditBox" an app edit box bound to dataSource is created and added to the render
		// context's FrameLayout at params_w by params_h; any other type goes to the base class.
		IXulExternalView externalView;
		if ("EditBox".equals(type)) {
			XulExt_ExternalEditBox xulExt_externalEditBox =
					new XulExt_ExternalEditBox(_presenter.xulGetContext(),dataSource);
			externalView = (IXulExternalView)xulExt_externalEditBox;
			FrameLayout frameLayout = xulGetRenderContextView();
			frameLayout.addView(xulExt_externalEditBox, params_w, params_h);
		} else {
			externalView = super.xulCreateExternalView(type, w, h, params_w, params_h, dataSource);
		}
		return externalView;
	}

	/**
	 * 当app启动的时候xul会回调此方法
	 */
	@Override
	protected void appOnStartUp(boolean firstTime) {
		// initViews runs before the requests so the view fields are filled before later actions
		// use them.
		initViews();
		requestHotWordData(); //初始化请求热词数据
		requestSearchRangeData();//初始化搜索范围熟悉
	}

	/**
	 * 当点击事件发生时，xul会回调此方法
	 *
	 * @param self    当前xulView
	 * @param type    事件段生类型 例如：递送/点击/等
	 * @param ns      当前类型命名空间 例如：list/media/等
	 * @param command 事件命令名称 例如：onRequestFailed/getTotal/
	 * @param args    命令参数 arg1=xxx&&arg2=xxx&&.....
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void xulDoAction(XulView self, String type, String ns, final String command, Object args) {
		// Base handling runs first; each command is then checked by its own block, and several
		// blocks return early.
		super.xulDoAction(self, type, ns, command, args);
		if ("doSearch".equals(command)) {
			XulLog.d(TAG, "doSearch==!!!!!!!");
			// The keyword is taken from the search box's text attribute, not from args; an empty
			// box shows hot words and stops.
			mSearchStr = mXulSearchBox.getAttrString("text");
			if (TextUtils.isEmpty(mSearchStr)) {
				//重置搜索页面
				resetSearchPage(false);
				return;
			}
			// A new keyword always searches all ranges, so the ids are reset to the defaults used
			// by the detail page and recommendations.
			currentMediaAssetsCategoryId = searchrange; //分类向后台请求的媒资ID （包含两个字段 资源ID和Category）
			currentCategroyId = dufaltCategoryId; //当前页面请求的分类ID
			currentMediaAssetsId =dufaltAssetsId; // 当前页面请求的资源ID


			XulLog.d(TAG, "doSearch==!!!!!!!" + "searchrange==" + searchrange);
			doSearch();
			// These flags tell the later actor callback to rebuild the range-count list and not to
			// fill the grid with actors.
			isAllCategoryItem = true;
			isClickActor = false;

		}

		// Both commands open the detail page for non-actor items; only open_detail_page writes a
		// history entry stamped with the current time, and an actor click writes history but opens
		// nothing.
		if ("open_detail_page".equals(command) || "open_detail_page_recommend".equals(command)) {
			//实现详情页跳转
			String clicktype = self.getDataString("type");
			String searchhistoryname = self.getDataString("searchname");
			if ("open_detail_page".equals(command)) {
				//写入历史数据
				SearchHistoryHelper.SearchHistoryItem item = new SearchHistoryHelper.SearchHistoryItem();
				item.searchname = searchhistoryname;
				item.searchtype = clicktype;
				item.addtime = System.currentTimeMillis();
				searchHistory.writeItem(item);
			}

			if ("actor".equals(clicktype)) {
				XulLog.d(TAG, "clicktype===" + clicktype + "command==" + command);
			} else {
				XulDataNode extInfo = XulDataNode.obtainDataNode("extInfo");
				String media_asset_id = self.getDataString("media_asset_id");
				// The category id combines the current asset and category ids, so it reflects the
				// last chosen range or the defaults.
				String _categoryId = DataModelUtils.buildCategoryId(currentMediaAssetsId, currentCategroyId, "vod");
				extInfo.appendChild("categoryId", _categoryId);
				extInfo.appendChild("mediaId", media_asset_id);
				// The clicked item's own id goes in mediaId; this child carries the current
				// range's asset id.
				extInfo.appendChild("media_asset_id",currentMediaAssetsId);
				extInfo.appendChild("sourcePath", xulGetCurPageId());
				XulLog.d(TAG, "exinfo===" + XulDataNodeParseHelper.getXmlByXulDataNode(extInfo));
				UiManager.openUiPage("page_video_detail", extInfo);
			}
			return;
		}

		// A hot-word click always resets the range to all categories; an empty videoId marks a
		// keyword entry to search for, while a non-empty one opens its detail page directly.
		if ("hotwords_open_detail_page".equals(command)) {
			String clicktype = self.getDataString("type");
			currentMediaAssetsCategoryId = searchrange; //分类向后台请求的媒资ID （包含两个字段 资源ID和Category）
			isAllCategoryItem = true;
			isClickActor = false;

			if ("actor".equals(clicktype)) {
				XulLog.d(TAG, "clicktype  hotwords_open_detail_page===" + clicktype);
				return;
			} else {
				String mediaid = self.getDataString("mediaid");
				String pinyin = self.getDataString("pinyin");
				String videoId = self.getDataString("videoId");
				String searchhistorykey = self.getDataString("historyname");
				XulLog.d(TAG, "mediaid==" + mediaid + "/===pinyin==" + pinyin + "///=videoid==" + videoId);
				if (videoId.equals("")) {
					isEnterFromHot = true;
					mSearchStr = pinyin;
					// Without a pinyin value, the history name is reduced to first letters by
					// getFirstSpell, so a name "ab c" becomes "abc".
					if (TextUtils.isEmpty(mSearchStr)) {
						mSearchStr = searchhistorykey;
						mSearchStr = getFirstSpell(mSearchStr);
					}
					// The box shows the keyword upper-cased, while mSearchStr keeps the case used
					// for the query.
					setHotSearchWordToView(mSearchStr);
					if (!TextUtils.isEmpty(mSearchStr)) {
						doSearch();
					} else {
						// An empty derived keyword brings back hot words and cancels the running
						// sync.
						resetSearchPage(false); //重置搜索页面
						cancelOldSearchResult(); //停止获取搜索结果
					}
					return;
				} else {
					XulDataNode extInfo = XulDataNode.obtainDataNode("extInfo");
					extInfo.appendChild("sourcePath", xulGetCurPageId());
					extInfo.appendChild("mediaId", mediaid);
					UiManager.openUiPage("page_video_detail", extInfo);

					isEnterFromHot = false;
				}
			}
		}

		// For a category click the command is a JSON string carrying categroyid, rangename and
		// categroy; the rangename "dosearchactor" switches to actor mode, where isClickActor makes
		// the actor callback fill the grid.
		if ("click".equals(type) && "SearchPage_search_categroy_click".equals(ns)) {
			XulLog.i(TAG, "SearchPage_search_categroy_click!");
			JSONObject cmdObj = null;
			try {
				cmdObj = new JSONObject(command);
			} catch (Exception ignored) {
			}
			String ci = cmdObj.optString("categroyid");
			String searchaction = cmdObj.optString("rangename");

			if ("dosearchactor".equals(searchaction)) {
				cancelOldSearchResult();
				currentCategroyId = cmdObj.optString("categroy");
				currentMediaAssetsId = ci;
				doSearchActor();
				requestSearchRecommendData();
				isAllCategoryItem = false;
				isClickActor = true;
			} else {
				isClickActor = false;
				// An item with class all_category restores the defaults; any other item uses its
				// categroyid, with an empty one replaced by the literal "NULL".
				if (self.hasClass("all_category")) {
					currentMediaAssetsCategoryId = searchrange;
					currentCategroyId = dufaltCategoryId;
					currentMediaAssetsId = dufaltAssetsId;
					currentMediaAssetsCategoryId = searchrange;
					isAllCategoryItem = true;
				} else {
					isAllCategoryItem = false;
					if ("".equals(ci)) {
						ci = "NULL";
					}
					currentMediaAssetsCategoryId = ci;
					// Example: "abc#12" gives currentMediaAssetsId "abc" and currentCategroyId
					// "12"; without '#', both keep their previous values.
					if (currentMediaAssetsCategoryId.indexOf("#") >= 0) {
						currentCategroyId = currentMediaAssetsCategoryId.
								substring(currentMediaAssetsCategoryId.indexOf("#") + 1,
										currentMediaAssetsCategoryId.length());
						currentMediaAssetsId = currentMediaAssetsCategoryId.
								substring(0, currentMediaAssetsCategoryId.indexOf("#"));
					}
				}
				XulLog.d(TAG, "currentMediaAssetsCategoryId == " + currentMediaAssetsCategoryId);
				// Clicking the same range again with the same keyword does nothing; a change
				// stores the new pair, and the search and recommendations run only if the keyword
				// is non-empty.
				if (!msearchRangeMediaAssetsId.equals(currentMediaAssetsCategoryId) || !mSearchStr.equals(currentSearchStr)) {
					msearchRangeMediaAssetsId = currentMediaAssetsCategoryId;
					currentSearchStr = mSearchStr;
					if (!TextUtils.isEmpty(currentSearchStr)) {
						doSearch();
						requestSearchRecommendData();
					}
				}
			}

		}
		if ("on_click_search_clear_all".equals(command)) {
			XulLog.d(TAG, "on_click_search_clear_all!!!!");
			// After clearing storage, the history is reloaded, which hides the list area because
			// it is now empty.
			searchHistory.DeletAllItem();
			getSearchHistroyList();
		}

		if ("poster_focus".equals(command)) {
			// 接受搜索页面事件
			XulView currentView = xulGetRenderContext().getLayout().getFocus();
			XulMassiveAreaWrapper currentMassiveWrapper = XulMassiveAreaWrapper.fromXulView(mXulSearchResultMassive);
			// The focused poster's row is derived from its index with 8 items per row: index 15
			// gives 16 % 8 == 0, row 2; index 16 gives 17 / 8 + 1, row 3.
			int current_num = currentMassiveWrapper.getItemIdx(currentView);
			if (currentMassiveWrapper.itemNum() > 0) {
				if ((current_num + 1) % 8 == 0) {
					int totalrow = ((current_num + 1) / 8);
				} else {
					int totalrow = ((current_num + 1) / 8) + 1;
				}
			}
		}
	}

	private void initViews() {
		mXulSearchBox = _xulRenderContext.findItemById("search_key_label");
		mXulSearchHotArea = _xulRenderContext.findItemById("hot_word_area");
		mXulSearchRsultArea = _xulRenderContext.findItemById("search_result_area");
		mXulSearchCategroyArea = _xulRenderContext.findItemById("area_search_category_list");
		search_clear_btn = _xulRenderContext.findItemById("search_clear_btn");
		area_keyboard = _xulRenderContext.findItemById("area_keyboard");
		// The keyboard children are looked up inside area_keyboard, then restyled and re-rendered.
		keyboard_area = area_keyboard.findItemById("keyboard_area");
		keyboard_area.setStyle("background-color", "00000000");
		keyboard_area.resetRender();
		area_input_select = area_keyboard.findItemById("area_input_select");
		area_input_select.setStyle("background-color", "00000000");
		area_input_select.resetRender();
		mXulSearchResultMassive = _xulRenderContext.findItemById("area_result_massive");
		getSearchHistroyList();
	}


	private void setHotSearchWordToView(String keywords) {
		XulLog.d(TAG, "setHotSearchWordToView== keywords==" + keywords);
		// Upper-casing with Locale.CHINA is skipped for empty input, but the box text is set and
		// re-rendered either way.
		if (!TextUtils.isEmpty(keywords)) {
			keywords = keywords.toUpperCase(Locale.CHINA);
		}
		mXulSearchBox.setAttr("text", keywords);
		mXulSearchBox.resetRender();
	}

	//获取搜索范围的第一个子项
	private void getFristSearchRange() {
		// Reads action/ext_info of the first range item. Both lists must be non-empty to replace
		// the arrays; otherwise the old values stay. Example: range "a#1|b#2" with names "X|Y"
		// gives {"a#1","b#2"} and {"X","Y"}, and searchrange keeps the whole string.
		XulDataNode fristData = searchRangeNewData.getFirstChild().getChildNode("action");
		if (fristData != null) {
			String fristrangename = fristData.getChildNode("ext_info").getChildNodeValue("search_range_name");
			String fristrangecategoryid = fristData.getChildNode("ext_info").getChildNodeValue("search_range");
			if (!TextUtils.isEmpty(fristrangecategoryid) && !TextUtils.isEmpty(fristrangename)) {
				// split takes a regex, so the pipe is escaped.
				allRangeCategroy = fristrangecategoryid.split("\\|");
				allRangeName = fristrangename.split("\\|");
				searchrange = fristrangecategoryid;
			}
		}
	}

	/**
	 * Builds the "searchrange" binding: an actor entry labelled with the number of actor matches,
	 * an "all" entry labelled with the result's total attribute, then one entry per configured
	 * range.
	 */
	private void builsearchRangeName(XulDataNode actorresultdata) {
		if (searchResultData != null && searchResultData.size() >= 0) {
			String rangecount = "";
			String actorcount = "0";
			if(actorresultdata.size()>0){
				actorcount = String.valueOf(actorresultdata.size());
			}
			XulDataNode searchRange = XulDataNode.obtainDataNode("item");
			XulDataNode actordata = XulDataNode.obtainDataNode("item");
			actordata.appendChild("searchrangename", "演员" + "    " + actorcount);
			actordata.appendChild("searchrangecategroyid", dufaltAssetsId);
			actordata.setAttribute("role","display");
			searchRange.appendChild(actordata);
			XulDataNode alldata = XulDataNode.obtainDataNode("item");
			String total = searchResultData.getAttributeValue("total");
			alldata.appendChild("searchrangename", "全部" + "    " + total);
			alldata.setAttribute("role","display");
			alldata.appendChild("searchrangecategroyid", dufaltAssetsId);
			searchRange.appendChild(alldata);
			for (int i = 0; i < allRangeName.length; i++) {
				rangecount = "";
				if (searchResultData != null) {
					//获取搜索结果中每个分类的搜索结果数目
					for (XulDataNode firstChild = searchResultData.getChildNode("countitem").getFirstChild(); firstChild != null; firstChild = firstChild.getNext()) {
						String categroyid = allRangeCategroy[i];
						categroyid = categroyid.substring(0, categroyid.indexOf("#"));
						if (categroyid.equals(firstChild.getChildNodeValue("media_assets_id"))) {
							rangecount = firstChild.getChildNodeValue("count");
						}
					}
				}
				XulDataNode inode = searchRange.appendChild("item");
				// 没有该分类的计数时按0处理
				int rangecountint = TextUtils.isEmpty(rangecount) ? 0 : Integer.parseInt(rangecount);
				if(rangecountint>0){
					// Ranges with a positive count get role display, a label such as "X    5" and
					// their full "asset#category" id; others stay in the list with role none and
					// no label.
					inode.setAttribute("role","display");
					inode.appendChild("searchrangename", allRangeName[i] + "    " + rangecount);
					inode.appendChild("searchrangecategroyid", allRangeCategroy[i]);
				}else{
					inode.setAttribute("role","none");
				}
			}
			refreshBinding("searchrange", searchRange);
		}
	}




	private void doSearch() {
		// Only the result area is shown here; the results arrive later in the request callback.
		XulLog.d(TAG, "doSearch!!!!!!!!!" + "+" + currentMediaAssetsCategoryId);
		if (TextUtils.isEmpty(mSearchStr)) {
			resetSearchPage(false); //重置搜索页面   关键词为空
		} else {
			resetSearchPage(true);
			requestSearchResultData();
		}
	}

	private void doSearchActor() {
		XulLog.d(TAG, "doSearchActor!!!!!!!!!");
		// Same switch as doSearch, but it pulls actor matches only.
		if (TextUtils.isEmpty(mSearchStr)) {
			resetSearchPage(false); //重置搜索页面   关键词为空
		} else {
			resetSearchPage(true);
			requestSearchActorData();
		}
	}

	private void getSearchHistroyList() {  //获取本地历史记录数据
		// A new helper is created and initialised on every call and replaces the field, so
		// writeItem and DeletAllItem use the latest instance.
		searchHistory = new SearchHistoryHelper();
		searchHistory.init();
		searchhistoryList = searchHistory.getSearchHistroyList();
		XulDataNode searchhistoryNode = changeXulDataNode(searchhistoryList);
		refreshBinding("searchhistory", searchhistoryNode);
	}

	private XulDataNode changeXulDataNode(ArrayList<SearchHistoryHelper.SearchHistoryItem> historyitem) {
		// An empty list hides the history area, blanks each search_history_item view and returns
		// null; a non-empty list shows the area and returns a media node with one item per entry
		// holding name and click type. A null list returns null.
		if (historyitem != null && historyitem.size() >= 0) {
			XulView area_search_history_list = _xulRenderContext.findItemById("area_search_history_list");
			XulDataNode item = null;
			if (historyitem.size() <= 0) {
				XulArrayList<XulView> searchhistoryitems = _xulRenderContext.findItemsByClass("search_history_item");
				if (searchhistoryitems != null && searchhistoryitems.size() > 0) {
					area_search_history_list.addClass("hide");
					area_search_history_list.resetRender();
					for (int i = 0; i < searchhistoryitems.size(); i++) {
						searchhistoryitems.get(i).setAttr("text", "");
						searchhistoryitems.get(i).resetRender();
					}
				}
			} else {
				area_search_history_list.removeClass("hide");
				area_search_history_list.resetRender();
				item = XulDataNode.obtainDataNode("media");
				for (int i = 0; i < historyitem.size(); i++) {
					XulDataNode inode = item.appendChild("item");
					inode.appendChild("searchhistoryname", historyitem.get(i).searchname);
					inode.appendChild("clicktype", historyitem.get(i).searchtype);
				}
				XulLog.d(TAG, "changeXulDataNode!!!==+item" + XulDataNodeParseHelper.getXmlByXulDataNode(item));
			}
			return item;
		}
		return null;
	}


	private void cancelOldSearchResult() {
		// Nulling the handle after cancel makes repeated calls do nothing.
		if (pageDataSyncOp != null) {
			pageDataSyncOp.cancel();
			pageDataSyncOp = null;
		}
	}

	private void clearResultDynamicFocus() {
		// Clears the dynamic focus set on the result grid before it is refilled.
		if (mXulSearchResultMassive != null) {
			((XulArea) mXulSearchResultMassive).setDynamicFocus(null);
		}
		if (mXulSearchResultMassive != null) {
			((XulArea) mXulSearchResultMassive).setDynamicFocus(null);
		}
	}


	//重置搜索页面，
	//如果有搜索结果，则显示搜索结果
	//如果没有，则显示热词
	private void resetSearchPage(boolean showSearchResult) {
		// Showing results hides and disables the hot area, enables the result area and scrolls it
		// to the top. After a hot-word entry, focus is dropped unless the category list holds it,
		// leaving the result callback to place it. Both areas are re-rendered in either case.
		if (showSearchResult) {
			mXulSearchHotArea.setStyle("display", "none");
			mXulSearchRsultArea.setStyle("display", "block");
			mXulSearchHotArea.setEnabled(false);
			mXulSearchRsultArea.setEnabled(true);
			XulView area_search_category_list = _xulRenderContext.findItemById("area_search_category_list");
			if (isEnterFromHot && !area_search_category_list.hasFocus()) {
				xulGetRenderContext().getLayout().killFocus();
			}
			XulSliderAreaWrapper.fromXulView(mXulSearchRsultArea).scrollTo(0, false);
		} else {
			mXulSearchHotArea.setStyle("display", "block");
			mXulSearchRsultArea.setStyle("display", "none");
			mXulSearchHotArea.setEnabled(true);
			mXulSearchRsultArea.setEnabled(false);
		}
		mXulSearchRsultArea.resetRender();
		mXulSearchHotArea.resetRender();
	}

	//初始化请求热词数据
	private void requestHotWordData() {
		XulDataService ds = xulGetDataService();
		ds.query(TestProvider.DP_SEARCH)
				.where(TestProvider.DK_CAT).is(TestProvider.DKV_CAT_HOTWORDS)
				.pull(new XulDataCallback() {
					@Override
					public void onResult(XulDataService.Clause clause, int returnCode, XulDataNode data) {
						if (data != null) {
							XulDataNode item = data.getFirstChild();
							// Each hot word gets a 1-based "index" child before binding, so the
							// third word gets "3".
							int i = 1;
							while (item != null) {
								item.appendChild("index", String.valueOf(i));
								item = item.getNext();
								i++;
							}
							_xulRenderContext.refreshBinding("hot_search", data);
							XulLog.d(TAG, "hot_search===data=" + XulDataNodeParseHelper.getXmlByXulDataNode(data));
						}
					}

					@Override
					public void onError(XulDataService.Clause clause, int errorCode) {
						super.onError(clause, errorCode);
					}
				});
	}

	//获取搜索结果
	private void requestSearchResultData() {
		XulLog.d(TAG, "requestSearchResultData!!!!!");
		XulDataService ds = xulGetDataService();
		// Filtered by keyword and currentMediaAssetsCategoryId; the actor request is always
		// started from this callback.
		ds.query(TestProvider.DP_SEARCH)
				.where(TestProvider.DK_KEY).is(mSearchStr)
				.where(TestProvider.DK_CATEGORY_ID).is(currentMediaAssetsCategoryId)
				.pull(new XulDataCallback() {
					@Override
					public void onResult(XulDataService.Clause clause, int returnCode, final XulDataNode data) {
						// Stored before the empty-keyword check so builsearchRangeName can read
						// totals and counts.
						searchResultData = data;
						requestSearchActorData();
						if (TextUtils.isEmpty(mSearchStr)) {
							XulLog.d(TAG, "用户已经取消搜索的关键字，不在显示搜索结果。");
							return;
						}
						// An empty resultitem list shows the empty tip; otherwise results are
						// shown.
						isNullAllPoster = data.getChildNode("resultitem").size() > 0 ? false : true;
						XulSliderAreaWrapper.fromXulView(mXulSearchRsultArea).scrollTo(0, false);
						XulMassiveAreaWrapper massiveWrapper = XulMassiveAreaWrapper.fromXulView(mXulSearchResultMassive);
						massiveWrapper.clear();
						clearResultDynamicFocus();
						// The previous sync is cancelled before the new one is assigned, so only
						// the latest result set keeps feeding the grid.
						cancelOldSearchResult();
						if (isNullAllPoster) {
							XulPage.invokeAction(mXulSearchRsultArea, "appEvents:showEmptyTip");
						} else {
							XulPage.invokeAction(mXulSearchRsultArea, "appEvents:showSearchResult");
							// Syncs resultitem children into the grid in pages of 24, pulling more
							// through the clause's data operation.
							pageDataSyncOp = xulSyncMassiveData(new XulUiBehavior.XulDataNodeHelper() {
								@Override
								public XulDataNode getData(XulDataNode data) {
									return data.getChildNode("resultitem");
								}
							}, mXulSearchResultMassive, (XulPullDataCollection) clause.dataOperation(), data, 24);
							XulView firstView = ((XulArea) mXulSearchResultMassive).getChild(0);
							// The grid's first child gets focus only after a hot-word entry and
							// when the category list is not focused.
							if (isEnterFromHot && !mXulSearchCategroyArea.hasFocus()) {
								_xulRenderContext.getLayout().requestFocus(firstView);
							}
						}
					}

					@Override
					public void onError(XulDataService.Clause clause, int errorCode) {
						XulLog.i(TAG, "onError code== " + errorCode);
						super.onError(clause, errorCode);
					}
				});
	}


	private void requestSearchActorData() {
		XulDataService ds = xulGetDataService();
		// Queries actor matches for the current keyword; the callback does nothing if the keyword
		// was cleared meanwhile.
		ds.query(TestProvider.DP_SEARCH)
				.where(TestProvider.DK_CAT).is(TestProvider.DKV_SEARCH_ACTOR)
				.where(TestProvider.DK_KEY).is(mSearchStr)
				.pull(new XulDataCallback() {
					@Override
					public void onResult(XulDataService.Clause clause, int returnCode, final XulDataNode data) {
						XulLog.d(TAG, "data requestSearchActorData ==" + XulDataNodeParseHelper.getXmlByXulDataNode(data));
						if (TextUtils.isEmpty(mSearchStr)) {
							XulLog.d(TAG, "用户已经取消搜索的关键字，不在显示搜索结果。");
							return;
						}
						// The range list is rebuilt only in all-category mode and while the
						// category list is not focused; the grid is filled only in actor mode.
						if(isAllCategoryItem && !mXulSearchCategroyArea.hasFocus()){
							builsearchRangeName(data);
						}
						if(isClickActor){
							builsearchActor(data,clause);
						}
					}

					@Override
					public void onError(XulDataService.Clause clause, int errorCode) {
						XulLog.i(TAG, "onError code== " + errorCode);
						super.onError(clause, errorCode);
					}
				});
	}

	private void builsearchActor(XulDataNode data,XulDataService.Clause clause){
		// Same flow as the result callback, except the response itself is the list and the default
		// sync is used. Focus goes to the result area's first child unless the category list is
		// focused.
		isNullAllPoster  = data.size()  > 0 ? false : true;
		XulMassiveAreaWrapper massiveWrapper = XulMassiveAreaWrapper.fromXulView(mXulSearchResultMassive);
		massiveWrapper.clear();
		clearResultDynamicFocus();
		cancelOldSearchResult();
		if (isNullAllPoster) {
			XulPage.invokeAction(mXulSearchRsultArea, "appEvents:showEmptyTip");
		} else {
			XulPage.invokeAction(mXulSearchRsultArea, "appEvents:showSearchResult");
			pageDataSyncOp = xulSyncMassiveData(mXulSearchResultMassive, (XulPullDataCollection) clause.dataOperation(), data);
			XulView firstView = ((XulArea) mXulSearchRsultArea).getChild(0);
			if (!mXulSearchCategroyArea.hasFocus()) {
				_xulRenderContext.getLayout().requestFocus(firstView);
			}
		}
	}
	//获取搜索分类
	private void requestSearchRangeData() {
		XulDataService ds = xulGetDataService();
		// Uses exec rather than pull; the callback stores the settings and derives the first range
		// from them.
		ds.query(TestProvider.DP_SETTINGS).where(TestProvider.DK_TYPE).is(TestProvider.DKV_TYPE_SEARCHPAGE_SEARCH_RANGE).exec(new XulDataCallback() {
			@Override
			public void onResult(XulDataService.Clause clause, int returnCode, XulDataNode data) {
				searchRangeNewData = data;
				getFristSearchRange();
			}
		});

	}

	//请求推荐位接口
	private void requestSearchRecommendData() {
		XulDataService ds = xulGetDataService();
		ds.query(TestProvider.DP_RECOMMENDATION)
				.where(TestProvider.DK_MEDIA_ID).is(DataModelUtils.parseMediaId(currentMediaAssetsCategoryId).videoId)
				.where(TestProvider.DK_MEDIAASSET_ID).is(currentMediaAssetsId)
				.where(TestProvider.DK_CATEGORY_ID).is(currentCategroyId)
				.pull(new XulDataCallback() {
					@Override
					public void onResult(XulDataService.Clause clause, int returnCode, XulDataNode data) {
						xulGetRenderContext().refreshBinding("recommendation", data);

					}

					@Override
					public void onError(XulDataService.Clause clause, int errorCode) {
						super.onError(clause, errorCode);
						XulLog.d(TAG, "DP_RECOMMENDATION  onError!!");
					}
				});

	}

	/**
	 * 返回事件回调
	 *
	 * @return 如果返回true, 则当点击返回时xul不会再处理
	 */
	@Override
	public boolean xulOnBackPressed() {
		isEnterFromHot = false;
		// The first back press with a keyword clears box and keyword, returns to hot words,
		// cancels the sync and re-initialises focus, then consumes the key; a press with an empty
		// keyword goes to the base class.
		if (!TextUtils.isEmpty(mSearchStr)) { //当返回按钮被点击，如果搜索框不为空，则清除搜索框内容
			mSearchStr = "";
			mXulSearchBox.setAttr("text", "");
			mXulSearchBox.resetRender();
			resetSearchPage(false); //重置搜索页面，显示热词
			cancelOldSearchResult(); //停止获取搜索结果
			XulLayout layout = _xulRenderContext.getLayout();
			layout.requestFocus(null);
			layout.initFocus();
			return true;
		} else {
			return super.xulOnBackPressed();
		}
	}



	/**
	 * 汉字转换为汉语拼音首字母，英文字符不变
	 * @param chinese 汉字
	 * @return 拼音
	 */
	public static String getFirstSpell(String chinese) {
		// Characters above 128 become the first letter of their first lowercase toneless pinyin
		// reading; other characters are copied. Characters pinyin4j cannot convert yield null and
		// are skipped. Non-word characters are removed at the end, so "a b1" becomes "ab1".
		StringBuffer pybf = new StringBuffer();
		char[] arr = chinese.toCharArray();
		HanyuPinyinOutputFormat defaultFormat = new HanyuPinyinOutputFormat();
		defaultFormat.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		defaultFormat.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		for (int i = 0; i < arr.length; i++) {
			if (arr[i] > 128) {
				String[] temp = new String[0];
				try {
					temp = PinyinHelper.toHanyuPinyinStringArray(arr[i], defaultFormat);
				} catch (BadHanyuPinyinOutputFormatCombination badHanyuPinyinOutputFormatCombination) {
					badHanyuPinyinOutputFormatCombination.printStackTrace();
				}
				if (temp != null) {
					pybf.append(temp[0].charAt(0));
				}
			} else {
				pybf.append(arr[i]);
			}
		}
		return pybf.toString().replaceAll("\\W", "").trim();
	}

	@Override
	public void xulOnResume() {
		super.xulOnResume();
		// History is reloaded on resume, so entries written while opening a detail page appear on
		// return.
		getSearchHistroyList();
	}
}
