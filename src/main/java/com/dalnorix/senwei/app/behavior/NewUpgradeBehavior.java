/*
 * Upgrade screen behavior that registers itself with the message center in its constructor so its
 * subscriber methods get messages. appOnStartUp looks up three views, and the "start_check"
 * command runs an UpgradeHelper check. A SEND_UPGRADE_MESSAGE hides the upgrade view and shows the
 * finished view, which needs init to have run first. Separately, the key handler watches for the
 * digits 1, 3, 5, 7 pressed in order within set time gaps, then sends a broadcast intent.
 */
package com.dalnorix.senwei.app.behavior;

import android.content.Intent;
import android.view.KeyEvent;

import com.dalnorix.senwei.app.App;
import com.dalnorix.senwei.app.CommonMessage;
import com.dalnorix.senwei.app.helper.UpgradeHelper;
import com.dalnorix.xul.XulView;
import com.dalnorix.xulapp.XulPresenter;
import com.dalnorix.xulapp.behavior.XulBehaviorManager;
import com.dalnorix.xulapp.behavior.XulUiBehavior;
import com.dalnorix.xulapp.message.XulMessageCenter;
import com.dalnorix.xulapp.message.XulSubscriber;
import com.dalnorix.xulapp.utils.XulLog;

import java.util.Calendar;

public class NewUpgradeBehavior extends BaseBehavior {
    public static final String NAME = "new_upgrade_behavior";

    public XulView item_version;
    public XulView item_upgrade;
    public XulView item_finish_upgrade;

    /**
     * Time of the latest press of each digit key. The counters hold how many times 3 and 5 were
     * pressed since the last 1.
     */
    public Long oneTime, threeTime, fiveTime, sevenTime;
    public int isClickThree = 0;
    public int isClickFive = 0;

    public NewUpgradeBehavior(XulPresenter xulPresenter) {
        super(xulPresenter);
        // Registering here, before startup, is what routes SEND_UPGRADE_MESSAGE to newVersion.
        XulMessageCenter.getDefault().register(this);
    }

    public static void register() {
        XulBehaviorManager.registerBehavior(NAME, new XulBehaviorManager.IBehaviorFactory() {
            @Override
            public XulUiBehavior createBehavior(XulPresenter xulPresenter) {
                return new NewUpgradeBehavior(xulPresenter);
            }

            @Override
            public Class getBehaviorClass() {
                return NewUpgradeBehavior.class;
            }
        });
    }

    @Override
    protected void appOnStartUp(boolean success) {
        init();
    }

    public void init() {
        // The views are stored for newVersion; if a message arrives before this runs, item_upgrade
        // is still null.
        item_version = _xulRenderContext.findItemById("item_version");
        item_upgrade = _xulRenderContext.findItemById("item_upgrade");
        item_finish_upgrade = _xulRenderContext.findItemById("item_finish_upgrade");
    }

    @Override
    public void xulDoAction(XulView view, String action, String type, String command, Object userdata) {
        if ("start_check".equals(command)) {
            checkUpgrade();
        }
        super.xulDoAction(view, action, type, command, userdata);
    }

    private void checkUpgrade() {
        UpgradeHelper upgradeHelper = new UpgradeHelper(this, _presenter.xulGetContext());
        upgradeHelper.startCheck();
    }

    @XulSubscriber(tag = CommonMessage.SEND_UPGRADE_MESSAGE)
    public void newVersion(Object obj) {
        XulLog.d(TAG, "newVersion start");
        item_upgrade.setStyle("display", "none");
        item_upgrade.resetRender();
        item_finish_upgrade.setStyle("display", "block");
        item_finish_upgrade.resetRender();
    }

    @Override
    public boolean xulOnDispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();

        int keyAction = event.getAction();
        // Pressing 1 starts a new sequence. It clears both counters but leaves the old 3, 5 and 7
        // timestamps.
        if (keyAction == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_1) { //KEYCODE_1  KEYCODE_3  KEYCODE_5  KEYCODE_7

            oneTime = System.currentTimeMillis();
            isClickThree = 0;
            isClickFive = 0;
        }
        if (keyAction == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_3) {
            threeTime = System.currentTimeMillis();
            isClickThree++;
        }
        if (keyAction == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_5) {
            fiveTime = System.currentTimeMillis();
            isClickFive++;
        }
        if (keyAction == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_7) {
            sevenTime = System.currentTimeMillis();
            // Fires only with exactly one 3 and one 5 since the last 1, each gap at most 1500 ms
            // and the last under 1500 ms. Example: 1 at 0 ms, 3 at 1000, 5 at 2200, 7 at 3000
            // fires. Pressing 3 twice makes isClickThree 2 and blocks it until 1 is pressed again.
            if (oneTime != null && threeTime != null && fiveTime != null
                    && threeTime - oneTime <= 1500 && fiveTime - threeTime <= 1500 && sevenTime - fiveTime < 1500 && isClickThree == 1 && isClickFive == 1) {
                try {
                    Intent intent = new Intent();
                    // The extra carries a text plus the current second of the minute; exceptions
                    // from sending are swallowed.
                    intent.putExtra("data", "this is data from broadcast " + Calendar.getInstance().get(Calendar.SECOND));
                    intent.setAction("com.jiuzhou.upgradeservice.upgradebroadcast");
                    App.getAppContext().sendBroadcast(intent);

                } catch (Exception e) {
                }
            }
        }
        // Every key, including the sequence digits, is still passed to BaseBehavior, so normal
        // handling is not blocked.
        return super.xulOnDispatchKeyEvent(event);
    }
}
