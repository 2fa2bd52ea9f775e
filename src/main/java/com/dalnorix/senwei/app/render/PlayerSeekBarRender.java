/*
 * Extends the image render so that the seek bar can be moved and labelled from code. setSeekBarPos
 * stores a clamped fraction and drawImage feeds it to image 1's X alignment on every draw.
 * drawText paints the normal text and then the tip at the same fraction across the view. Both
 * setters mark the view dirty, so the change shows on the next frame.
 */
package com.dalnorix.senwei.app.render;

import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextUtils;

import com.dalnorix.xul.Graphics.XulDC;
import com.dalnorix.xul.Graphics.XulDrawable;
import com.dalnorix.xul.Render.Drawer.XulDrawer;
import com.dalnorix.xul.Render.XulImageRender;
import com.dalnorix.xul.Render.XulRenderFactory;
import com.dalnorix.xul.Render.XulViewRender;
import com.dalnorix.xul.XulItem;
import com.dalnorix.xul.XulRenderContext;
import com.dalnorix.xul.XulView;
import com.dalnorix.xulapp.utils.XulLog;

/**
 * Image render for "item" views of type "player_seek_bar", the player's progress bar. Image 1 (the
 * played part's end) follows the position, and the tip text is drawn above it.
 */
public class PlayerSeekBarRender extends XulImageRender {
    private static final String TAG = PlayerSeekBarRender.class.getSimpleName();

    /**
     * Position as an X alignment fraction, from 0 to 1.
     */
    private float _seekBarPos = 0;
    private String _seekTips;

    public PlayerSeekBarRender(XulRenderContext ctx, XulView view) {
        super(ctx, (XulItem) view);
    }

    public static void register() {
        XulLog.i(TAG, "register");
        XulRenderFactory.registerBuilder("item", "player_seek_bar", new XulRenderFactory.RenderBuilder() {
            @Override
            protected XulViewRender createRender(XulRenderContext ctx, XulView view) {
                assert view instanceof XulItem;
                return new PlayerSeekBarRender(ctx, view);
            }
        });
    }

    @Override
    protected void drawImage(XulDC dc, Paint paint, DrawableInfo imgInfo, XulDrawable bmp, XulDrawer drawer, int xBase, int yBase) {
        if (imgInfo.getIdx() == 1) {
            // Set on every draw, so the latest position always wins; other images keep their own
            // alignment.
            imgInfo.setAlignX(_seekBarPos);
        }
        super.drawImage(dc, paint, imgInfo, bmp, drawer, xBase, yBase);
    }

    @Override
    public void drawText(XulDC dc, Rect rect, int xBase, int yBase) {
        super.drawText(dc, rect, xBase, yBase);
        if (TextUtils.isEmpty(_seekTips)) {
            return;
        }
        // The tip is centred over the position, just above the bar.
        Paint paint = getTextPaint();
        // Example: with xBase 0, left 100, width 400, position 0.5 and a tip 60 px wide, x = 100 +
        // 200 - 30 = 270, so the tip's centre sits at 300.
        float x = xBase + _rect.left + _rect.width() * _seekBarPos - paint.measureText(_seekTips) / 2;
        // The baseline is placed one descent above the top edge, so even descenders end on the
        // bar's top rather than overlapping it.
        float y = yBase + _rect.top - paint.descent();
        dc.drawText(_seekTips, 0, _seekTips.length(), x, y, paint);
    }

    /**
     * Values out of range are clamped, e.g. 1.2 becomes 1.
     */
    public void setSeekBarPos(float percent) {
        _seekBarPos = Math.max(0, Math.min(percent, 1));
        // Always redraws, even if the clamped value is unchanged.
        markDirtyView();
    }

    public void setSeekBarTips(String tips) {
        // A repeated tip is ignored, so no redraw happens for it.
        if (!TextUtils.equals(_seekTips, tips)) {
            _seekTips = tips;
            markDirtyView();
        }
    }
}
