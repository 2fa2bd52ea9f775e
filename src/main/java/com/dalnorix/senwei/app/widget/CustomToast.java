/*
 * Shows a message with an icon in one reused, app-wide Toast, vertically centred and stretched
 * horizontally, offset 225 design pixels scaled by the global Y scale, for example 225 pixels at
 * scale 1.0. The Toast, its LinearLayout and the single CustomToastView are static and created on
 * the first call. Later calls only update width, message and icon, and re-show. oldMsg and the
 * oneTime/twoTime timestamps decide whether a repeated call shows the toast again.
 */
package com.dalnorix.senwei.app.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.dalnorix.xul.XulManager;
import com.dalnorix.xul.XulUtils;

public class CustomToast {
    private static CustomToastView view;
    private static LinearLayout layout;
    /**
     * Created once with the first caller's context and reused for every later call and every
     * context.
     */
    protected static Toast toast = null;
    private static String oldMsg;
    private static final String ICON_URL = "file:///.assets/images/toast/collect.png";
    private static final int WIGHT = 439;

    private static long oneTime = 0;
    private static long twoTime = 0;

    public static void showToast(Context context, String msg, String iconUrl, int viewWitdh) {
        if (toast == null) {
            toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
            toast.setView(getLayoutView(context, msg, iconUrl, viewWitdh));
            toast.setGravity(Gravity.CENTER_VERTICAL | Gravity.FILL_HORIZONTAL, 0, XulUtils.roundToInt(225 * XulManager.getGlobalYScalar()));
            toast.show();
            oneTime = System.currentTimeMillis();
        } else {
            twoTime = System.currentTimeMillis();
            if (msg.equals(oldMsg)) {
                if (twoTime - oneTime > 0) {
                    toast.setView(getLayoutView(context, msg, iconUrl, viewWitdh));
                    toast.show();
                }
            } else {
                oldMsg = msg;
                toast.setView(getLayoutView(context, msg, iconUrl, viewWitdh));
                toast.show();
            }

        }
        oneTime = twoTime;
    }

    /**
     * Empty or null icon falls back to ICON_URL and width 0 falls back to 439. The short overloads
     * route through the four-argument version, which does not apply these fallbacks.
     */
    public static void showToast(Context context, String msg, String iconUrl, int viewWitdh, String pageId) {
        if (iconUrl == null || "".equals(iconUrl)) {
            iconUrl = ICON_URL;
        }

        if (viewWitdh == 0) {
            viewWitdh = WIGHT;
        }

        if (toast == null) {
            toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
            toast.setView(getLayoutView(context, msg, iconUrl, viewWitdh, pageId));
            toast.setGravity(Gravity.CENTER_VERTICAL | Gravity.FILL_HORIZONTAL, 0, XulUtils.roundToInt(225 * XulManager.getGlobalYScalar()));
            toast.show();
            oneTime = System.currentTimeMillis();
        } else {
            twoTime = System.currentTimeMillis();
            if (msg.equals(oldMsg)) {
                if (twoTime - oneTime > 0) {
                    toast.setView(getLayoutView(context, msg, iconUrl, viewWitdh, pageId));
                    toast.show();
                }
            } else {
                oldMsg = msg;
                toast.setView(getLayoutView(context, msg, iconUrl, viewWitdh, pageId));
                toast.show();
            }

        }
        oneTime = twoTime;
    }

    public static void showToast(Context context, String msg, String iconUrl) {
        showToast(context, msg, iconUrl, 0);
    }

    public static void showToast(Context context, String msg) {
        showToast(context, msg, "", 0);
    }

    /**
     * The CustomToastView is built only the first time, so the constructor variant and pageId
     * chosen on that first call persist; later calls only update its width and content.
     */
    private static View getLayoutView(Context c, String msg, String iconUrl, int viewWitdh) {
        if (layout == null) {
            layout = new LinearLayout(c);
            layout.setOrientation(LinearLayout.HORIZONTAL);
            view = new CustomToastView(c);
            view.setViewWidth(viewWitdh);
            view.setMsg(msg, iconUrl);
            layout.addView(view);
        } else {
            view.setViewWidth(viewWitdh);
            view.setMsg(msg, iconUrl);
        }
        return layout;
    }

    private static View getLayoutView(Context c, String msg, String iconUrl, int viewWitdh, String pageId) {
        if (layout == null) {
            layout = new LinearLayout(c);
            layout.setOrientation(LinearLayout.HORIZONTAL);
            view = new CustomToastView(c, pageId);
            view.setViewWidth(viewWitdh);
            view.setMsg(msg, iconUrl);
            layout.addView(view);
        } else {
            view.setViewWidth(viewWitdh);
            view.setMsg(msg, iconUrl);
        }
        return layout;
    }
}
