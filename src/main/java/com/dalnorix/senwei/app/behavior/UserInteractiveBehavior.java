/*
 * Runs an interactive home-style page. On startup it hooks UI actions, loads the menu data,
 * requests weather, finds the time/weather slider, starts an upgrade check and, when enabled,
 * starts remote control. Digit keys 1 to 9 and clicks reach openPage or xulDoAction, which map the
 * bound "action/act" string to a page, the player, a third-party app or a login-state query. A
 * subscribed tick message drives updateClock, which rewrites the time, weekday and date labels
 * only when their text changes, and slides the time/weather pager every eighth call. Weather
 * queries reschedule themselves through a lazily created Handler, and a refresh message either
 * reloads the menu at once or leaves a flag that xulOnResume consumes.
 */
package com.dalnorix.senwei.app.behavior;

import android.content.DialogInterface;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;

import com.dalnorix.remote_key.AirControlHost;
import com.dalnorix.senwei.app.App;
import com.dalnorix.senwei.app.CommonMessage;
import com.dalnorix.senwei.app.UiActionHandler;
import com.dalnorix.senwei.app.UiManager;
import com.dalnorix.senwei.app.config.AppFunction;
import com.dalnorix.senwei.app.helper.UpgradeHelper;
import com.dalnorix.senwei.app.helper.WeatherHelper;
import com.dalnorix.senwei.app.ottapi.OttApi;
import com.dalnorix.senwei.app.provider.DataModelUtils;
import com.dalnorix.senwei.app.provider.ProviderCacheManager;
import com.dalnorix.senwei.app.provider.TestProvider;
import com.dalnorix.senwei.app.utils.AppStringHelper;
import com.dalnorix.senwei.app.utils.DeviceInfo;
import com.dalnorix.senwei.app.utils.GeneralUtils;
import com.dalnorix.senwei.app.widget.XulExitAppDialog;
import com.dalnorix.xul.Prop.XulPropNameCache;
import com.dalnorix.xul.Utils.XulArrayList;
import com.dalnorix.xul.Wrapper.XulPageSliderAreaWrapper;
import com.dalnorix.xul.Wrapper.XulSliderAreaWrapper;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulRenderContext;
import com.dalnorix.xul.XulView;
import com.dalnorix.xulapp.XulPresenter;
import com.dalnorix.xulapp.behavior.XulBehaviorManager;
import com.dalnorix.xulapp.behavior.XulUiBehavior;
import com.dalnorix.xulapp.message.XulMessageCenter;
import com.dalnorix.xulapp.message.XulSubscriber;
import com.dalnorix.xulapp.model.XulDataCallback;
import com.dalnorix.xulapp.model.XulDataService;
import com.dalnorix.xulapp.model.XulQueryScheduler;
import com.dalnorix.xulapp.utils.XulLog;
import com.dalnorix.xulapp.utils.XulTime;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class UserInteractiveBehavior extends BaseBehavior {
    public static final String NAME = "UserInteractiveBehavior";
    /**
     * Re-read from the render context on every key event and in the delayed focus step; its order
     * defines the digit mapping, so key 1 opens index 0 and key 9 opens index 8.
     */
    XulArrayList<XulView> xulViewList = new XulArrayList<XulView>();
    /**
     * Last menu data returned by initData, stored after the binding refresh has been made.
     */
    private XulDataNode dataNode;
    private Handler handler;
    /**
     * Message code the Handler reacts to by calling updateWeatherInfo again.
     */
    private static final int WHAT_GET_WEATHER = 11;
    private XulView _clockLabel;
    /**
     * Reused Date holding the last instant the clock labels were checked; updateClock compares it
     * in whole seconds.
     */
    private final Date _currentDate = new Date();
    /**
     * The time zone is set from XulTime before each format call, so clock changes in that zone
     * show on the next tick.
     */
    private final SimpleDateFormat _dateFormat = new SimpleDateFormat("HH:mm");
    private XulView _weekdatLabel;
    private XulView _daydatLabel;
    private final SimpleDateFormat _dayFormat = new SimpleDateFormat("yyyy.MM.dd");
    private XulPageSliderAreaWrapper timeInfoPageSliderWrapper;
    /**
     * These three caches start empty so the first tick always writes the labels; afterwards they
     * suppress redundant setAttr and resetRender calls.
     */
    private String showingTime = "";
    private String showingWeek = "";
    private String showingDay = "";
    private WeatherHelper weatherHelper;
    /**
     * Counts updateClock calls; it is reset to 0 at each multiple of 8, when the time/weather
     * slider moves.
     */
    private int count = 0;
    private XulExitAppDialog _dialog;
    /**
     * Set when a refresh is requested; refreshMainPage clears it and reloads the menu data.
     */
    private boolean refreshMainPage = false;

    public UserInteractiveBehavior(XulPresenter presenter) {
        super(presenter);
    }

    /**
     * The behavior manager can only build this behavior under NAME after this call; each presenter
     * gets its own new instance from the factory.
     */
    public static void register() {
        XulBehaviorManager.registerBehavior(NAME, new XulBehaviorManager.IBehaviorFactory() {
            @Override
            public XulUiBehavior createBehavior(XulPresenter presenter) {
                return new UserInteractiveBehavior(presenter);
            }

            @Override
            public Class getBehaviorClass() {
                return UserInteractiveBehavior.class;
            }
        });
    }

    @Override
    protected void appOnStartUp(boolean activityChange) {
        // Startup order: the UI action hook first, then the menu query, the first weather request,
        // the slider lookup used by updateClock, the upgrade check and remote control.
        UiActionHandler.handleUiAction(this);
        initData();
        updateWeatherInfo();
        handleTimeAndWeatherSwitch();
        checkUpgrade();
        initAirControl();
    }

    private void initAirControl() {
        // Skipped entirely unless the feature flag is on.
        if (AppFunction.FUNCTION_ENABLE_WECHAT_CONTROL) {
            AirControlHost.InitParams params = new AirControlHost.InitParams();
            params.deviceId = DeviceInfo.getMac();
            String sn = ProviderCacheManager.loadPersistentString("current_device_name");
            // TextUtils.isEmpty treats both null and "" as missing, so a device with no persisted
            // name reports Build.MODEL.
            if (TextUtils.isEmpty(sn)) {
                sn = Build.MODEL;
            }
            params.deviceName = sn;
            params.mac = DeviceInfo.getMac();

            OttApi.ApiInfo apiInfo = OttApi.getApiInfo("n31_a");
            // The URL handed to AirControlHost is whatever the ApiInfo's toString produces.
            params.url = apiInfo.toString();
            AirControlHost.startUp(App.getAppContext(), params);
        }
    }

    private void checkUpgrade() {
        // The helper receives this behavior and the presenter's context; startCheck begins the
        // check.
        UpgradeHelper helper = new UpgradeHelper(this, _presenter.xulGetContext());
        helper.startCheck();
    }

    @Override
    public void xulDoAction(final XulView source, final String event, final String type, final String subAction, final Object userdata) {
        // Records page_main under "main_page_id" and finishes this page after opening it, so the
        // user lands on the usual main page.
        if ("main_usual".equals(subAction)) {
            UiManager.openUiPage("page_main");
            ProviderCacheManager.persistentString("main_page_id", "page_main");
            finish();
        } else {
            // When a live show media id is known, it replaces the one in the item's
            // "action/ext_info" node before the base action runs, so the player opens the live
            // program. Any failure to reach that node is logged, and the base action still runs.
            if (!TextUtils.isEmpty(MainPageBehavior.getLiveShowMediaId())) {
                try {
                    // Only the first binding node is used; any exception on the way to ext_info is
                    // caught below.
                    final XulDataNode bindingData = source.getBindingData().get(0);
                    XulDataNode extInfo = bindingData.getChildNode("action", "ext_info");
                    putLiveShowMediaId(extInfo);
                } catch (Exception e) {
                    XulLog.e(TAG, e);
                }
            }
            super.xulDoAction(source, event, type, subAction, userdata);
        }
    }

    @Override
    public boolean xulOnDispatchKeyEvent(KeyEvent e) {
        // Re-queried on every key event so the digit mapping follows the current render.
        xulViewList = _xulRenderContext.findItemsByClass("item_action");
        boolean result;
        if (xulViewList != null && !xulViewList.isEmpty()) {
            // Only key-down events open pages, and both branches pass the event on to the base
            // handler. For example, KEYCODE_3 with two items fails checkOrderValid(list, 2) and
            // opens nothing.
            if (e.getAction() == KeyEvent.ACTION_DOWN) {
                switch (e.getKeyCode()) {
                    case KeyEvent.KEYCODE_1:
                        if (checkOrderValid(xulViewList, 0)) {
                            openPage(xulViewList.get(0));
                        }
                        break;
                    case KeyEvent.KEYCODE_2:
                        if (checkOrderValid(xulViewList, 1)) {
                            openPage(xulViewList.get(1));
                        }
                        break;
                    case KeyEvent.KEYCODE_3:
                        if (checkOrderValid(xulViewList, 2)) {
                            openPage(xulViewList.get(2));
                        }
                        break;
                    case KeyEvent.KEYCODE_4:
                        if (checkOrderValid(xulViewList, 3)) {
                            openPage(xulViewList.get(3));
                        }
                        break;
                    case KeyEvent.KEYCODE_5:
                        if (checkOrderValid(xulViewList, 4)) {
                            openPage(xulViewList.get(4));
                        }
                        break;
                    case KeyEvent.KEYCODE_6:
                        if (checkOrderValid(xulViewList, 5)) {
                            openPage(xulViewList.get(5));
                        }
                        break;
                    case KeyEvent.KEYCODE_7:
                        if (checkOrderValid(xulViewList, 6)) {
                            openPage(xulViewList.get(6));
                        }
                        break;
                    case KeyEvent.KEYCODE_8:
                        if (checkOrderValid(xulViewList, 7)) {
                            openPage(xulViewList.get(7));
                        }
                        break;
                    case KeyEvent.KEYCODE_9:
                        if (checkOrderValid(xulViewList, 8)) {
                            openPage(xulViewList.get(8));
                        }
                        break;
                    default:
                        break;
                }
            }

            result = super.xulOnDispatchKeyEvent(e);
        } else {
            result = super.xulOnDispatchKeyEvent(e);
        }
        return result;
    }

    /**
     * Returns true only for a non-empty list whose size exceeds index. For example, with five
     * items index 4 is valid and index 5 is not.
     */
    private boolean checkOrderValid(XulArrayList<XulView> xulViewList, int index) {
        if (xulViewList != null && !xulViewList.isEmpty()) {
            if (index < xulViewList.size()) {
                return true;
            }
        }
        return false;
    }

    @XulSubscriber(tag = CommonMessage.EVENT_PLAYER_LIVE_PROGRAM_UPDATE)
    public void receiveLiveProgramUpdate(XulDataNode dataNode) {
        // A null message is ignored; an empty mediaId makes later isEmpty checks fall back to the
        // item's own ids.
        if (dataNode != null) {
            String mediaId = dataNode.getChildNodeValue("mediaId");
            MainPageBehavior.setLiveShowMediaId(mediaId);
            XulLog.d(TAG, "receiveLiveProgramUpdate:" + mediaId);
        }
    }

    /**
     * Reads the first binding node's "action/act" string and its "action/ext_info" node, then runs
     * two separate if-chains; each act value matches at most one branch, and an unknown value
     * opens nothing.
     */
    public void openPage(XulView source) {
        final XulDataNode bindingData = source.getBindingData().get(0);
        final XulDataNode act = bindingData.getChildNode("action");
        String uiAction = act.getChildNode("act").getValue();
        final XulDataNode extInfo = act.getChildNode("ext_info");
        if ("m_open_asset_page".equals(uiAction)) {
            UiManager.openUiPage("page_video_list", extInfo);
        } else if ("m_open_playbill_page".equals(uiAction) || "m_open_playbill_recom_page".equals(uiAction)) {
            UiManager.openUiPage("page_playback", extInfo);
        } else if ("m_open_player".equals(uiAction)) {
            //直播情况下用直播节目单提供mediaId
            if (!TextUtils.isEmpty(MainPageBehavior.getLiveShowMediaId())) {
                try {
                    // Done before the player opens, so the player's ext_info already carries the
                    // live id.
                    putLiveShowMediaId(extInfo);
                } catch (Exception e) {
                    XulLog.e(TAG, e);
                }
            }
            UiManager.openUiPage("media_player", extInfo);
            // After the player opens, a "play_click" node is posted as
            // EVENT_DETAIL_PAGE_PLAY_CLICK, with the category id built from media_asset_id and
            // category_id, and the current page id as entrance.
            XulDataNode node = XulDataNode.obtainDataNode("play_click");
            String media_asset_id = extInfo.getChildNodeValue("media_asset_id");
            String categoryId = extInfo.getChildNodeValue("category_id");
            String videoId = extInfo.getChildNodeValue("video_id");
            String videoFormat = extInfo.getChildNodeValue("video_type");
            String videoIndex = extInfo.getChildNodeValue("video_index");
            node.appendChild("categoryId", DataModelUtils.buildCategoryId(media_asset_id, categoryId));
            //直播用直播节目单获取的mediaId
            if (!TextUtils.isEmpty(MainPageBehavior.getLiveShowMediaId())) {
                node.appendChild("mediaId", MainPageBehavior.getLiveShowMediaId());
            } else {
                // Without a live id, the media id is built from video_id, video_type and
                // video_index.
                node.appendChild("mediaId", DataModelUtils.buildMediaId(videoId, videoFormat, videoIndex));
            }
            node.appendChild("sourcePath", "");
            node.appendChild("entrance", xulGetCurPageId());
            XulMessageCenter.buildMessage().setTag(CommonMessage.EVENT_DETAIL_PAGE_PLAY_CLICK).setData(node).post();
        } else if ("m_system_setting".equals(uiAction)) {
            UiManager.openUiPage("page_setting_new", extInfo);
        } else if ("m_open_third_app".equals(uiAction)) {
            UiManager.openThirdApp("m_open_third_app", extInfo);
        }
        // This second chain handles user-related actions, independent of the page-opening chain
        // above.
        if ("m_user_manager_page".equals(uiAction)) {
            XulDataService ds = xulGetDataService();
            // The login state decides the target: a "state" value of "online" opens the user
            // center, and any other value opens the login page.
            ds.query(TestProvider.DP_USERINFO)
                    .exec(new XulDataCallback() {
                        @Override
                        public void onResult(XulDataService.Clause queryClause, int start, XulDataNode data) {
                            final String state = data.getChildNode("state").getValue();
                            if ("online".equals(state)) {
                                openUserCenter(extInfo);
                            } else {
                                openLoginPage(extInfo);
                            }
                        }
                    });
        } else if ("m_open_user_order_center".equals(uiAction)) {
            UiManager.openUiPage("page_order_center", extInfo);
        } else if ("m_open_user_order_page".equals(uiAction)) {
            // Adds a source_path child to the shared ext_info node before the history page opens.
            extInfo.appendChild("source_path", "page_user_interactive");
            UiManager.openUiPage("page_history", extInfo);
        } else if ("m_open_web".equals(uiAction) || "m_open_app_store".equals(uiAction)) {
            UiManager.openUiPage("page_ext_web", extInfo);
        }
    }

    /** Puts the live show's media id in ext_info, in place of any that an earlier click left there. */
    private static void putLiveShowMediaId(XulDataNode extInfo) {
        XulDataNode oldMediaId;
        // Loops until no mediaId child remains, so after the append exactly one mediaId is
        // present.
        while ((oldMediaId = extInfo.getChildNode("mediaId")) != null) {
            extInfo.removeChild(oldMediaId);
        }
        extInfo.appendChild("mediaId", MainPageBehavior.getLiveShowMediaId());
    }

    private static void openLoginPage(XulDataNode extInfo) {
        UiManager.openUiPage("page_login", extInfo);
    }

    private static void openUserCenter(XulDataNode extInfo) {
        UiManager.openUiPage("page_user_center", extInfo);
    }

    /**
     * Loads the main-page menu settings for the DKV_TYPE_MAINPAGE_MENU_FOR_OLD type. The callback
     * is wrapped by a fresh scheduler, whose exec is called once the query is set up. Called at
     * startup and by refreshMainPage.
     */
    public void initData() {
        XulQueryScheduler dataScheduler = XulQueryScheduler.create();
        XulDataService ds = xulGetDataService();
        ds.query(TestProvider.DP_SETTINGS)
                .where(TestProvider.DK_TYPE).is(TestProvider.DKV_TYPE_MAINPAGE_MENU_FOR_OLD)
                .exec(dataScheduler.wrap(new XulDataCallback() {
                    @Override
                    public void onResult(XulDataService.Clause queryClause, int start, XulDataNode data) {
                        // Binding "simple_data" first means the item_action views exist when the
                        // delayed focus step looks them up.
                        refreshBinding("simple_data", data);
                        requestFocusAfterRefresh();
                        dataNode = data;
                    }

                }));
        dataScheduler.exec();
    }

    @Override
    public void xulOnRenderIsReady() {
        // The label lookups need the rendered layout, so they run here rather than in
        // appOnStartUp.
        createClock();
        createWeather();
        super.xulOnRenderIsReady();
    }

    private void createWeather() {
        weatherHelper = new WeatherHelper(this);
        weatherHelper.init();
    }

    /**
     * Creates the Handler once; both weather callbacks call this, so the first reply creates it.
     * The no-argument Handler constructor binds to the looper of the thread that runs this.
     */
    private void initHandle() {
        if (handler == null) {
            handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    if (msg.what == WHAT_GET_WEATHER) {
                        updateWeatherInfo();
                    }
                    super.handleMessage(msg);
                }
            };
        }
    }

    /**
     * Posts EVENT_UPDATE_WEATHER with the data, or with null on error, then schedules the next
     * query. Removing pending messages first keeps at most one refresh queued. The delay is 60000
     * ms (one minute) after an error and 2*60*60*1000 = 7,200,000 ms (two hours) after success.
     * The loop ends when xulOnDestroy clears the Handler.
     */
    private void updateWeatherInfo() {
        XulDataService ds = xulGetDataService();
        ds.query(TestProvider.DP_WEATHER)
                .where(TestProvider.DK_ACTION).is(TestProvider.DKV_ACT_GET_WEATHER)
                .exec(new XulDataCallback() {
                    @Override
                    public void onError(XulDataService.Clause queryClause, int errCode) {
                        XulMessageCenter.buildMessage().setTag(CommonMessage.EVENT_UPDATE_WEATHER).setData(null).post();
                        initHandle();
                        handler.removeMessages(WHAT_GET_WEATHER);
                        handler.sendEmptyMessageDelayed(WHAT_GET_WEATHER, 60000);
                    }

                    @Override
                    public void onResult(XulDataService.Clause queryClause, int start, XulDataNode data) {
                        XulMessageCenter.buildMessage().setTag(CommonMessage.EVENT_UPDATE_WEATHER).setData(data).post();
                        initHandle();
                        handler.removeMessages(WHAT_GET_WEATHER);
                        handler.sendEmptyMessageDelayed(WHAT_GET_WEATHER, 2 * 60 * 60 * 1000);
                    }
                });
    }

    /**
     * Any id missing from the layout leaves its field null; only a null _clockLabel makes
     * updateClock return early.
     */
    private void createClock() {
        _clockLabel = xulGetRenderContext().findItemById("item_time");
        _weekdatLabel = xulGetRenderContext().findItemById("item_weekday");
        _daydatLabel = xulGetRenderContext().findItemById("current_day");
    }

    private void updateClock() {
        if (_clockLabel == null)
            return;
        // 秒数相同则不更新
        long curTime = XulTime.currentTimeMillis();
        // Integer division compares whole seconds. For example, a last check at 10:15:30.200 and a
        // tick at 10:15:30.700 both give second ...30, so the labels are skipped; a tick at
        // 10:15:31.200 differs and they are reformatted.
        if (curTime / 1000 != _currentDate.getTime() / 1000) {
            _currentDate.setTime(curTime);
            _dateFormat.setTimeZone(XulTime.getTimeZone());
            String curTimeStr = _dateFormat.format(_currentDate);
            String clockTimeStr = _clockLabel.getAttrString(XulPropNameCache.TagId.TEXT);
            // HH:mm changes once a minute, so most passes find the label already correct and skip
            // resetRender.
            if (!clockTimeStr.equals(curTimeStr)) {
                _clockLabel.setAttr(XulPropNameCache.TagId.TEXT, curTimeStr);
                _clockLabel.resetRender();
                showingTime = clockTimeStr;
            }
            //更新星期
            String curWeekDay = getWeekOfDate();
            if (!showingWeek.equals(curWeekDay)) {
                _weekdatLabel.setAttr(XulPropNameCache.TagId.TEXT, curWeekDay);
                _weekdatLabel.resetRender();
                showingWeek = curWeekDay;
            }
            //更新日期
            _dayFormat.setTimeZone(XulTime.getTimeZone());
            String curDay = _dayFormat.format(_currentDate);
            if (!showingDay.equals(curDay)) {
                _daydatLabel.setAttr(XulPropNameCache.TagId.TEXT, curDay);
                _daydatLabel.resetRender();
                showingDay = curDay;
            }

        }

        // 每8次更新切换一次时间/天气页
        if (++count % 8 == 0) {
            count = 0;
            if (timeInfoPageSliderWrapper != null) {
                timeInfoPageSliderWrapper.slideDown();
            }
        }

    }

    /**
     * Builds the localized names on every call and returns "" if anything throws. The time zone is
     * applied after setTime, and Calendar recomputes DAY_OF_WEEK in that zone when get is called.
     */
    public String getWeekOfDate() {
        String[] weekDays = {getString(AppStringHelper.ID_BEHAVIOR_SUNDAY),
                getString(AppStringHelper.ID_BEHAVIOR_MONDAY), getString(AppStringHelper.ID_BEHAVIOR_TUESDAY),
                getString(AppStringHelper.ID_BEHAVIOR_WEDNESDAY), getString(AppStringHelper.ID_BEHAVIOR_THURSDAY),
                getString(AppStringHelper.ID_BEHAVIOR_FRIDAY), getString(AppStringHelper.ID_BEHAVIOR_SATURDAY)};
        String s = "";
        try {
            Calendar cal = Calendar.getInstance();
            cal.setTime(new Date(XulTime.currentTimeMillis()));
            cal.setTimeZone(XulTime.getTimeZone());
            // Calendar.DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so w runs from 0 to 6 and
            // indexes weekDays directly: Sunday gives index 0, which is getString(AppStringHelper.ID_BEHAVIOR_SUNDAY), and
            // Monday gives getString(AppStringHelper.ID_BEHAVIOR_MONDAY). The clamp at 0 only guards against a value below 1.
            int w = cal.get(Calendar.DAY_OF_WEEK) - 1;
            if (w < 0) {
                w = 0;
            }
            s = weekDays[w];
        } catch (Exception e) {
            XulLog.e(TAG, e.getMessage(), e);
        }
        return s;
    }

    private void handleTimeAndWeatherSwitch() {
        XulRenderContext context = xulGetRenderContext();
        // Looks up "time_page_slider" inside "area_time"; updateClock checks the resulting wrapper
        // for null before sliding it.
        XulView sliderTime = context.findItemById("area_time").findItemById("time_page_slider");
        timeInfoPageSliderWrapper = XulPageSliderAreaWrapper.fromXulView(sliderTime);
    }

    @XulSubscriber(tag = CommonMessage.EVENT_UPDATE_HALF_SECOND)
    public void onUpdateMainPage(Object obj) {
        final XulRenderContext renderContext = xulGetRenderContext();
        if (renderContext == null || renderContext.isDestroyed() || renderContext.isSuspended()) {
            return;
        }
        updateClock();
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
                    // Clears the field so a later back press builds a fresh dialog.
                    _dialog = null;
                }
            });
            _dialog.setOnPositiveListener(new XulExitAppDialog.ExitInterface() {
                @Override
                public void onPositive() {
                    // The positive button finishes this page, dismisses the dialog and then exits
                    // the app, in that order.
                    finish();
                    _dialog.dismiss();
                    GeneralUtils.exitApp();
                }
            });
            _dialog.show();
        }
        return true;
    }

    @Override
    public void xulOnDestroy() {
        // Drops any queued weather refresh so the Handler stops calling updateWeatherInfo after
        // destruction.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        if (weatherHelper != null) {
            weatherHelper.release();
        }
        weatherHelper = null;
        super.xulOnDestroy();
    }

    @Override
    public void xulOnResume() {
        super.xulOnResume();
        // Reloads only if the flag was left set by a refresh request.
        refreshMainPage();
    }

    @XulSubscriber(tag = CommonMessage.EVENT_ACTIVITY_MAIN_PAGE_REFRESH)
    private void refreshPageData(Object object) {
        XulLog.d(TAG, "CommonMessage.EVENT_ACTIVITY_MAIN_PAGE_REFRESH");
        final XulRenderContext renderContext = xulGetRenderContext();
        // 页面不可见时只做标记,待 xulOnResume 时刷新
        refreshMainPage = true;
        if (renderContext == null || renderContext.isDestroyed() || renderContext.isSuspended()) {
            return;
        }
        refreshMainPage();
        refreshMainPage = false;
    }

    private void refreshMainPage() {
        XulLog.d(TAG, "refreshMainPage() refreshMainPage = " + refreshMainPage);
        if (refreshMainPage) {
            refreshMainPage = false;
            initData();
        }
    }

    private void requestFocusAfterRefresh() {
        // Waits 200 ms after the binding refresh, then focuses the first item_action and scrolls
        // the recommend slider to show it at a 0.5 position. If the list is null or get(0) throws,
        // the exception is swallowed and nothing is focused.
        xulGetRenderContextView().postDelayed(new Runnable() {
            @Override
            public void run() {
                xulViewList = _xulRenderContext.findItemsByClass("item_action");
                XulView target = null;
                try {
                    target = xulViewList.get(0);
                } catch (Exception e) {
                }
                if (target != null) {
                    _xulRenderContext.getLayout().requestFocus(target);
                    xulGetRenderContext().getLayout().requestFocus(target);
                    XulView recommendSliderView = xulGetRenderContext()
                            .findItemById("id_recommend_slider");
                    XulSliderAreaWrapper wrapper = XulSliderAreaWrapper
                            .fromXulView(recommendSliderView);
                    wrapper.makeChildVisible(target, 0.5f);
                }
            }
        }, 200L);
    }
}
