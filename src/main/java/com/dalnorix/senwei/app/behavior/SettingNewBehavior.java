/*
 * Runs a settings page that switches between an about pane and a player settings pane and scrolls
 * a declaration area with the remote. When rendering is ready it finds the three views, wraps the
 * declaration view for scrolling, fills matching label and value arrays, and binds the non-empty
 * pairs as about_info items before calling the superclass. Commands choose the visible pane or
 * recolor the source view depending on where focus sits. While the declaration has focus, each
 * down or up key press moves it by a fixed 30-unit step.
 */
package com.dalnorix.senwei.app.behavior;

import android.os.Build;
import android.view.KeyEvent;

import com.dalnorix.senwei.app.config.AppVersion;
import com.dalnorix.senwei.app.utils.AppStringHelper;
import com.dalnorix.senwei.app.utils.DeviceInfo;
import com.dalnorix.senwei.app.utils.NetTools;
import com.dalnorix.xul.Wrapper.XulSliderAreaWrapper;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulView;
import com.dalnorix.xulapp.XulPresenter;
import com.dalnorix.xulapp.behavior.XulBehaviorManager;
import com.dalnorix.xulapp.behavior.XulUiBehavior;
import com.dalnorix.xulapp.utils.XulLog;

public class SettingNewBehavior extends BaseBehavior {
    public static final String NAME = "SettingNewBehavior";
    private XulSliderAreaWrapper xsaw;
    private XulView areaAbout;
    private XulView areaPlayerSetting;
    private XulView declarationView;
    /**
     * Created once per instance; each buildAboutInfo call adds more item children to it instead of
     * replacing them.
     */
    XulDataNode aboutInfo = XulDataNode.obtainDataNode("about_info");
    /**
     * Parallel with value: keys[i] is the label shown beside value[i], with seven rows in a fixed
     * order.
     */
    private String[] keys = new String[7];
    private String[] value = new String[7];

    @Override
    public void xulOnRenderIsReady() {
        areaAbout = xulGetRenderContext().findItemById("area_about");
        areaPlayerSetting = xulGetRenderContext().findItemById("player_setting");
        declarationView = xulGetRenderContext().findItemById("declaration");
        // scroll depends on this wrapper, so the declaration view must exist when rendering
        // becomes ready.
        xsaw = XulSliderAreaWrapper.fromXulView(declarationView);
        initKeysAndValue();
        buildAboutInfo();
        refreshBinding("about_info", aboutInfo);
        super.xulOnRenderIsReady();
    }

    @Override
    protected void appOnStartUp(boolean is_success) {
    }

    public SettingNewBehavior(XulPresenter presenter) {
        super(presenter);
    }

    public static void register() {
        XulBehaviorManager.registerBehavior(NAME, new XulBehaviorManager.IBehaviorFactory() {
            @Override
            public XulUiBehavior createBehavior(XulPresenter presenter) {
                return new SettingNewBehavior(presenter);
            }

            @Override
            public Class getBehaviorClass() {
                return SettingNewBehavior.class;
            }
        });
    }

    @Override
    public void xulDoAction(XulView source, String action, String type, String command, Object userdata) {
        if ("open_about_page".equals(command)) {
            showAboutArea();
        }

        if ("open_player_setting".equals(command)) {
            showPlayerSetting();
        }
        if ("setViewChecked".equals(command)) {
            // Reads the id of the focused view's parent; String.valueOf turns a null id into
            // "null", which takes the first branch.
            String s1 = String.valueOf(_xulRenderContext.getLayout().getFocus().getParent().getId());
            if (!("category_list").equals(s1)) {
                source.setStyle("font-color", "FF086EE6");
                source.resetRender();
            } else {
                source.setStyle("font-color", "4CEFEFEF");
                source.resetRender();
            }

        }
        // Every command still goes to the superclass after the local handling above.
        super.xulDoAction(source, action, type, command, userdata);
    }

    @Override
    public boolean xulOnDispatchKeyEvent(KeyEvent event) {
        // Only key-down events while the declaration has focus cause scrolling, and the event is
        // always passed on to the superclass rather than consumed here.
        if (this.declarationView.hasFocus()) {
            switch (event.getAction()) {
                case KeyEvent.ACTION_DOWN:
                    if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN) {
                        scroll(true);
                    } else if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP) {
                        scroll(false);
                    }
                    break;
            }
        }
        return super.xulOnDispatchKeyEvent(event);
    }

    /**
     * Moves the wrapper by 30 from its current position: at 90, down scrolls to 120 and up to 60.
     * The positions before and after are logged.
     */
    private void scroll(boolean down) {
        if (declarationView != null) {
            int dur = 30;
            int sp = xsaw.getScrollPos();
            XulLog.d(TAG, "before scroll:" + sp);
            if (down) {
                xsaw.scrollTo(sp + dur, false);
            } else {
                xsaw.scrollTo(sp - dur, false);
            }
            sp = xsaw.getScrollPos();
            XulLog.d(TAG, "after scroll:" + sp);
        }
    }

    private XulDataNode buildAboutInfo() {
        for (int i = 0; i < keys.length; i++) {
            // Rows with a null or empty value are skipped, so if no local IP address is returned,
            // the IP row is left out.
            if (value[i] != null && !value[i].equals("")) {
                XulDataNode infodData = aboutInfo.appendChild("item");
                infodData.appendChild("key", keys[i]);
                infodData.appendChild("value", value[i]);
            }
        }
        return aboutInfo;
    }

    private void initKeysAndValue() {
        keys[0] = getString(AppStringHelper.ID_ABOUT_CURRENT_VER);
        keys[1] = getString(AppStringHelper.ID_ABOUT_SOFTWARE_VER);
        keys[2] = getString(AppStringHelper.ID_ABOUT_OPERATOR);
        keys[3] = getString(AppStringHelper.ID_ABOUT_MAC);
        keys[4] = getString(AppStringHelper.ID_ABOUT_IP);
        keys[5] = getString(AppStringHelper.ID_ABOUT_COMPANY);
        keys[6] = getString(AppStringHelper.ID_ABOUT_ADDRESS);
        // Adds a "V" prefix to the version number, so 1.2 is shown as V1.2.
        value[0] = "V" + AppVersion.getVersionNumber();
        value[1] = AppVersion.getVersion();
        value[2] = "Android " + Build.VERSION.RELEASE;
        value[3] = DeviceInfo.getMac();
        value[4] = NetTools.getLocalIpAddress();
        value[5] = getString(AppStringHelper.ID_ABOUT_COMPANY_VALUE);
        value[6] = getString(AppStringHelper.ID_ABOUT_ADDRESS_VALUE);
    }

    /**
     * Shows the about pane and hides the player settings pane; both views are re-rendered so the
     * display change takes effect.
     */
    private void showAboutArea() {
        areaAbout.setStyle("display", "block");
        areaPlayerSetting.setStyle("display", "none");
        areaAbout.resetRender();
        areaPlayerSetting.resetRender();
    }

    /**
     * Reverse of showAboutArea: the player settings pane becomes visible and the about pane is
     * hidden.
     */
    private void showPlayerSetting() {
        areaAbout.setStyle("display", "none");
        areaPlayerSetting.setStyle("display", "block");
        areaAbout.resetRender();
        areaPlayerSetting.resetRender();
    }
}
