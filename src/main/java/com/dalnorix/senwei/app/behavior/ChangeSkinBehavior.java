/*
 * Lets the user pick an app skin from a list of background images. On start-up it queries the
 * background provider for topic backgrounds and binds them to "skin". Once binding completes it
 * marks the item whose urldata equals the saved path. The changeBg command previews an item's
 * image on the skin area. The changeSKIN command saves the chosen path in shared preferences,
 * marks the focused item as current and repaints the set-skin area. Every action first copies the
 * acting view's urldata into skinUrl, which both commands then use.
 */
package com.dalnorix.senwei.app.behavior;

import android.content.Context;
import android.content.SharedPreferences;

import com.dalnorix.senwei.app.App;
import com.dalnorix.senwei.app.provider.TestProvider;
import com.dalnorix.senwei.app.utils.AppStringHelper;
import com.dalnorix.senwei.app.widget.CustomToast;
import com.dalnorix.xul.Utils.XulArrayList;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulView;
import com.dalnorix.xul.XulWorker;
import com.dalnorix.xulapp.XulPresenter;
import com.dalnorix.xulapp.behavior.XulBehaviorManager;
import com.dalnorix.xulapp.behavior.XulUiBehavior;
import com.dalnorix.xulapp.model.XulDataCallback;
import com.dalnorix.xulapp.model.XulDataService;
import com.dalnorix.xulapp.utils.XulLog;

public class ChangeSkinBehavior extends BaseBehavior {
    public static final String NAME = "ChangeSkinBehavior";
    protected final String TAG = "ChangeSkinBehavior";

    XulArrayList<XulView> skins = null;
    /**
     * Set on each action from the sending view's urldata; starts empty.
     */
    String skinUrl = "";

    public ChangeSkinBehavior(XulPresenter xulPresenter) {
        super(xulPresenter);
    }

    public static void register() {
        XulBehaviorManager.registerBehavior(NAME, new XulBehaviorManager.IBehaviorFactory() {
            @Override
            public XulUiBehavior createBehavior(XulPresenter xulPresenter) {
                return new ChangeSkinBehavior(xulPresenter);
            }

            @Override
            public Class getBehaviorClass() {
                return ChangeSkinBehavior.class;
            }
        });
    }

    @Override
    protected void appOnStartUp(boolean openSuccess) {
        XulDataService xds = xulGetDataService();
        xds.query(TestProvider.DP_BACKGROUND)
                .where(TestProvider.DK_TYPE).is(TestProvider.DKV_TYPE_BACKGROUND_TOPIC)
                .exec(new XulDataCallback() {
                    @Override
                    public void onResult(XulDataService.Clause clause, int flag, final XulDataNode data) {
                        refreshBinding("skin", data);
                    }

                    @Override
                    public void onError(XulDataService.Clause clause, int errType) {
                        super.onError(clause, errType);
                    }
                });

    }

    @Override
    public void xulDoAction(XulView view, String action, String type, String command, Object userdata) {
        XulLog.d(TAG, " DoAction: action=%s, type==%s, command=%s, userdata=%s", action, type, command, userdata);
        skinUrl = view.getAttr("urldata").getValue().toString();
        if ("changeBg".equals(command)) {//显示
            changeItemBg();
        } else if ("changeSKIN".equals(command)) {//改肤
            changeSkin();
        } else if ("bindingComplete".equals(command)) {
            setCurrentSkin();
        }
    }

    private void setCurrentSkin() {
        skins = _xulRenderContext.findItemsByClass("skin_item");

        if (skins != null) {
            for (XulView x : skins) {
                // The saved path is read from preferences on each loop pass and defaults to an
                // empty string when nothing has been stored.
                if (getCurrentSkinPath().equals(x.getAttr("urldata").getValue())) {
                    x.addClass("current_skin");

                    x.resetRender();
                }
            }
        }

    }

    private void changeItemBg() {
        XulView areaSkin = _xulRenderContext.findItemById("area_skin");

        skins = _xulRenderContext.findItemsByClass("skin_item");

        // The preview only depends on the area existing; the skin list is fetched but only checked
        // for null.
        if (areaSkin != null && skins != null) {
            areaSkin.getStyle("background-image").setValue(skinUrl);
            areaSkin.resetRender();
        }
    }

    private void changeSkin() {
        XulView view = _xulRenderContext.findItemById("area_set_skin");

        skins = _xulRenderContext.findItemsByClass("skin_item");

        // Choosing the skin that is already saved changes nothing and only logs.
        if (skins != null && !getCurrentSkinPath().equals(skinUrl)) {
            for (XulView x : skins) {
                x.removeClass("current_skin");
                // The current_skin class is removed from every item and given back only to the
                // focused one.
                if (x.isFocused()) {
                    x.addClass("current_skin");
                }
                x.resetRender();
            }

            //先清存储，再保存新的皮肤路径
            clearImagePath();
            storeImagePath(skinUrl);

            //清除背景图缓存，再设置新背景
            XulWorker.removeDrawableCachePermanently("file:///.app/skins/background");
            view.setStyle("background-image", skinUrl);
            CustomToast.showToast(App.getAppContext(), getString(AppStringHelper.ID_SETTING_CHANGE_SKIN_SUCCESS), "", 280);
            view.resetRender();

        }

        XulLog.d(TAG, "changeSkin to ----->" + skinUrl);
    }

    private void storeImagePath(String fileName) {
        // All three helpers use the private preferences file bkgImgPath and its single key
        // skinpath; commit writes the change synchronously.
        SharedPreferences settings = App.getAppContext().getSharedPreferences("bkgImgPath", Context.MODE_PRIVATE);
        SharedPreferences.Editor e = settings.edit();

        e.putString("skinpath", fileName);
        e.commit();
    }

    private void clearImagePath() {
        SharedPreferences settings = App.getAppContext().getSharedPreferences("bkgImgPath", Context.MODE_PRIVATE);
        SharedPreferences.Editor e = settings.edit();
        e.clear();
        e.commit();
    }

    private String getCurrentSkinPath() {
        SharedPreferences settings = App.getAppContext().getSharedPreferences("bkgImgPath", Context.MODE_PRIVATE);
        return settings.getString("skinpath", "");
    }

}
