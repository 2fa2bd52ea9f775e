/*
 * Handles the language selection page. A click command is turned into a locale code through
 * App.setCurrentLang. Then the login page opens with this behavior's params, turned into a data
 * node, and this presenter is destroyed.
 */
package com.dalnorix.senwei.app.behavior;

import com.dalnorix.senwei.app.App;
import com.dalnorix.senwei.app.UiManager;
import com.dalnorix.senwei.app.utils.GeneralUtils;
import com.dalnorix.xul.XulView;
import com.dalnorix.xulapp.XulPresenter;
import com.dalnorix.xulapp.behavior.XulBehaviorManager;
import com.dalnorix.xulapp.behavior.XulUiBehavior;
import com.dalnorix.xulapp.utils.XulLog;

public class LanguageSelectBehavior extends BaseBehavior {
    public static final String NAME = "LanguageSelectBehavior";
    private static final String TAG = LanguageSelectBehavior.class.getSimpleName();

    public LanguageSelectBehavior(XulPresenter presenter) {
        super(presenter);
    }

    /**
     * Registers a factory under NAME that builds a new instance for each presenter that asks for
     * this behavior.
     */
    public static void register() {
        XulBehaviorManager.registerBehavior(NAME, new XulBehaviorManager.IBehaviorFactory() {
            @Override
            public XulUiBehavior createBehavior(XulPresenter xulActivity) {
                return new LanguageSelectBehavior(xulActivity);
            }

            @Override
            public Class getBehaviorClass() {
                return LanguageSelectBehavior.class;
            }
        });
    }

    @Override
    public void xulDoAction(XulView sender, String action, String type, String data, Object extra) {
        XulLog.d(TAG, String.format("" +
                "DoAction: action=%s, type==%s, command=%s, userdata=%s", action, type, data, extra));
        super.xulDoAction(sender, action, type, data, extra);
        // data must not be null, since equals is called on it.
        if (data.equals("onZhCNClick")) {
            App.setCurrentLang("zh_CN");

        } else if (data.equals("onZhHKClick")) {
            // The onZhHKClick command selects the "zh_TW" code.
            App.setCurrentLang("zh_TW");

        } else if (data.equals("onEnUSClick")) {
            App.setCurrentLang("en_US");

        }
        // Runs for every command, matched or not, so an unknown command keeps the current language
        // and still goes to login.
        UiManager.openUiPage("page_login", GeneralUtils.bundleToXulDataNode(xulGetBehaviorParams()));
        // The presenter is destroyed after login opens, so this page does not stay behind it.
        _presenter.xulDestroy();
    }

    @Override
    protected void appOnStartUp(boolean isWuliApp) {

    }
}
