/*
 * Shows the welcome page for one second after it renders, then opens the splash page and destroys
 * its own presenter. The delay is posted on a Handler created with the behavior, so it runs on
 * that thread's looper.
 */
package com.dalnorix.senwei.app.behavior;

import android.os.Handler;

import com.dalnorix.senwei.app.UiManager;
import com.dalnorix.xulapp.XulPresenter;
import com.dalnorix.xulapp.behavior.XulBehaviorManager;
import com.dalnorix.xulapp.behavior.XulUiBehavior;
import com.dalnorix.xulapp.utils.XulLog;

public class WelcomeBehavior extends BaseBehavior {
	public static final String NAME = "WelcomeBehavior";
	private final String TAG = "WelcomeBehavior";

	/**
	 * Delay in milliseconds between render-ready and the switch to the splash page.
	 */
	private static final long welcomeShowTime = 1000;
	private Handler handler = new Handler();

	public WelcomeBehavior(XulPresenter xulActivity) {
		super(xulActivity);
	}

	public static void register() {
		XulBehaviorManager.registerBehavior(NAME, new XulBehaviorManager.IBehaviorFactory() {
			@Override
			public XulUiBehavior createBehavior(XulPresenter activity) {
				WelcomeBehavior welcomeBehavior = new WelcomeBehavior(activity);
				return welcomeBehavior;
			}

			@Override
			public Class getBehaviorClass() {
				return WelcomeBehavior.class;
			}
		});
	}

	@Override
	protected void appOnStartUp(boolean resuming) {
		XulLog.d(TAG, "appOnStartUp");
	}

	@Override
	public void xulOnRenderIsReady() {
		// Each render-ready call schedules its own switch.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				UiManager.openUiPage("page_splash");
				XulLog.d(TAG, "welcome page over");
				// The splash page is requested before this presenter is destroyed.
				_presenter.xulDestroy();
			}
		}, welcomeShowTime);
	}
}
