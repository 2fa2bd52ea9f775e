/*
 * Sets up a XUL page activity: it chooses the behavior class, layout file and start page, reports
 * each lifecycle step on the default message center, and builds Android views for external XUL
 * elements. An intent action is checked first; `dealExternalRequest` stores the matched page info
 * in `pageInfo`, and `xulCreatePage` later reads that field to override the start page, so the
 * behavior step must run before page creation for the override to apply. Without a recognized
 * action, the intent page id and the default behavior class decide, with the welcome page as the
 * fallback. Every lifecycle event carries a `PageEventInfo` snapshot of the current and intent
 * page ids.
 */
package com.dalnorix.senwei.app;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.FrameLayout;

import com.dalnorix.senwei.app.widget.XulExt_ExternalAndroidFrameLayout;
import com.dalnorix.senwei.app.widget.XulExt_ExternalEditBox;
import com.dalnorix.xul.IXulExternalView;
import com.dalnorix.xul.XulView;
import com.dalnorix.xulapp.XulBaseActivity;
import com.dalnorix.xulapp.XulPresenter;
import com.dalnorix.xulapp.message.XulMessageCenter;
import com.dalnorix.xulapp.utils.XulTime;

import java.lang.ref.WeakReference;

public class CommonActivity extends XulBaseActivity {
    public static final String PAGE_WELCOME = "page_welcome";
    public static final String BEHAVIOR_WELCOME = "WelcomeBehavior";

    /**
     * Set only when `dealExternalRequest` matches one of its two actions; while it stays null,
     * `xulCreatePage` keeps the id it was given.
     */
    private UiManager.UiPageInfo pageInfo;

    @Override
    protected void xulOnInitXulBehavior(String defaultBehaviorClass) {
        // A recognized external action takes priority over both the intent page id and the default
        // behavior class.
        String behavior = dealExternalRequest();
        if (!TextUtils.isEmpty(behavior)) {
            super.xulOnInitXulBehavior(behavior);
        } else {
            String pageId = xulGetIntentPageId();
            // The welcome behavior is used only when there is no default class and the page is
            // absent or is the welcome page. For example, page "page_welcome" with default ""
            // gives `WelcomeBehavior`, while an empty page with default "X" gives "X".
            if ((TextUtils.isEmpty(pageId) || pageId.equals(PAGE_WELCOME)) && TextUtils.isEmpty(defaultBehaviorClass)) {
                behavior = BEHAVIOR_WELCOME;
            } else {
                behavior = defaultBehaviorClass;
            }
            super.xulOnInitXulBehavior(behavior);
        }
    }

    /**
     * Returns "" when there is no intent, the action is empty, or the action matches neither of
     * the two strings. On a match it also records the page info as a side effect.
     */
    private String dealExternalRequest() {
        String behavior = "";
        Intent intent = getIntent();
        if (null != intent && !TextUtils.isEmpty(intent.getAction())) {
            if ("com.dalnorix.show.user.center".equals(intent.getAction())) {
                pageInfo = UiManager.getPageInfo("page_user_center");
                behavior = pageInfo.behavior;
            } else if ("com.dalnorix.show.product.list".equals(intent.getAction())) {
                pageInfo = UiManager.getPageInfo("page_vip");
                behavior = pageInfo.behavior;
            }
        }
        return behavior;
    }

    @Override
    public void xulLoadLayoutFile(String layoutFile) {
        // A null or empty layout name falls back to the welcome page layout.
        if (TextUtils.isEmpty(layoutFile)) {
            layoutFile = "xul_layouts/pages/xul_welcome_page.xml";
        }
        super.xulLoadLayoutFile(layoutFile);
    }

    @Override
    protected void xulCreatePage(String startPageId) {
        // Page info from an external action wins over the id passed in; only if both are empty is
        // the welcome page used.
        if (pageInfo != null) {
            startPageId = pageInfo.pageId;
        }
        if (TextUtils.isEmpty(startPageId)) {
            startPageId = PAGE_WELCOME;
        }
        super.xulCreatePage(startPageId);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration is paired with the `unregister` call in `onDestroy`.
        XulMessageCenter.getDefault().register(this);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // This is posted after the base class's `onPostCreate`, whereas start, resume, pause, stop
        // and destroy post before calling super.
        XulMessageCenter
                .buildMessage()
                .setTag(CommonMessage.EVENT_ACTIVITY_CREATED)
                .setData(PageEventInfo.obtain(this))
                .post();
    }

    @Override
    protected void onStart() {
        XulMessageCenter
                .buildMessage()
                .setTag(CommonMessage.EVENT_ACTIVITY_STARTED)
                .setData(PageEventInfo.obtain(this))
                .post();
        super.onStart();
    }

    @Override
    protected void onResume() {
        XulMessageCenter
                .buildMessage()
                .setTag(CommonMessage.EVENT_ACTIVITY_RESUMED)
                .setData(PageEventInfo.obtain(this))
                .post();
        super.onResume();
    }

    @Override
    protected void onPause() {
        XulMessageCenter
                .buildMessage()
                .setTag(CommonMessage.EVENT_ACTIVITY_PAUSED)
                .setData(PageEventInfo.obtain(this))
                .post();
        super.onPause();
    }

    @Override
    protected void onStop() {
        XulMessageCenter
                .buildMessage()
                .setTag(CommonMessage.EVENT_ACTIVITY_STOPPED)
                .setData(PageEventInfo.obtain(this))
                .post();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        XulMessageCenter
                .buildMessage()
                .setTag(CommonMessage.EVENT_ACTIVITY_DESTROYED)
                .setData(PageEventInfo.obtain(this))
                .post();
        // Unregistered only after the destroyed event has been posted, and before the base class
        // tears down.
        XulMessageCenter.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Lifecycle event payload. It holds the presenter and focused view through weak references, so
     * a queued event does not keep them from being collected, and it records the time with
     * `XulTime`.
     */
    public static class PageEventInfo {
        public final String pageId;
        public final String intentPageId;
        public final WeakReference<XulPresenter> presenter;
        public final WeakReference<XulView> focus;
        public final long eventTime;

        public PageEventInfo(XulPresenter presenter, XulView focus) {
            // A null focus leaves the field null rather than an empty reference. The presenter
            // must be non-null, because its methods are called right away.
            this.focus = focus != null ? focus.getWeakReference() : null;
            this.pageId = presenter.xulGetCurPageId();
            this.intentPageId = presenter.xulGetIntentPageId();
            this.presenter = new WeakReference<XulPresenter>(presenter);
            this.eventTime = XulTime.currentTimeMillis();
        }

        public static PageEventInfo obtain(XulPresenter presenter) {
            return new PageEventInfo(presenter, null);
        }

        public static PageEventInfo obtain(XulPresenter presenter, XulView focus) {
            return new PageEventInfo(presenter, focus);
        }
    }

    @Override
    public IXulExternalView xulCreateExternalView(String name, int left, int top, int width, int height, XulView view) {
        // The base class gets the first chance; these two names are handled only when it returns
        // null, and any other name yields null.
        IXulExternalView externalView = super.xulCreateExternalView(name, left, top, width, height, view);
        if (externalView != null) {
            return externalView;
        } else if ("Android.FrameLayout".equals(name)) {
            XulExt_ExternalAndroidFrameLayout frameLayout = new XulExt_ExternalAndroidFrameLayout(this, view);
            {
                final FrameLayout renderContextView = xulGetRenderContextView();
                // The frame gets the requested size, and the margins put it at (left, top) inside
                // the render view.
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(width, height);
                lp.leftMargin = left;
                lp.topMargin = top;

                renderContextView.addView(frameLayout, lp);
            }
            return frameLayout;
        } else if ("Android.EditBox".equals(name)) {
            XulExt_ExternalEditBox frameLayout = new XulExt_ExternalEditBox(this, view);
            {
                final FrameLayout renderContextView = xulGetRenderContextView();
                // Only the size is given here, with no margins, so `left` and `top` are not
                // applied to the edit box.
                renderContextView.addView(frameLayout, width, height);
            }
            return frameLayout;
        }
        return null;
    }
}
