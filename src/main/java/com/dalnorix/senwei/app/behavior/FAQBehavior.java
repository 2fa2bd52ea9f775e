/*
 * Runs an FAQ screen. The screen's content comes from the data service, and the D-pad scrolls it.
 * register ties NAME to a factory so the behavior manager can build an instance per presenter. At
 * startup the FAQ query result is bound to "faq". Up and down key presses move the "faq_slider"
 * view by a fixed step.
 */
package com.dalnorix.senwei.app.behavior;

import android.view.KeyEvent;

import com.dalnorix.senwei.app.provider.TestProvider;
import com.dalnorix.xul.Wrapper.XulSliderAreaWrapper;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulView;
import com.dalnorix.xulapp.XulPresenter;
import com.dalnorix.xulapp.behavior.XulBehaviorManager;
import com.dalnorix.xulapp.behavior.XulUiBehavior;
import com.dalnorix.xulapp.model.XulDataCallback;
import com.dalnorix.xulapp.model.XulDataService;
import com.dalnorix.xulapp.utils.XulLog;

public class FAQBehavior extends BaseBehavior {
    public static final String NAME = "FAQBehavior";
    /**
     * Scroll step per up or down press; for example, from position 250 an up press scrolls to 150
     * and a down press to 350.
     */
    private static final int scrollLength = 100;

    public FAQBehavior(XulPresenter xulPresenter) {
        super(xulPresenter);
    }

    /**
     * 注册Behavior
     */
    public static void register() {
        // Each createBehavior call returns a new FAQBehavior for the given presenter.
        XulBehaviorManager.registerBehavior(NAME, new XulBehaviorManager.IBehaviorFactory() {
            @Override
            public XulUiBehavior createBehavior(XulPresenter xulPresenter) {
                return new FAQBehavior(xulPresenter);
            }

            @Override
            public Class getBehaviorClass() {
                return FAQBehavior.class;
            }
        });
    }

    @Override
    protected void appOnStartUp(boolean isCompatibleVersion) {
        XulDataService dataService = xulGetDataService();
        dataService.query(TestProvider.DP_FAQ).where(TestProvider.DK_ACTION).
                is(TestProvider.DKV_ACT_GET_FAQ).exec(new XulDataCallback() {
            @Override
            public void onResult(XulDataService.Clause clauses, int clauseIndex, XulDataNode result) {
                // An empty result leaves the current binding as it is, so only non-empty data
                // refreshes "faq".
                if (result.size() > 0) {
                    refreshBinding("faq", result);
                }
            }

            @Override
            public void onError(XulDataService.Clause clause, int clauseIndex) { //数据获取失败，打印log
                // A failure is only logged, and the existing binding stays unchanged.
                XulLog.d(TAG, "refreshBinding---->faq" + "   failed");
            }
        });
    }

    @Override
    public boolean xulOnDispatchKeyEvent(KeyEvent kEvent) {
        XulView faqView = _xulRenderContext.findItemById("faq_slider");
        XulSliderAreaWrapper slider = XulSliderAreaWrapper.fromXulView(faqView);
        // Only key-down acts, so one press and release scrolls once, not twice.
        if (kEvent.getAction() == KeyEvent.ACTION_DOWN) {
            switch (kEvent.getKeyCode()) {
                case KeyEvent.KEYCODE_DPAD_UP:
                    slider.scrollTo(slider.getScrollPos() - scrollLength);
                    break;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    slider.scrollTo(slider.getScrollPos() + scrollLength);
                    break;
            }
        }
        // Scrolling does not consume the key; every event still reaches the base handler, and its
        // result is returned.
        return super.xulOnDispatchKeyEvent(kEvent);
    }
}
