/*
 * Runs the home page of a XUL-based TV app: on startup it queries the data service for the player,
 * ranking, settings menu and recommendation areas, binds each result to the page, and starts a
 * muted-background video in the "item_player" view. Playback goes through a play-authorization
 * query that yields `_uri`. Player events only set flags, and a half-second tick both redraws the
 * clock and reopens the stream after an error, completion or a long buffering stall.
 * Message-center subscriptions feed in live-program changes, user changes and refresh requests.
 * Weather reloads itself on a timer held by a lazily made Handler.
 */
package com.dalnorix.senwei.app.behavior;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.dalnorix.remote_key.AirControlHost;
import com.dalnorix.senwei.app.App;
import com.dalnorix.senwei.app.CommonMessage;
import com.dalnorix.senwei.app.UiManager;
import com.dalnorix.senwei.app.config.AppFunction;
import com.dalnorix.senwei.app.config.AppVersion;
import com.dalnorix.senwei.app.helper.BootAdHelper;
import com.dalnorix.senwei.app.helper.UpgradeHelper;
import com.dalnorix.senwei.app.helper.WeatherHelper;
import com.dalnorix.senwei.app.ottapi.OttApi;
import com.dalnorix.senwei.app.player.XulMediaPlayer;
import com.dalnorix.senwei.app.player.impl.XulAndroidPlayer;
import com.dalnorix.senwei.app.provider.DataModelUtils;
import com.dalnorix.senwei.app.provider.ProviderCacheManager;
import com.dalnorix.senwei.app.provider.TestProvider;
import com.dalnorix.senwei.app.utils.AppStringHelper;
import com.dalnorix.senwei.app.utils.DeviceInfo;
import com.dalnorix.senwei.app.utils.GeneralUtils;
import com.dalnorix.senwei.app.widget.XulExitAppDialog;
import com.dalnorix.xul.Prop.XulPropNameCache;
import com.dalnorix.xul.Wrapper.XulPageSliderAreaWrapper;
import com.dalnorix.xul.Wrapper.XulSliderAreaWrapper;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulRenderContext;
import com.dalnorix.xul.XulUtils;
import com.dalnorix.xul.XulView;
import com.dalnorix.xulapp.XulPresenter;
import com.dalnorix.xulapp.behavior.XulBehaviorManager;
import com.dalnorix.xulapp.behavior.XulUiBehavior;
import com.dalnorix.xulapp.message.XulMessageCenter;
import com.dalnorix.xulapp.message.XulSubscriber;
import com.dalnorix.xulapp.model.XulDataCallback;
import com.dalnorix.xulapp.model.XulDataService;
import com.dalnorix.xulapp.utils.XulLog;
import com.dalnorix.xulapp.utils.XulTime;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Created by the framework through the factory in register(), one instance per presenter; state
 * below is per instance except `_mediaId`.
 */
public class MainPageBehavior extends BaseBehavior {
	public static final String NAME = "MainPageBehavior";
	/**
	 * Milliseconds (60,000) that buffering may last before checkPlayer reopens the stream.
	 */
	public static final long BUFFER_TIMEOUT_TIME_LEN = 60*1000;
	/**
	 * Static, so the current media id is shared by every instance and by callers of
	 * setLiveShowMediaId/getLiveShowMediaId; an empty string means nothing to play.
	 */
	private static String _mediaId = "";

	/**
	 * Must run before the framework can build this behavior by NAME.
	 */
	public static void register() {
		XulBehaviorManager.registerBehavior(NAME, new XulBehaviorManager.IBehaviorFactory() {
			@Override
			public XulUiBehavior createBehavior(XulPresenter xulPresenter) {
				return new MainPageBehavior(xulPresenter);
			}

			@Override
			public Class getBehaviorClass() {
				return MainPageBehavior.class;
			}
		});
	}

	public MainPageBehavior(XulPresenter xulPresenter) {
		super(xulPresenter);
	}

	private XulMediaPlayer _player = null;

	/**
	 * Error and completion only raise isPlayerErrorOrCompleted; the actual restart happens later
	 * in checkPlayer on the next half-second tick. Buffering start and end stamp or clear
	 * bufferBegin for the stall timeout.
	 */
	private XulMediaPlayer.XulMediaPlayerEvents listener = new XulMediaPlayer.XulMediaPlayerEvents() {
		@Override
		public boolean onError(XulMediaPlayer xmp, int what, String why) {
			XulLog.d(TAG, "onError");
			setPlayerError();
			return false;
		}

		@Override
		public boolean onPrepared(XulMediaPlayer xmp) {
			XulLog.d(TAG, "onPrepared");
			return false;
		}

		@Override
		public boolean onSeekComplete(XulMediaPlayer xmp, long msec) {
			return false;
		}

		@Override
		public boolean onComplete(XulMediaPlayer xmp) {
			XulLog.d(TAG, "onComplete");
			setPlayerError();
			return false;
		}

		@Override
		public void onDestroy(XulMediaPlayer xmp) {
		}

		@Override
		public boolean onBuffering(XulMediaPlayer xmp, boolean buffering, float percentage) {
			XulLog.d(TAG, "buffering = " + buffering + "  percentage = " + percentage);
			if (buffering) {
				setPlayerBegin();
			} else {
				setPlayerEnd();
			}
			return false;
		}

		@Override
		public boolean onProgress(XulMediaPlayer xmp, long pos) {
			return false;
		}

		@Override
		public void onVideoSizeChanged(XulMediaPlayer player, int mVideoWidth, int mVideoHeight) {
		}

	};

	/**
	 * Stamped once in appOnStartUp; the recommendationBindingUpdated action reports time elapsed
	 * since then.
	 */
	private long loadingTime;
	/**
	 * -1 means not buffering; isBufferTimeOut only counts a stall while this is positive.
	 */
	private long bufferBegin = -1;
	private long bufferTime;
	/**
	 * Raised by player errors, completion and xulOnStop; cleared whenever the stream is reopened
	 * by checkPlayer or xulOnResume.
	 */
	private boolean isPlayerErrorOrCompleted = false;
	/**
	 * Set by EVENT_USER_CHANGED and consumed on the next resume, which requests playback
	 * authorization again.
	 */
	private boolean isUserChanged;

	private XulExitAppDialog _dialog = null;
	/**
	 * Last URL granted by the play-authorization query; when null or empty, neither checkPlayer
	 * nor xulOnResume can reopen the stream.
	 */
	private String _uri = "";
	/**
	 * Reused for every tick; updateClock compares it at one-second granularity so formatting is
	 * skipped within the same second.
	 */
	private final Date _currentDate = new Date();
	private final SimpleDateFormat _dateFormat = new SimpleDateFormat("HH:mm");
	private final SimpleDateFormat _dayFormat = new SimpleDateFormat("yyyy.MM.dd");
	private String showingTime = "";// 当前的时间,防止过度绘制
	private String showingWeek = "";// 当前星期,防止过度绘制
	private String showingDay = "";// 当前天数,防止过度绘制
	private XulView _clockLabel;
	private XulView _daydatLabel;
	private XulView _weekdatLabel;
	private XulPageSliderAreaWrapper timeInfoPageSliderWrapper;
	private WeatherHelper weatherHelper;//天气助手
	private Handler handler;
	private static final int WHAT_GET_WEATHER = 11;
	/**
	 * Counts updateClock calls; every 8th call slides the time/weather pager and the counter
	 * restarts at 0.
	 */
	private int count = 0;
	/**
	 * Set by a refresh request that arrives while the page is suspended, so the reload runs from
	 * xulOnResume instead.
	 */
	private boolean refreshMainPage = false;//更新数据的标识

	/**
	 * Runs only when the WeChat-control function flag is on. The device name falls back to
	 * Build.MODEL when no name was persisted, and both deviceId and mac carry the MAC address.
	 */
	private void initAirControl() {
		if (AppFunction.FUNCTION_ENABLE_WECHAT_CONTROL) {
			AirControlHost.InitParams params = new AirControlHost.InitParams();
			params.deviceId = DeviceInfo.getMac();
			String deviceName = ProviderCacheManager.loadPersistentString("current_device_name");
			if (TextUtils.isEmpty(deviceName)) {
				deviceName = Build.MODEL;
			}
			params.deviceName = deviceName;
			params.mac = DeviceInfo.getMac();// 唯一标识
			OttApi.ApiInfo apiInfo = OttApi.getApiInfo("n31_a");// 微信api
			// The API info looked up by key supplies the control URL through its string form.
			params.url = apiInfo.toString();
			AirControlHost.startUp(App.getAppContext(), params);
		}
	}

	private void checkUpgrade() {
		// The helper gets this behavior plus the Android context and runs its own check.
		UpgradeHelper upgradeHelper = new UpgradeHelper(this, _presenter.xulGetContext());
		upgradeHelper.startCheck();
	}

	private void createClock() {
		// Caches the three clock views once so updateClock does not search the layout every tick.
		_clockLabel = xulGetRenderContext().findItemById("item_time");
		_weekdatLabel = xulGetRenderContext().findItemById("item_weekday");
		_daydatLabel = xulGetRenderContext().findItemById("current_day");
	}

	//创建播放器
	private void createPlayer() {
		// Idempotent: every player-area result calls this, but only the first one builds and wires
		// the player.
		if (_player == null) {
			XulView playerView = xulGetRenderContext().findItemById("item_player");
			_player = new XulAndroidPlayer();
			ViewGroup externalView = (ViewGroup) playerView.getExternalView();
			// Black backing for the external view that hosts the video surface.
			externalView.setBackgroundColor(Color.BLACK);
			_player.init(_presenter.xulGetContext(), externalView);
			_player.setEventListener(listener);
		}
	}

	@Override
	protected void appOnStartUp(boolean isSuccess) {
		// Stamped before any query is issued so the reported load time covers the whole startup.
		// The queries below are asynchronous, so their results may bind in any order.
		loadingTime = System.currentTimeMillis();
		createClock();
		createWeather();
		handleTimeAndWeatherSwitch();
		initVersionInfo();
		refreshPlayerArea();
		refreshRanksData();
		refreshSettingArea();
		refreshRecommendArea();
		updateWeatherInfo();
		checkUpgrade();
		initAirControl();
		initActionHandler();
		getBootAdInfo();
	}

	/**
	 * Binds the mainpage recommendation data to "player", makes sure the player exists, then picks
	 * what to play: the persisted "home_media" id first, else the id derived from the bound data.
	 * Nothing plays when both are empty.
	 */
	private void refreshPlayerArea() {
		XulDataService ds = xulGetDataService();
		ds.query(TestProvider.DP_RECOMMENDATION).where(TestProvider.DK_TYPE)
				.is(TestProvider.DKV_TYPE_MAINPAGE)
				.exec(new XulDataCallback() {
					@Override
					public void onResult(XulDataService.Clause clause, int reqId, XulDataNode data) {
						refreshBinding("player", data);

						createPlayer();

						// The persisted id wins because playVideo stores it only after a
						// successful start, so the last playable media resumes.
						_mediaId = ProviderCacheManager.loadPersistentString("home_media");
						if (TextUtils.isEmpty(_mediaId)) {
							_mediaId = getMediaIdFromView(data);
						}
						if (!TextUtils.isEmpty(_mediaId)) {
							// 30,000 ms, the same default offset used by receiveLiveProgramUpdate
							// and xulOnResume.
							long defaultOffset = 30 * 1000L;
							playVideo(_mediaId, defaultOffset);
						}
					}

					@Override
					public void onError(XulDataService.Clause clause, int errCode) {
						showErrorDialog("101200402");
					}
				});
	}

	/**
	 * Runs the same query as refreshPlayerArea but binds it to "recommendations", announces the
	 * display to subscribers, then moves focus to the player.
	 */
	private void refreshRecommendArea() {
		XulDataService ds = xulGetDataService();
		ds.query(TestProvider.DP_RECOMMENDATION).where(TestProvider.DK_TYPE)
				.is(TestProvider.DKV_TYPE_MAINPAGE)
				.exec(new XulDataCallback() {
					@Override
					public void onResult(XulDataService.Clause clause, int reqId, XulDataNode data) {
						refreshBinding("recommendations", data);
						sendRecommendDisplayEvent(data);
						requestFocusAfterRefresh();
					}

					@Override
					public void onError(XulDataService.Clause clause, int errCode) {
						showErrorDialog("101200402");
					}
				});
	}

	/**
	 * Binds the main-page menu entries to "functions"; no onError is overridden here.
	 */
	private void refreshSettingArea() {
		XulDataService ds = xulGetDataService();
		ds.query(TestProvider.DP_SETTINGS).where(TestProvider.DK_TYPE).is(TestProvider.DKV_TYPE_MAINPAGE_MENU).exec(new XulDataCallback() {
			@Override
			public void onResult(XulDataService.Clause clause, int reqId, XulDataNode data) {
				refreshBinding("functions", data);
			}
		});
	}

	/**
	 * Posts the whole recommendation node, not a copy of selected fields, under the show-event
	 * tag.
	 */
	private void sendRecommendDisplayEvent(XulDataNode data) {
		XulMessageCenter.buildMessage()
				.setData(data)
				.setTag(CommonMessage.EVENT_VOD_RECOMMOND_SHOW_CODE)
				.post();
	}

	/**
	 * Walks page/item/action/ext_info of the query result. It returns "" when that path is missing
	 * or video_id is empty, and a missing video_type becomes "1": video_id "abc" with no type
	 * gives buildMediaId("abc", "1").
	 */
	private String getMediaIdFromView(XulDataNode data) {
		String mediaId;
		XulDataNode subItems = data.getChildNode("page", "item", "action", "ext_info");//界面上作化的item
		if (subItems == null) {
			XulLog.e(TAG, "recommendations subItems null");
			mediaId = "";
		} else {
			String videoId = subItems.getChildNodeValue("video_id");
			if (!TextUtils.isEmpty(videoId)) {
				String videoType = subItems.getChildNodeValue("video_type");
				if (TextUtils.isEmpty(videoType)) {
					videoType = "1";
					XulLog.e(TAG, "recommendations videoType null");
				}
				XulLog.d(TAG, "videoType:" + videoType + "::" + videoId);
				mediaId = DataModelUtils.buildMediaId(videoId, videoType);
			} else {
				XulLog.e(TAG, "recommendations videoId null");
				mediaId = "";
			}
		}
		return mediaId;
	}

	/**
	 * Same rules as the overload above, but reads the first binding node of the item_player view
	 * via action/ext_info. playVideo and receiveLiveProgramUpdate use it as the fallback media
	 * when the current one cannot play.
	 */
	private String getMediaIdFromView() {
		String mediaId;
		XulView playerView = xulGetRenderContext().findItemById("item_player");
		ArrayList<XulDataNode> bindingData = playerView.getBindingData();
		if (bindingData == null || bindingData.isEmpty()) {
			mediaId = "";
		} else {
			XulDataNode subItems = bindingData.get(0).getChildNode("action", "ext_info");//界面上作化的item
			if (subItems == null) {
				XulLog.e(TAG, "recommendations subItems null");
				mediaId = "";
			} else {
				String videoId = subItems.getChildNodeValue("video_id");
				if (!TextUtils.isEmpty(videoId)) {
					String videoType = subItems.getChildNodeValue("video_type");
					if (TextUtils.isEmpty(videoType)) {
						videoType = "1";
						XulLog.e(TAG, "recommendations videoType null");
					}
					XulLog.d(TAG, "videoType:" + videoType + "::" + videoId);
					mediaId = DataModelUtils.buildMediaId(videoId, videoType);
				} else {
					XulLog.e(TAG, "recommendations videoId null");
					mediaId = "";
				}
			}
		}
		return mediaId;
	}

	@Override
	public boolean xulOnBackPressed() {
		if (GeneralUtils.isHomeApp(App.getAppInstance())) {
			XulLog.d(TAG, "app is Launcher,skip backPressed");
		} else {
			_dialog = new XulExitAppDialog(_presenter.xulGetContext(), "", "", true, false);
			_dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					// Dropping the reference on dismiss lets the next back press build a fresh
					// dialog.
					_dialog = null;
				}
			});
			_dialog.setOnPositiveListener(new XulExitAppDialog.ExitInterface() {
				@Override
				public void onPositive() {
					// Finishes this page first, then closes the dialog, then exits the whole app.
					finish();
					_dialog.dismiss();
					GeneralUtils.exitApp();//退出程序
				}
			});
			_dialog.show();
		}
		return true;
	}

	@Override
	public void xulDoAction(XulView source, String event, String type, String command, Object metaData) {
		// Before the base class handles a poster or top-button action, the current `_mediaId` is
		// appended to its ext_info so the target page receives the playing media. Missing binding
		// data or ext_info throws and is only logged.
		if ("video_poster".equals(metaData) || "main_top".equals(metaData)) {
			if (!TextUtils.isEmpty(_mediaId)) {
				try {
					XulDataNode data = source.getBindingData().get(0);
					XulDataNode extInfo = data.getChildNode("action", "ext_info");
					extInfo.appendChild("mediaId", _mediaId);//获取有意义的mediaid
				} catch (Exception e) {
					XulLog.e(TAG, e);
				}
			}
		}

		// Opening an asset page tags ext_info with this page id as source_path; this must happen
		// before super.xulDoAction, which consumes the action.
		if ("click".equals(event) && "doUiAction".equals(command)) {
			try {
				XulDataNode data = source.getBindingData().get(0);
				XulDataNode act = data.getChildNode("action");
				String uiAction = act.getChildNode("act").getValue();
				XulDataNode extInfo = act.getChildNode("ext_info");//界面上作化的item
				if ("m_open_asset_page".equals(uiAction)) {
					extInfo.appendChild("source_path", xulGetCurPageId());
				}

			} catch (Exception e) {
				XulLog.e(TAG, e);
			}
		}
		// The branches below run after the base handling, so they only report or navigate.
		super.xulDoAction(source, event, type, command, metaData);
		XulLog.d(TAG, "xulDoAction:" + event + ":" + type + ":" + command + "::" + metaData);

		// Reports the clicked top button; binding index "2" posts "home_top_button_2".
		if ("main_top".equals(metaData)) {
			try {
				XulDataNode data = source.getBindingData().get(0);
				String index = data.getChildNodeValue("index");
				index = "home_top_button_" + index;
				XulLog.d(TAG, "xulDoAction: main_top onReportMainPageClickData index:" + index);
				XulMessageCenter.buildMessage()
						.setTag(CommonMessage.EVENT_ACTIVITY_MAIN_PAGE_CLICK)
						.setData(index)
						.post();
			} catch (Exception e) {
				XulLog.e(TAG, e);
			}
		}

		// Reports load time only while the render context is alive and first_poster exists. It is
		// measured from appOnStartUp: start at 10,000 and now 12,500 posts "2500".
		if ("recommendationBindingUpdated".equals(command)) {
			XulRenderContext xulRenderContext = xulGetRenderContext();
			if (xulRenderContext == null || xulRenderContext.isDestroyed()) {
				XulLog.e(TAG, "recommendationBindingUpdated, xulRenderContext null");
				return;
			}
			XulView first = xulRenderContext.findItemById("first_poster");
			if (first == null) {
				XulLog.e(TAG, "recommendationBindingUpdated, first_poster null");
				return;
			}
			long end = System.currentTimeMillis() - loadingTime;
			XulLog.d(TAG, "----------- :recommendationBindingUpdated loadingTime end:" + end);
			XulMessageCenter.buildMessage()
					.setTag(CommonMessage.EVENT_ACTIVITY_MAIN_PAGE_LOAD)
					.setData(String.valueOf(end))
					.post();
		}

		//旧用户切换按钮事件
		if ("old_change".equals(command)) {
			// Opens the interactive page, persists it as the main page id, then finishes this one.
			UiManager.openUiPage("page_user_interactive");
			ProviderCacheManager.persistentString("main_page_id", "page_user_interactive");
			finish();
		}

		if ("system_change".equals(command)) {
			UiManager.openUiPage("page_setting_new");
		}

	}

	/**
	 * Posts the weather node, or null on error, under EVENT_UPDATE_WEATHER and schedules the next
	 * run. Success waits 2 h (7,200,000 ms) and failure 60,000 ms. removeMessages first keeps only
	 * one pending reload.
	 */
	private void updateWeatherInfo() {
		XulDataService ds = xulGetDataService();
		ds.query(TestProvider.DP_WEATHER)
				.where(TestProvider.DK_ACTION)
				.is(TestProvider.DKV_ACT_GET_WEATHER)
				.exec(new XulDataCallback() {
					@Override
					public void onResult(XulDataService.Clause clause, int reqId, XulDataNode data) {
						XulMessageCenter.buildMessage()
								.setTag(CommonMessage.EVENT_UPDATE_WEATHER)
								.setData(data)
								.post();
						initHandle();
						handler.removeMessages(WHAT_GET_WEATHER);
						handler.sendEmptyMessageDelayed(WHAT_GET_WEATHER, 2 * 60 * 60 * 1000);
					}

					@Override
					public void onError(XulDataService.Clause clause, int errCode) {
						XulMessageCenter.buildMessage()
								.setTag(CommonMessage.EVENT_UPDATE_WEATHER)
								.setData(null)
								.post();
						//更新天气信息
						initHandle();
						handler.removeMessages(WHAT_GET_WEATHER);
						handler.sendEmptyMessageDelayed(WHAT_GET_WEATHER, 60 * 1000);
					}
				});
	}

	/**
	 * Built lazily on first use; a no-argument Handler binds to the Looper of the thread that
	 * first calls this.
	 */
	private void initHandle() {
		if (handler == null) {
			handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					switch (msg.what) {
						case WHAT_GET_WEATHER:
							updateWeatherInfo();
							break;
					}
					super.handleMessage(msg);
				}
			};
		}
	}

	/**
	 * Needs the player to exist. The authorization result is handled this way: code "0" with a
	 * non-empty url opens, plays and persists "home_media". An empty url or another code switches
	 * to the player view's media id and retries only if that id differs and the current one was
	 * non-empty. onError clears `_mediaId`.
	 */
	private void playVideo(final String video, final long defaultOffset) {
		if (_player == null) {
			XulLog.e(TAG, "playVideo _player null");
		} else {
			XulDataService ds = xulGetDataService();
			ds.query(TestProvider.DP_MEDIA_PLAY_AUTH).where(TestProvider.DK_ACTION).is(TestProvider.DKV_ACT_APPLY_PLAY).where(TestProvider.DK_MEDIA_ID)
					.is(video).exec(new XulDataCallback() {
				@Override
				public void onResult(XulDataService.Clause clause, int reqId, XulDataNode data) {
					if (data != null) {
						String errCode = data.getChildNodeValue("code");
						if ("0".equals(errCode)) {
							XulLog.d(TAG, "playVideo onResult OK");
							_uri = data.getChildNodeValue("url");
							if (TextUtils.isEmpty(_uri)) {
								XulLog.e(TAG, "playVideo onResult _uri is null");
								String mediaIdFromView = getMediaIdFromView();
								// The inequality check ends the retry chain: "A" fails and the
								// view gives "B", so "B" is tried; if "B" fails the view gives "B"
								// again and nothing more is requested.
								if (!TextUtils.isEmpty(_mediaId) && !_mediaId.equals(mediaIdFromView)) {
									_mediaId = mediaIdFromView;
									playVideo(_mediaId, defaultOffset);
								}
							} else {
								_player.open(_uri);
								_player.play();
								ProviderCacheManager.persistentString("home_media", _mediaId);
							}
						} else {
							XulLog.e(TAG, "playVideo onResult errCode:" + errCode);
							String mediaIdFromView = getMediaIdFromView();
							if (!TextUtils.isEmpty(_mediaId) && !_mediaId.equals(mediaIdFromView)) {
								_mediaId = mediaIdFromView;
								playVideo(_mediaId, defaultOffset);
							}
						}
					}
				}

				@Override
				public void onError(XulDataService.Clause clause, int errCode) {
					XulLog.e(TAG, "playVideo onError errCode:" + errCode);
					// Error code 100 also stops the running stream; every error clears the media
					// id.
					if (errCode == 100) {
						_player.stop();
					}
					_mediaId = "";
				}
			});
		}
	}

	/**
	 * Binds the CP top list to "ranks"; errors go to the default callback handling.
	 */
	private void refreshRanksData() {
		XulDataService ds = xulGetDataService();
		ds.query(TestProvider.DP_RECOMMENDATION).where(TestProvider.DK_TYPE)
				.is(TestProvider.DKV_TYPE_CP_TOP)
				.exec(new XulDataCallback() {
					@Override
					public void onResult(XulDataService.Clause clause, int reqId, XulDataNode data) {
						refreshBinding("ranks", data);
					}

					@Override
					public void onError(XulDataService.Clause clause, int errCode) {
						super.onError(clause, errCode);
					}
				});
	}

	/**
	 * Runs on every half-second tick. Formatting happens only when the whole second changes, and
	 * each label is re-rendered only when its text differs from the cached showing value. The time
	 * zone is reapplied each time from XulTime.
	 */
	private void updateClock() {
		if (_clockLabel != null) {
			long timestamp = XulTime.currentTimeMillis();
			if ((timestamp / 1000) != (_currentDate.getTime() / 1000)) {
				_currentDate.setTime(timestamp);
				_dateFormat.setTimeZone(XulTime.getTimeZone());
				String temp = _dateFormat.format(_currentDate);
				// 如果还是之前的,则不重新绘制
				if (!showingTime.equals(temp)) {
					_clockLabel.setAttr(XulPropNameCache.TagId.TEXT, temp);
					_clockLabel.resetRender();
					showingTime = temp;
				}

				temp = getWeekOfDate();
				if (!showingWeek.equals(temp)) {
					_weekdatLabel.setAttr(XulPropNameCache.TagId.TEXT, temp);
					_weekdatLabel.resetRender();
					showingWeek = temp;
				}

				_dayFormat.setTimeZone(XulTime.getTimeZone());
				temp = _dayFormat.format(_currentDate);
				//如果还是之前的,则不重新绘制
				if (!showingDay.equals(temp)) {
					_daydatLabel.setAttr(XulPropNameCache.TagId.TEXT, temp);
					_daydatLabel.resetRender();
					showingDay = temp;
				}
			}
		}
		count++;
		// With half-second ticks, 8 calls slide the time/weather pager about every 4 seconds.
		if (timeInfoPageSliderWrapper != null && count % 8 == 0) {
			count = 0;
			timeInfoPageSliderWrapper.slideDown();
		}
	}

	/**
	 * Rebuilds the localized names on each call and returns "" if anything throws.
	 */
	public String getWeekOfDate() {
		String[] weekDays = {getString(AppStringHelper.ID_MIAN_WEEKDAY_SUN), getString(AppStringHelper.ID_MIAN_WEEKDAY_MON), getString(AppStringHelper.ID_MIAN_WEEKDAY_TUE), getString(AppStringHelper.ID_MIAN_WEEKDAY_WED), getString(AppStringHelper.ID_MIAN_WEEKDAY_THU), getString(AppStringHelper.ID_MIAN_WEEKDAY_FRI), getString(AppStringHelper.ID_MIAN_WEEKDAY_SAT)};
		String ret = "";
		try {
			Calendar cal = Calendar.getInstance();
			cal.setTime(new Date(XulTime.currentTimeMillis()));
			cal.setTimeZone(XulTime.getTimeZone());
			// DAY_OF_WEEK runs 1 (Sunday) to 7, so w runs 0 to 6, and weekDays must list Sunday
			// first. For example, Wednesday gives 4, so w is 3 and the text is getString(AppStringHelper.ID_MIAN_WEEKDAY_WED).
			int w = cal.get(Calendar.DAY_OF_WEEK) - 1;
			// Guards the array index against a value below Sunday.
			if (w < 0) {
				w = 0;
			}

			ret = weekDays[w];
		} catch (Exception e) {
			XulLog.e(TAG, e.getMessage(), e);
		}

		return ret;
	}

	@XulSubscriber(tag = CommonMessage.EVENT_UPDATE_HALF_SECOND)
	public void onUpdateMainPage(Object dummy) {
		XulRenderContext xulRenderContext = xulGetRenderContext();
		if (xulRenderContext == null || xulRenderContext.isDestroyed() || xulRenderContext.isSuspended()) {
			return;
		}
		updateClock();
		checkPlayer();
	}

	public static void setLiveShowMediaId(String id) {
		_mediaId = id;
	}

	public static String getLiveShowMediaId() {
		return _mediaId;
	}

	@XulSubscriber(tag = CommonMessage.EVENT_PLAYER_LIVE_PROGRAM_UPDATE)
	public void receiveLiveProgramUpdate(XulDataNode data) {
		if (data != null) {
			String mediaId = data.getChildNodeValue("mediaId");
			String canPlay = data.getChildNodeValue("canPlay");
			if ("0".equals(canPlay) && _mediaId != null && _mediaId.equals(mediaId)) {
				_mediaId = getMediaIdFromView();
				_uri = null;
			} else if ("0".equals(canPlay) && _mediaId != null && !_mediaId.equals(mediaId)) {
				//_mediaId未改变
			} else if (mediaId != null && mediaId.equals(_mediaId)) {
				_mediaId = mediaId;
			} else {
				_uri = null;
				_mediaId = mediaId;
			}
			// Falls back to 30,000 ms when defaultOffset is absent or not a number.
			long defaultOffset = 30 * 1000L;
			try {
				defaultOffset = Long.parseLong(data.getChildNodeValue("defaultOffset"));
			} catch (Exception e) {

			}
			XulLog.d(TAG, "receiveLiveProgramUpdate mediaId=" + _mediaId +
					" defaultOffset=" + defaultOffset);

			XulRenderContext xulRenderContext = xulGetRenderContext();
			if (xulRenderContext == null || xulRenderContext.isDestroyed() || xulRenderContext.isSuspended()) {
				return;
			}
			playVideo(_mediaId, defaultOffset);
		}
	}

	@Override
	public void xulOnDestroy() {
		if (weatherHelper != null) {
			weatherHelper.release();
		}
		weatherHelper = null;

		if (_player != null) {
			_player.destroy();
		}
		_player = null;
		super.xulOnDestroy();
	}

	@Override
	public void xulOnResume() {
		String home_media = ProviderCacheManager.loadPersistentString("home_media");
		// The cached url is replayed only when the persisted "home_media" equals `_mediaId`,
		// meaning `_uri` was granted for this media.
		if (_player != null && !TextUtils.isEmpty(_uri) && home_media != null && home_media.equals(_mediaId)) {
			isPlayerErrorOrCompleted = false;
			_player.open(_uri);
			_player.play();
		}
		// onLoginOk cleared `_uri`, so a fresh authorization is requested for the new user.
		if (isUserChanged) {
			isUserChanged = false;
			playVideo(_mediaId, 30 * 1000L);
		}
        // Runs any reload requested while the page was suspended.
        refreshMainPage();
		super.xulOnResume();
    }


	@Override
	public void xulOnPause() {
		if (_player != null) {
			_player.stop();
		}
		super.xulOnPause();
	}

	@Override
	public void xulOnStop() {
		if (_player != null) {
			_player.stop();
			// Marking the stream as stopped lets checkPlayer reopen it on a later tick if
			// xulOnResume did not.
			isPlayerErrorOrCompleted = true;
		}
		super.xulOnStop();
	}

	private void createWeather() {
		weatherHelper = new WeatherHelper(this);
		weatherHelper.init();
	}

	/**
	 * Hidden for Release and Demo builds; otherwise shows "state version". NC_* types get the
	 * internal-test label, others the test label. Release, Pre_Release and NC_Release show the
	 * formal platform, Beta and NC_Beta the test platform, and any other type the development
	 * platform; a Beta build shows test platform plus test version.
	 */
	private void initVersionInfo() {
		XulView versionInfoView = xulGetRenderContext().findItemById("main_page_version_info");
		if (versionInfoView != null) {
			if (AppVersion.getReleaseType() == AppVersion.ReleaseType.Release || AppVersion.getReleaseType() == AppVersion.ReleaseType.Demo) {
				versionInfoView.setStyle("display", "none");
				versionInfoView.resetRender();
			} else {
				String ver;
				if (AppVersion.getReleaseType() == AppVersion.ReleaseType.NC_Release || AppVersion.getReleaseType() == AppVersion.ReleaseType.NC_Beta || AppVersion
						.getReleaseType() == AppVersion.ReleaseType.NC_Debug) {
					ver = getString(AppStringHelper.ID_MIAN_INTERNALTESTVERSION);
				} else {
					ver = getString(AppStringHelper.ID_MIAN_TESTVERSION);
				}
				String state;
				if (AppVersion.getReleaseType() == AppVersion.ReleaseType.Release || AppVersion.getReleaseType() == AppVersion.ReleaseType.Pre_Release || AppVersion
						.getReleaseType() == AppVersion.ReleaseType.NC_Release) {
					state = getString(AppStringHelper.ID_MIAN_FORMALPLATFORM);
				} else if (AppVersion.getReleaseType() == AppVersion.ReleaseType.Beta || AppVersion.getReleaseType() == AppVersion.ReleaseType.NC_Beta) {
					state = getString(AppStringHelper.ID_MIAN_TESTPLATFORM);
				} else {
					state = getString(AppStringHelper.ID_MIAN_DEVELOPMENTPLATFORM);
				}
				versionInfoView.setAttr("text", state + " " + ver);
				versionInfoView.setStyle("display", "block");
				versionInfoView.resetRender();
			}
		}
	}

	/**
	 * Wraps the time/weather pager once so updateClock can slide it.
	 */
	private void handleTimeAndWeatherSwitch() {
		XulView areaTime = xulGetRenderContext().findItemById("area_time");
		XulView sliderTime = areaTime.findItemById("time_page_slider");
		timeInfoPageSliderWrapper = XulPageSliderAreaWrapper.fromXulView(sliderTime);

	}

	private void setPlayerError() {
		isPlayerErrorOrCompleted = true;
	}

	private void setPlayerBegin() {
		bufferBegin = XulUtils.timestamp();
	}

	private void setPlayerEnd() {
		bufferBegin = -1;
	}

	/**
	 * Elapsed time is always computed but counts only while buffering: begin 1,000 and now 62,001
	 * gives 61,001 > 60,000, a timeout.
	 */
	private boolean isBufferTimeOut() {
		bufferTime = XulUtils.timestamp() - bufferBegin;
		boolean timeOut = bufferTime > BUFFER_TIMEOUT_TIME_LEN;

		return bufferBegin > 0 && timeOut;
	}

	/**
	 * Reopens `_uri` after a stall or an error/completion. Both markers are reset first so the
	 * next tick does not reopen again.
	 */
	private void checkPlayer() {
		if (_player != null) {
			boolean isBufferTimeOut = isBufferTimeOut();
			if ((isBufferTimeOut || isPlayerErrorOrCompleted) && !TextUtils.isEmpty(_uri)) {
				setPlayerEnd();
				isPlayerErrorOrCompleted = false;
				_player.open(_uri);
				_player.play();
			}
		}
	}

	@XulSubscriber(tag = CommonMessage.EVENT_ACTIVITY_MAIN_PAGE_REFRESH)
	private void refreshPageData(Object data) {
		XulLog.d(TAG, "CommonMessage.EVENT_ACTIVITY_MAIN_PAGE_REFRESH");
		XulRenderContext xulRenderContext = xulGetRenderContext();
		refreshMainPage = true;//刷新数据标识
		if (xulRenderContext == null || xulRenderContext.isDestroyed() || xulRenderContext.isSuspended()) {
			return;
		} else {
			refreshMainPage();
			refreshMainPage = false;
		}
	}

	/**
	 * Consumes the flag before querying and reloads ranks, settings and recommendations; the
	 * player area is not re-queried, so the running video continues.
	 */
	private void refreshMainPage() {
		XulLog.d(TAG, "refreshMainPage() refreshMainPage = " + refreshMainPage);
		if (refreshMainPage) {
			refreshMainPage = false;
			refreshRanksData();// 按钮部分数据绑定
            refreshSettingArea();
			refreshRecommendArea();// 推荐区域绑定
		}
	}

	/**
	 * Waits 200 ms for the new binding to lay out, scrolls area_content to the player, then
	 * focuses its nearest "focus_border_bold" ancestor.
	 */
	private void requestFocusAfterRefresh() {
		xulGetRenderContextView().postDelayed(new Runnable() {
			@Override
			public void run() {
				XulView playerView = xulGetRenderContext().findItemById("item_player");
				XulView areaContent = xulGetRenderContext().findItemById("area_content");
				XulSliderAreaWrapper.fromXulView(areaContent).makeChildVisible(playerView);
				xulGetRenderContext().getLayout().requestFocus(playerView.findParentByClass("focus_border_bold"));
			}
		}, 200);
	}

	@XulSubscriber(tag = CommonMessage.EVENT_USER_CHANGED)
	public void onLoginOk(Object data) {
		XulLog.d(TAG, "EVENT_USER_CHANGED");
		isUserChanged = true;
		_uri = null;
	}

	private void getBootAdInfo() {
		// The helper works from this page's data service and handles the boot view by itself.
		BootAdHelper bootAdHelper = new BootAdHelper(xulGetDataService());
		bootAdHelper.startDealBootView();
	}

}
