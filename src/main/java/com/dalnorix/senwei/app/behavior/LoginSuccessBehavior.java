/*
 * Runs the page shown after login. It binds the cached user's name and head image, picks a common
 * or VIP component by user level, and counts down on one-second events before opening sw-main.
 * openMainPage does nothing while the render context is missing, destroyed or suspended. If the
 * countdown ends at such a time it sets jumpToMainPage, and xulOnResume opens the page later. The
 * start button tries to open the main page at once, and the VIP button opens the order center.
 */
package com.dalnorix.senwei.app.behavior;

import android.os.Handler;
import android.util.Log;

import com.dalnorix.senwei.app.App;
import com.dalnorix.senwei.app.CommonMessage;
import com.dalnorix.senwei.app.UiManager;
import com.dalnorix.senwei.app.provider.ProviderCacheManager;
import com.dalnorix.senwei.app.provider.UserInfoProvider;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulRenderContext;
import com.dalnorix.xul.XulView;
import com.dalnorix.xulapp.XulPresenter;
import com.dalnorix.xulapp.behavior.XulBehaviorManager;
import com.dalnorix.xulapp.behavior.XulUiBehavior;
import com.dalnorix.xulapp.message.XulSubscriber;

public class LoginSuccessBehavior extends BaseBehavior {

    public static final String NAME = "LoginSuccessBehavior";
    private final String TAG = "LoginSuccessBehavior";
    /**
     * Reset to 10 in xulOnRenderIsReady and decremented by handlerCountDown.
     */
    private int countDown = 11;
    private XulView countDownView;
    private XulView componentArea;
    private boolean jumpToMainPage = false;
    private Handler handler = new Handler();

    public LoginSuccessBehavior(XulPresenter xulActivity) {
        super(xulActivity);
    }

    public static void register() {
        XulBehaviorManager.registerBehavior(NAME, new XulBehaviorManager.IBehaviorFactory() {
            @Override
            public XulUiBehavior createBehavior(XulPresenter xulActivity) {
                return new LoginSuccessBehavior(xulActivity);
            }

            @Override
            public Class getBehaviorClass() {
                return LoginSuccessBehavior.class;
            }
        });
    }

    @Override
    protected void appOnStartUp(boolean result) {
        Log.d(TAG, "appOnStartUp: ");
        // Loaded from the persistent cache. The name is used as stored, while a missing portrait
        // or an empty image falls back to a bundled default head image.
        XulDataNode user = ProviderCacheManager.loadPersistentXulDataNode("user_info");
        String userName = user.getChildNodeValue("name");
        XulDataNode portrait = user.getChildNode("portrait");
        String headImg = "";
        if (portrait != null) {
            headImg = portrait.getChildNodeValue("image");
        }
        if (headImg == null || headImg.isEmpty()) {
            headImg = "file:///.assets/images/user_center_new/default_user_head.png";
        }

        XulDataNode userInfo = XulDataNode.obtainDataNode("userInfo");
        userInfo.appendChild("userHeadImg", headImg);
        userInfo.appendChild("userName", userName);
        xulGetRenderContext().refreshBinding("userInfo", userInfo);
    }

    @Override
    public void xulDoAction(XulView source, String action, String type, String command, Object userdata) {
        super.xulDoAction(source, action, type, command, userdata);

        if ("onStartButtonClick".equals(command)) {
            openMainPage();
        } else if ("onVIPButtonClick".equals(command)) {
            UiManager.openUiPage("page_order_center");
        } else if ("onComponentInstanced".equals(command)) {
            // countDownView is only assigned here, so handlerCountDown relies on this component
            // having been instanced.
            countDownView = _xulRenderContext.findItemById("label_count_down");
            XulView startButton = _xulRenderContext.findItemById("btn_start");
            _xulRenderContext.getLayout().requestFocus(startButton);
        }
    }

    @Override
    public boolean xulOnBackPressed() {
        // Always returns true, claiming the back key.
        return true;
    }

    @Override
    public void xulOnResume() {
        super.xulOnResume();
        if (jumpToMainPage) {
            openMainPage();
        }
    }

    private void openMainPage() {
        XulRenderContext xulRenderContext = xulGetRenderContext();
        if (xulRenderContext == null || xulRenderContext.isDestroyed() || xulRenderContext.isSuspended()) {
            return;
        }
        UiManager.openUiPage("sw-main");
        finish();
    }

    @Override
    public void xulOnRenderIsReady() {
        super.xulOnRenderIsReady();
        countDown = 10;
        componentArea = _xulRenderContext.findItemById("area_component");
        int userLevel = UserInfoProvider.getUserLevel();
        // A level of zero or below chooses the common component, and any higher level the VIP one.
        if (userLevel <= 0) {
            componentArea.setAttr("component", "component_common_login_success");
        } else {
            componentArea.setAttr("component", "component_vip_login_success");
        }
        componentArea.resetRender();
    }

    // Ticks the countdown; when it runs out, opens the main page now or on the next resume
    @XulSubscriber(tag = CommonMessage.EVENT_UPDATE_ONE_SECOND)
    public void handlerCountDown(Object object) {
        // Starting from 10, nine ticks show 9 down to 1, and the tenth tick, with countDown at 1,
        // opens the main page. Later ticks repeat this check, because countDown stays at 1.
        if (countDown <= 1) {
            XulRenderContext xulRenderContext = xulGetRenderContext();
            if (xulRenderContext == null || xulRenderContext.isDestroyed() || xulRenderContext.isSuspended()) {
                jumpToMainPage = true;
            } else {
                openMainPage();
            }
            return;
        }
        countDown--;
        // The label is the number followed by a localized seconds suffix, with the given fallback
        // when the lang key is absent.
        countDownView.setAttr("text", String.valueOf(countDown) + App.xulQueryLang("#lang/loginSuccess/second", "秒"));
        countDownView.resetRender();
    }

}
