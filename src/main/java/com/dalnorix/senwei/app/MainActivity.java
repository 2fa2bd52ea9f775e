/*
 * Changes how "Android.FrameLayout" external views are placed. Each one goes inside a full-size
 * wrapper frame whose left margin is 60 units scaled by the global X scalar, and the view's own
 * left and top then apply inside that wrapper. Every other name, including "Android.EditBox", is
 * handled by `CommonActivity`, and unlike there, the base XUL activity is not asked first for this
 * name.
 */
package com.dalnorix.senwei.app;

import android.widget.FrameLayout;

import com.dalnorix.senwei.app.widget.XulExt_ExternalAndroidFrameLayout;
import com.dalnorix.xul.IXulExternalView;
import com.dalnorix.xul.XulManager;
import com.dalnorix.xul.XulView;

public class MainActivity extends CommonActivity {
    @Override
    public IXulExternalView xulCreateExternalView(String name, int left, int top, int width, int height, XulView view) {
        if ("Android.FrameLayout".equals(name)) {
            XulExt_ExternalAndroidFrameLayout frameLayout = new XulExt_ExternalAndroidFrameLayout(this, view);
            {
                final FrameLayout renderContextView = xulGetRenderContextView();
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(width, height);
                lp.leftMargin = left;
                lp.topMargin = top;

                FrameLayout wrapFrame;

                // 左边框适配
                wrapFrame = new FrameLayout(renderContextView.getContext());
                FrameLayout.LayoutParams wrapFrameLp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                // For example, with an X scalar of 1.5 the wrapper starts at 90 px, so the frame's
                // effective x is left + 90. The `int` cast drops any fraction.
                wrapFrameLp.leftMargin = (int) (60 * XulManager.getGlobalXScalar());
                wrapFrameLp.topMargin = 0;

                renderContextView.addView(wrapFrame, wrapFrameLp);
                // The frame is added to the wrapper, not the render view, so its margins are
                // measured from the wrapper's shifted edge.
                wrapFrame.addView(frameLayout, lp);
            }
            return frameLayout;
        } else {
            return super.xulCreateExternalView(name, left, top, width, height, view);
        }
    }
}
