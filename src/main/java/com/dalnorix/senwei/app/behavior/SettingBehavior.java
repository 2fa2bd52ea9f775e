/*
 * Drives the settings menu and its about page. When rendering is ready on page_about, it builds an
 * about_info data node with the app name, OS release, version, MAC and device ID and binds it to
 * the page. xulDoAction handles only the doUiAction command and branches on the userdata string: a
 * confirm dialog that clears the app cache, the system settings screen, several other UI pages, a
 * toast, or the live channel page with a category built from a persisted asset id. Errors passed
 * to showErrorDialog are only logged.
 */
package com.dalnorix.senwei.app.behavior;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.widget.Toast;

import com.dalnorix.senwei.app.App;
import com.dalnorix.senwei.app.UiManager;
import com.dalnorix.senwei.app.config.AppVersion;
import com.dalnorix.senwei.app.exception.ApplicationException;
import com.dalnorix.senwei.app.provider.DataModelUtils;
import com.dalnorix.senwei.app.provider.ProviderCacheManager;
import com.dalnorix.senwei.app.utils.AppStringHelper;
import com.dalnorix.senwei.app.utils.DeviceInfo;
import com.dalnorix.senwei.app.utils.NetTools;
import com.dalnorix.senwei.app.widget.CustomToast;
import com.dalnorix.senwei.app.widget.XulCommonDialog;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulView;
import com.dalnorix.xulapp.XulPresenter;
import com.dalnorix.xulapp.behavior.XulBehaviorManager;
import com.dalnorix.xulapp.behavior.XulUiBehavior;
import com.dalnorix.xulapp.utils.XulLog;

public class SettingBehavior extends BaseBehavior {
    public static final String NAME = "SettingBehavior";
    /**
     * Java runs field initializers after the superclass constructor returns, so this reads
     * _presenter as left by super(presenter).
     */
    private Context context = _presenter.xulGetContext();
    /**
     * True until the first confirmed cache clear; after that, later confirmations on this instance
     * show the toast without clearing again.
     */
    private boolean clearCache = true;
    public SettingBehavior(XulPresenter presenter) {
        super(presenter);
    }

    public static void register() {
        XulBehaviorManager.registerBehavior(NAME, new XulBehaviorManager.IBehaviorFactory() {
            @Override
            public XulUiBehavior createBehavior(XulPresenter presenter) {
                return new SettingBehavior(presenter);
            }

            @Override
            public Class getBehaviorClass() {
                return SettingBehavior.class;
            }
        });
    }


    @Override
    public void xulOnResume() {
        super.xulOnResume();
    }

    @Override
    public void xulOnRenderIsReady() {
        super.xulOnRenderIsReady();
        // Calls the startup hook directly with success, so the about data is rebuilt every time
        // rendering becomes ready.
        appOnStartUp(true);

    }

    @Override
    protected void appOnStartUp(boolean is_success) {
        if ("page_about".equals(xulGetCurPageId())){
            freshAboutInfo();
        }
    }

    private void freshAboutInfo() {
        // Builds about_info holding one item node with five named children, bound to the page
        // under the same name.
        XulDataNode aboutDataNode = XulDataNode.obtainDataNode("about_info");
        XulDataNode itemDataNode = XulDataNode.obtainDataNode("item");
        itemDataNode.appendChild("production_number", getString(AppStringHelper.ID_BEHAVIOR_SETTING_APP_NAME));
        itemDataNode.appendChild("os", "Android " + Build.VERSION.RELEASE);
        itemDataNode.appendChild("version_name", AppVersion.getVersionNumber());
        itemDataNode.appendChild("mac", DeviceInfo.getMac());
        itemDataNode.appendChild("series_number", DeviceInfo.getDeviceId());
        aboutDataNode.appendChild(itemDataNode);
        refreshBinding("about_info", aboutDataNode);
        XulLog.i(TAG,"finish_freshAboutInfo");
    }

    @Override
    public void xulDoAction(XulView source, String action, String type, String command, Object userdata) {
        XulLog.d(TAG, " DoAction: action=%s, type==%s, command=%s, userdata=%s", action, type, command, userdata);
        if ("doUiAction".equals(command)) {
            // userdata is compared with String.equals, so a non-string userdata matches no branch
            // and nothing happens.
            if ("clearCache".equals(userdata)) {
                XulCommonDialog xulCommonDialog=new XulCommonDialog(context,getString(AppStringHelper.ID_BEHAVIOR_SETTING_OPTIMIZATION_CONFIRM)){
                    @Override
                    protected void onPositiveButtonClick() {
                        // The toast and dismiss below run on every confirmation, whether or not
                        // this one cleared the cache.
                        if (clearCache) {
                            clearCache = false;
                            clearCache();
                        }
                        CustomToast.showToast(context, getString(AppStringHelper.ID_BEHAVIOR_SETTING_OPTIMIZATION_FINISHED), "", 320);
                        dismiss();
                    }
                };
                xulCommonDialog.setPositiveButtonText(getString(AppStringHelper.ID_ACTION_CONFIRM));
                xulCommonDialog.show();
            } else if ("setNet".equals(userdata)) {
                // ACTION_SETTINGS opens the top-level system settings screen, started from the
                // presenter's context.
                Intent wifiSettingsIntent = new Intent(android.provider.Settings.ACTION_SETTINGS);

                context.startActivity(wifiSettingsIntent);
            } else if ("openAbout".equals(userdata)) {
                UiManager.openUiPage("page_about");
            } else if ("changeSkin".equals(userdata)) {
                UiManager.openUiPage("page_skin");
            } else if ("netOptimize".equals(userdata)) {
                UiManager.openUiPage("network_optimization");
            } else if ("changeName".equals(userdata)) {
                UiManager.openUiPage("device_name");
            } else if ("UpGrade".equals(userdata)) {
                UiManager.openUiPage("page_new_upgrade");
            } else if ("ideaFeedback".equals(userdata)) {
                UiManager.openUiPage("page_feedback");
            } else if ("setDisplay".equals(userdata)) {
                Toast.makeText(App.getAppContext(), "画面显示正在开发中", Toast.LENGTH_SHORT).show();
            } else if ("manageChannel".equals(userdata)) {
                //跳到频道设置界面
                String assetId = ProviderCacheManager.loadPersistentString("terminal_default_channel_asset_id");
                // Combines the persisted default channel asset id with "1000" and the LIVE
                // category type, then passes the result to the channel page as categoryId in
                // ext_info.
                String categoryId = DataModelUtils.buildCategoryId(assetId, "1000", DataModelUtils.CategoryId.LIVE);
                XulDataNode ext_info = XulDataNode.obtainDataNode("ext_info");
                ext_info.appendChild("categoryId",categoryId);
                UiManager.openUiPage("live_channel_page", ext_info);
            }
        }
    }

    private void clearCache() {
        App.clearAppCache();
    }

    /**
     * Writes the network state into item_wifi: on Wi-Fi the SSID with its quotes removed
     * ("\"HomeNet\"" becomes HomeNet), otherwise the cable connected or disconnected string. Does
     * nothing if the view is absent.
     */
    private void getWifiInfo() {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        XulView wifiText = this._xulRenderContext.findItemById("item_wifi");
        if (wifiText != null) {
            if (NetTools.isConnected()) {
                if (NetTools.isWifi(context)) {
                    wifiText.setAttr("text", wifiInfo.getSSID().replaceAll("\"", ""));
                } else {
                    wifiText.setAttr("text", getString(AppStringHelper.ID_BEHAVIOR_SETTING_NET_CABLE_CONNECTED));
                }
            } else {
                wifiText.setAttr("text", getString(AppStringHelper.ID_BEHAVIOR_SETTING_NET_CABLE_DISCONNECTED));
            }
            wifiText.resetRender();
        }
    }

    @Override
    public void showErrorDialog(String errCode) {
        if (errCode != null) {
            XulLog.d(TAG, "showErrorDialog:" + ApplicationException.getErrorInfo(errCode));
        }
    }


}
