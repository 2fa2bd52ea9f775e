/*
 * Keeps a fixed table of UI pages and starts those pages by id. Each entry maps a page id to a XUL
 * layout file, a behavior name and, optionally, an Activity class and extra intent flags. The
 * static initializer fills the table once, in order. openUiPage and getPageInfo scan it front to
 * back and use the first entry whose id matches. Opening a page builds an intent to the registered
 * Activity, or to CommonActivity, carrying the id, layout, behavior and extInfo's child values as
 * a Bundle. The class also launches other installed apps through custom actions, offers a download
 * when one is missing, limits error dialogs to one at a time, and, once initUiManager has run,
 * tracks live presenters through activity lifecycle messages.
 */
package com.dalnorix.senwei.app;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.text.TextUtils;

import com.dalnorix.senwei.app.behavior.ExtWebBehavior;
import com.dalnorix.senwei.app.behavior.LiveChannelBehavior;
import com.dalnorix.senwei.app.behavior.PaymentPageBehavior;
import com.dalnorix.senwei.app.behavior.PaymentResultBehavior;
import com.dalnorix.senwei.app.behavior.RecordHistoryBehavior;
import com.dalnorix.senwei.app.behavior.VodListBehavior;
import com.dalnorix.senwei.app.helper.UpgradeHelper;
import com.dalnorix.senwei.app.utils.AppStringHelper;
import com.dalnorix.senwei.app.widget.CustomToast;
import com.dalnorix.senwei.app.widget.XulCommonDialog;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xulapp.XulApplication;
import com.dalnorix.xulapp.XulPresenter;
import com.dalnorix.xulapp.message.XulMessageCenter;
import com.dalnorix.xulapp.message.XulSubscriber;
import com.dalnorix.xulapp.utils.XulLog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * All members are static, so the page table, the error-dialog counter and the presenter list are
 * shared by every caller in the process.
 */
public class UiManager {
    /**
     * Registration order matters: lookups stop at the first entry with a matching id, so an id
     * added twice always resolves to its earlier entry.
     */
    private static ArrayList<UiPageInfo> _uiPages = new ArrayList<>();

    static {
        // 定义页面
        addUiPage("page_login_success", "xul_layouts/pages/xul_login_success.xml", "LoginSuccessBehavior");//恭喜注册成功页面
        // The string behavior names here are passed through unchanged as the xul_page_behavior
        // extra; nothing in this class checks that a behavior with that name exists.
        addUiPage("page_reset_password", "xul_layouts/pages/xul_reset_password_page.xml", "ResetPasswordBehavior");//重置密码
        addUiPage("page_register", "xul_layouts/pages/xul_register_page.xml", "RegisterBehavior");//注册
        // page_payment is added again further down with WechatPayBehavior and a different layout;
        // because lookups return the first match, this entry is the one openUiPage uses.
        addUiPage("page_payment", "xul_layouts/pages/xul_payment_page.xml", PaymentPageBehavior.class.getSimpleName());//确认支付
        addUiPage("page_payment_result", "xul_layouts/pages/xul_payment_result_page.xml", PaymentResultBehavior.class.getSimpleName());//支付的结果
        // The four list pages share VodListBehavior and differ only in their layout file and id,
        // so the behavior tells them apart by what it receives, not by its name.
        addUiPage("page_vod_list", "xul_layouts/pages/vod_list_page.xml", VodListBehavior.class.getSimpleName());//电影
        addUiPage("page_video_list", "xul_layouts/pages/xul_video_list_page.xml", VodListBehavior.class.getSimpleName());//视频列表
        // page_music_list is also added again later with MusicBehavior; that later entry is never
        // reached by openUiPage or getPageInfo.
        addUiPage("page_music_list", "xul_layouts/pages/xul_music_list_page.xml", VodListBehavior.class.getSimpleName());//音乐
        addUiPage("page_tvShow_list", "xul_layouts/pages/xul_tv_list_page.xml", VodListBehavior.class.getSimpleName());//电视
        // Entries without a class argument open in CommonActivity with only FLAG_ACTIVITY_NEW_TASK
        // set.
        addUiPage("page_language_select", "xul_layouts/pages/xul_language_select_page.xml", "LanguageSelectBehavior");//语言选择页面


        /**
         * addUiPage() 3个参数的
         * 1参数=ID
         * 2参数=xml布局路径
         * 3参数=behavior名
         * <p/>
         * <p/>
         * addUiPage() 4个参数的
         * 1参数=ID
         * 2参数=xml布局路径
         * 3参数=behavior名
         * 4参数=Activity类
         */
        addUiPage("page_welcome", "xul_layouts/pages/xul_welcome_page.xml", "WelcomeBehavior", SplashActivity.class);


        //播放器页面
        addUiPage("media_player", "xul_layouts/player/media_player.xml", "media_player_behavior", MediaPlayerActivity.class);

        //欢迎页
        addUiPage("page_splash", "xul_layouts/pages/xul_splash_page.xml", "SplashBehavior", SplashActivity.class);

        //主页
        addUiPage("page_main", "xul_layouts/pages/xul_main_page.xml", "MainPageBehavior", MainActivity.class);
        //用户互动
        addUiPage("page_user_interactive", "xul_layouts/pages/xul_user_interactive_page.xml", "UserInteractiveBehavior");

        // The same user-center layout is reused by several ids below, each paired with its own
        // behavior name.
        addUiPage("page_user_center", "xul_layouts/pages/xul_user_center_page.xml", "UserCenterBehavior");

        /**
         * 消息中心
         */
        addUiPage("page_message_system", "xul_layouts/pages/xul_message_page.xml", "MessageSystemBehavior");
        // Same layout as page_message_system; only the behavior name differs, so one XUL file
        // serves both the list and the detail view.
        addUiPage("page_message_detail", "xul_layouts/pages/xul_message_page.xml", "MessageDetailBehavior");

        /**
         * 用户中心-意见反馈
         */
        addUiPage("page_feedback","xul_layouts/pages/xul_user_center_page.xml","FeedbackBehavior");
        /**
         * 用户中心 FAQ
         */
        addUiPage("page_faq","xul_layouts/pages/xul_user_center_page.xml","FAQBehavior");

        //  登录页
        addUiPage("page_login", "xul_layouts/pages/xul_login_page.xml", "LoginBehavior", LoginActivity.class, Intent.FLAG_ACTIVITY_CLEAR_TASK);

        /**
         * 用户中心
         */
        //用户中心商品列表页
        addUiPage("page_vip", "xul_layouts/pages/xul_user_center_page.xml", "ProductListBehavior");
        //消费记录页面
        addUiPage("page_consumer_record", "xul_layouts/pages/xul_user_center_page.xml", "UserCenterBehavior");
        //确认支付信息
        addUiPage("page_payment", "xul_layouts/pages/xul_user_center_page.xml", "WechatPayBehavior");
        //支付完成
        addUiPage("pay_states", "xul_layouts/pages/xul_user_center_page.xml", PaymentResultBehavior.class.getSimpleName());

        //企业缴费查询页
        addUiPage("page_boss_pay", "xul_layouts/pages/xul_user_center_page.xml", "BossPayBehavior");

        //设置页
        addUiPage("page_setting", "xul_layouts/pages/xul_setting_page_new.xml", "SettingBehavior");
        //电子音乐
        addUiPage("page_music_list", "xul_layouts/pages/xul_music_list_page.xml", "MusicBehavior");

        //掌电视新用户中心
        addUiPage("page_new_user_center", "xul_layouts/pages/xul_new_user_center_page.xml", "UserCenterBehavior");

        //密码修改
        addUiPage("page_change_password", "xul_layouts/pages/xul_new_user_center_page.xml", "ChangePasswordBehavior");
        //订单中心
        addUiPage("page_order_center", "xul_layouts/pages/xul_new_user_center_page.xml", "UserOrderCenterBehavior");

        //多屏互动
        addUiPage("page_multi-screen", "xul_layouts/pages/xul_new_user_center_page.xml", "MultiScreenBehavior");

        //掌电视-问题反馈
        addUiPage("page_problem_feedback", "xul_layouts/pages/xul_new_user_center_page.xml", "ProblemFeedbackBehavior");

        //消费记录
        addUiPage("page_consume_record", "xul_layouts/pages/xul_consume_record_page.xml", "UserConsumeRecordBehavior");

        //历史 or 收藏
        addUiPage("page_collection_list", "xul_layouts/pages/xul_collection_list_page.xml", RecordHistoryBehavior.class.getSimpleName());

        //我的优惠卡
        addUiPage("CouponCard", "xul_layouts/pages/xul_user_center_page.xml", "CouponCardBehavior");

        //设置页-->关于
        addUiPage("page_about", "xul_layouts/pages/xul_setting_page.xml", "SettingBehavior");
        //新设置页
        addUiPage("page_setting_new", "xul_layouts/pages/xul_new_setting_page.xml", "SettingNewBehavior");
        //设置页-->设备名称
        addUiPage("device_name", "xul_layouts/pages/xul_setting_page.xml", "SetDeviceNameBehavior");
        //设置页-->切换皮肤
        addUiPage("page_skin", "xul_layouts/pages/xul_setting_page.xml", "ChangeSkinBehavior");

        //掌电视升级
        addUiPage("page_new_upgrade", "xul_layouts/pages/xul_new_upgrade_page.xml", "new_upgrade_behavior");

        //网络优化
        addUiPage("network_optimization", "xul_layouts/pages/xul_setting_page.xml", "netoptimize_behavior");


        //搜索页
        addUiPage("page_search", "xul_layouts/pages/xul_search_page.xml", "search_behavior");

        // A second search page with its own layout and behavior, kept separate from page_search.
        addUiPage("page_sw_search", "xul_layouts/pages/xul_sw_search_page.xml", "sw_search_behavior");
        //下载软件页
        addUiPage("page_software_install", "xul_layouts/pages/xul_software_install_page.xml", "softwareinstall_behavior");
        //历史记录页
        addUiPage("page_history", "xul_layouts/pages/xul_history_page.xml", "history_behavior");

        //应用升级页
        addUiPage("page_upgrade","xul_layouts/pages/xul_upgrade_page.xml");

        //回看页
        addUiPage("page_playback","xul_layouts/pages/xul_playback_page.xml","play_back_behavior");

        //新首页
        addUiPage("page_media_home", "xul_layouts/pages/xul_media_home_page.xml", "MediaHomeBehavior");

        //视频详细
        addUiPage("page_video_detail", "xul_layouts/pages/xul_video_detail_page.xml", "video_detail_behavior");
        // Distinct from page_video_detail: a different layout and behavior, reached by its own id.
        addUiPage("page_media_detail", "xul_layouts/pages/xul_media_detail_page.xml", "media_detail_behavior");

        //专题页
        addUiPage("page_special", "xul_layouts/pages/xul_special_page.xml", "special_behavior");

        // Two-argument form: behavior and Activity class stay null, so the intent carries a null
        // xul_page_behavior and opens in CommonActivity.
        addUiPage("page_wait_for", "xul_layouts/pages/xul_notice_wait_for.xml");


        // Reuses the user-center layout and UserCenterBehavior under another id, so callers can
        // reach the same screen by this name.
        addUiPage("page_business_office", "xul_layouts/pages/xul_user_center_page.xml", "UserCenterBehavior");

        // Behavior name comes from the ExtWebBehavior.NAME constant, and the page opens in its own
        // ExtWebActivity rather than CommonActivity.
        addUiPage("page_ext_web", "xul_layouts/pages/xul_web_page.xml", ExtWebBehavior.NAME, ExtWebActivity.class);

        // Registered without an Activity class, so the error variant of the splash page opens in
        // CommonActivity even though page_splash uses SplashActivity.
        addUiPage("page_splash_err", "xul_layouts/pages/xul_splash_err_page.xml", "SplashErrBehavior");

        // Uses LiveChannelBehavior.NAME rather than a literal string, so the id and the behavior's
        // own declared name stay in step.
        addUiPage("live_channel_page", "xul_layouts/pages/xul_live_channel_page.xml", LiveChannelBehavior.NAME);
        // Last entry; an id added after this point is only reachable if no earlier entry already
        // uses it.
        addUiPage("sw-main", "xul_layouts/pages/xul_sw_main.xml", "SWMainBehavior");
    }

    /**
     * Plain holder for one table row; fields are package-private and set only through the
     * constructors, which all chain to the five-argument form.
     */
    static class UiPageInfo {
        /**
         * Extra flags OR-ed onto FLAG_ACTIVITY_NEW_TASK when the page is opened; 0 means no extra
         * flags.
         */
        int extIntentFlag = 0;
        String pageId;
        String xulFile;
        /**
         * May be null for pages registered with only an id and layout.
         */
        String behavior;
        /**
         * Null means the page opens in CommonActivity.
         */
        Class<?> pageClass;

        public UiPageInfo(String pageId, String xulFile, String behavior, Class<?> pageClass, int intentFlag) {
            this.pageId = pageId;
            this.xulFile = xulFile;
            this.behavior = behavior;
            this.pageClass = pageClass;
            this.extIntentFlag = intentFlag;
        }

        /**
         * Defaults: null behavior, null Activity class, no extra flags.
         */
        public UiPageInfo(String pageId, String xulFile) {
            this(pageId, xulFile, null, null, 0);
        }

        public UiPageInfo(String pageId, String xulFile, String behavior) {
            this(pageId, xulFile, behavior, null, 0);
        }

        public UiPageInfo(String pageId, String xulFile, String behavior, Class<?> pageClass) {
            this(pageId, xulFile, behavior, pageClass, 0);
        }
    }

    /**
     * Counts showErrorDialog calls that are in progress or whose dialog is still visible; it is 0
     * when no error dialog is showing.
     */
    private static AtomicInteger _errorDepth = new AtomicInteger(0);

    /**
     * Must be called before getAllActivities is used, since the list stays null until then.
     * Calling it again replaces the list and registers a second subscriber object.
     */
    public static void initUiManager() {
        activities = new ArrayList<>();
        // An anonymous object whose @XulSubscriber methods are bound by tag when it is registered
        // with the message center below; it is kept in a static field so it stays reachable.
        messageMonitor = new Object() {
            @XulSubscriber(tag = CommonMessage.EVENT_ACTIVITY_CREATED)
            public void onActivityCreated(CommonActivity.PageEventInfo info) {
                XulLog.i("EVENT/Activity/Created", info);
                // Stores the presenter's WeakReference itself, so a tracked presenter can still be
                // collected, and entries may later return null from get().
                activities.add(info.presenter);
            }

            @XulSubscriber(tag = CommonMessage.EVENT_ACTIVITY_DESTROYED)
            public void onActivityDestroyed(CommonActivity.PageEventInfo info) {
                XulLog.i("EVENT/Activity/Destroyed", info);
                // Entries match by identity of their referents, not of the WeakReference objects,
                // because the destroyed event may carry a different reference to the same
                // presenter.
                for (WeakReference<XulPresenter> presenter : activities) {
                    // If the event's referent is already cleared, get() returns null here, and the
                    // first entry whose referent is also null is the one removed.
                    if (presenter.get() == info.presenter.get()) {
                        activities.remove(presenter);
                        // The break is needed: removing from an ArrayList inside a for-each loop
                        // and then continuing would throw ConcurrentModificationException on the
                        // next step.
                        break;
                    }
                }
            }

            @XulSubscriber(tag = CommonMessage.EVENT_ACTIVITY_RESUMED)
            public void onActivityResumed(CommonActivity.PageEventInfo info) {
                XulLog.i("EVENT/Activity/Resumed", info);
            }

            @XulSubscriber(tag = CommonMessage.EVENT_ACTIVITY_STOPPED)
            public void onActivityStopped(CommonActivity.PageEventInfo info) {
                XulLog.i("EVENT/Activity/Stopped", info);
            }

        };
        // The lifecycle methods above receive nothing until this registration has run.
        XulMessageCenter.getDefault().register(messageMonitor);
    }

    /**
     * Three-argument form: the page opens in CommonActivity with no extra intent flags.
     */
    static void addUiPage(String pageId, String xulFile, String behavior) {
        _uiPages.add(new UiPageInfo(pageId, xulFile, behavior));
    }

    /**
     * Keeps CommonActivity but adds extra intent flags for the page.
     */
    static void addUiPage(String pageId, String xulFile, String behavior, int intentFlag) {
        _uiPages.add(new UiPageInfo(pageId, xulFile, behavior, null, intentFlag));
    }

    static void addUiPage(String pageId, String xulFile, String behavior, Class<?> pageClass, int intentFlag) {
        _uiPages.add(new UiPageInfo(pageId, xulFile, behavior, pageClass, intentFlag));
    }

    static void addUiPage(String pageId, String xulFile) {
        _uiPages.add(new UiPageInfo(pageId, xulFile));
    }

    /**
     * Four-argument form with an Activity class and no extra flags; private, so pages with their
     * own Activity can only be added from inside this class.
     */
    private static void addUiPage(String pageId, String xulFile, String behavior, Class<?> clazz) {
        _uiPages.add(new UiPageInfo(pageId, xulFile, behavior, clazz));
    }

    /**
     * Builds one explicit intent from a table row and starts it through the application context.
     */
    private static void _openUiPage(UiPageInfo info, XulDataNode extInfo) {
        Context appContext = App.getAppInstance();
        // NEW_TASK is always set because startActivity from a context that is not an Activity
        // needs it. Example: page_login's CLEAR_TASK gives 0x10000000 | 0x8000 = 0x10008000.
        int intentFlags = Intent.FLAG_ACTIVITY_NEW_TASK | info.extIntentFlag;

        Class<?> clazz = info.pageClass;
        if (clazz == null) {
            clazz = CommonActivity.class;
        }
        Intent intent = new Intent(appContext, clazz);
        // Flags are added whenever the combined value is non-negative, that is, unless bit 31 is
        // set; with NEW_TASK always present, the value is never 0.
        if (intentFlags >= 0) {
            intent.addFlags(intentFlags);
        }
        // These three keys are the contract with the receiving Activity, which reads the page id,
        // layout file and behavior name from them.
        intent.putExtra("xul_page_id", info.pageId);
        intent.putExtra("xul_layout_file", info.xulFile);
        intent.putExtra("xul_page_behavior", info.behavior);

        // Params are attached only when extInfo has at least one child; an empty or null node adds
        // no xul_behavior_params extra.
        if (extInfo != null && extInfo.getFirstChild() != null) {
            _buildBehaviorParams(extInfo, intent);
        }

        appContext.startActivity(intent);
    }

    /**
     * Copies every direct child of extInfo into a Bundle as name to string value. Example:
     * children id="42" and title="x" give {id:"42", title:"x"} under xul_behavior_params.
     */
    private static void _buildBehaviorParams(XulDataNode extInfo, Intent intent) {
        Bundle behaviorParams = null;
        XulDataNode extInfoParam = extInfo.getFirstChild();
        while (extInfoParam != null) {
            if (behaviorParams == null) {
                // The Bundle is created lazily on the first child, so an extInfo with no children
                // leaves it null and nothing is attached.
                behaviorParams = new Bundle();
            }
            // Children with the same name overwrite each other, so only the last value for a name
            // survives.
            behaviorParams.putString(extInfoParam.getName(), extInfoParam.getValue());
            extInfoParam = extInfoParam.getNext();
        }
        if (behaviorParams != null && !behaviorParams.isEmpty()) {
            intent.putExtra("xul_behavior_params", behaviorParams);
        }
    }


    /**
     * 根据包名判断应用是否安装
     */
    public static boolean isAppInstalled(String packageName) {
        // getPackageInfo throws NameNotFoundException for an unknown package; that exception is
        // the only not-installed signal here, mapped to false below.
        PackageManager manager = XulApplication.getAppContext().getPackageManager();
        boolean installed = false;
        try {
            manager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }

    /**
     * Flow: read the package name, check that the app is installed, and either start a download or
     * dispatch on actionId. A null extInfo or empty package name returns with nothing done.
     */
    public static void openThirdApp(String actionId, XulDataNode extInfo) {
        if (extInfo == null) {
            return;
        }
        String packageName = extInfo.getChildNodeValue("third_app_package_name", "");
        if (TextUtils.isEmpty(packageName)) {
            XulLog.e("UiManager", "get third_app_package_name null");
            return;
        }
        // The install check runs before actionId is examined, so a missing app triggers the
        // download even when actionId is empty or unknown.
        boolean isInstall = isAppInstalled(packageName);
        if (!isInstall) {
            // With no download address the call ends silently: no toast and no launch.
            String downloadurl = extInfo.getChildNodeValue("third_app_download_addr", "");
            if (TextUtils.isEmpty(downloadurl)) {
                return;
            }
            CustomToast.showToast(XulApplication.getAppContext(), AppStringHelper.getStringById(AppStringHelper.ID_GLOBAL_SOFTWARE_INSTALLING));
            UpgradeHelper.downloadAndInstallApk(downloadurl);
            // Returning here means the app is never launched after a download starts; the caller
            // must trigger the action again once it is installed.
            return;
        }

        // An actionId that matches none of the five strings below falls through and does nothing.
        if (TextUtils.isEmpty(actionId)) {
            return;
        }
        if ("m_open_third_app_list_page".equals(actionId)) {
            openThirdAppListPage(extInfo);

        } else if ("m_open_third_app_detail_page".equals(actionId)) {
            openThirdAppDetailPage(extInfo);

        } else if ("m_open_third_app_play_video".equals(actionId)) {
            openThirdAppPlayVideo(extInfo);

        } else if ("m_open_third_app".equals(actionId)) {
            openThird(extInfo);
        } else if ("m_open_third_app_special".equals(actionId)) {
            openThirdAppSpecial(extInfo);
        }
    }

    /**
     * Sends an implicit intent whose action is the package name plus ".show.special". Example:
     * package a.b gives action a.b.show.special. Any exception from startActivity, such as no
     * matching activity, is caught and only printed.
     */
    private static void openThirdAppSpecial(XulDataNode extInfo) {
        String packageName = extInfo.getChildNodeValue("third_app_package_name", "");
        String categoryid = extInfo.getChildNodeValue("third_special_id", "");
        String info = extInfo.getChildNodeValue("data", "");
        XulLog.d("UiManager", "openThirdApp SpecialPage:" + packageName + "::" + categoryid + "::" + info);
        try {
            Context appContext = App.getAppInstance();
            Intent intent = new Intent();
            intent.setAction(packageName + ".show.special");
            intent.putExtra("special_id", categoryid);
            intent.putExtra("cp_data", info);
            // Only NEW_TASK is set here, unlike the list, detail and play launches, which also
            // clear the target task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            appContext.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the other app's category page through the action package + ".show.category", passing
     * the first and second category ids.
     */
    private static void openThirdAppListPage(XulDataNode extInfo) {
        String firstCatId = extInfo.getChildNodeValue("third_app_first_cat_id", "");
        String secondCatId = extInfo.getChildNodeValue("third_app_second_cat_id", "");
        String packageName = extInfo.getChildNodeValue("third_app_package_name", "");
        String downloadurl = extInfo.getChildNodeValue("third_app_download_addr", "");
        String info = extInfo.getChildNodeValue("data", "");

        XulLog.d("UiManager", "openThirdApp ListPage:" + firstCatId + "::" + secondCatId + "::" + packageName + "::" + downloadurl + "::" + info);
        try {
            Context appContext = App.getAppInstance();
            Intent intent = new Intent();
            intent.setAction(packageName + ".show.category");
            // The first category id travels under the key package_id and the second under
            // category_id; the receiving app reads them by these keys.
            intent.putExtra("package_id", firstCatId);
            intent.putExtra("category_id", secondCatId);
            intent.putExtra("cp_data", info);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            appContext.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Public, so it can be called without the install check in openThirdApp; if the app is
     * missing, startActivity fails inside the try and is only printed.
     */
    public static void openThirdAppDetailPage(XulDataNode extInfo) {
        String videoType = extInfo.getChildNodeValue("video_type", "");
        String videoId = extInfo.getChildNodeValue("third_video_id", "");
        String is_his = extInfo.getChildNodeValue("from_history", "");
        String video_index = extInfo.getChildNodeValue("video_index", "");
        String packageName = extInfo.getChildNodeValue("third_app_package_name", "");
        String downloadurl = extInfo.getChildNodeValue("third_app_download_addr", "");
        String info = extInfo.getChildNodeValue("data", "");

        XulLog.d("UiManager", "openThirdApp DetailPage:" + videoType + "::" + videoId + "::" + video_index + "::" + packageName + "::" + downloadurl + "::" + info);

        try {
            Context appContext = App.getAppInstance();
            Intent intent = new Intent();
            intent.setAction(packageName + ".show.details");
            intent.putExtra("cp_video_id", videoId);
            // cp_original_id is empty only when from_history is exactly "true"; any other value,
            // including empty, sends the video id as the original id.
            if (!TextUtils.isEmpty(is_his) && "true".equals(is_his)) {
                intent.putExtra("cp_original_id", "");
            } else {
                intent.putExtra("cp_original_id", videoId);
            }
            intent.putExtra("cp_data", info);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            appContext.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Chooses the action from video_type, then sends the same extras as the detail page.
     */
    private static void openThirdAppPlayVideo(XulDataNode extInfo) {
        String videoType = extInfo.getChildNodeValue("video_type", "");
        String videoId = extInfo.getChildNodeValue("third_video_id", "");
        String is_his = extInfo.getChildNodeValue("from_history", "");
        String video_index = extInfo.getChildNodeValue("video_index", "");
        String packageName = extInfo.getChildNodeValue("third_app_package_name", "");
        String downloadurl = extInfo.getChildNodeValue("third_app_download_addr", "");
        String info = extInfo.getChildNodeValue("data", "");

        XulLog.d("UiManager", "openThirdApp PlayVideo:" + videoType + "::" + videoId + "::" + video_index + "::" + packageName + "::" + downloadurl + "::" + info);
        try {
            Context appContext = App.getAppInstance();
            Intent intent = new Intent();
            //0:点播 1：直播
            if ("0".equals(videoType)) {
                intent.setAction(packageName + ".play.video");
            } else if ("1".equals(videoType)) {
                intent.setAction(packageName + ".play.channel");
            }
            intent.putExtra("cp_video_id", videoId);
            if (!TextUtils.isEmpty(is_his) && "true".equals(is_his)) {
                intent.putExtra("cp_original_id", "");
            } else {
                intent.putExtra("cp_original_id", videoId);
            }
            intent.putExtra("cp_data", info);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            appContext.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the package name and launches that app's launcher activity; the download address and
     * data are only logged.
     */
    private static void openThird(XulDataNode extInfo) {
        String packageName = extInfo.getChildNodeValue("third_app_package_name", "");
        String downloadurl = extInfo.getChildNodeValue("third_app_download_addr", "");
        String info = extInfo.getChildNodeValue("data", "");

        XulLog.d("UiManager", "openThirdApp PlayVideo:" + packageName + "::" + downloadurl + "::" + info);
        start3rdApp(packageName);
    }


    /**
     * Resolves the package's launcher activity and starts it by explicit component. An unknown
     * package is logged and ignored.
     */
    private static void start3rdApp(String packageName) {
        Context appContext = App.getAppInstance();
        PackageInfo packageinfo = null;
        try {
            packageinfo = appContext.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (packageinfo == null) {
            XulLog.e("UiManager", "start3rdApp app not install:" + packageName);
            return;
        }
        Intent resolveIntent = new Intent(Intent.ACTION_MAIN, null);
        resolveIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        resolveIntent.setPackage(packageinfo.packageName);

        // Restricting the query to one package means only that app's MAIN/LAUNCHER activities are
        // returned; if it has none, nothing is started.
        List<ResolveInfo> resolveinfoList = appContext.getPackageManager()
                .queryIntentActivities(resolveIntent, 0);

        // When an app declares several launcher activities, the first one the package manager
        // returns is used.
        ResolveInfo resolveinfo = resolveinfoList.isEmpty() ? null : resolveinfoList.iterator().next();
        if (resolveinfo != null) {
            String pkgName = resolveinfo.activityInfo.packageName;
            String className = resolveinfo.activityInfo.name;

            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // CLEAR_TASK together with NEW_TASK clears the target app's existing task before this
            // activity starts in it.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            ComponentName cn = new ComponentName(pkgName, className);
            intent.setComponent(cn);
            appContext.startActivity(intent);
        }
    }

    /**
     * Scans the table in registration order and opens the first entry whose id equals pageId; an
     * unknown or null id does nothing and reports nothing.
     */
    public static void openUiPage(String pageId, XulDataNode extInfo) {
        for (UiPageInfo info : _uiPages) {
            if (info.pageId.equals(pageId)) {
                _openUiPage(info, extInfo);
                break;
            }
        }
    }

    public static void openUiPage(String pageId) {
        openUiPage(pageId, null);
    }

    /**
     * Shows at most one error dialog at a time. getAndIncrement returns the earlier count, so the
     * first caller sees 0 and shows its dialog, moving the count to 1.
     */
    public static void showErrorDialog(XulPresenter presenter, String error_reason, String errserv) {
        // 同一时间只显示一个错误对话框
        if (_errorDepth.getAndIncrement() != 0) {
            // A later caller sees 1, briefly raises the count to 2 and restores it to 1 here, so
            // its error is dropped.
            _errorDepth.decrementAndGet();
            return;
        }

        XulCommonDialog dialog = new XulCommonDialog(presenter.xulGetContext(), error_reason, errserv, true, false);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Dismissing returns the count to 0, which lets the next error be shown; until
                // dismissal, every other error is discarded.
                _errorDepth.decrementAndGet();
            }
        });
        dialog.show();
    }

    /**
     * Same first-match scan as openUiPage, returning the row instead of opening it, or null when
     * no id matches.
     */
    public static UiPageInfo getPageInfo(String pageId) {
        for (UiPageInfo info : _uiPages) {
            if (info.pageId.equals(pageId)) {
                return info;
            }
        }
        return null;
    }

    /**
     * Null until initUiManager runs. It holds weak references, so entries can remain with a
     * cleared referent until a destroyed event removes them.
     */
    private static ArrayList<WeakReference<XulPresenter>> activities;
    private static Object messageMonitor;

    /**
     * Returns the live list itself, which the lifecycle subscribers change, so callers see later
     * additions and removals and may get null before initUiManager.
     */
    public static ArrayList<WeakReference<XulPresenter>> getAllActivities() {
        return activities;
    }
}
