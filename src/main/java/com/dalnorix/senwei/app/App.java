/*
 * Sets up the whole application at start-up: logging, version config, a report service, language
 * data, repeating timer messages, HTTP request filters, a debug command, UI component registration
 * and the image cache. The framework then calls back in to load layouts, resolve special image
 * paths, post-process blurred images and serve language XML from assets. Language state flows from
 * the "config" preferences into CURRENT_LANG, then into the assets read by xulGetAppData, the
 * "lang" and "local_data" global bindings and langQueryableData used by xulQueryLang. The
 * background skin path is shared through the "bkgImgPath" preferences between xulResolvePath,
 * onLoadXul and storeImagePath.
 */
package com.dalnorix.senwei.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.text.TextUtils;

import com.dalnorix.senwei.app.behavior.player.LiveBookedCollector;
import com.dalnorix.senwei.app.config.AppConfigManager;
import com.dalnorix.senwei.app.config.AppFunction;
import com.dalnorix.senwei.app.config.AppVersion;
import com.dalnorix.senwei.app.exception.ApplicationException;
import com.dalnorix.senwei.app.helper.UserPrivateDataSyncHelper;
import com.dalnorix.senwei.app.ottapi.MangoUrlTransformer;
import com.dalnorix.senwei.app.ottapi.OttApiCache;
import com.dalnorix.senwei.app.ottapi.OttApiRequestCompensator;
import com.dalnorix.senwei.app.ottapi.OttFakeData;
import com.dalnorix.senwei.app.ottapi.OttUrlCodec;
import com.dalnorix.senwei.app.prefetch.SmartDataPrefetch;
import com.dalnorix.senwei.app.provider.TestProvider;
import com.dalnorix.senwei.app.report.DataReportService;
import com.dalnorix.senwei.app.thirdprovider.LoginObserver;
import com.dalnorix.senwei.app.utils.AppStringHelper;
import com.dalnorix.senwei.app.utils.BuyConvertProductLogic;
import com.dalnorix.xul.Prop.XulBinding;
import com.dalnorix.xul.Render.XulViewRender;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulManager;
import com.dalnorix.xul.XulQueryableData;
import com.dalnorix.xul.XulUtils;
import com.dalnorix.xul.XulWorker;
import com.dalnorix.xulapp.XulApplication;
import com.dalnorix.xulapp.behavior.XulUiBehavior;
import com.dalnorix.xulapp.cache.XulCacheCenter;
import com.dalnorix.xulapp.cache.XulCacheDomain;
import com.dalnorix.xulapp.debug.IXulDebugCommandHandler;
import com.dalnorix.xulapp.debug.XulDebugServer;
import com.dalnorix.xulapp.http.XulHttpClientFilter;
import com.dalnorix.xulapp.http.XulHttpRequest;
import com.dalnorix.xulapp.http.XulHttpResponse;
import com.dalnorix.xulapp.http.XulHttpServer;
import com.dalnorix.xulapp.http.XulHttpStack;
import com.dalnorix.xulapp.http.XulHttpStatisticFilter;
import com.dalnorix.xulapp.message.XulMessageCenter;
import com.dalnorix.xulapp.utils.XulLog;
import com.dalnorix.xulapp.utils.XulResPrefetchManager;
import com.dalnorix.xulapp.utils.XulSystemUtil;
import com.dalnorix.xulapp.utils.XulTime;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/**
 * Static members hold process-wide state. It is set in onCreate and read from anywhere, so callers
 * must not read it before onCreate has run.
 */
public class App extends XulApplication {
	private static final float DESIGN_HEIGHT = 1080.f;
	/**
	 * Prefix checked in two places: xulResolvePath strips it to fetch the plain image, and
	 * xulPreprocessImage matches it on the item url to blur the decoded bitmap.
	 */
	public static final String EFFECT_BLUR = "effect:blur:";
	public final static String XUL_FIRST_PAGE = "xul_layouts/pages/xul_welcome_page.xml";
	public final static String XUL_GLOBAL_COMPONENTS = "xul_layouts/widgets/xul_global_components.xml";
	public final static String XUL_GLOBAL_BINDINGS = "xul_layouts/xul_global_bindings.xml";
	public final static String XUL_GLOBAL_CHANNEL_COMPONENTS = "xul_layouts/widgets/xul_channel_components.xml";
	public final static String XUL_GLOBAL_DIALOGS = "xul_layouts/widgets/xul_global_dialogs.xml";
	public static final String XUL_GLOBAL_SELECTORS = "xul_layouts/xul_global_selectors.xml";
	public static final String XUL_GLOBAL_TOAST = "xul_layouts/widgets/xul_global_toast.xml";

	public static final String TAG = App.class.getSimpleName();

	/**
	 * Stays -1 until onCreate records the start time in milliseconds.
	 */
	public static long appStartTime = -1;
	/**
	 * Stays 0 until onCreate snaps the display size to 1280x720, 1920x1080 or the raw pixels.
	 */
	public static int SCREEN_WIDTH = 0;
	public static int SCREEN_HEIGHT = 0;

	/**
	 * Updated by initLangSetting and setCurrentLang. It picks the asset folder
	 * "lang/<CURRENT_LANG>/" read by getMultiLangData and getMultiLangLocaleData.
	 */
	private static String CURRENT_LANG = "zh_CN";

    /**
     * Stays null until initLangSetting parses the default language file without error. Until then
     * xulQueryLang always returns the default value.
     */
    private static XulQueryableData langQueryableData;
    /**
     * Kept in a field so the instance registered with the message center stays referenced by the
     * application.
     */
    private BuyConvertProductLogic logic;

    @Override
	public void onCreate() {
		// Sets the offset before initHttpTimeZone reads XulTime.getTimeZone() later in this
		// method.
		XulTime.setTimeZoneOffset(8);
		appStartTime = System.currentTimeMillis();
		XulDebugServer.startUp();
		configLogUtil();
		initVersion();
		startDataReportService();

        LoginObserver.init();
        AppStringHelper.init();
		// The language, HTTP time zone, timer and utility setup below run only after the
		// framework's own onCreate.
		super.onCreate();
		initLangSetting();
		initHttpTimeZone();
		startCommonMessage();
		registerUtils();

		int width = getResources().getDisplayMetrics().widthPixels;
		int height = getResources().getDisplayMetrics().heightPixels;
		// Heights are snapped to a nominal mode whatever the width. For example, a 1280x720 panel
		// reporting height 720 falls in 671..729 and becomes 1280x720. A height of 1080 falls in
		// 1001..1089 and becomes 1920x1080. A height of 800 matches neither range, so the raw
		// width and height are kept.
		if(height > 670 && height < 730) {
			SCREEN_WIDTH = 1280;
			SCREEN_HEIGHT = 720;
		} else if(height > 1000 && height < 1090) {
			SCREEN_WIDTH = 1920;
			SCREEN_HEIGHT = 1080;
		} else {
            SCREEN_WIDTH = width;
            SCREEN_HEIGHT = height;
        }
		XulLog.i(TAG, "onCreate SCREEN_WIDTH=" + SCREEN_WIDTH + ", SCREEN_HEIGHT=" + SCREEN_HEIGHT);

        UserPrivateDataSyncHelper.init();
	}

	private void initHttpTimeZone() {
		// Every request built through OttApiRequestCompensator carries this hour offset as
		// "nns_time_zone".
		OttApiRequestCompensator.addCommonData("nns_time_zone", getTimeZoneCmsFormat(XulTime.getTimeZone()));
	}

	/**
	 * Turns a zone's display name into a whole-hour offset string. For example, "GMT+08:00"
	 * becomes "+08:00", then "08", which gives "8". "GMT-05:30" gives "-5", so the minutes are
	 * dropped. A name without a leading sign after removing "GMT", such as a long zone name, gives
	 * "0". A signed name with no ':' makes substring throw.
	 */
	public static String getTimeZoneCmsFormat(TimeZone zone) {
		// A null zone or an empty display name gives an empty string rather than "0".
		if (zone == null) {
			return "";
		}

		String displayZone = zone.getDisplayName();
		if (TextUtils.isEmpty(displayZone)) {
			return "";
		}

		displayZone = displayZone.replace("GMT", "");

		int hour = 0;
		if (displayZone.startsWith("+")) {
			hour = Integer.parseInt(displayZone.substring(1, displayZone.indexOf(":")));
		} else if (displayZone.startsWith("-")) {
			hour = Integer.parseInt(displayZone.substring(1, displayZone.indexOf(":")));
            hour = hour * -1;
		}

		return hour + "";
	}

    private void registerUtils() {
        logic = new BuyConvertProductLogic();
        XulMessageCenter.getDefault().register(logic);
        // Starts the booking check as soon as the app is created, alongside the message listener
        // above.
        LiveBookedCollector.getInstance().startCheck();
    }

    /**
     * Posts three sticky messages that repeat at 500 ms, 1 s and 60 s intervals. Integer.MAX_VALUE
     * repeats keeps them going for the life of the process. Listeners subscribe by the
     * CommonMessage tag.
     */
    private void startCommonMessage() {
        XulMessageCenter.buildMessage()
                .setTag(CommonMessage.EVENT_UPDATE_HALF_SECOND)
                .setInterval(500L)
                .setRepeat(Integer.MAX_VALUE)
                .postSticky();
        XulMessageCenter.buildMessage()
                .setTag(CommonMessage.EVENT_UPDATE_ONE_SECOND)
                .setInterval(1000L)
                .setRepeat(Integer.MAX_VALUE)
                .postSticky();
        XulMessageCenter.buildMessage()
                .setTag(CommonMessage.EVENT_MESSAGE_QUERY)
                .setInterval(60 * 1000L)
                .setRepeat(Integer.MAX_VALUE)
                .postSticky();
    }

    @Override
	protected void initCacheCenter() {
		// Revision and version are set before the domain is built, so the domain is created under
		// the current app version.
		XulCacheCenter.setRevision(XulSystemUtil.getAppVersion(getAppContext()));
		XulCacheCenter.setVersion(AppVersion.getVersionType());

		// Id 4097 must match the id cleared in clearAppCache. 128 * 1024 * 1024 caps files at
		// 134,217,728 bytes, and the lifetime comes from the inherited CACHE_LIFETIME.
		_xulCacheDomain = XulCacheCenter.buildCacheDomain(4097)
				.setDomainFlags(262144)
				.setLifeTime(CACHE_LIFETIME)
				.setMaxFileSize(128 * 1024 * 1024)
				.build();
	}

	private static void initErrorInfo(){
		ApplicationException.initExceptionMap();
	}

	private void startDataReportService() {
		Intent intent = new Intent(getAppContext(), DataReportService.class);
		// Starts DataReportService early in onCreate, before the framework's own onCreate runs.
		startService(intent);
	}

	private void configLogUtil() {
		// Logging is on at DEBUG level for every build type, since nothing here checks the release
		// type.
		XulLog.setAllowLog(true);
		XulLog.setLogLevel(XulLog.LogType.DEBUG);
	}

	@Override
	public void onLoadXul() {
		// Loads the welcome page first, then the global bindings, selectors, components, channel
		// components, dialogs and toast layouts in that order.
		xulLoadLayouts(XUL_FIRST_PAGE);
		xulLoadLayouts(XUL_GLOBAL_BINDINGS);
		xulLoadLayouts(XUL_GLOBAL_SELECTORS);
		xulLoadLayouts(XUL_GLOBAL_COMPONENTS);
		xulLoadLayouts(XUL_GLOBAL_CHANNEL_COMPONENTS);
		xulLoadLayouts(XUL_GLOBAL_DIALOGS);
		xulLoadLayouts(XUL_GLOBAL_TOAST);
		//预取
        int flags = -1;

        XulResPrefetchManager.prefetchImage("file:///.assets/images/poster/poster_icon_small.png", 0, 0, flags);
        XulResPrefetchManager.prefetchImage("file:///.assets/images/bkg/default.jpg", 0, 0, flags);
        XulResPrefetchManager.prefetchImage("file:///.assets/images/sw_main/clock-icon.png", 0, 0, flags);
        XulResPrefetchManager.prefetchImage("file:///.assets/images/sw_main/clock-icon-blue.png", 0, 0, flags);
        XulResPrefetchManager.prefetchImage("file:///.assets/images/sw_main/title-icon.png", 0, 0, flags);
        XulResPrefetchManager.prefetchImage("file:///.assets/images/sw_main/poster_shadow.9.png", 0, 0, flags);
        XulResPrefetchManager.prefetchImage("file:///.assets/images/sw_main/mine-icon.png", 0, 0, flags);
        XulResPrefetchManager.prefetchImage("file:///.assets/images/sw_main/search-icon.png", 0, 0, flags);
        XulResPrefetchManager.prefetchImage("file:///.assets/images/sw_main/radio-icon.png", 0, 0, flags);

        XulResPrefetchManager.prefetchImage("@color:FF3A3E45,0,0,14,14", 0, 0, flags);
        XulResPrefetchManager.prefetchImage("@color:FFE35B27,9,9", 0, 0, flags);
        XulResPrefetchManager.prefetchImage("@color:FF2578DE,9,9", 0, 0, flags);

        XulResPrefetchManager.prefetchImage("@color:FF393742,14,14", 0, 0, flags);
        XulResPrefetchManager.prefetchImage("@color:FF2E2C37,14,14", 0, 0, flags);
        XulResPrefetchManager.prefetchImage("@color:FF3A3E45,0,0,14,14", 0, 0, flags);

        XulResPrefetchManager.prefetchImage("@color:FF7B4CE5,14,14", 0, 0, flags);
        XulResPrefetchManager.prefetchImage("@color:FF278EF8,14,14", 0, 0, flags);
        XulResPrefetchManager.prefetchImage("@color:FF4063E2,14,14", 0, 0, flags);
        XulResPrefetchManager.prefetchImage("@color:FFF2582F,14,14", 0, 0, flags);
        XulResPrefetchManager.prefetchImage("@color:FF44A572,14,14", 0, 0, flags);

        XulResPrefetchManager.prefetchImage("@color:ff666666", 0, 0, flags);
        XulResPrefetchManager.prefetchImage("@color:FF31B3F6", 0, 0, flags);
        XulResPrefetchManager.prefetchImage("@color:ff25b2f9", 0, 0, flags);

        XulResPrefetchManager.prefetchImage("@color:99000000", 72, 72, flags);
        XulResPrefetchManager.prefetchImage("@color:FFFF0000", 81, 81, flags);

        XulResPrefetchManager.prefetchImage("file:///.assets/images/history/poster_delete_focus.png", 0, 0, flags);
        XulResPrefetchManager.prefetchImage("file:///.assets/images/history/poster_delete.png", 0, 0, flags);

        XulResPrefetchManager.prefetchImage("file:///.assets/images/search/choosed.png", 0, 0, flags);
        XulResPrefetchManager.prefetchImage("file:///.assets/images/search/key_clean.png", 0, 0, flags);
        XulResPrefetchManager.prefetchImage("file:///.assets/images/search/key_del.png", 0, 0, flags);

        XulResPrefetchManager.prefetchImage("file:///.assets/images/search/key_clean_normal.png", 0, 0, flags);
        XulResPrefetchManager.prefetchImage("file:///.assets/images/search/key_del_normal.png", 0, 0, flags);
        XulResPrefetchManager.prefetchImage("file:///.assets/images/search/search_btn.png", 0, 0, flags);

        XulResPrefetchManager.prefetchImage("file:///.assets/images/login/phone_body.png", 0, 0, flags);
        XulResPrefetchManager.prefetchImage("file:///.assets/images/login/weixi.png", 0, 0, flags);
        XulResPrefetchManager.prefetchImage("file:///.assets/images/login/facebook.png", 0, 0, flags);

        XulResPrefetchManager.prefetchImage("file:///.assets/images/user_center_new/gold_card.png", 0, 0, flags);

        /***key board***/
        XulResPrefetchManager.prefetchImage("file:///.assets/images/keyboard/pan_focus.png", 0, 0, flags);
        XulResPrefetchManager.prefetchImage("file:///.assets/images/keyboard/clear_focus.png", 0, 0, flags);
        XulResPrefetchManager.prefetchImage("file:///.assets/images/keyboard/switch_focus.png", 0, 0, flags);
        XulResPrefetchManager.prefetchImage("file:///.assets/images/keyboard/switch2_focus.png", 0, 0, flags);
        XulResPrefetchManager.prefetchImage("file:///.assets/images/keyboard/delete_focus.png", 0, 0, flags);

        //loading
        XulResPrefetchManager.prefetchImage("file:///.assets/images/login/loading.png", 0, 0, flags);

        XulResPrefetchManager.prefetchImage("@color:FF25B2F9,6,6", 0, 0, flags);

        //exit
        XulResPrefetchManager.prefetchImage("file:///.assets/images/home/exit_app.png", 0, 0, flags);
        XulResPrefetchManager.prefetchImage("file:///.assets/images/home/exit_app_btn.png", 0, 0, flags);

        //channel list menu
        XulResPrefetchManager.prefetchImage("file:///.assets/images/channel_list/icon_category_all_normal.png", 0, 0, flags);
        XulResPrefetchManager.prefetchImage("file:///.assets/images/channel_list/icon_category_booked_normal.png", 0, 0, flags);
        XulResPrefetchManager.prefetchImage("file:///.assets/images/channel_list/icon_category_collect_normal.png", 0, 0, flags);
        XulResPrefetchManager.prefetchImage("file:///.assets/images/channel_list/icon_category_common_normal.png", 0, 0, flags);
        XulResPrefetchManager.prefetchImage("file:///.assets/images/channel_list/icon_category_vip_normal.png", 0, 0, flags);

        // Prefetches the stored background skin only when one has been saved, either by
        // storeImagePath or by the first skin-background lookup in xulResolvePath.
        if(getCurrentSkinPath() != null) {
            XulResPrefetchManager.prefetchImage(getCurrentSkinPath(), 0, 0, flags);
        }

        // Starts the data prefetch only after all layouts and image prefetches are queued.
        SmartDataPrefetch.init();
	}

	/**
	 * Builds the filter list handed to XulHttpStack.initFilters, and the list order is the order
	 * passed in. XulHttpClientFilter always comes first and XulHttpStatisticFilter always last.
	 * The URL transformer and URL codec are added only when their AppFunction flags are set,
	 * between the client filter and the fake-data, cache and compensator filters.
	 */
	private Class[] getXulHttpStackFilters() {
		ArrayList<Class> filters = new ArrayList<Class>();
		filters.add(XulHttpClientFilter.class);
		if(AppFunction.FUNCTION_ENABLE_TRANSFORM_URL) {
			filters.add(MangoUrlTransformer.class);
		}
		if(AppFunction.FUNCTION_ENABLE_URL_ENCRYPT) {
			filters.add(OttUrlCodec.class);
		}
        filters.add(OttFakeData.class);
        filters.add(OttApiCache.class);
        filters.add(OttApiRequestCompensator.class);
		filters.add(XulHttpStatisticFilter.class);
		return filters.toArray(new Class[filters.size()]);
	}

	@Override
	public void onRegisterXulBehaviors() {
		super.onRegisterXulBehaviors();

		// Filters are installed here, after the parent behaviors are registered and before any
		// debug or UI code can start a request.
		XulHttpStack.initFilters(getXulHttpStackFilters());
		XulDebugServer.registerCommandHandler(new IXulDebugCommandHandler() {
			@Override
			public XulHttpServer.XulHttpServerResponse execCommand(String url,
			                                                       XulHttpServer.XulHttpServerHandler serverHandler,
			                                                       XulHttpServer.XulHttpServerRequest request) {
				// Handles debug URLs of the form "/api/exec-ottapi/<name>". For example,
				// "/api/exec-ottapi/get_list" runs the "get_list" task with the request's query
				// pairs copied on. All other URLs return null, so other handlers can take them.
				if (url.startsWith("/api/exec-ottapi/")) {
					// Cutting at 17 keeps everything after the prefix as the API name, including
					// any further '/' segments.
					String apiName = url.substring(17);//strlen("/api/exec-ottapi/")=17
					XulHttpStack.XulHttpTask apiTask = XulHttpStack.newTask(apiName);
					if (request.queries != null) {
						for (Map.Entry<String, String> entry : request.queries.entrySet()) {
							apiTask.addQuery(entry.getKey(), entry.getValue());
						}
					}

					// The response object is taken now but only filled and sent from the
					// asynchronous result callback below.
					final XulHttpServer.XulHttpServerResponse dbgResponse = serverHandler.getResponse(request);
					apiTask.get(new XulHttpStack.XulHttpResponseHandler() {
						@Override
						public int onResult(XulHttpStack.XulHttpTask task, XulHttpRequest request, XulHttpResponse response) {
							// The status and message come from the API response, and the body is
							// labelled text/xml whatever the API returned. A null body still sends
							// the status line and headers.
							dbgResponse.setStatus(response.code).setMessage(response.message)
									.addHeader("Content-Type", "text/xml");
							if (response.data != null) {
								dbgResponse.writeStream(response.data);
							}
							dbgResponse.send();
							return 0;
						}
					});
					// Tells the debug server not to answer yet, because dbgResponse.send() in the
					// callback completes the reply.
					return XulDebugServer.PENDING_RESPONSE;
				}
				return null;
			}
		});

        registerComponent();

		// UiManager is set up only after the components above are registered.
		UiManager.initUiManager();
	}

    private void registerComponent(){
        // The sub-packages scanned are found from this class's package, so moving App to another
        // package changes which classes get registered.
        String appPkgName = this.getClass().getPackage().getName();
        XulLog.i(TAG, "registerComponent appPkgName=" + appPkgName);

        String pkg = appPkgName + ".behavior";
        autoRegister(pkg, XulUiBehavior.class);

        pkg = appPkgName + ".provider";
        autoRegister(pkg, TestProvider.class);

        pkg = appPkgName + ".render";
        autoRegister(pkg, XulViewRender.class);
    }

    /**
     * Finds every class in pkgName that is the base class or a subclass of it, and invokes its
     * public register() method. It passes the Class object as the target, so only a static
     * register() can run. Any failure for one class, such as a missing method or a load error, is
     * swallowed, and the loop goes on to the next class.
     */
    private void autoRegister(String pkgName, Class baseClass){
        XulLog.d(TAG, "autoRegister ", pkgName);
        if(TextUtils.isEmpty(pkgName) || baseClass == null){
            return;
        }
        Set<String> classList = XulSystemUtil.getClassInPackage(getAppContext(), pkgName);
        Class curClass = null;
        for (String className : classList) {
            try{
                curClass = Class.forName(className);
                if(baseClass.isAssignableFrom(curClass)){
                    XulLog.d(TAG, "autoRegister ", className);
                    Method registerMethod = curClass.getMethod("register");
                    registerMethod.setAccessible(true);
                    registerMethod.invoke(curClass);
                }
            }catch (Exception e){}
        }

    }

	@Override
	public String xulResolvePath(XulWorker.DownloadItem item, String path) {
		// Rewrites "scale:" paths by adding a size folder before the file name. For example, with
		// target 200x300, "img/poster/a.jpg" becomes "img/poster/200x300/a.jpg".
		// target_width/target_height win over width/height. If neither pair is fully non-zero, the
		// unprefixed path is returned unchanged.
		if (path.startsWith("scale:") && item instanceof XulWorker.DrawableItem) {
			XulWorker.DrawableItem imgItem = (XulWorker.DrawableItem) item;
			path = path.substring("scale:".length());
			// An empty remainder after the prefix resolves to an empty path rather than falling
			// through to the size logic.
			if (TextUtils.isEmpty(path)) {
				path = "";
				return path;
			}

			int width = 0;
			int height = 0;
			if (imgItem.target_width != 0 && imgItem.target_height != 0) {
				width = imgItem.target_width;
				height = imgItem.target_height;
			} else if (imgItem.width != 0 && imgItem.height != 0) {
				width = imgItem.width;
				height = imgItem.height;
			}
			if (width == 0 || height == 0) {
				return path;
			}

			int idx = path.lastIndexOf('/');
			// Only a '/' after position 0 counts. A path with no slash, or only a leading one,
			// keeps its plain name without a size folder.
			if (idx > 0) {
				path = String.format("%s/%dx%d/%s", path.substring(0, idx), width, height, path.substring(idx + 1));
			}
		} else if (path.startsWith(EFFECT_BLUR)) {
			// Only the prefix is removed here, so the unblurred image is fetched. The item url
			// still carries the prefix, which is how xulPreprocessImage knows to blur it.
			path = path.substring(EFFECT_BLUR.length());//effect:blur:
		} else if("file:///.app/skins/background".equals(path)) {
			if (getCurrentSkinPath() != null) {
				return getCurrentSkinPath();
			} else {
				path = "file:///.assets/images/bkg/default.jpg";
				storeImagePath(path);
			}
		} else {
			// Only paths that match none of the prefixes above go through the parent resolver. The
			// scale, blur and skin results are returned without it.
			return super.xulResolvePath(item, path);
		}

		return path;
	}

	@Override
	public Bitmap xulPreprocessImage(XulWorker.DrawableItem drawableItem, Bitmap bitmap) {
		// Shrinks the image to one eighth of each side before blurring, which cuts the pixel work
		// by 64. For example, 1920x1080 becomes 240x135. A source under 8 pixels on a side gives
		// width or height 0, and createBitmap rejects that.
		if (drawableItem.url.startsWith(EFFECT_BLUR)) {
			//效果图
			int width = bitmap.getWidth() / 8;
			int height = bitmap.getHeight() / 8;
			Bitmap blurred = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas();
			canvas.setBitmap(blurred);
			canvas.drawBitmap(bitmap, null, new Rect(0, 0, width, height), null);
			// A direct buffer sized to the shrunk bitmap's byte count holds its ARGB_8888 pixels
			// for XulUtils.doBlurOnBuffer.
			ByteBuffer buf = ByteBuffer.allocateDirect(blurred.getByteCount());
			blurred.copyPixelsToBuffer(buf);
			XulUtils.doBlurOnBuffer(buf, width, height, 2);
			// copyPixelsToBuffer leaves the buffer position at its end. Without the rewind,
			// copyPixelsFromBuffer would start reading past the pixel data.
			buf.rewind();
			blurred.copyPixelsFromBuffer(buf);
			return blurred;
		} else {
			return super.xulPreprocessImage(drawableItem, bitmap);
		}
	}

	private static void initVersion() {
		// Reads the app config before the report service and the framework's onCreate run.
		AppConfigManager.instance().config(getAppContext());

		XulLog.i(TAG, "AppVersion.getReleaseType()=" + AppVersion.getReleaseType());
	}

	/**
	 * Saves the background skin path under "skinpath" in the "bkgImgPath" preferences. commit
	 * writes synchronously, and its boolean result is ignored.
	 */
	public static void storeImagePath(String skinPath) {
		SharedPreferences share = getAppContext().getSharedPreferences("bkgImgPath", Context.MODE_PRIVATE);
		SharedPreferences.Editor pref = share.edit();
		pref.putString("skinpath", skinPath);
		pref.commit();
	}

	/**
	 * Returns null until a skin path has been stored. Callers treat null as "use the default
	 * background".
	 */
	public static String getCurrentSkinPath() {
		// 查找配好的皮肤文件
		SharedPreferences pref = getAppContext().getSharedPreferences("bkgImgPath", Context.MODE_PRIVATE);
		String skinPath = pref.getString("skinpath", null);

		return skinPath;
	}

	/**
	 * 获取多语言xml文件
	 */
	@Override
	public InputStream xulGetAppData(String xulPath) {
		// Maps the two virtual paths "language/default" and "language/local_data" to the asset
		// files for CURRENT_LANG. Every other path goes to the parent.
		return "language/default".equals(xulPath) ? getMultiLangData() :
				"language/local_data".equals(xulPath) ? getMultiLangLocaleData():super.xulGetAppData(xulPath);
	}

	/**
	 * Returns null when the asset is missing, for example if CURRENT_LANG names a folder with no
	 * default.xml.
	 */
	private InputStream getMultiLangData() {
		InputStream in = null;
		try {
			in = getAssets().open("lang/" + CURRENT_LANG + "/default.xml");
		} catch (IOException e) {
		}
		return in;
	}

	/**
	 * Returns null if local_data.xml is missing for the current language. The stack trace is
	 * printed in that case.
	 */
	private InputStream getMultiLangLocaleData() {
		InputStream in = null;
		try {
			in = getAssets().open("lang/" + CURRENT_LANG + "/local_data.xml");
		} catch (IOException e) {
			e.printStackTrace();
		}
		return in;
	}

	/**
	 * A saved "language" preference wins. Without one, "zh_CN" is used.
	 */
	public static void initLangSetting(){
		String default_lang = "zh_CN";
		SharedPreferences configPreferences = getAppContext().getSharedPreferences("config", Context.MODE_PRIVATE);
		if(configPreferences.contains("language")) {
			CURRENT_LANG = configPreferences.getString("language", default_lang);
		} else {
			CURRENT_LANG = default_lang;
		}
		XulLog.d(TAG, "当前语言:" + CURRENT_LANG);
		// The language is also added to every API request as common data, so the server sees the
		// same choice as the UI.
		OttApiRequestCompensator.addCommonData("language", CURRENT_LANG);

        // Both language files are dropped from the drawable cache first. The loadData calls below
        // then re-read the files for the language now in CURRENT_LANG rather than an earlier copy.
        XulWorker.removeDrawableCachePermanently("file:///.app/language/default");
        XulWorker.removeDrawableCachePermanently("file:///.app/language/local_data");

		InputStream is = XulWorker.loadData("file:///.app/language/default");
		XulBinding lang = XulManager.getGlobalBinding("lang");
		// The global binding is created once and then refreshed in place on each call.
		if (lang == null) {
			lang = XulBinding.createBinding("lang");
			XulManager.addGlobalBinding(lang);
		}

		try {
			// If parsing fails, the exception is printed and langQueryableData keeps its previous
			// value, or stays null on the first call.
			XulDataNode langDataNode = XulDataNode.build(is);
			lang.refreshBinding(langDataNode);
            ArrayList<XulDataNode> dataCollection = new ArrayList<XulDataNode>();
            dataCollection.add(langDataNode);
            langQueryableData = new XulQueryableData(dataCollection);
		} catch (Exception e) {
			e.printStackTrace();
		}

		is = XulWorker.loadData("file:///.app/language/local_data");
		XulBinding localDataBinding = XulManager.getGlobalBinding("local_data");
		if (localDataBinding == null) {
            localDataBinding = XulBinding.createBinding("local_data");
            XulManager.addGlobalBinding(localDataBinding);
        }
		try {
			XulDataNode localDataNode = XulDataNode.build(is);
			localDataBinding.refreshBinding(localDataNode);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Runs last, after both language bindings have been refreshed.
		initErrorInfo();
	}

	public static String getCurrentLang() {
		return CURRENT_LANG;
	}

	/**
	 * apply writes to disk asynchronously but updates the in-memory preferences at once. The
	 * initLangSetting call below therefore reads the new value back.
	 */
	public static void setCurrentLang(String lang) {
        SharedPreferences configPreferences = getAppContext().getSharedPreferences("config", Context.MODE_PRIVATE);
        configPreferences.edit().putString("language", lang).apply();

        CURRENT_LANG = lang;
		initLangSetting();

        // The change event is posted only after all language data has been reloaded, so listeners
        // read the new strings.
        XulMessageCenter.buildMessage().setTag(CommonMessage.EVENT_LOCALE_LANG_CHANGED).post();
	}

    /**
     * Looks up a string in the current language data. It returns defVal when the data is not
     * loaded, the selector is empty or nothing matches. For example, "#lang/home/title" is queried
     * as "/home/title", and "home/title" is passed through unchanged.
     */
    public static String xulQueryLang(String selector, String defVal) {
        if (langQueryableData == null || TextUtils.isEmpty(selector)) {
            return defVal;
        }

        String lang_selector;
        if (selector.startsWith("#lang/")) {
            // keeps the leading '/' of the remaining path
            lang_selector = selector.substring(5);
        } else {
            lang_selector = selector;
        }
        String val = langQueryableData.queryString(lang_selector);
        if (val != null) {
            return val;
        }
        return defVal;
    }

    /**
     * Clears the image cache domain built in initCacheCenter, which uses the same id 4097, and the
     * API cache domain. Each is null-checked because the domain may not exist.
     */
    public static void clearAppCache() {
        XulCacheDomain drawableCache = XulCacheCenter.getCacheDomain(4097);
        if (drawableCache != null) {
            drawableCache.clear();
        }

        XulCacheDomain apiCache = XulCacheCenter.getCacheDomain(CommonCacheId.CACHE_ID_API);
        if (apiCache != null) {
            apiCache.clear();
        }
    }
}
