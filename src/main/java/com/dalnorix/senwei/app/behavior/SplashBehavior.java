/*
 * Shows a boot view (a logo or a boot ad) while application startup runs, then opens the next
 * page. A latch with a count of two joins the two events it waits for: the boot view's
 * show-finished callback and appOnStartUp each count it down once. A background thread waits on
 * the latch and then posts navigation to the main looper. That navigation opens language selection
 * if one must be chosen, else the main page when a persisted user_info node exists, else login,
 * and then destroys this presenter. The static errorCode is shared with SplashErrBehavior and is
 * cleared both at render-ready and after the latch opens.
 */
package com.dalnorix.senwei.app.behavior;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;

import com.dalnorix.senwei.app.App;
import com.dalnorix.senwei.app.CommonMessage;
import com.dalnorix.senwei.app.UiManager;
import com.dalnorix.senwei.app.exception.ApplicationException;
import com.dalnorix.senwei.app.provider.ProviderCacheManager;
import com.dalnorix.senwei.app.utils.GeneralUtils;
import com.dalnorix.senwei.app.utils.NetTools;
import com.dalnorix.senwei.app.widget.BootView;
import com.dalnorix.senwei.app.widget.XulOverAllDialog;
import com.dalnorix.xul.IXulExternalView;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulView;
import com.dalnorix.xulapp.XulPresenter;
import com.dalnorix.xulapp.behavior.XulBehaviorManager;
import com.dalnorix.xulapp.behavior.XulUiBehavior;
import com.dalnorix.xulapp.message.XulMessageCenter;
import com.dalnorix.xulapp.utils.XulLog;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

public class SplashBehavior extends BaseBehavior {

    public static final String NAME = "SplashBehavior";

    private BootView bootView = null;
    private boolean restart = false;
    /**
     * Holds the whole external bundle as a data node when the page is opened with the external
     * entrance, and stays null otherwise; it is handed to whichever page opens next.
     */
    XulDataNode exInfo = null;//传递数据专用
    /**
     * Stays empty unless the external bundle supplies page_id; startMainPage then falls back to
     * "sw-main".
     */
    String pageId = "";//传递数据专用
    private Bundle externalParams;
    private FrameLayout _viewRoot;
    private String EXTERNAL_ENTRANCE = "external_entrance";

    /**
     * The background wait in waitCompleted passes only after both countdowns (boot view finished
     * and startup completed) have happened, whatever their order.
     */
    private CountDownLatch _latch = new CountDownLatch(2);

    /**
     * Static so SplashErrBehavior can read it to pick its message; empty means no error, and
     * xulOnBackPressed exits the app only while it is non-empty.
     */
    public static String errorCode = "";//用来保存错误码的值

    public SplashBehavior(XulPresenter presenter) {
        super(presenter);
    }

    /**
     * Registers a factory under NAME so the framework can create one behavior instance per
     * presenter.
     */
    public static void register() {
        XulBehaviorManager.registerBehavior(NAME, new XulBehaviorManager.IBehaviorFactory() {
            @Override
            public XulUiBehavior createBehavior(XulPresenter presenter) {
                return new SplashBehavior(presenter);
            }

            @Override
            public Class getBehaviorClass() {
                return SplashBehavior.class;
            }
        });
    }

    @Override
    public View initRenderContextView(View xulView) {
        // The XUL view fills the new FrameLayout (-1 is MATCH_PARENT), so external views such as
        // the BootView can be stacked over it as siblings.
        _viewRoot = new FrameLayout(_presenter.xulGetContext());
        _viewRoot.addView(xulView, -1, -1);
        return _viewRoot;
    }

    @Override
    public IXulExternalView xulCreateExternalView(String type, int x, int y, int width,
                                                  int height, XulView xulView) {
        IXulExternalView externalView;
        // The BootView is kept in bootView, which render-ready and the pause, stop, destroy and
        // error paths dereference, so the page layout must declare one.
        if ("BootView".equals(type)) {
            externalView = new BootView(_presenter.xulGetContext());
            xulGetRenderContextView().addView((BootView) externalView, width, height);
            bootView = (BootView) externalView;
        } else {
            externalView = super.xulCreateExternalView(type, x, y, width, height, xulView);
        }
        return externalView;
    }


    @Override
    public void xulOnRenderIsReady() {
        // Clears any code left from an earlier splash run, since the field is static.
        errorCode = "";
        initApi(true);
        // Listeners are attached before startLogo or startBootAd is called.
        bootView.setBootViewDealEventListener(new BootViewDealEventListener());
        bootView.setOnPlayerEventListener(new BootVideoAdPlayerEventListener());
        externalParams = xulGetBehaviorParams();
        // For example, entrance "external_entrance" with page_id "detail" sets pageId to "detail"
        // and shows only the logo; any other bundle, or none, plays the boot ad.
        if (externalParams != null
                && EXTERNAL_ENTRANCE.equals(externalParams.getString("entrance"))) {
            pageId = externalParams.getString("page_id");
            exInfo = GeneralUtils.bundleToXulDataNode(externalParams);
            bootView.startLogo();// 直接显示
        } else {
            bootView.startBootAd();
        }
        // Returns at once; the blocking wait runs on its own thread so the UI thread keeps
        // rendering the boot view.
        waitCompleted();
    }

    private final class BootViewDealEventListener implements BootView.BootViewDealEvent {
        @Override
        public void onBootViewShowFinish() {
            // One of the two countdowns the latch needs.
            _latch.countDown();
            XulLog.d(TAG, "onBootViewShowFinish");
        }
    }

    /**
     * Player events are only logged; they do not affect the latch or navigation.
     */
    private final class BootVideoAdPlayerEventListener implements BootView.BootVideoAdPlayerEvent {

        @Override
        public void onPrepared() {
            XulLog.d(TAG, "BootVideoAdPlayerEventListener" + " onPrepared");

        }

        @Override
        public void onCompletion() {
            XulLog.d(TAG, "BootVideoAdPlayerEventListener" + " onCompletion");
        }

        @Override
        public void onError() {
            XulLog.d(TAG, "BootVideoAdPlayerEventListener" + " onError");
        }
    }

    private void waitCompleted() {
        Executors.newSingleThreadExecutor().submit(new Runnable() {
            @Override
            public void run() {
                try {
                    _latch.await();
                } catch (InterruptedException e) {
                    XulLog.w(TAG, "Wait splash video play completed failed!", e);
                }
                errorCode = "";
                // Page opening and presenter destruction are posted back to the main looper
                // because this runnable runs on the executor thread.
                App.getAppInstance().postToMainLooper(new Runnable() {
                    @Override
                    public void run() {
                        // 需要设置语言时先进入语言设置页面
                        if (GeneralUtils.isNeedSetLanguage(_presenter.xulGetContext())) {
                            XulLog.d(TAG, "Start languageSetting page.");
                            startLangSettingPage();
                        } else {
                            // A persisted user_info node is what selects the main page over the
                            // login page.
                            if (ProviderCacheManager.loadPersistentXulDataNode("user_info") != null) {
                                startMainPage();
                            } else {
                                UiManager.openUiPage("page_login", exInfo);
                                _presenter.xulDestroy();
                            }
                        }
                    }// end of run
                });
            }
        });
    }

    private void startMainPage() {
        // Skips navigation if the presenter was already destroyed, for example by a retry that
        // finished this page.
        if (_presenter == null || !_presenter.xulIsAlive()) {
            return;
        }
        long loadTime = System.currentTimeMillis();
        // Posts startup duration in milliseconds: appStartTime 1000 and now 3500 gives 2500.
        XulMessageCenter.buildMessage().setTag(CommonMessage.EVENT_APP_STARTUP).setData(loadTime - App.appStartTime).post();
        if (TextUtils.isEmpty(pageId)) {
            pageId = "sw-main";
        }
        XulLog.d(TAG, "startMainPage" + " time:" + System.currentTimeMillis() + " pageId:" + pageId);
        UiManager.openUiPage(pageId, exInfo);
        _presenter.xulDestroy();
    }

    private void startLangSettingPage() {
        if (_presenter == null || !_presenter.xulIsAlive()) {
            return;
        }
        UiManager.openUiPage("page_language_select", exInfo);
        _presenter.xulDestroy();
    }

    private void startErrorPage() {
        if (_presenter == null || !_presenter.xulIsAlive()) {
            return;
        }
        // Passes the current errorCode to the error page inside an ext_info node and ends with
        // finish() rather than xulDestroy().
        String url = "page_splash_err";
        XulDataNode pageData = XulDataNode.obtainDataNode("ext_info");
        pageData.appendChild("errorCode", errorCode);
        UiManager.openUiPage(url, pageData);
        finish();
    }

    @Override
    protected void appOnStartUp(boolean status) {
        XulLog.d(TAG, "Startup completed!");
        // Second countdown; the status argument is ignored.
        _latch.countDown();
    }

    @Override
    public void xulOnResume() {
        // restart is set only by the offline error dialog, so returning from system settings
        // reopens the welcome page and finishes this one.
        if (restart == true) {
            UiManager.openUiPage("page_welcome");
            finish();
        }
        super.xulOnResume();
    }

    @Override
    public void xulOnPause() {
        bootView.pausePlayer();
        XulLog.d(TAG, "xulOnPause");
        super.xulOnPause();
    }

    @Override
    public void xulOnStop() {
        bootView.stopPlayer();
        XulLog.d(TAG, "xulOnStop");
        super.xulOnStop();
    }

    @Override
    public void xulOnDestroy() {
        bootView.destroyPlayer();
        super.xulOnDestroy();
    }

    @Override
    public boolean xulOnBackPressed() {
        // Back is always consumed; it exits the app only while an error code is held.
        if (!TextUtils.isEmpty(errorCode)) {
            GeneralUtils.exitApp();
        }
        return true;

    }

    @Override
    public void showErrorDialog(String errCode) {
        if (errCode != null) {
            XulLog.d(TAG, "showErrorDialog:" + ApplicationException.getErrorInfo(errCode));
        }
        bootView.pausePlayer();
        bootView.stopCountDown();
        // Offline, the code is stored as empty even if errCode was not: with no network, "E12"
        // becomes "", so back stays inert.
        errorCode = !NetTools.isConnected() ? "" : errCode;
        if (!NetTools.isConnected()) {
            restart = true;
            // Offline: the positive button opens system settings, and the restart flag makes
            // xulOnResume relaunch on return.
            showSeriousErrorDialogSenWei(errorCode, new XulOverAllDialog.onPositiveClickListener() {
                @Override
                public void onPositiveClick() {
                    overErrorDialog.dismiss();
                    _presenter.xulGetContext().startActivity(new Intent(Settings.ACTION_SETTINGS));
                }
            }, App.xulQueryLang("#lang/xulglobaldialogs/checkNetwork", "检查网络"));
        } else {
            // Online: the positive button retries by reopening the welcome page and finishing this
            // one.
            showSeriousErrorDialogSenWei(errorCode, new XulOverAllDialog.onPositiveClickListener() {
                @Override
                public void onPositiveClick() {
                    overErrorDialog.dismiss();
                    UiManager.openUiPage("page_welcome");
                    finish();
                }
            }, App.xulQueryLang("#lang/splasherror/retry", "重试"));
        }
        overErrorDialog.setBackPressEnable(true);
        // In both branches the negative button just finishes the splash page.
        overErrorDialog.setNegativeCl(new XulOverAllDialog.onNegativeClickListener() {
            @Override
            public void onNegativeClick() {
                finish();
            }
        });
    }
}
