/*
 * Drives a home screen that shows a clock, weather, a recommendation list and a tool bar. On
 * startup it looks up the clock labels and starts a WeatherHelper. It then queries the data
 * service for the recommendation and tool-bar lists and binds each result into the page. A
 * half-second message tick rewrites the time, weekday and date labels, but only when their
 * formatted text changes. A page-refresh message sets a pending flag, and the reload runs at once
 * if the render context is live or otherwise on the next resume. Clicks that open an asset page
 * get the current page id added to their action info before the base behavior handles them.
 */
package com.dalnorix.senwei.app.behavior;

import com.dalnorix.senwei.app.CommonMessage;
import com.dalnorix.senwei.app.helper.WeatherHelper;
import com.dalnorix.senwei.app.provider.TestProvider;
import com.dalnorix.senwei.app.utils.AppStringHelper;
import com.dalnorix.xul.Prop.XulPropNameCache;
import com.dalnorix.xul.XulArea;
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
import com.dalnorix.xulapp.utils.XulLog;
import com.dalnorix.xulapp.utils.XulTime;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class MediaHomeBehavior extends BaseBehavior {
	/**
	 * Reused on every tick and holds the time of the last update, compared at whole-second
	 * precision in updateClock.
	 */
	private final Date _currentDate = new Date();
	/**
	 * Formats the clock label as hours and minutes. Its time zone is set again before each use.
	 */
	private final SimpleDateFormat _dateFormat = new SimpleDateFormat("HH:mm");
    private final SimpleDateFormat _dayFormat = new SimpleDateFormat("yyyy.MM.dd");
	private XulView _clockLabel;
    private XulView _weekdatLabel;
    private XulView _daydatLabel;
	private String templateDataId;
	private WeatherHelper weatherHelper;
    /**
     * The showing* caches start empty, so the first tick always writes all three labels. After
     * that a label is rewritten only when its text differs.
     */
    private String showingTime = "";
    private String showingWeek = "";
    private String showingDay = "";

    /**
     * Pending-reload flag. refreshPageData sets it and refreshMainPage consumes it, so a refresh
     * that arrives while the page is suspended is replayed on resume.
     */
    private boolean refreshMainPage = false;

	public MediaHomeBehavior(XulPresenter xulPresenter) {
		super(xulPresenter);
	}

	public static final String NAME = "MediaHomeBehavior";
	/**
	 * Registers a factory under NAME, so the behavior manager builds one MediaHomeBehavior per
	 * presenter that asks for this behavior.
	 */
	public static void register() {
		XulBehaviorManager.registerBehavior(NAME, new XulBehaviorManager.IBehaviorFactory() {
			@Override
			public XulUiBehavior createBehavior(XulPresenter xulPresenter) {
				return new MediaHomeBehavior(xulPresenter);
			}

			@Override
			public Class getBehaviorClass() {
				return MediaHomeBehavior.class;
			}
		});
	}


	/**
	 * Clock labels are looked up once here. updateClock reuses the stored views on every tick
	 * instead of searching again.
	 */
	private void initViews(){
		createClock();
        createWeather();
	}

	/**
	 * 应用启动
	 */
	@Override
	protected void appOnStartUp(boolean success) {
		initViews();
		// Must be read before refreshMainRecommend, because that query filters on templateDataId.
		templateDataId = xulGetBehaviorParams().getString("templateDataId");
		XulDataService ds = xulGetDataService();
        refreshMainRecommend(ds);
        refreshToolsBar(ds);
        initActionHandler();
	}

    //底部栏目
    private void refreshToolsBar(XulDataService ds) {
        // Asks the settings provider for entries whose type is the main-page tools type, then
        // binds the returned node to "tool_bars".
        ds.query(TestProvider.DP_SETTINGS).where(TestProvider.DK_TYPE).is(TestProvider.DKV_TYPE_TH_MAINPAGE_TOOLS).exec(new XulDataCallback() {
            @Override
            public void onResult(XulDataService.Clause clause, int what, XulDataNode data) {
                refreshBinding("tool_bars", data);
            }

            @Override
            public void onError(XulDataService.Clause clause, int errorCode) {
                super.onError(clause, errorCode);
            }
        });
    }

    /**
     * 主界面推荐列表
     */
    private void refreshMainRecommend(XulDataService ds) {
        // Two where clauses narrow the recommendation query: the type must be the template type
        // and the template must equal templateDataId from the behavior parameters.
        ds.query(TestProvider.DP_RECOMMENDATION).where(TestProvider.DK_TYPE).is(TestProvider.DKV_TYPE_TEMPLATE).where(TestProvider.DK_TEMPLATE).is(templateDataId).exec(new XulDataCallback() {
            @Override
            public void onResult(XulDataService.Clause clause, int what, XulDataNode data) {
                refreshBinding("recommendations", data);
                // Focus is requested only after binding, and the same data node is then broadcast
                // to subscribers of the recommendation-show event.
                requestFocusAfterRefresh();
                XulMessageCenter.buildMessage().setTag(CommonMessage.EVENT_VOD_RECOMMOND_SHOW_CODE).setData(data).post();
            }

            @Override
            public void onError(XulDataService.Clause clause, int errorCode) {
                super.onError(clause, errorCode);
            }
        });
    }

    /**
     * 界面有数据显示后，默认选中第一项
     */
    private void requestFocusAfterRefresh() {
        // Runs 200 ms later on the render view, after the binding call has returned. It then
        // focuses the first child of area_media_list_slider.
        xulGetRenderContextView().postDelayed(new Runnable() {
            @Override
            public void run() {
                XulArea areaMediaListSlider=(XulArea) xulGetRenderContext().findItemById("area_media_list_slider");
                XulView firstChild = areaMediaListSlider.getFirstChild();
                xulGetRenderContext().getLayout().requestFocus(firstChild);
            }
        },200);
    }



    /**
	 * 界面事件
	 */
	@Override
	public void xulDoAction(XulView view, String action, String type, String command, Object userdata) {
        // Only click actions with the doUiAction command are inspected. The first binding node
        // must hold action/act and action/ext_info, and a missing piece throws, which is logged
        // here without stopping the base handler below.
        if ("click".equals(action) && "doUiAction".equals(command)) {
            try {
                XulDataNode dataNode = view.getBindingData().get(0);
                XulDataNode actionNode = dataNode.getChildNode("action");
                String act=actionNode.getChildNode("act").getValue();
                XulDataNode exInfoNode=actionNode.getChildNode("ext_info");
                if("m_open_asset_page".equals(act)){
                    // For asset-page actions, the current page id is appended to ext_info as
                    // source_path.
                    exInfoNode.appendChild("source_path",xulGetCurPageId());
                }
            }catch(Exception e){
                XulLog.e(TAG,e);
            }
        }
		// Runs after the edit above, so the action node it receives already carries source_path.
		super.xulDoAction(view, action, type, command, userdata);
		XulLog.d(TAG, "xulDoAction:" + action + ":" + type + ":" + command + ":" + userdata);
	}

	private void createClock() {
		_clockLabel = xulGetRenderContext().findItemById("item_time");
        _weekdatLabel = xulGetRenderContext().findItemById("item_weekday");
        _daydatLabel = xulGetRenderContext().findItemById("current_day");
    }

	private void updateClock() {
		// The whole update is skipped when item_time was not found.
		if (_clockLabel != null) {
			long currentTimeMillis = XulTime.currentTimeMillis();
			// Compares whole seconds, so two ticks in the same second do work only once. For
			// example, 1000500 ms and 1000900 ms both give 1000 and the second tick is skipped.
			if (currentTimeMillis / 1000 != _currentDate.getTime() / 1000) {
				_currentDate.setTime(currentTimeMillis);
				// The zone is re-applied on each pass, so a change in XulTime's time zone shows up
				// on the next second.
				_dateFormat.setTimeZone(XulTime.getTimeZone());
				String curTimeStr = _dateFormat.format(_currentDate);
                // With an HH:mm format, the text changes at most once a minute, so the label is
                // re-rendered about once a minute rather than every second.
                if (!showingTime.equals(curTimeStr)) {
                    _clockLabel.setAttr(XulPropNameCache.TagId.TEXT, curTimeStr);
                    _clockLabel.resetRender();
                    showingTime = curTimeStr;
                }
                String curWeekDay = getWeekOfDate();
                if (!showingWeek.equals(curWeekDay)) {
                    _weekdatLabel.setAttr(XulPropNameCache.TagId.TEXT, curWeekDay);
                    _weekdatLabel.resetRender();
                    showingWeek = curWeekDay;
                }
                // The date label is compared the same way, so it is re-rendered only when the
                // formatted date changes.
                _dayFormat.setTimeZone(XulTime.getTimeZone());
                String curDay = _dayFormat.format(_currentDate);
                if (!showingDay.equals(curDay)) {
                    _daydatLabel.setAttr(XulPropNameCache.TagId.TEXT, curDay);
                    _daydatLabel.resetRender();
                    showingDay = curDay;
                }
			}
		}
	}

    /**
     * Maps Calendar.DAY_OF_WEEK, which runs from 1 for Sunday to 7 for Saturday, to an index by
     * subtracting one. For example, Wednesday is 4, giving index 3 and the Wednesday string. Any
     * exception is logged and yields an empty string.
     */
    public String getWeekOfDate() {
        String[] weekDays = { getString(AppStringHelper.ID_BEHAVIOR_SUNDAY), getString(AppStringHelper.ID_BEHAVIOR_MONDAY), getString(AppStringHelper.ID_BEHAVIOR_TUESDAY), getString(AppStringHelper.ID_BEHAVIOR_WEDNESDAY),
                getString(AppStringHelper.ID_BEHAVIOR_THURSDAY), getString(AppStringHelper.ID_BEHAVIOR_FRIDAY), getString(AppStringHelper.ID_BEHAVIOR_SATURDAY) };
        String s;
        try {
            Calendar cal = Calendar.getInstance();
            cal.setTime(new Date(XulTime.currentTimeMillis()));
            cal.setTimeZone( XulTime.getTimeZone());
            int w = cal.get(Calendar.DAY_OF_WEEK) - 1;
            // Clamps the index so a value below 1 falls back to the Sunday entry.
            if (w < 0)
                w = 0;
            s = weekDays[w];
        } catch (Exception e) {
            XulLog.e(TAG,e.getMessage(),e);
            s = "";
        }
        return s;
    }

	/**
	 * Called on each half-second tick. Clock updates are skipped while the render context is
	 * missing, destroyed or suspended.
	 */
	@XulSubscriber(tag = CommonMessage.EVENT_UPDATE_HALF_SECOND)
	public void onUpdateMainPage(Object dummy) {
		XulRenderContext xulRenderContext = xulGetRenderContext();
		if (xulRenderContext == null || xulRenderContext.isDestroyed() || xulRenderContext.isSuspended()){
			return;
		}
		updateClock();
	}

	@Override
	public void xulOnDestroy() {
        // Releases the weather helper and drops the reference, so a second destroy call does
        // nothing.
        if (weatherHelper != null) {
            weatherHelper.release();
        }
        weatherHelper = null;
	}
    private void createWeather() {
        // The helper receives this behavior and is initialised immediately, during startup.
        weatherHelper = new WeatherHelper(this);
        weatherHelper.init();
    }

	@Override
	public void xulOnResume() {
		super.xulOnResume();
		// Reloads data only if a refresh message set the pending flag while the page was away.
		refreshMainPage();
	}

	@XulSubscriber(tag = CommonMessage.EVENT_ACTIVITY_MAIN_PAGE_REFRESH)
	private void refreshPageData(Object object) {

		XulLog.d(TAG, "CommonMessage.EVENT_ACTIVITY_MAIN_PAGE_REFRESH");
		XulRenderContext xulRenderContext = xulGetRenderContext();
		// The flag is set before the liveness check, so a refresh that arrives while suspended is
		// kept for xulOnResume.
		refreshMainPage = true;
		if (xulRenderContext == null || xulRenderContext.isDestroyed() || xulRenderContext.isSuspended()) {
			return;
		}
		refreshMainPage();
		refreshMainPage = false;
	}

	private void refreshMainPage() {
		XulLog.d(TAG, "refreshMainPage() refreshMainPage = " + refreshMainPage);
		if (refreshMainPage) {
			// Cleared before querying, so each pending flag triggers exactly one reload of the
			// tool bar and then the recommendations.
			refreshMainPage = false;
            XulDataService ds = xulGetDataService();
			refreshToolsBar(ds);
            refreshMainRecommend(ds);
		}
	}
    
}
