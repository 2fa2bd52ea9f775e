/*
 * Drives a playback page with three linked lists: channels, dates and the programs of one date,
 * plus a recommendation list shown in place of the date and program lists. Startup resolves a
 * channel category (directly or through a first catalog query), fills the channel list, then loads
 * the selected channel's playbill. Every query started at startup is wrapped in one
 * XulQueryScheduler, so a callback that sets an error on its clause ends in an error dialog. Later
 * channel, date and key actions reuse the same shared fields (_channelId, _currentDate, _dateList,
 * _currentPlaybillInfo) to rebuild the lists and their checked marks.
 */
package com.dalnorix.senwei.app.behavior;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;

import com.dalnorix.senwei.app.App;
import com.dalnorix.senwei.app.UiManager;
import com.dalnorix.senwei.app.behavior.player.LivePlayerController;
import com.dalnorix.senwei.app.provider.DataModelUtils;
import com.dalnorix.senwei.app.provider.TestProvider;
import com.dalnorix.senwei.app.utils.AppStringHelper;
import com.dalnorix.senwei.app.utils.CancellableRunnable;
import com.dalnorix.senwei.app.utils.GeneralUtils;
import com.dalnorix.senwei.app.widget.CustomToast;
import com.dalnorix.xul.Utils.XulQuery;
import com.dalnorix.xul.Wrapper.XulMassiveAreaWrapper;
import com.dalnorix.xul.Wrapper.XulSliderAreaWrapper;
import com.dalnorix.xul.XulArea;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulRenderContext;
import com.dalnorix.xul.XulUtils;
import com.dalnorix.xul.XulView;
import com.dalnorix.xulapp.XulApplication;
import com.dalnorix.xulapp.XulPresenter;
import com.dalnorix.xulapp.behavior.XulBehaviorManager;
import com.dalnorix.xulapp.behavior.XulUiBehavior;
import com.dalnorix.xulapp.model.XulDataCallback;
import com.dalnorix.xulapp.model.XulDataService;
import com.dalnorix.xulapp.model.XulPullDataCollection;
import com.dalnorix.xulapp.model.XulQueryScheduler;
import com.dalnorix.xulapp.utils.XulExecutable;
import com.dalnorix.xulapp.utils.XulLog;
import com.dalnorix.xulapp.utils.XulTime;

import java.text.FieldPosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;

public class PlaybackSingleRowBehavior extends BaseBehavior {
	/**
	 * Milliseconds by which "now" is moved back before a program's state is judged; it starts at
	 * 10 s and syncMinimumOffset replaces it with the selected channel's live/shift "min"
	 * attribute, read as seconds.
	 */
	private long _minimumOffset = 10 * 1000;
	String _assetCategoryId; // 资源分类ID
	String _initialMediaId = ""; // 初始媒资媒资ID

	String _currentDate; // 当前日期列表ID
	String _channelId; // 当前频道ID
	/**
	 * Pending channel load; a newer channel click cancels it before it runs.
	 */
	private CancellableRunnable delaySwitchChannel;
	/**
	 * When equal to RECOMMEND, fetchPlayBill and playVideo take the recommendation path instead of
	 * the per-channel playbill path.
	 */
	String _channelStyle = "";
	/**
	 * Catalog result for the channel category, read by syncChannelList to build the channel list.
	 */
	XulDataNode _channelInfo;
	/**
	 * Result of the first catalog query; its sub items supply the channel category and the
	 * recommendation entry.
	 */
	XulDataNode _categoryInfo;
	/**
	 * The date node whose sub_items are the programs currently listed; null after
	 * clearDateAndBillData.
	 */
	XulDataNode _currentPlaybillInfo;
	/**
	 * Built by getChannelIdExceptRecommend only when a catalog sub item has style "recommend";
	 * while non-null it is inserted first in the channel list and selected.
	 */
	XulDataNode _recommendInfo;

	/**
	 * Insertion order matches the order the splitter added dates, and prePlaybill and nextPlaybill
	 * depend on that order to find neighbouring dates.
	 */
	LinkedHashMap<String, PlayerListItem> _dateList = new LinkedHashMap<String, PlayerListItem>();
	/**
	 * Keyed by video id; only the first entry seen for an id is stored, and the shown code never
	 * clears the map, so entries persist across channel-list reloads.
	 */
	LinkedHashMap<String, ChannelItem> _channelIdMap = new LinkedHashMap<String, ChannelItem>();

	String _channelCategoryId;
	/**
	 * Once set, later channel-list results no longer start a playbill load.
	 */
	String _mediaId;

	public static final String RECOMMEND = "recommend";
	public static final String NAME = "play_back_single_row_behavior";

	public PlaybackSingleRowBehavior(XulPresenter presenter) {
		super(presenter);
	}

	/**
	 * Registers a factory under NAME so the behavior manager can create one instance per
	 * presenter.
	 */
	public static void register() {
		XulBehaviorManager.registerBehavior(
				NAME,
				new XulBehaviorManager.IBehaviorFactory() {
					@Override
					public XulUiBehavior createBehavior(XulPresenter presenter) {
						return new PlaybackSingleRowBehavior(presenter);
					}

					@Override
					public Class getBehaviorClass() {
						return PlaybackSingleRowBehavior.class;
					}
				}
		);
	}

	@Override
	protected void appOnStartUp(boolean isInstantiated) {
		LivePlayerController.initString();
		Bundle params = xulGetBehaviorParams();
		_assetCategoryId = params.getString("categoryId");
		_initialMediaId = params.getString("mediaId");
		// A non-empty categoryId part means the given id is used directly as the channel category;
		// otherwise a catalog query must first find it.
		DataModelUtils.CategoryId categoryId = DataModelUtils.parseCategoryId(_assetCategoryId);
		// Picks the dialog code from a failed clause: a real error code if it is not -1, else the
		// message if numeric, else a fixed code. A callback calling setError(-1, "101300608") thus
		// yields a dialog showing "101300608".
		XulExecutable errorHint = new XulExecutable() {
			@Override
			public boolean exec(XulDataService.Clause clause) {
				if (clause != null) {
					if (clause.getError() != -1) {
						showErrorDialog(String.valueOf(clause.getError()), true, null);
					} else {
						if (GeneralUtils.isNumeric(clause.getMessage())) {
							showErrorDialog(clause.getMessage(), true, null);
						} else {
							showErrorDialog("101501401", true, null);
						}
					}
				}
				return false;
			}
		};
		// Does nothing with its clause and returns false.
		XulExecutable nullOperation = new XulExecutable() {
			@Override
			public boolean exec(XulDataService.Clause clause) {
				return false;
			}
		};
		XulQueryScheduler query = XulQueryScheduler.create();
		query.schedule(nullOperation, 0);
		query.schedule(errorHint, 1);
		XulDataService.QueryClause queryCatalogs = xulGetDataService().query(TestProvider.DP_CATALOGS);
		if (!TextUtils.isEmpty(categoryId.categoryId)) {
			fetchChannelList(query, _assetCategoryId);
		} else {
			// With no category id at all the catalog is looked up by the initial media id;
			// otherwise by the raw category id.
			if (TextUtils.isEmpty(_assetCategoryId)) {
				queryCatalogs.where(TestProvider.DK_MEDIA_ID).is(_initialMediaId);
			} else {
				queryCatalogs.where(TestProvider.DK_CAT).is(_assetCategoryId);
			}
			// The first non-recommendation sub item gives the channel category; if there is none
			// the clause is marked failed so the error handler reports it.
			queryCatalogs.exec(query.wrap(new XulDataCallback() {
				@Override
				public void onResult(XulDataService.Clause clause, int retCode, XulDataNode result) {
					_categoryInfo = result;
					String categoryId = getChannelIdExceptRecommend();
					if (TextUtils.isEmpty(categoryId)) {
						clause.setError(-1, "101300608");
					} else {
						fetchChannelList(query, categoryId);
					}
				}
			}));
		}
		// Starts the scheduled queries; the callbacks chain further queries through the same
		// scheduler, so their failures are reported the same way.
		query.exec();
	}

	@Override
	public boolean xulOnDispatchKeyEvent(KeyEvent ev) {
		int keyCode = ev.getKeyCode();
		int action = ev.getAction();
		if (action == KeyEvent.ACTION_DOWN) {
			// Left and right over the program list move to the previous or next date; when no
			// neighbouring date exists the key falls through to default handling so focus can move
			// normally.
			if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
				XulArea playbillView = (XulArea) xulGetRenderContext().findItemById("playbill");
				if (playbillView.hasFocus()) {
					if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
						if (prePlaybill()) {
							return true;
						}
					} else {
						if (nextPlaybill()) {
							return true;
						}
					}
				}
			}
		}
		return super.xulOnDispatchKeyEvent(ev);
	}

	/**
	 * Returns the key after _currentDate in insertion order. With dates A, B, C and current B it
	 * switches to C; with current C, or a current date not in the list, it returns false.
	 */
	private boolean nextPlaybill() {
		String targetDate = "";
		boolean next = false;
		for (String date : _dateList.keySet()) {
			if (date.equals(_currentDate)) {
				next = true;
			} else if (next) {
				targetDate = date;
				break;
			}
		}
		if (!TextUtils.isEmpty(targetDate)) {
			switchDate(targetDate, true);
			return true;
		}
		return false;
	}

	/**
	 * temp holds the key seen just before the current one. With dates A, B, C and current B it
	 * switches to A; with current A temp is still empty, so it returns false.
	 */
	private boolean prePlaybill() {
		String targetDate = "";
		String temp = "";
		for (String date : _dateList.keySet()) {
			if (date.equals(_currentDate)) {
				targetDate = temp;
				break;
			}
			temp = date;
		}
		if (!TextUtils.isEmpty(targetDate)) {
			switchDate(targetDate, true);
			return true;
		}
		return false;
	}

	@Override
	public void xulDoAction(XulView origin, String action, String type, String data, Object userData) {
		if ("playbill_cmd".equals(type)) {
			if ("click".equals(action)) {
				String itemDataId = null;
				ArrayList<XulDataNode> bindingData = origin.getBindingData();
				// The clicked item's id comes from the first node bound to its view.
				if (bindingData != null && !bindingData.isEmpty() && bindingData.get(0) != null) {
					itemDataId = bindingData.get(0).getChildNodeValue("id");
					XulLog.d("tester", "itemDataId" + itemDataId);
				}
				// PlayVideo does not return, so the event continues below and, matching no Sync
				// command, also reaches the base class.
				if ("PlayVideo".equals(data)) {
					playVideo(origin, itemDataId, bindingData);
				}
				if ("SwitchChannel".equals(data)) {
					delaySwitchChannel(itemDataId, bindingData.get(0).getChildNodeValue("style"));
					return;
				}
				if ("SwitchDate".equals(data)) {
					switchDate(itemDataId, false);
					return;
				}
			}
			// The Sync commands are handled for any action, not only click.
			if ("SyncChannelFocus".equals(data)) {
				syncChannelFocus();
			} else if ("SyncPlaybillFocus".equals(data)) {
				syncPlaybillListFocus();
			} else if ("SyncDateListFocus".equals(data)) {
				syncDateListFocus();
			} else {
				super.xulDoAction(origin, action, type, data, userData);
			}
		}
	}

	/**
	 * Only programs in the REPLAY state open the player. The recommendation path takes channel
	 * name and number from the clicked item and adds the recommendation id; the normal path takes
	 * them from the selected channel entry and passes the minimum offset in milliseconds. If the
	 * selected channel is not in _channelIdMap nothing happens.
	 */
	private void playVideo(XulView origin, String mediaId, ArrayList<XulDataNode> bindingData) {
		String state = calculateState(origin);
		if ("REPLAY".equals(state)) {
			XulDataNode bindingDatum = bindingData.get(0);
			if (RECOMMEND.equals(_channelStyle)) {
				String name = bindingDatum.getChildNodeValue("name");
				XulDataNode extInfo = XulDataNode.obtainDataNode("extInfo");
				extInfo.appendChild("name", name);
				extInfo.appendChild("channelName", bindingDatum.getChildNodeValue("channel_name"));
				extInfo.appendChild("channelNum", bindingDatum.getChildNodeValue("channel_number"));
				extInfo.appendChild("mediaId", mediaId);
				extInfo.appendChild("media_type", RECOMMEND);
				extInfo.appendChild("recomend_id", _recommendInfo.getChildNodeValue("id"));
				UiManager.openUiPage("media_player", extInfo);
			} else {
				ChannelItem channelItem = _channelIdMap.get(_channelId);
				if (channelItem != null) {
					String name = bindingDatum.getChildNodeValue("name");
					XulDataNode extInfo = XulDataNode.obtainDataNode("extInfo");
					extInfo.appendChild("name", name);
					extInfo.appendChild("channelName", channelItem.info.getChildNodeValue("name"));
					extInfo.appendChild("channelNum", channelItem.num);
					extInfo.appendChild("mediaId", mediaId);
					extInfo.appendChild("minimumOffset", "" + _minimumOffset);
					UiManager.openUiPage("media_player", extInfo);
				}
			}
		} else {
			CustomToast.showToast(App.getAppContext(), getString(AppStringHelper.ID_BEHAVIOR_PLAYBACK_NOT_PLAYING_TIME));
		}
	}

	/**
	 * Clicking the current channel does nothing. Otherwise the new channel is marked at once and
	 * its playbill is loaded after 100 ms, so clicks on X and then Y within 100 ms load only Y.
	 */
	private void delaySwitchChannel(String itemDataId, String style) {
		if (!_channelId.equals(itemDataId)) {
			if (delaySwitchChannel != null) {
				delaySwitchChannel.cancel();
			}
			_channelStyle = style;
			_channelId = itemDataId;
			syncChannelFocus();
			delaySwitchChannel = new CancellableRunnable() {
				@Override
				protected void doRun() {
					fetchPlayBill(null, itemDataId);
				}
			};
			XulApplication.getAppInstance().postDelayToMainLooper(delaySwitchChannel, 100);
		}
	}

	/**
	 * Does nothing for the current date or an unknown key. makeFocus is true for key navigation:
	 * the date list's remembered focus moves to the new date, focus goes to the date item itself
	 * when the date has no programs, and otherwise the rebuilt program list gets focus on its
	 * first item.
	 */
	private void switchDate(String itemDataId, boolean makeFocus) {
		if (!_currentDate.equals(itemDataId)) {
			PlayerListItem playerListItem = _dateList.get(itemDataId);
			if (playerListItem != null) {
				_currentDate = itemDataId;
				_currentPlaybillInfo = playerListItem.info;
				syncDateListFocus();
				if (makeFocus) {
					XulMassiveAreaWrapper dateMassive = getMassive("date");
					XulView itemView = dateMassive.getItemView(playerListItem.idx);
					dateMassive.getAsArea().setDynamicFocus(itemView);
				}
				if (dataException(_currentPlaybillInfo) && makeFocus) {
					XulView itemView = getMassive("date").getItemView(playerListItem.idx);
					itemView.getRootLayout().requestFocus(itemView);
				}
				syncPlaybillList(makeFocus);
			}
		}
	}

	private XulMassiveAreaWrapper getMassive(String id) {
		XulArea rootLayout = (XulArea) _xulRenderContext.findItemById(id);
		XulMassiveAreaWrapper area = XulMassiveAreaWrapper.fromXulView(rootLayout);
		return area;
	}

	/**
	 * Returns the id of the first sub item whose style is not "recommend", or an empty string when
	 * there is none. A recommend-style item is copied into _recommendInfo; with several, the last
	 * one wins.
	 */
	private String getChannelIdExceptRecommend() {
		String channelId = "";
		XulDataNode catalogItem = _categoryInfo.getChildNode("sub_items", "item");
		for (; catalogItem != null; catalogItem = catalogItem.getNext()) {
			String id = catalogItem.getChildNodeValue("id");
			String style = catalogItem.getChildNodeValue("style");
			if (RECOMMEND.equals(style)) {
				_recommendInfo = XulDataNode.obtainDataNode("item");
				_recommendInfo.appendChild("id", id);
				_recommendInfo.appendChild("name", catalogItem.getChildNodeValue("name"));
				_recommendInfo.appendChild("style", RECOMMEND);
			} else if (TextUtils.isEmpty(channelId)) {
				channelId = id;
			}
		}
		return channelId;
	}

	/**
	 * On a result the channel list is rebuilt; only while _mediaId is still empty does a usable
	 * channel start the playbill load, or its absence marks the clause failed. The handler is
	 * wrapped only when a scheduler is given.
	 */
	protected void fetchChannelList(XulQueryScheduler query, String categoryId) {
		_channelCategoryId = categoryId;
		XulDataCallback mediaInfoResultHandler = new XulDataCallback() {
			@Override
			public void onResult(XulDataService.Clause clause, int status, XulDataNode result) {
				_channelInfo = result;
				String mediaId = syncChannelList(_channelId);
				if (TextUtils.isEmpty(_mediaId)) {
					if (TextUtils.isEmpty(mediaId)) {
						clause.setError(-1, "101300610");
					} else {
						_mediaId = mediaId;
						fetchPlayBill(query, _channelId);
					}
				}
			}
		};
		if (query != null) {
			mediaInfoResultHandler = query.wrap(mediaInfoResultHandler);
		}
		xulGetDataService().query(TestProvider.DP_CATALOGS).where(TestProvider.DK_CAT).is(categoryId).exec(mediaInfoResultHandler);
	}

	/**
	 * Hides and empties the date, program and recommendation lists first, then selects the
	 * channel, updates the offset and checked mark before the new data arrives.
	 */
	protected void fetchPlayBill(XulQueryScheduler query, String mediaId) {
		synDateAndPlaybillData();
		_channelId = mediaId;
		syncMinimumOffset();
		syncChannelFocus();
		XulDataService xulDataService = xulGetDataService();
		xulDataService.cancelClause();
		// The recommendation path pulls data into a collection for the recommendation list; the
		// normal path runs one media-info query whose result is split into dates.
		if (RECOMMEND.equals(_channelStyle)) {
			XulDataCallback resultHandler = new XulDataCallback() {
				@Override
				public void onResult(XulDataService.Clause clause, int status, XulDataNode result) {
					setMassiveAreaVisible("recommendPlaybill", true);
					dataException(result);
					initRecommendPlaybill((XulPullDataCollection) clause.dataOperation(), result);
				}
			};
			if (query != null) {
				resultHandler = query.wrap(resultHandler);
			}
			xulDataService
					.query(TestProvider.DP_RECOMMENDATION)
					.where(TestProvider.DK_CAT).is(_recommendInfo.getChildNodeValue("id"))
					.pull(resultHandler);
		} else {
			XulDataCallback resultHandler = new XulDataCallback() {
				@Override
				public void onResult(XulDataService.Clause clause, int status, XulDataNode result) {
					setTopLineVisible(true);
					setMassiveAreaVisible("date", true);
					setMassiveAreaVisible("playbill", true);
					initNormalPlaybill(result);
				}
			};
			if (query != null) {
				resultHandler = query.wrap(resultHandler);
			}
			xulDataService.query(TestProvider.DP_MEDIAINFO).where(TestProvider.DK_MEDIA_ID).is(mediaId).exec(resultHandler);
		}
	}

	/**
	 * Returns true and shows the no-data hint when the node is null, has no sub_items or has zero
	 * sub_items; otherwise hides the hint and returns false.
	 */
	private boolean dataException(XulDataNode xulDataNode) {
		boolean isException = true;
		if (xulDataNode == null) {
			setNoDataHint(true);
		} else {
			XulDataNode subItem = xulDataNode.getChildNode("sub_items");
			if (subItem != null) {
				int size = subItem.size();
				if (size <= 0) {
					setNoDataHint(true);
				} else {
					setNoDataHint(false);
					isException = false;
				}
			} else {
				setNoDataHint(true);
			}
		}
		return isException;
	}

	/**
	 * Each channel view is checked when its bound id equals _channelId; resetRender runs only when
	 * addClass or removeClass reports a change.
	 */
	private void syncChannelFocus() {
		XulArea channelView = (XulArea) xulGetRenderContext().findItemById("channels");
		channelView.eachView(new XulArea.XulViewIterator() {
			@Override
			public boolean onXulView(int index, XulView xulView) {
				String itemId = xulView.getBindingData().get(0).getChildNodeValue("id");
				if (itemId.equals(_channelId)) {
					if (xulView.addClass("playbill-channel-item_checked")) {
						xulView.resetRender();
					}
				} else {
					if (xulView.removeClass("playbill-channel-item_checked")) {
						xulView.resetRender();
					}
				}
				return super.onXulView(index, xulView);
			}
		});
	}

	private void syncDateListFocus() {
		XulArea dateList = (XulArea) xulGetRenderContext().findItemById("date");
		dateList.eachView(new XulArea.XulViewIterator() {
			@Override
			public boolean onXulView(int index, XulView xulView) {
				String itemId = xulView.getBindingData().get(0).getChildNodeValue("id");
				// The checked class goes on the last child of each date item, not on the item
				// itself.
				XulView dateView = ((XulArea) xulView).getLastChild();
				if (itemId.equals(_currentDate)) {
					if (dateView.addClass("playbill-date-item_checked")) {
						dateView.resetRender();
					}
				} else {
					if (dateView.removeClass("playbill-date-item_checked")) {
						dateView.resetRender();
					}
				}
				return super.onXulView(index, xulView);
			}
		});
	}

	private void syncPlaybillListFocus() {
		XulArea playbillView = (XulArea) xulGetRenderContext().findItemById("playbill");
		playbillView.eachView(new XulArea.XulViewIterator() {
			@Override
			public boolean onXulView(int index, XulView xulView) {
				// Programs that have not ended by the shifted "now" (REVERSE or LIVE) get the
				// disable class.
				String type = calculateState(xulView);
				if ("REVERSE".equals(type) || "LIVE".equals(type)) {
					if (xulView.addClass("playbill-program-item-disable")) {
						xulView.resetRender();
					}
				} else {
					if (xulView.removeClass("playbill-program-item-disable")) {
						xulView.resetRender();
					}
				}
				xulView.resetRender();
				return super.onXulView(index, xulView);
			}
		});
	}

	/**
	 * Clears and refills the channel list from every catalog item's main playlist; the channel
	 * number comes from the item's tags with type "channel". The first video id becomes the
	 * default when mediaId is empty. A recommendation entry is put at index 0 and selected, yet
	 * the returned id stays the first regular channel, so the caller's emptiness check concerns
	 * regular channels only.
	 */
	private String syncChannelList(String mediaId) {
		XulMassiveAreaWrapper channels = _getAndResetMassiveList("channels");
		XulQuery.XulQueryContext mainLineQuery = XulQuery.compile("playlist", "[type=main]");
		XulQuery.XulQueryContext tagQuery = XulQuery.compile("tags", "tag", "[type=channel]");
		XulDataNode catalogNode = _channelInfo.getChildNode("sub_items", "item");
		for (; catalogNode != null; catalogNode = catalogNode.getNext()) {
			XulDataNode mediaNode = mainLineQuery.select(catalogNode);
			if (mediaNode != null) {
				XulDataNode videoNode = mediaNode.getFirstChild();
				for (; videoNode != null; videoNode = videoNode.getNext()) {
					String id = videoNode.getChildNodeValue("id");
					if (TextUtils.isEmpty(mediaId)) {
						mediaId = id;
					}
					if (_channelIdMap.get(id) == null) {
						_channelIdMap.put(
								id,
								new ChannelItem(
										tagQuery.selectValue(catalogNode),
										_channelCategoryId,
										videoNode
								)
						);
					}
					channels.addItem(videoNode);
				}
			}
		}
		_channelId = mediaId;
		if (_recommendInfo != null) {
			channels.addItem(0, _recommendInfo);
			_channelStyle = RECOMMEND;
			_channelId = _recommendInfo.getChildNodeValue("id");
		}
		// Runs after _channelId is final so the offset belongs to the selected channel.
		syncMinimumOffset();
		channels.syncContentView();
		channels.requestFocus();
		return mediaId;
	}

	/**
	 * For a "min" of "30" the offset becomes 30000 ms. A channel id missing from the map, such as
	 * the recommendation id, keeps the previous offset.
	 */
	private void syncMinimumOffset() {
		ChannelItem channelItem = _channelIdMap.get(_channelId);
		if (channelItem != null) {
			XulDataNode videoNode = channelItem.info;
			_minimumOffset = XulUtils.tryParseLong(videoNode.getChildNode("live", "shift").getAttributeValue("min")) * 1000;
		}

	}

	private String calculateState(XulView xulView) {
		return calculateState(xulView.getBindingData().get(0));
	}

	/**
	 * Scratch dates overwritten on every calculateState call.
	 */
	protected Date _tmpDate = new Date();
	protected Date _now = new Date();

	/**
	 * Times are in seconds and are scaled to milliseconds. With the real time at 1,000,000,000 ms
	 * and a 10,000 ms offset, "now" is 999,990,000; a program from 999,950 s to 999,995 s is LIVE
	 * although it ended 5 s ago, and becomes REPLAY only once its end is before the shifted "now".
	 * A start after it gives REVERSE.
	 */
	private String calculateState(XulDataNode xulDataNode) {
		_now.setTime(XulTime.currentTimeMillis() - _minimumOffset);
		XulDataNode timeInfo = xulDataNode.getChildNode("playback", "time");
		long startTime = XulUtils.tryParseLong(timeInfo.getAttributeValue("begin"));
		long endTime = XulUtils.tryParseLong(timeInfo.getAttributeValue("end"));
		String itemType;
		_tmpDate.setTime(startTime * 1000);
		if (_tmpDate.after(_now)) {
			itemType = "REVERSE";
		} else {
			_tmpDate.setTime(endTime * 1000);
			if (_tmpDate.before(_now)) {
				itemType = "REPLAY";
			} else {
				itemType = "LIVE";
			}
		}
		return itemType;
	}

	private void clearDateAndBillData() {
		_dateList.clear();
		_currentDate = null;
		_currentPlaybillInfo = null;
	}

	/**
	 * The splitter fills _dateList and the current date through the overrides below; then the
	 * current date gets the list's remembered focus and the program list is rebuilt without taking
	 * focus.
	 */
	private void initNormalPlaybill(XulDataNode xulDataNode) {
		XulMassiveAreaWrapper playbill = _getAndResetMassiveList("date");
		_playBillSplitter.split(xulDataNode, playbill, true);
		playbill.syncContentView();
		PlayerListItem playerListItem = _dateList.get(_currentDate);
		if (playerListItem != null) {
			XulView itemView = playbill.getItemView(playerListItem.idx);
			playbill.getAsArea().setDynamicFocus(itemView);
		}
		dataException(_currentPlaybillInfo);
		syncPlaybillList(false);
	}

	/**
	 * num is the channel number from the catalog tags, categoryId the category it was listed
	 * under, and info the video node whose live/shift "min" sets the offset.
	 */
	private static class ChannelItem {
		public String num;
		public String categoryId;
		public XulDataNode info;

		public ChannelItem(String num, String categoryId, XulDataNode info) {
			this.num = num;
			this.categoryId = categoryId;
			this.info = info;
		}
	}

	/**
	 * Cancelled before a new sync starts, so only one recommendation sync is active.
	 */
	private XulUiBehavior.XulCancelable _recommendationSyncOp;

	private void initRecommendPlaybill(XulPullDataCollection pullDataCollection, XulDataNode recommendInfo) {
		XulMassiveAreaWrapper playbill = _getAndResetMassiveList("recommendPlaybill");
		if (_recommendationSyncOp != null) {
			_recommendationSyncOp.cancel();
		}
		_recommendationSyncOp = xulSyncMassiveData(
				new XulUiBehavior.XulDataNodeHelper() {
					Date _tmpDate = new Date();
					SimpleDateFormat _timeFormat = new SimpleDateFormat("yyyy-MM-dd");

					@Override
					public XulDataNode getData(XulDataNode playbackTime) {
						// Sets the zone on each call so the dates follow XulTime.getTimeZone().
						_timeFormat.setTimeZone(XulTime.getTimeZone());
						// 获取播放日期并格式化
						XulDataNode subItems = playbackTime.getChildNode("sub_items");
						// Replaces each item's playback time value with its begin time (seconds,
						// scaled to milliseconds) formatted as yyyy-MM-dd.
						for (XulDataNode playbackTimeNode = subItems.getFirstChild();
						     playbackTimeNode != null; playbackTimeNode = playbackTimeNode.getNext()) {
							XulDataNode timeInfo = playbackTimeNode.getChildNode("playback", "time");
							long startTime = XulUtils.tryParseLong(timeInfo.getAttributeValue("begin"));
							_tmpDate.setTime(startTime * 1000);
							StringBuffer timeFormatBuffer = new StringBuffer();
							_timeFormat.format(_tmpDate, timeFormatBuffer, new FieldPosition(0));
							timeInfo.setValue(timeFormatBuffer.toString());
						}
						return subItems;
					}
				}
				, playbill.getAsView(), pullDataCollection, recommendInfo, 50);
		playbill.syncContentView();
	}

	/**
	 * Dates use the format string from the app strings and program times use "HH:mm".
	 */
	private DataModelUtils.PlayBillSplitter _playBillSplitter = new DataModelUtils.PlayBillSplitter<XulMassiveAreaWrapper>(
			getString(AppStringHelper.ID_BEHAVIOR_PLAYBACK_DATE_FORMAT),
			"HH:mm") {
		@Override
		protected void addDateInfo(String date, XulDataNode info) {
			// Expects the name to hold two lines split by "\n", as formatDateInfo produces: the
			// first line becomes a new "date" child and the second replaces the name.
			String[] split = info.getChildNode("name").getValue().split("\n");
			info.appendChild("date", split[0]);
			info.getChildNode("name").setValue(split[1]);
			// idx is the map size before insertion, so distinct dates get 0, 1, 2 in the order
			// added, matching their item positions.
			PlayerListItem playerListItem = new PlayerListItem(_dateList.size(), info);
			_dateList.put(date, playerListItem);
			if (_extInfo != null) {
				_extInfo.addItem(info);
			}
		}

		@Override
		protected XulDataNode getDateInfo(String dateKey) {
			PlayerListItem playerListItem = _dateList.get(dateKey);
			return playerListItem == null ? null : playerListItem.info;
		}

		@Override
		protected void setCurrentDate(String currentDate) {
			_currentDate = currentDate;
			_currentPlaybillInfo = getDateInfo(currentDate);
		}

		@Override
		protected String formatDateInfo(Date date, String format, boolean today) {
			// A today date sets a flag so the next call gets the yesterday label whatever its
			// actual date; other dates get a weekday label, where DAY_OF_WEEK runs 1 (Sunday) to 7
			// and indexes WEEKS from 0.
			if (today) {
				formatYesterday = true;
				return format + "\n" + LivePlayerController.TODAY;
			}
			if (formatYesterday) {
				formatYesterday = false;
				return format + "\n" + LivePlayerController.YESTERDAY;
			}
			calendar.setTime(date);
			int i = calendar.get(Calendar.DAY_OF_WEEK) - 1;
			return format + "\n" + LivePlayerController.WEEKS[i < 0 ? 0 : i];
		}

		Calendar calendar = Calendar.getInstance();
		boolean formatYesterday = false;
	};

	/**
	 * Rebuilds the program list from the current date's sub_items. With handleFirstItem a layout
	 * pass runs first so item positions are known, the enclosing slider scrolls item 0 into view,
	 * and only in that callback does the first item get focus.
	 */
	private void syncPlaybillList(boolean handleFirstItem) {
		XulMassiveAreaWrapper playbill = _getAndResetMassiveList("playbill");
		if (_currentPlaybillInfo != null) {
			XulDataNode billItem = _currentPlaybillInfo.getChildNode("sub_items", "item");
			for (; billItem != null; billItem = billItem.getNext()) {
				playbill.addItem(billItem);
			}
		}
		playbill.syncContentView();
		if (handleFirstItem) {
			XulArea massiveView = playbill.getAsArea();
			final XulRenderContext renderContext = massiveView.getRender().getRenderContext();
			renderContext.doLayout();
			final XulMassiveAreaWrapper finalPlaybill = playbill;
			playbill.makeChildVisible(
					massiveView.findParentByType("slider"),
					0, 0.42f, Float.NaN, false, new Runnable() {
						@Override
						public void run() {
							XulView itemView = finalPlaybill.getItemView(0);
							itemView.getRootLayout().requestFocus(itemView);
						}
					}
			);
		}
	}

	/**
	 * Scrolls the enclosing slider back to its start without animation, clears the remembered
	 * focus and empties the list; callers refill it and call syncContentView.
	 */
	private XulMassiveAreaWrapper _getAndResetMassiveList(String id) {
		XulArea rootLayout = (XulArea) _xulRenderContext.findItemById(id);
		XulMassiveAreaWrapper massive = XulMassiveAreaWrapper.fromXulView(rootLayout);
		XulArea channelsParent = rootLayout.findParentByType("slider");
		XulSliderAreaWrapper slider = XulSliderAreaWrapper.fromXulView(channelsParent);
		slider.scrollTo(0, false);
		rootLayout.setDynamicFocus(null);
		massive.clear();
		return massive;
	}

	/**
	 * Run at the start of every playbill load, so lists from the previous channel never show while
	 * new data is loading.
	 */
	private void synDateAndPlaybillData() {
		_getAndResetMassiveList("date");
		_getAndResetMassiveList("playbill");
		_getAndResetMassiveList("recommendPlaybill");
		setMassiveAreaVisible("date", false);
		setMassiveAreaVisible("playbill", false);
		setMassiveAreaVisible("recommendPlaybill", false);
		setTopLineVisible(false);
		setNoDataHint(false);
		clearDateAndBillData();
	}

	/**
	 * Toggles display on the list's parent container, not on the list itself.
	 */
	private void setMassiveAreaVisible(String id, boolean visible) {
		XulArea area = _xulRenderContext.findItemById(id).getParent();
		area.setStyle("display", visible ? "block" : "none");
		area.resetRender();
	}

	private void setTopLineVisible(boolean visible) {
		setXulViewVisible("top-line", visible);
	}

	private void setNoDataHint(boolean visible) {
		setXulViewVisible("no_data_hint", visible);
	}

	private void setXulViewVisible(String id, boolean visible) {
		XulView xulView = _xulRenderContext.findItemById(id);
		xulView.setStyle("display", visible ? "block" : "none");
		xulView.resetRender();
	}

	/**
	 * idx is the date's position in the date list, used with getItemView to focus it.
	 */
	private static class PlayerListItem {
		public final int idx;
		public final XulDataNode info;

		public PlayerListItem(int idx, XulDataNode info) {
			this.idx = idx;
			this.info = info;
		}
	}
}
