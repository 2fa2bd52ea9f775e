/*
 * Runs the splash error page, which shows network state or the splash error text and offers
 * settings, about and retry actions. On each resume it combines NetTools connectivity with
 * SplashBehavior's static errorCode to set the text of item_content. Retry reopens the splash page
 * and finishes this one. showErrorDialog filters out "-1" and very short messages and keeps at
 * most one dialog open at a time.
 */
package com.dalnorix.senwei.app.behavior;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.dalnorix.senwei.app.App;
import com.dalnorix.senwei.app.UiManager;
import com.dalnorix.senwei.app.config.AppVersion;
import com.dalnorix.senwei.app.exception.ApplicationException;
import com.dalnorix.senwei.app.utils.AppStringHelper;
import com.dalnorix.senwei.app.utils.DeviceInfo;
import com.dalnorix.senwei.app.utils.GeneralUtils;
import com.dalnorix.senwei.app.utils.NetTools;
import com.dalnorix.senwei.app.widget.XulCommonDialog;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulView;
import com.dalnorix.xulapp.XulPresenter;
import com.dalnorix.xulapp.behavior.XulBehaviorManager;
import com.dalnorix.xulapp.behavior.XulUiBehavior;
import com.dalnorix.xulapp.utils.XulLog;

public class SplashErrBehavior extends BaseBehavior {
    public static final String NAME = "SplashErrBehavior";
    public static final String PAGE_ID = "page_splash_err";
    /**
     * Captured once from the presenter; it is used for starting activities and for getting the
     * Wi-Fi system service.
     */
    private Context context;

    public SplashErrBehavior(XulPresenter presenter) {
        super(presenter);
        context = _presenter.xulGetContext();
    }

    public static void register() {
        XulBehaviorManager.registerBehavior(NAME, new XulBehaviorManager.IBehaviorFactory() {
            @Override
            public XulUiBehavior createBehavior(XulPresenter presenter) {
                return new SplashErrBehavior(presenter);
            }

            @Override
            public Class getBehaviorClass() {
                return SplashErrBehavior.class;
            }
        });
    }

    @Override
    public void xulOnRenderIsReady() {
        // Calling appOnStartUp directly at render-ready fills the about data at once when the
        // current page is page_about.
        appOnStartUp(false);
    }

    @Override
    public boolean xulOnBackPressed() {
        XulLog.d(TAG, "SplashErr backPressed");
        // When the app is the home launcher, back is swallowed so the page stays; otherwise the
        // page finishes. True is returned either way.
        if (GeneralUtils.isHomeApp(App.getAppInstance())) {
            XulLog.d(TAG, "app is Launcher,skip backPressed");
        } else {
            finish();
        }
        return true;
    }

    @Override
    public void xulOnResume() {
        super.xulOnResume();
        // Runs after super on every resume, so the text updates after the user returns from system
        // settings.
        getNetInfo();
    }


    @Override
    protected void appOnStartUp(boolean status) {
        String curPageId = xulGetCurPageId();
        // Only page_about has the about_info binding this fills.
        if ("page_about".equals(curPageId)) {
            freshAboutInfo();
        }
    }

    private void freshAboutInfo() {
        XulDataNode node = XulDataNode.obtainDataNode("about_info");
        XulDataNode itemNode = XulDataNode.obtainDataNode("item");
        // Builds about_info > item with five fields and rebinds "about_info" so the page redraws
        // with them.
        itemNode.appendChild("production_number", getString(AppStringHelper.ID_BEHAVIOR_SETTING_APP_NAME));
        itemNode.appendChild("os", "Android " + Build.VERSION.RELEASE);
        itemNode.appendChild("version_name", AppVersion.getVersionNumber());
        itemNode.appendChild("mac", DeviceInfo.getMac());
        itemNode.appendChild("series_number", DeviceInfo.getDeviceId());
        node.appendChild(itemNode);
        refreshBinding("about_info", node);
        XulLog.i(TAG, "finish_freshAboutInfo");
    }

    @Override
    public void xulDoAction(XulView source, String action, String type,
                            String command, Object userdata) {
        boolean status = NetTools.isConnected();
        XulLog.d(TAG, " DoAction" + " connected:" + status);
        XulLog.d(TAG, " DoAction:" + " action=%s, type==%s, command=%s, userdata=%s", action, type, command, userdata);
        // Dispatches on command only; other commands do nothing, and the connectivity status is
        // only logged.
        if ("onSettingButtonClick".equals(command)) {
            context.startActivity(new Intent(Settings.ACTION_SETTINGS));
        } else if ("onAboutButtonClick".equals(command)) {
            UiManager.openUiPage("page_about");
        } else if ("onRetryButtonClick".equals(command)) {
            // The splash page is opened before this one finishes.
            UiManager.openUiPage("page_splash");
            finish();
        }
    }

    private void getNetInfo() {
        XulView item = _xulRenderContext.findItemById("item_content");
        if (item != null) {
            boolean isConnected = NetTools.isConnected();
            if (isConnected) {
                // Connected with code "E12" shows that error's text; connected with "" or "-1"
                // shows the connected notice; disconnected shows the disconnected notice whatever
                // the code.
                if (!TextUtils.isEmpty(SplashBehavior.errorCode) && !"-1".equals(SplashBehavior.errorCode)) {
                    item.setAttr("text", ApplicationException.getErrorInfo(SplashBehavior.errorCode));
                }else {
                    item.setAttr("text", getString(AppStringHelper.ID_BEHAVIOR_NOTICE_NETWORK_CONNECTED));
                }
               } else {
                item.setAttr("text", getString(AppStringHelper.ID_BEHAVIOR_NOTICE_NETWORK_DISCONNECTED));
            }
            // Forces a redraw after the text attribute changes.
            item.resetRender();
        }
    }

    private void getWifiInfo() {
        WifiManager mWifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = mWifi.getConnectionInfo();
        XulView wifi = _xulRenderContext.findItemById("item_wifi");
        if (wifi != null) {
            boolean isConnected = NetTools.isConnected();
            if (isConnected) {
                if (NetTools.isWifi(context)) {
                    String ssid = wifiInfo.getSSID();
                    // The SSID is reported wrapped in quotes, so "\"MyNet\"" becomes MyNet.
                    ssid = ssid.replaceAll("\"", "");
                    wifi.setAttr("text", ssid);
                } else {
                    wifi.setAttr("text", getString(AppStringHelper.ID_BEHAVIOR_SETTING_NET_CABLE_CONNECTED));
                }
            } else {
                wifi.setAttr("text", getString(AppStringHelper.ID_BEHAVIOR_SETTING_NET_CABLE_DISCONNECTED));
            }
            wifi.resetRender();
        }
    }

    @Override
    public void showErrorDialog(final String errorCode) {
        // "-1" never produces a dialog.
        if ("-1".equals(errorCode)) {
            return;
        }else {
            // Dismisses any earlier dialog so at most one is showing.
            if (errorDialog != null) {
                errorDialog.dismiss();
                errorDialog = null;
            }
            String errorInfo = ApplicationException.getErrorInfo(errorCode);
            // Text shorter than four characters, such as "abc", shows no dialog; null info still
            // passes this check.
            if (errorInfo != null && errorInfo.length() < 4) {// 信息短于4个字符时不弹框
                return;
            }
            errorDialog = new XulCommonDialog(_presenter.xulGetContext(),
                    getString(AppStringHelper.ID_BEHAVIOR_BACK_KEY_NOTICE),
                    errorInfo, true, false) {
                @Override
                protected void onPositiveButtonClick() {
                    // Both the positive button and cancel clear the field, so the next error
                    // builds a fresh dialog.
                    errorDialog.dismiss();
                    errorDialog = null;
                }
            };
            errorDialog.setEmoji(ApplicationException.getErrorEmoji(errorCode));
            errorDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    errorDialog.dismiss();
                    errorDialog = null;
                }
            });
            errorDialog.setErrorCode(errorCode);
            errorDialog.show();
        }
    }


}
