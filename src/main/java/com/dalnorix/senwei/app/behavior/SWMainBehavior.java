/*
 * Runs the main home page of a XUL-based TV interface. On startup it turns three cached URLs into
 * QR drawables and starts remote control, the boot-ad helper and the upgrade check. It loads the
 * main-page recommendation list, tags each page by template instance id and puts a "mine" entry
 * first, then loads each page's template only when that page is instanced. Script methods called
 * from the page keep the tab radio, the content page slider, the title and the position labels in
 * step, and key dispatch keeps a minimum list scroll offset. Message-center subscribers refresh
 * the history buttons, the clock, the banner, the hotword, the network icon and the user info,
 * with timestamp fields limiting how often the periodic work runs.
 */
package com.dalnorix.senwei.app.behavior;

import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.dalnorix.remote_key.AirControlHost;
import com.dalnorix.senwei.app.App;
import com.dalnorix.senwei.app.CommonMessage;
import com.dalnorix.senwei.app.UiActionHandler;
import com.dalnorix.senwei.app.UiManager;
import com.dalnorix.senwei.app.config.AppFunction;
import com.dalnorix.senwei.app.config.AppVersion;
import com.dalnorix.senwei.app.helper.BootAdHelper;
import com.dalnorix.senwei.app.helper.UpgradeHelper;
import com.dalnorix.senwei.app.ottapi.OttApi;
import com.dalnorix.senwei.app.provider.DataModelUtils;
import com.dalnorix.senwei.app.provider.ProviderCacheManager;
import com.dalnorix.senwei.app.provider.TestProvider;
import com.dalnorix.senwei.app.utils.DeviceInfo;
import com.dalnorix.senwei.app.widget.XulOverAllDialog;
import com.dalnorix.xul.Graphics.XulDrawable;
import com.dalnorix.xul.Prop.XulPropNameCache;
import com.dalnorix.xul.Script.IScriptArguments;
import com.dalnorix.xul.Script.IScriptContext;
import com.dalnorix.xul.Script.IScriptableObject;
import com.dalnorix.xul.Script.XulScriptableObject;
import com.dalnorix.xul.ScriptWrappr.Annotation.ScriptMethod;
import com.dalnorix.xul.Utils.XulArrayList;
import com.dalnorix.xul.Utils.XulQuery;
import com.dalnorix.xul.Wrapper.XulGroupAreaWrapper;
import com.dalnorix.xul.Wrapper.XulPageSliderAreaWrapper;
import com.dalnorix.xul.Wrapper.XulSliderAreaWrapper;
import com.dalnorix.xul.XulArea;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulLayout;
import com.dalnorix.xul.XulPage;
import com.dalnorix.xul.XulRenderContext;
import com.dalnorix.xul.XulUtils;
import com.dalnorix.xul.XulView;
import com.dalnorix.xul.XulWorker;
import com.dalnorix.xulapp.XulPresenter;
import com.dalnorix.xulapp.behavior.XulBehaviorManager;
import com.dalnorix.xulapp.behavior.XulUiBehavior;
import com.dalnorix.xulapp.message.XulMessageCenter;
import com.dalnorix.xulapp.message.XulSubscriber;
import com.dalnorix.xulapp.model.XulDataCallback;
import com.dalnorix.xulapp.model.XulDataService;
import com.dalnorix.xulapp.model.XulQueryScheduler;
import com.dalnorix.xulapp.utils.XulLog;
import com.dalnorix.xulapp.utils.XulResPrefetchManager;
import com.dalnorix.xulapp.utils.XulTime;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;

/**
 * Page behavior created through the factory in register; every method reaches the UI through the
 * render context that the base behavior supplies.
 */
public class SWMainBehavior extends BaseBehavior {
	/**
	 * Key under which register records the factory, so pages refer to this behavior by this
	 * string.
	 */
	public static final String NAME = "SWMainBehavior";
	public final static String TAG = SWMainBehavior.class.getSimpleName();
	/**
	 * Minimum list scroll offset in unscaled units; callers multiply it by the render context X
	 * scalar, so a scalar of 1.5 gives 72 pixels.
	 */
	public static final int MINIMUM_SCROLLPOS = 48;
	/**
	 * Fixed virtual paths under which addDrawableToCache stores the generated QR drawables and
	 * which it writes into the "qrcodes" binding.
	 */
	public static String feedbackurl = "file:///.app/feedbackurl/QR";
	public static String vdabbsurl = "file:///.app/vdabbs/QR";
	public static String downloadurl = "file:///.app/download/QR";

	/**
	 * Millisecond timestamps of the last clock, hotword and slider update; comparing them at
	 * minute or five-second granularity keeps the half-second event from redoing the work.
	 */
	private long _lastClockUpdateTime;
	private long _lastHotwordUpdateTime;
	private long _lastSliderFlipTime;
	private SimpleDateFormat _clockFormat;

	/**
	 * Holds the anonymous network-event subscriber that appOnStartUp registers, so the object
	 * stays referenced from this behavior.
	 */
	private Object _networkMonitor;


	/**
	 * Created at the start of appOnStartUp, before getDimentionCode, because each
	 * addDrawableToCache call appends a child to it.
	 */
	private XulDataNode QRDataNode;
	/**
	 * Set from the "component_id" behavior parameter; while it stays empty, the recom page is made
	 * current once its template has loaded.
	 */
	private String defaultComponentId = "";
	/**
	 * Filled by getDimentionCode and then encoded as QR images.
	 */
	private String terminal_feedback_url;
	private String terminal_vda_bbs_url;
	private String terminal_scan_code_download_url;

	public SWMainBehavior(XulPresenter presenter) {
		super(presenter);
	}

	/**
	 * Must run before any page can create this behavior by NAME; the factory builds a new instance
	 * for each presenter.
	 */
	public static void register() {
		XulBehaviorManager.registerBehavior(NAME, new XulBehaviorManager.IBehaviorFactory() {
			@Override
			public XulUiBehavior createBehavior(XulPresenter presenter) {
				return new SWMainBehavior(presenter);
			}

			@Override
			public Class getBehaviorClass() {
				return SWMainBehavior.class;
			}
		});
	}

	@SuppressWarnings("unused")
	@ScriptMethod("syncCurrentPage")
	public Boolean _script_syncCurrentPage(IScriptContext ctx, IScriptArguments args) {
		IScriptableObject scriptableObject = args.getScriptableObject(0);
		if (scriptableObject == null) {
			return false;
		}
		Object wrappedObject = scriptableObject.getObjectValue();
		// The casts expect a XulScriptableObject that wraps a XulView; any other wrapped type
		// throws ClassCastException here.
		XulScriptableObject sobj = (XulScriptableObject) wrappedObject;
		XulView tabView = (XulView) sobj.getUnwrappedObject();

		syncCurrentPage(tabView);
		return true;
	}

	/**
	 * Works in two directions: with no tab inside a radio group, it picks the tab that matches the
	 * slider's current page; with a tab, it moves the slider to that tab's page. Both paths then
	 * refresh the title and the position labels.
	 */
	private void syncCurrentPage(XulView tabView) {
		XulGroupAreaWrapper radio = null;

		if (tabView != null) {
			radio = XulGroupAreaWrapper.fromXulView(tabView.findParentByType("radio"));
		}
		XulRenderContext renderContext = xulGetRenderContext();
		final XulView contentSlider = renderContext.findItemById("content-slider");
		XulPageSliderAreaWrapper contentSliderArea = XulPageSliderAreaWrapper.fromXulView(contentSlider);
		final XulView titleLabel = renderContext.findItemById("title-label");
		// A null radio also covers a null tabView, so a call with no view always goes through the
		// page-to-tab branch.
		if (radio == null) {
			// tab字条定位
			int currentPage = contentSliderArea.getCurrentPage();
			// Tab children sit one position after their pages: current page 2 selects tab child 3,
			// and the other branch subtracts one to map back.
			XulArea tabArea = (XulArea) renderContext.findItemById("category-slider");

			XulGroupAreaWrapper tabRadio = XulGroupAreaWrapper.fromXulView(tabArea.findParentByType("radio"));
			tabView = tabArea.getChild(currentPage + 1);
			tabRadio.setChecked(tabView);
			tabRadio.getAsArea().setDynamicFocus(tabView);
		} else {
			// view焦点定位
			radio.setChecked(tabView);
			XulArea contentsArea = tabView.findParentById("category-slider");
			// Walks up to the direct child of category-slider so that findChildPos returns that
			// tab's index among its siblings.
			while (tabView.getParent() != contentsArea) {
				tabView = tabView.getParent();
			}
			int currentPage = contentsArea.findChildPos(tabView);
			// The slider moves only when the page actually changes, so re-selecting the same tab
			// keeps its scroll; a new page's list is set to the scaled minimum offset with no
			// animation.
			if (contentSliderArea.getCurrentPage() != currentPage - 1) {
				contentSliderArea.setCurrentPage(currentPage - 1);
				XulArea pageBody = (XulArea) contentSliderArea.getCurrentView();
				XulSliderAreaWrapper listSlider = XulSliderAreaWrapper.fromXulView(XulPage.findFirstItemByClass(pageBody, "main-page-slider"));
				listSlider.scrollTo((int) (renderContext.getXScalar() * MINIMUM_SCROLLPOS), false);
			}
		}
		// When the resolved view is not itself a user-btn, the first user-btn inside it supplies
		// the title text and the binding data used below.
		if (!tabView.hasClass("user-btn")) {
			ArrayList<XulView> typeBtns = tabView.findItemsByClass("user-btn");
			tabView = typeBtns.get(0);
		}
		// title栏显示文本
		titleLabel.setAttr(XulPropNameCache.TagId.TEXT, tabView.getAttrString(XulPropNameCache.TagId.TEXT));
		titleLabel.resetRender();

		// The "type" attribute of the tab's first binding node decides whether the position labels
		// are shown.
		XulDataNode bindingData = tabView.getBindingData(0);
		String categoryType = null;
		if (bindingData != null) {
			categoryType = bindingData.getAttributeValue("type");
		}
		XulView cursorPosLabel = renderContext.findItemById("cursor-pos-label");
		XulView itemCountLabel = renderContext.findItemById("item-count-label");
		// 每个tab对应页面的样式显示
		if (TextUtils.isEmpty(categoryType) || categoryType.equals("channel") || categoryType.equals("mine")) {
			if (cursorPosLabel.addClass("hide")) {
				cursorPosLabel.resetRender();
			}
			if (itemCountLabel.addClass("hide")) {
				itemCountLabel.resetRender();
			}
		} else {
			cursorPosLabel.removeClass("hide");
			itemCountLabel.removeClass("hide");

			// The item count comes from the first main-page-list on the current page, whose first
			// binding node holds one child per item.
			XulArea pageBody = (XulArea) contentSliderArea.getCurrentView();
			XulView lst = pageBody.findItemsByClass("main-page-list").get(0);
			int itemCount = lst.getBindingData(0).size();

			// The cursor is reset to "1" only when a tab was chosen directly; in the page-derived
			// branch the text last set by updatePosInfo stays.
			if (radio != null) {
				cursorPosLabel.setAttr(XulPropNameCache.TagId.TEXT, "1");
			}
			// The count label shows a leading slash, so 24 items give "/24" beside the cursor
			// text.
			itemCountLabel.setAttr(XulPropNameCache.TagId.TEXT, "/" + itemCount);

			cursorPosLabel.resetRender();
			itemCountLabel.resetRender();
		}
	}

	/**
	 * When focus moves inside the current page's list slider and the list is scrolled less than
	 * the scaled minimum, the list scrolls up to that minimum and then brings the focused view
	 * into view. Otherwise it returns without change.
	 */
	public void keepPageScrollPosition(XulView oldFocus, XulView focus, boolean animation) {
		XulRenderContext renderContext = xulGetRenderContext();
		XulPageSliderAreaWrapper pageSlider = XulPageSliderAreaWrapper.fromXulView(renderContext.findItemById("content-slider"));
		if (pageSlider == null) {
			return;
		}

		XulArea pageBody = (XulArea) pageSlider.getCurrentView();
		if (pageBody == null) {
			return;
		}

		XulSliderAreaWrapper listSlider = XulSliderAreaWrapper.fromXulView(XulPage.findFirstItemByClass(pageBody, "main-page-slider"));
		if (listSlider == null) {
			return;
		}

		XulArea area = listSlider.getAsArea();
		// Focus changes that involve neither the old nor the new focus as a child of the list area
		// leave the scroll alone.
		if (!area.hasChild(focus) && !area.hasChild(oldFocus)) {
			return;
		}

		int scrollPos = listSlider.getScrollPos();
		int scrollTo = (int) (MINIMUM_SCROLLPOS * renderContext.getXScalar());

		// Only pushes the scroll forward: with the minimum at 72, a position of 30 jumps to 72 and
		// a position of 200 is left as it is.
		if (scrollPos < scrollTo) {
			listSlider.scrollTo(scrollTo, animation);
			listSlider.makeChildVisible(focus, animation);
		}
	}

	@Override
	public boolean xulOnDispatchKeyEvent(KeyEvent ev) {
		XulRenderContext renderContext = xulGetRenderContext();
		if (renderContext != null && renderContext.isReady()) {
			XulLayout layout = renderContext.getLayout();
			XulView oldFocus = layout.getFocus();
			boolean b = super.xulOnDispatchKeyEvent(ev);
			XulView focus = layout.getFocus();
			keepPageScrollPosition(oldFocus, focus, true);
			return b;
		}
		// Before the render context is ready there is no layout to read focus from, so the key
		// goes straight to the base handler.
		return super.xulOnDispatchKeyEvent(ev);
	}

	@SuppressWarnings("unused")
	@ScriptMethod("updatePosInfo")
	public Boolean _script_updatePosInfo(IScriptContext ctx, IScriptArguments args) {
		IScriptableObject scriptableObject = args.getScriptableObject(0);
		if (scriptableObject == null) {
			return false;
		}
		Object wrappedObject = scriptableObject.getObjectValue();
		XulScriptableObject sobj = (XulScriptableObject) wrappedObject;
		XulView tabView = (XulView) sobj.getUnwrappedObject();
		XulRenderContext xulRenderContext = xulGetRenderContext();
		XulView cursorPosLabel = xulRenderContext.findItemById("cursor-pos-label");
		cursorPosLabel.removeClass("hide");
		cursorPosLabel.setAttr(XulPropNameCache.TagId.TEXT,
				tabView.getBindingData(0).getAttributeValue("index"));
		cursorPosLabel.resetRender();
		return true;
	}

	@SuppressWarnings("unused")
	@ScriptMethod("syncHistoryButton")
	public Boolean _script_syncHistoryButton(IScriptContext ctx, IScriptArguments args) {
		refreshHistoryRecords();
		return true;
	}

	@SuppressWarnings("unused")
	@ScriptMethod("openHistoryItem")
	public Boolean _script_openHistoryItem(IScriptContext ctx, IScriptArguments args) {
		IScriptableObject scriptableObject = args.getScriptableObject(0);
		if (scriptableObject == null) {
			return false;
		}
		Object wrappedObject = scriptableObject.getObjectValue();
		XulScriptableObject sobj = (XulScriptableObject) wrappedObject;
		XulView historyItem = (XulView) sobj.getUnwrappedObject();
		String mediaId = args.getString(1);
		String categoryId = args.getString(2);
		String assetId = "";
		DataModelUtils.CategoryId cid = DataModelUtils.parseCategoryId(categoryId);
		if (cid != null) {
			assetId = cid.assetId;
		}
		XulLog.i(TAG, "on history record clicked! mediaId=" + mediaId + ", category=" + categoryId + ", mediaAssetId=" + assetId);
		XulDataNode params = XulDataNode.obtainDataNode("extInfo");
		params.appendChild("mediaId", mediaId);
		params.appendChild("categoryId", categoryId);
		params.appendChild("media_asset_id", assetId);
		UiManager.openUiPage("media_player", params);
		return true;
	}

	@XulSubscriber(tag = CommonMessage.EVENT_RECORD_CHANGE)
	private void handleRecordChange(Object object) {
		final String tag = "handleRecordChange";
		XulLog.d(TAG, tag + " object:" + object + ", current page is finished:" + this.isFinishing());
		// A page that is closing skips the refresh, so no UI work starts on a view that is going
		// away.
		if (isFinishing()) {
			return;
		}
		Object[] param = null;
		// A payload that is not an Object[] throws on the cast; the exception is caught and
		// printed, param stays null, and the method ends without refreshing.
		try {
			Object object1 = (Object[]) object;
			param = (Object[]) object1;
		} catch (Exception e) {
			e.printStackTrace();
		}
		XulLog.d(TAG, tag + " param:" + param);
		if (param != null && param.length > 0) {
			String updateType = String.valueOf(param[0]);
			for (int i = 0; i < param.length; i++) {
				XulLog.i(TAG, tag + " input param[" + i + "]=" + param[i]);
			}
			XulLog.d(TAG, tag + " updateType=" + updateType);
			if (TestProvider.DKV_TYPE_HISTORY.equals(updateType)) {
				refreshHistoryRecords();
			}
		}
	}

	/**
	 * Queries the user's private history records and hands the page zero, one or two records. Each
	 * record is an array of name, id, info text and category id; no data or a query error passes
	 * null.
	 */
	private void refreshHistoryRecords() {
		final XulDataService ds = xulGetDataService();
		ds.query(TestProvider.DP_USER_PRIVATE_DATA)
				.where(TestProvider.DK_TYPE).is(TestProvider.DKV_TYPE_HISTORY)
				.exec(new XulDataCallback() {
					@Override
					public void onResult(XulDataService.Clause clause, int errno, XulDataNode output) {
						Object[] allHistoryRecords = null;
						if (output == null || output.size() == 0) {
							XulLog.d(TAG, "syncHistoryButton warning! no history record!");
						} else {
							// With more than one item, only the first two are taken and any later
							// items are ignored.
							if (output == null || output.size() != 1) {
								XulQuery.XulQueryContext selector = XulQuery.compile("item");
								XulDataNode dataNodeItem1 = selector.select(output);
								XulDataNode dataNodeItem2 = selector.selectNext();
								String categoryId1;
								// A missing category child gives an empty category id rather than
								// null, so the page always receives a string in the fourth slot.
								XulDataNode categoryNode1 = dataNodeItem1.getChildNode("category");
								if (categoryNode1 == null) {
									categoryId1 = "";
								} else {
									categoryId1 = categoryNode1.getAttributeValue("id");
								}
								XulLog.i(TAG, "bind categoryId1=" + categoryId1);
								String categoryId2;
								XulDataNode categoryNode2 = dataNodeItem2.getChildNode("category");
								if (categoryNode2 == null) {
									categoryId2 = "";
								} else {
									categoryId2 = categoryNode2.getAttributeValue("id");
								}
								XulLog.i(TAG, "bind categoryId2=" + categoryId2);
								// The inner arrays keep the order name, id, getExtInfo text,
								// category id, and that order is passed unchanged to the
								// historyHideButton action.
								allHistoryRecords = new Object[]{
										new Object[]{dataNodeItem1.getChildNodeValue("name")
												, dataNodeItem1.getChildNodeValue("id")
												, getExtInfo(dataNodeItem1)
												, categoryId1},
										new Object[]{dataNodeItem2.getChildNodeValue("name")
												, dataNodeItem2.getChildNodeValue("id")
												, getExtInfo(dataNodeItem2)
												, categoryId2}
								};
							} else {
								XulQuery.XulQueryContext selector = XulQuery.compile("item");
								XulDataNode dataNodeItem1 = selector.select(output);
								String categoryId;
								XulDataNode categoryNode1 = dataNodeItem1.getChildNode("category");
								if (categoryNode1 == null) {
									categoryId = "";
								} else {
									categoryId = categoryNode1.getAttributeValue("id");
								}
								XulLog.i(TAG, "bind categoryId=" + categoryId);
								allHistoryRecords = new Object[]{
										new Object[]{dataNodeItem1.getChildNodeValue("name")
												, dataNodeItem1.getChildNodeValue("id")
												, getExtInfo(dataNodeItem1)
												, categoryId}
								};
							}
						}
						syncHistoryButton(allHistoryRecords);
					}

					@Override
					public void onError(XulDataService.Clause clause, int errno) {
						XulLog.d(TAG, "syncHistoryButton failed! error : " + clause.getMessage());
						syncHistoryButton(null);
					}
				});
	}

	/**
	 * Builds the info line shown under a history entry from its media id and break point. It also
	 * changes the node by appending last_played_index and a "type" child, so calling it twice on
	 * one node appends those children twice.
	 */
	private String getExtInfo(XulDataNode dataNodeItem) {
		final String tag = "getExtInfo";

		// 标题加点播信息
		String infoStr = "";
		String mediaId = dataNodeItem.getChildNodeValue("id");
		String mediaName = dataNodeItem.getChildNodeValue("name");
		final XulDataNode breakPoint = dataNodeItem.getChildNode("break-point");
		long playedTimeLen = 0;
		long totalTimeLen = 0;
		if (breakPoint != null) {
			// Offset and length are treated as seconds by the arithmetic below; without a
			// break-point child both stay 0 and no remaining time is shown.
			playedTimeLen = XulUtils.tryParseLong(breakPoint.getAttributeValue("offset"));
			totalTimeLen = XulUtils.tryParseLong(breakPoint.getAttributeValue("len"));
		}

		if (!TextUtils.isEmpty(mediaId)) {
			// Media ids that are empty or that parseMediaId rejects leave the info text empty.
			DataModelUtils.MediaId cpm = DataModelUtils.parseMediaId(mediaId);
			if (cpm != null) {
				String videoType = cpm.videoType;
				String contentType = dataNodeItem.getChildNodeValue("view_type");
				// The sub-index is zero-based; the episode text further down adds one before
				// showing it.
				int lastPlayedIndex = XulUtils.tryParseInt(cpm.subIndex);
				int allIndex = XulUtils.tryParseInt(dataNodeItem.getChildNodeValue("all_index"));
				int newIndex = XulUtils.tryParseInt(dataNodeItem.getChildNodeValue("new_index"));
				dataNodeItem.appendChild("last_played_index", "" + lastPlayedIndex);

				XulLog.i(TAG, tag + " name=" + mediaName + "==>[videoType=" + videoType + ", viewType=" + contentType + ", lastPlayedIndex=" + lastPlayedIndex
						+ ", newIndex=" + newIndex + ", allIndex=" + allIndex
						+ ", playedTimeLne=" + playedTimeLen + ", totalTimeLen=" + totalTimeLen + "]");

				if ("vod".equals(videoType)) {
					// 点播
					if ("0".equals(contentType)) {
						// 单视频有剩余时长
						dataNodeItem.appendChild("type", "video");
						// Example: len 5400 and offset 1325 give 4075 seconds, so hour 1, minute
						// 67-60=7, seconds 4075-3600-420=55, and after padding "01:07:55".
						long remainingTime = totalTimeLen - playedTimeLen;
						XulLog.i(TAG, tag + " name=" + mediaName + ", remainingTime=" + remainingTime);

						// A remaining time of zero or less, as when playback reached the end,
						// gives no info text.
						if (remainingTime > 0) {
							long hour = remainingTime / 60 / 60;
							long minute = remainingTime / 60 - hour * 60;
							long seconds = remainingTime - 60 * 60 * hour - 60 * minute;
							String hourStr = hour + "";
							String minuteStr = minute + "";
							String secondsStr = seconds + "";
							// Only one-digit parts are padded; two or more digits stay as they
							// are, so 100 hours prints "100".
							if (hourStr != null) {
								if (hourStr.length() == 1) {
									hourStr = "0" + hourStr;
								} else if (hourStr.length() == 0) {
									hourStr = "00";
								}
							} else {
								hourStr = "00";
							}
							if (minuteStr != null) {
								if (minuteStr.length() == 1) {
									minuteStr = "0" + minuteStr;
								} else if (minuteStr.length() == 0) {
									minuteStr = "00";
								}
							} else {
								minuteStr = "00";
							}
							if (secondsStr != null) {
								if (secondsStr.length() == 1) {
									secondsStr = "0" + secondsStr;
								} else if (secondsStr.length() == 0) {
									secondsStr = "00";
								}
							} else {
								secondsStr = "00";
							}
							XulLog.i(TAG, tag + " name=" + mediaName + ", hour=" + hourStr
									+ ", minute=" + minuteStr + ", seconds=" + secondsStr);
							// The language lookup falls back to the given Chinese template when
							// the key is missing; %s receives the hh:mm:ss string.
							infoStr = String.format(App.xulQueryLang("#lang/history/remaining", "剩余时长%s")
									, hourStr + ":" + minuteStr + ":" + secondsStr);
						}
					} else if ("2".equals(contentType)) {
						// 栏目内容
						dataNodeItem.appendChild("type", "episode");
						String newIndexReleaseTime = dataNodeItem.getChildNodeValue("new_index_release_time");
						String currentIndexReleaseTime = dataNodeItem.getChildNodeValue("current_index_release_time");
						if (newIndexReleaseTime != null) {
							newIndexReleaseTime = newIndexReleaseTime.trim();
						}
						if (currentIndexReleaseTime != null) {
							currentIndexReleaseTime = currentIndexReleaseTime.trim();
						}
						String preInfo = "";
						// Characters 5 to 9 of a "yyyy-MM-dd HH:mm:ss" value are the month-day
						// part; values shorter than ten characters add no prefix.
						if (!TextUtils.isEmpty(currentIndexReleaseTime) && currentIndexReleaseTime.length() >= 10) {
							// yyyy-MM-dd HH:mm:ss
							preInfo = currentIndexReleaseTime.substring(5, 10) + "/";
						}
						// The result is the current episode's month-day, a slash, then the
						// update-to text; without a usable new release time the text stays empty
						// even when the prefix was built.
						if (!TextUtils.isEmpty(newIndexReleaseTime) && newIndexReleaseTime.length() >= 10) {
							// yyyy-MM-dd HH:mm:ss
							infoStr = preInfo +
									String.format(App.xulQueryLang("#lang/history/update_to_turn", "更新至%s期")
											, newIndexReleaseTime.substring(5, 10));
						}
					} else {
						// Other view types show the episode position: lastPlayedIndex 4 and
						// all_index 30 give "第5集/30集全" with the fallback templates.
						dataNodeItem.appendChild("type", "episode");
						String rightTitleUp = String.format(App.xulQueryLang("#lang/history/which_episode", "第%s集")
								, "" + (lastPlayedIndex + 1));
						String totalEpisodeStr = String.format(App.xulQueryLang("#lang/history/total_episode", "%s集全")
								, "" + allIndex);
						infoStr = rightTitleUp + "/" + totalEpisodeStr;
					}
				} else if ("playback".equals(videoType)) {
					// 回看
					dataNodeItem.appendChild("type", "playback");
					long remainingTime = totalTimeLen - playedTimeLen;
					XulLog.i(TAG, tag + " name=" + mediaName + ", remainingTime=" + remainingTime);

					if (remainingTime > 0) {
						long hour = remainingTime / 60 / 60;
						long minute = remainingTime / 60 - hour * 60;
						long seconds = remainingTime - 60 * 60 * hour - 60 * minute;
						String hourStr = hour + "";
						String minuteStr = minute + "";
						String secondsStr = seconds + "";
						if (hourStr != null) {
							if (hourStr.length() == 1) {
								hourStr = "0" + hourStr;
							} else if (hourStr != null && hourStr.length() == 0) {
								hourStr = "00";
							}
						} else {
							hourStr = "00";
						}
						if (minuteStr != null) {
							if (minuteStr.length() == 1) {
								minuteStr = "0" + minuteStr;
							} else if (minuteStr != null && minuteStr.length() == 0) {
								minuteStr = "00";
							}
						} else {
							minuteStr = "00";
						}
						if (secondsStr != null) {
							if (secondsStr.length() == 1) {
								secondsStr = "0" + secondsStr;
							} else if (secondsStr != null && secondsStr.length() == 0) {
								secondsStr = "00";
							}
						} else {
							secondsStr = "00";
						}
						XulLog.i(TAG, tag + " name=" + mediaName + ", hour=" + hourStr
								+ ", minute=" + minuteStr + ", seconds=" + secondsStr);
						infoStr = String.format(App.xulQueryLang("#lang/history/remaining", "剩余时长%s")
								, hourStr + ":" + minuteStr + ":" + secondsStr);
					}
				}
			}
		}
		return infoStr;
	}

	/**
	 * Hands the records to the page action "historyHideButton" on the history-list view, with null
	 * for none; if that view does not exist, nothing happens.
	 */
	private void syncHistoryButton(Object[] allHistoryRecords) {
		XulView btnView = xulGetRenderContext().findItemById("history-list");
		if (btnView != null) {
			XulPage page = xulGetRenderContext().getPage();
			page.invokeAction(btnView, "historyHideButton", true, null, allHistoryRecords);
		}
	}

	@Override
	protected void appOnStartUp(boolean success) {
		QRDataNode = XulDataNode.obtainDataNode("codes");
		Bundle params = xulGetBehaviorParams();
		if (null != params && null != params.getString("component_id")) {
			defaultComponentId = params.getString("component_id");
		}
		//get the erweima
		getDimentionCode();
		// Callbacks wrapped by this scheduler are tied to the exec call made after the query is
		// set up.
		final XulQueryScheduler scheduler = XulQueryScheduler.create();

		//初始化远程控制
		initAirControl();

		//点击事件处理
		initActionHandler();

		//获取开机广告信息
		getBootAdInfo();

		final XulDataService ds = xulGetDataService();

		ds.query(TestProvider.DP_RECOMMENDATION).where(TestProvider.DK_TYPE)
				.is(TestProvider.DKV_TYPE_MAINPAGE)
				.exec(scheduler.wrap(new XulDataCallback() {
					// Compiled once per callback object and shared by onResult, the page filter
					// and getPageTemplateInstanceId: these read the template instance id and the
					// template data id from a page's focus action.
					private XulQuery.XulQueryContext focusActionSelector_exInfo_templateInstanceId = XulQuery.compile("action", "[type=focus]", "ext_info", "template_instance_id");
					private XulQuery.XulQueryContext focusActionSelector_exInfo_templateDataId = XulQuery.compile("action", "[type=focus]", "ext_info", "templateDataId");

					@Override
					public void onResult(XulDataService.Clause clause, int errno,XulDataNode output) {
						if (output != null && output.size() > 0) {
								// Edits are made on makeClone's result, and that node is what gets
								// bound, not output itself.
								XulDataNode mainPageData = output.makeClone();
								XulDataNode  pageList =  mainPageData.getChildNode("page");
								// Each page gets a "type" attribute: instance ids recom, music and
								// channel keep their own name, and anything else, including no id,
								// becomes "common".
								for(XulDataNode xdn = pageList.getFirstChild();xdn != null;xdn = xdn.getNext()){
									String instanceId = getPageTemplateInstanceId(xdn);
									if("recom".equals(instanceId)){
										xdn.setAttribute("type",  "recom");
									}else if("music".equals(instanceId)){
										xdn.setAttribute("type", "music");
									}
									else if("channel".equals(instanceId)){
										xdn.setAttribute("type", "channel");
									}else{
										xdn.setAttribute("type", "common");
									}
								}
								
								// Synthetic "mine" entry; its type makes syncCurrentPage hide the
								// position labels, and it is prepended so it becomes the first
								// page.
								XulDataNode myFav = XulDataNode.obtainDataNode("item");
								myFav.appendChild("name",  "我的");
								myFav.setAttribute("type",  "mine");
								
								final XulRenderContext xulRenderContext = xulGetRenderContext();

								// Each page view is filled only when the page raises
								// "pageInstanced": it queries its template by templateDataId and
								// rebinds itself, and returning true stops other filters from
								// handling that command.
								xulAddActionFilter(new XulUiBehavior.XulActionFilter() {
									@Override
									public boolean accept(final XulView self, final String action, String type, String command, final Object userdata) {
										if ("pageInstanced".equals(command)) {
											final XulDataNode bindingData = self.getBindingData(0);

											final String templateDataId = focusActionSelector_exInfo_templateDataId.selectValue(bindingData);

											final String instanceId = getPageTemplateInstanceId(bindingData);

											ds.query(TestProvider.DP_RECOMMENDATION)
													.where(TestProvider.DK_TYPE).is(TestProvider.DKV_TYPE_TEMPLATE)
													.where(TestProvider.DK_TEMPLATE).is(templateDataId)
													.exec(new XulDataCallback() {
														@Override
														public void onResult(XulDataService.Clause clause, int errno, final XulDataNode output) {
															syncCornerMark(output);

															// The page whose instance id matches the requested
															// component becomes current once its template
															// arrives.
															if (defaultComponentId.equals(instanceId)) {
																final XulPageSliderAreaWrapper pageSlider = XulPageSliderAreaWrapper.fromXulView(self.findParentByType("page_slider"));
																pageSlider.syncPages();
																pageSlider.setCurrentPage(self);
															}

															// Recom pages need a second template: the
															// templateDataId of the first page/item action is
															// fetched and added under the first page/item of a
															// copy of output before binding.
															if ("recom".equals(instanceId)) {
																String templateId1 = output.getChildNodeValueEx("page", "item", "action", "ext_info", "templateDataId");
																ds.query(TestProvider.DP_RECOMMENDATION).where(TestProvider.DK_TYPE)
																		.is(TestProvider.DKV_TYPE_TEMPLATE).where(TestProvider.DK_TEMPLATE)
																		.is(templateId1).exec(new XulDataCallback() {
																	@Override
																	public void onResult(XulDataService.Clause clause, int i, XulDataNode templateData) {
																		XulDataNode recomData = output.makeClone();
																		XulDataNode sliceItem = recomData.getChildNode("page", "item");
																		sliceItem.appendChild(templateData.makeClone());
																		self.setBindingCtx(recomData);
																		xulRenderContext.getPage().rebindView(self, xulRenderContext.getDefaultActionCallback());

																		// Corner marks are synced again after the rebind so
																		// the newly bound posters pick them up.
																		syncCornerMark(output);

																		// Without a requested component, the recom page
																		// becomes current once it has been filled.
																		if (defaultComponentId == null || defaultComponentId.isEmpty()) {
																			final XulPageSliderAreaWrapper pageSlider = XulPageSliderAreaWrapper.fromXulView(self.findParentByType("page_slider"));
																			pageSlider.syncPages();
																			pageSlider.setCurrentPage(self);
																		}
																	}
																});
															} else {
																// Pages other than recom bind the template output
																// directly.
																self.setBindingCtx(output);
																xulRenderContext.getPage().rebindView(self, xulRenderContext.getDefaultActionCallback());
															}
														}
													});
											return true;
										}
										return false;
									}
								});

								pageList.prependChild(myFav);
								
								// The edited tree is bound in one step to the
								// "mainpage-recommendation" binding id.
								xulRenderContext.refreshBinding("mainpage-recommendation", mainPageData);


								XulLayout layout = xulRenderContext.getLayout();
								// The first layout gives content-slider a current page for
								// focusCurrentPage; the second layout fixes the new focus position
								// before the scroll is corrected without animation.
								xulRenderContext.doLayout();

								focusCurrentPage();

								xulRenderContext.doLayout();
								XulView focus = layout.getFocus();
								keepPageScrollPosition(null, focus, false);
							} else {
							// An empty or missing recommendation list shows the serious error
							// dialog with this code, and its OK button dismisses the dialog and
							// closes the page.
							showSeriousErrorDialogSenWei("10020202", new XulOverAllDialog.onPositiveClickListener() {
								@Override
								public void onPositiveClick() {
									XulLog.i(TAG, "OK button onClick!");
									overErrorDialog.dismiss();
									finish();
								}
							});
						}
					}

					// Takes the first focus action's ext_info instance id when there is one;
					// otherwise it uses the first action child's ext_info only if that action's
					// type is empty or "dummy", and returns null in all other cases.
					private String getPageTemplateInstanceId(XulDataNode item) {
						String instanceId = focusActionSelector_exInfo_templateInstanceId.selectValue(item);
						if (instanceId == null) {
							XulDataNode actionDataNode = item.getChildNode("action");
							if (actionDataNode == null) {
								instanceId = null;
							} else {
								String actionType = actionDataNode.getAttributeValue("type");
								if (TextUtils.isEmpty(actionType) || "dummy".equals(actionType)) {
									instanceId = actionDataNode.getChildNodeValueEx("ext_info", "template_instance_id");
								}
							}
						}
						return instanceId;
					}

					// Looks up media info for every media id found in the data and applies poster
					// corner marks when the result arrives.
					private void syncCornerMark(XulDataNode recomData) {
						ds.query(TestProvider.DP_MEDIAINFO)
								.where(TestProvider.DK_MEDIA_ID).is(collectAllRecommendationMediaId(recomData))
								.exec(new XulDataCallback() {
									@Override
									public void onResult(XulDataService.Clause clause, int errno, XulDataNode output) {
										syncRecommendationMediaInfo(output);
									}
								});
					}

					// Collects the mediaId of each page/item action and skips items without one,
					// so the array may be empty.
					private String[] collectAllRecommendationMediaId(XulDataNode recomData) {
						ArrayList<String> list = new ArrayList<String>();
						XulQuery.XulQueryContext selector = XulQuery.compile("page", "item");
						for (XulDataNode xdn = selector.select(recomData); xdn != null; xdn = selector.selectNext()) {
							String mediaId = DataModelUtils.getUiItem_Action_ExtInfo_Value(xdn, "mediaId");
							if (TextUtils.isEmpty(mediaId)) {
								continue;
							}
							list.add(mediaId);
						}
						return list.toArray(new String[list.size()]);
					}
				}));
		
		scheduler.exec();

		// Network subscriber: connect removes "hide" from the network-state view and disconnect
		// adds it, redrawing only when the class set changed.
		_networkMonitor = new Object() {
			@XulSubscriber(tag = CommonMessage.EVENT_NETWORK_CONNECTED)
			public void onNetConnected(Object data) {
				XulView view = xulGetRenderContext().findItemById("network-state");
				if (view.removeClass("hide")) {
					view.resetRender();
				}
			}

			@XulSubscriber(tag = CommonMessage.EVENT_NETWORK_DISCONNECTED)
			public void onNetDisconnected(Object data) {
				XulView view = xulGetRenderContext().findItemById("network-state");
				if (view.addClass("hide")) {
					view.resetRender();
				}
			}
		};
		XulMessageCenter.getDefault().register(_networkMonitor);

		queryUserStatus();

		//检测版本更新
		checkUpgrade();
	}

	@XulSubscriber(tag = CommonMessage.EVENT_UPDATE_HALF_SECOND)
	public void onUpdateMainPage(Object data) {
		XulRenderContext renderContext = xulGetRenderContext();
		if (renderContext == null || renderContext.isDestroyed()
				|| renderContext.isSuspended()) {
			return;
		}

		updateClock();

		flipSlider();

		updateHotword();
	}

	@XulSubscriber(tag = CommonMessage.EVENT_USER_CHANGED)
	public void onUserChanged(Object data) {
		queryUserStatus();
	}

	/**
	 * An "offline" state opens the login page; any other state passes a copy of the userinfo child
	 * to updateUserInfo. A null result does nothing.
	 */
	private void queryUserStatus() {
		xulGetDataService()
				.query(TestProvider.DP_USERINFO).exec(new XulDataCallback() {
			@Override
			public void onResult(XulDataService.Clause clause, int errno, XulDataNode userinfoDN) {
				if (userinfoDN == null) {
					return;
				}
				String state = userinfoDN.getChildNodeValue("state");
				if (state.equals("offline")) { // 未登录
					UiManager.openUiPage("page_login");
				} else { // 已登录
					XulDataNode userinfoDN1 = userinfoDN.getChildNode("userinfo");
					updateUserInfo(userinfoDN1.makeClone());
				}
			}
		});
	}

	private void updateClock() {
		long ts = XulTime.currentTimeMillis();
		// Compares minute numbers since the epoch: ts 125000 is minute 2, so the label changes at
		// most once a minute even though this runs every half second.
		if (_lastClockUpdateTime / 1000 / 60 != ts / 1000 / 60) {
			_lastClockUpdateTime = ts;

			XulView clockLabel = xulGetRenderContext().findItemById("clock-label");
			if (_clockFormat == null) {
				// The formatter is created on first use and reused; the pattern gives 24-hour
				// hours and minutes.
				_clockFormat = new SimpleDateFormat("HH:mm");
			}
			clockLabel.setAttr(XulPropNameCache.TagId.TEXT, _clockFormat.format(new Date(_lastClockUpdateTime)));
			clockLabel.resetRender();
		}
	}

	private void flipSlider() {
		long ts = XulTime.currentTimeMillis();
		// Same idea with five-second buckets: 12000 is bucket 2 and 15000 is bucket 3, so the
		// banner moves on about every tenth tick.
		if (_lastSliderFlipTime / 1000 / 5 != ts / 1000 / 5) {
			_lastSliderFlipTime = ts;
			final XulView recommendationGroupSlider = xulGetRenderContext().findItemById("recommendation-group");
			if(null!=recommendationGroupSlider){
				XulPageSliderAreaWrapper pagewrapper = XulPageSliderAreaWrapper.fromXulView(recommendationGroupSlider);
				pagewrapper.slideNext();
			}
		}
	}

	private void updateHotword() {
		long ts = XulTime.currentTimeMillis();
		// Hotword rotation shares the five-second bucketing but keeps its own timestamp, so it is
		// independent of the banner flip.
		if (_lastHotwordUpdateTime / 1000 / 5 != ts / 1000 / 5) {
			_lastHotwordUpdateTime = ts;

			final XulView searchInput = xulGetRenderContext().findItemById("search-input");

			if (searchInput != null) {
				xulGetDataService().query(TestProvider.DP_SEARCH)
						.where(TestProvider.DK_CAT).is(TestProvider.DKV_CAT_HOTWORDS)
						.exec(new XulDataCallback() {
							@Override
							public void onResult(XulDataService.Clause clause, int errno, XulDataNode output) {
								// Picks a random child index: four hotwords and a random value of
								// 0.6 give index 2, the third child.
								int idx = (int) (output.size() * Math.random());
								XulDataNode node = output.getFirstChild();
								while (node != null && idx > 0) {
									node = node.getNext();
									idx--;
								}
								if (node != null) {
									String name = node.getChildNodeValue("name");
									searchInput.setAttr(XulPropNameCache.TagId.TEXT, name);
									searchInput.resetRender();
								}
							}
						});
			}
		}
	}

	/**
	 * Adds an HTML "desc" child to membership with the member title and expiry date, then binds
	 * the whole userinfo node to every userinfo-data-item view and rebinds them together.
	 */
	private void updateUserInfo(XulDataNode userinfo) {
		XulDataNode membership = userinfo.getChildNode("membership");
		if (membership != null) {
			try {
				String dateStr = membership.getAttributeValue("end");
				Date membershipExpireDate = null;
				if (!TextUtils.isEmpty(dateStr)) {
					// The "end" attribute is read as seconds since the epoch and multiplied by
					// 1000 for Date.
					membershipExpireDate = new Date(1000 * XulUtils.tryParseLong(dateStr));
				}
				String dateString = "";
				if (membershipExpireDate != null) {
					SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
					dateString = dateFormat.format(membershipExpireDate);
				}
				String chName = membership.getChildNodeValue("title");
				// A missing title becomes the normal-member text, and a missing expiry date
				// becomes the "forever" text.
				if (TextUtils.isEmpty(chName)) {
					chName = App.xulQueryLang("#lang/usercenter/normalNumber", "普通会员");
				}
				if (TextUtils.isEmpty(dateString)) {
					dateString = App.xulQueryLang("#lang/usercenter/forever", "永久");
				}
				String desc = "<font color=\"#D0D0D1\">" + chName +
						"</font><br>\n" +
						"<font color=\"#818387\">有效期至:" + dateString + "</font>";

				membership.appendChild("desc", desc);
			} catch (Exception e) { // 格式化失败
				e.printStackTrace();
			}
		}

		XulRenderContext renderContext = xulGetRenderContext();
		XulArrayList<XulView> items = renderContext.findItemsByClass("userinfo-data-item");
		XulView[] itemList = items.toArray(new XulView[items.size()]);
		for (XulView item : itemList) {
			item.setBindingCtx(userinfo);
		}
		renderContext.getPage().rebindViews(itemList, itemList.length, renderContext.getDefaultActionCallback());
	}

	/**
	 * For each common-poster view with a mediaId, finds that media in the lookup result and sets
	 * its corner-mark poster on the view attribute "img.7", redrawing only when a mark exists.
	 */
	private void syncRecommendationMediaInfo(XulDataNode recommendationMediaInfo) {
		XulArrayList<XulView> recommendation = xulGetRenderContext().findItemsByClass("common-poster");
		for (int i = 0, recommendationSize = recommendation.size(); i < recommendationSize; i++) {
			XulView view = recommendation.get(i);
			XulDataNode bindingData = view.getBindingData(0);
			String mediaId = DataModelUtils.getUiItem_Action_ExtInfo_Value(bindingData, "mediaId");
			if (TextUtils.isEmpty(mediaId)) {
				continue;
			}
			XulDataNode media = DataModelUtils.findList_Media(recommendationMediaInfo, mediaId);
			String cornerMark = DataModelUtils.getMedia_Poster(media, "corner-mark");
			if (!TextUtils.isEmpty(cornerMark)) {
				view.setAttr("img.7", cornerMark);
				view.resetRender();
			}
		}
	}

	/**
	 * 远程控制
	 */
	private void initAirControl() {

		// Remote control starts only when this function flag is on; the device id and the mac both
		// come from DeviceInfo.getMac, and the URL comes from the named API entry.
		if (AppFunction.FUNCTION_ENABLE_WECHAT_CONTROL) {
			AirControlHost.InitParams params = new AirControlHost.InitParams();
			params.deviceId = DeviceInfo.getMac();
			params.deviceName = Build.MODEL;
			params.mac = DeviceInfo.getMac();
			OttApi.ApiInfo info = OttApi.getApiInfo("n31_a");
			params.url = info.toString();
			AirControlHost.startUp(App.getAppContext(), params);
		}
	}

	@Override
	protected void initActionHandler() {
		UiActionHandler.handleUiAction(this);

		xulAddActionFilter(new XulUiBehavior.XulActionFilter() {
			@Override
			public boolean accept(XulView xulView, String action, String type, String command, Object userdata) {
				if ("click".equals(action) && "doUiAction".equals(command)) {
					if (xulView.findParentById("category-slider") != null) {
						XulDataNode nd = xulView.getBindingData(0);
						XulDataNode actionNode = nd == null ? null : nd.selectNode("action", "[type=click]");
						if (actionNode == null) {
							focusCurrentPage();
							return true;
						}
					}
				}
				return false;
			}
		});
	}

	/**
	 * Returns quietly when the content slider or its current page is missing, which can happen
	 * before data is bound.
	 */
	private void focusCurrentPage() {
		XulArea contentSlider = (XulArea) xulGetRenderContext().findItemById("content-slider");
		XulPageSliderAreaWrapper contentSliderWrapper = XulPageSliderAreaWrapper.fromXulView(contentSlider);
		if (contentSliderWrapper == null) {
			return;
		}
		XulArea currentPage = (XulArea) contentSliderWrapper.getCurrentView();
		if (currentPage == null) {
			return;
		}
		focusDefaultFocusedItem(currentPage);
	}

	/**
	 * Depth-first search for the first focusable view marked as default focus: it requests focus
	 * and returns false to stop. Enabled child areas are searched recursively, their result is
	 * passed up as the continue flag, and disabled areas are skipped.
	 */
	private void focusDefaultFocusedItem(XulArea area) {
		area.eachView(new XulArea.XulViewIterator() {
			@Override
			public boolean onXulView(int pos, XulView view1) {
				if (view1.focusable() && view1.isDefaultFocus()) {
					view1.getRootLayout().requestFocus(view1);
					return false;
				}
				if (view1 instanceof XulArea && view1.isEnabled()) {
					return ((XulArea) view1).eachView(this);
				}
				return true;
			}
		});
	}

	/**
	 * 获取开机广告信息
	 */
	private void getBootAdInfo() {
		// The boot-ad work runs on its own thread, so startup continues without waiting for it.
		new Thread() {
			@Override
			public void run() {
				BootAdHelper bootAdHelp = new BootAdHelper(xulGetDataService());
				bootAdHelp.startDealBootView();
			}
		}.start();
	}

	/**
	 * Builds the three QR images from cached URLs; only the feedback URL gets the user id from the
	 * persisted "user_info" node and the app version as query parameters.
	 */
	private void getDimentionCode() {
		XulDataNode userinfo = ProviderCacheManager.loadPersistentXulDataNode("user_info");
		String nns_user_id = userinfo.getChildNodeValue("id");
		terminal_feedback_url = ProviderCacheManager.getCachedString("terminal_feedback_url") + "?nns_user_id=" + nns_user_id + "&nns_version=" + AppVersion.getVersion();
		terminal_vda_bbs_url = ProviderCacheManager.getCachedString("terminal_vda_bbs_url");
		terminal_scan_code_download_url= ProviderCacheManager.getCachedString("terminal_scan_code_download_url");
		addDrawableToCache(terminal_feedback_url, "feedbackurl",feedbackurl);
		addDrawableToCache(terminal_vda_bbs_url, "vdabbsurl",vdabbsurl);
		addDrawableToCache(terminal_scan_code_download_url, "downloadurl",downloadurl);
	}

	/**
	 * Encodes a URL as a QR bitmap of the requested size: set modules are black, unset modules
	 * more than 30 pixels inside the edges are white, and the rest stay 0, which is transparent in
	 * ARGB_8888. A null URL or an encoding failure returns null.
	 */
	public static Bitmap createImage(String url, int QR_WIDTH, int QR_HEIGHT) {
		Bitmap bitmap = null;
		// 配置参数
		Hashtable<EncodeHintType, String> hints = new Hashtable<EncodeHintType, String>();
		hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
		try {
			if (url != null) {
				BitMatrix bitMatrix = new MultiFormatWriter().encode(url, BarcodeFormat.QR_CODE, QR_WIDTH, QR_HEIGHT);
				int bitMatrixWidth = bitMatrix.getWidth();
				int bitMatrixHeight = bitMatrix.getHeight();
				int[] pixels = new int[bitMatrixWidth * bitMatrixHeight];
				for (int y = 0; y < bitMatrixHeight; y++) {
					for (int x = 0; x < QR_WIDTH; x++) {
						if (bitMatrix.get(x, y)) {
							pixels[y * QR_WIDTH + x] = 0xff000000;
						} else if (x>30&&y>30&&x<QR_WIDTH-30&&y<QR_HEIGHT-30){
							pixels[y * QR_WIDTH + x] = 0xffffffff;
						}
					}
				}
				bitmap = Bitmap.createBitmap(bitMatrixWidth, bitMatrixHeight, Bitmap.Config.ARGB_8888);
				bitmap.setPixels(pixels, 0, bitMatrixWidth, 0, 0, bitMatrixWidth, bitMatrixHeight);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	private void addDrawableToCache(String url,String itemDataNodeName,String buildPath){
		// Every image is 585 by 585 and is cached under its fixed virtual path, so a later call
		// for the same path replaces the cached drawable.
		XulDrawable qrcode = XulDrawable.fromBitmap(createImage( url, 585, 585), buildPath, buildPath);
		XulWorker.addDrawableToCache(buildPath, qrcode);
		// Each call appends a name-to-path child and refreshes the "qrcodes" binding, so the page
		// is rebound once per image.
		QRDataNode.appendChild(itemDataNodeName,buildPath);
		this.refreshBinding("qrcodes", QRDataNode);
		//非网页图片不走下面流程会默认去请求网络图片
		XulResPrefetchManager.prefetchImage(buildPath, 585, 0, 0, 0, -1);
	}

	private void checkUpgrade(){
		// The upgrade helper gets this behavior and the presenter's context; startCheck begins the
		// version check.
		UpgradeHelper upgradeHelper=new UpgradeHelper(this, _presenter.xulGetContext());
		upgradeHelper.startCheck();

	}

}
