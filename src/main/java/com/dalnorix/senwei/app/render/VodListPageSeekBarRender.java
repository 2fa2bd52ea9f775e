/*
 * Renders an item registered under "vod_list_scroll_bar" as an image render. Images 1 and 2 are
 * moved horizontally to follow a seek position, which callers set through setSeekBarPos. That
 * position is clamped to the 0.50 to 0.95 range before each redraw. syncData derives scaled sizes
 * for a seek tip background and for the progress bar from the image 0 width attribute.
 */
package com.dalnorix.senwei.app.render;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Rect;

import com.dalnorix.xul.Graphics.BitmapTools;
import com.dalnorix.xul.Graphics.XulDC;
import com.dalnorix.xul.Graphics.XulDrawable;
import com.dalnorix.xul.Render.Drawer.XulDrawer;
import com.dalnorix.xul.Render.XulImageRender;
import com.dalnorix.xul.Render.XulRenderFactory;
import com.dalnorix.xul.Render.XulViewRender;
import com.dalnorix.xul.XulItem;
import com.dalnorix.xul.XulRenderContext;
import com.dalnorix.xul.XulUtils;
import com.dalnorix.xul.XulView;
import com.dalnorix.xulapp.XulApplication;
import com.dalnorix.xulapp.utils.XulLog;

import java.io.IOException;
import java.io.InputStream;

public class VodListPageSeekBarRender extends XulImageRender {
    private static final String TAG = VodListPageSeekBarRender.class.getSimpleName();

    private String seekMode = "";

    private Bitmap seekTipBg;
    private int seekBgWidth, seekBgHeight; // 背景宽高
    private int progressWidth; // 进度条宽度
    private Paint.FontMetrics _fontMetrics;
    private int _tipLength, _textWidth, _textHeight;
    private int tipOffset;
    private String _seekTips;

    private static final float MAX_SCROLL_RANGE = 0.95f;
    private static final float MIN_SCROLL_RANGE = 0.50f;
    /**
     * The position starts at the lower bound, so images 1 and 2 sit at half the width until a
     * position is set.
     */
    private float _seekBarPos = MIN_SCROLL_RANGE;
    public float getMaxScrollRange() {
        return MAX_SCROLL_RANGE;
    }

    public float getMinScrollRange() {
        return MIN_SCROLL_RANGE;
    }

    /**
     * The usable span is 0.95 - 0.50 = 0.45.
     */
    public float getScrollRange() {
        return MAX_SCROLL_RANGE - MIN_SCROLL_RANGE;
    }

    public VodListPageSeekBarRender(XulRenderContext ctx, XulView view) {
        super(ctx, (XulItem)view);
    }

    public static void register() {
        XulLog.i(TAG, "register");
        XulRenderFactory.registerBuilder("item", "vod_list_scroll_bar", new XulRenderFactory.RenderBuilder() {
            @Override
            protected XulViewRender createRender(XulRenderContext ctx, XulView view) {
                assert view instanceof XulItem;
                return new VodListPageSeekBarRender(ctx, view);
            }
        });
    }

    @Override
    public void syncData() {
        super.syncData();
        XulLog.i(TAG, "syncData, getXScalar()="+getXScalar());
        // 82 units are scaled per axis: at an X scalar of 1.5, the width becomes 123.
        seekBgWidth = (int)(82 * getXScalar());
        seekBgHeight = (int)(82 * getYScalar());
        // For example, an "img.0.width" of 600 at an X scalar of 1.5 gives 900.
        progressWidth = (int)(XulUtils.tryParseInt(_view.getAttrString("img.0.width")) * getXScalar());
        XulLog.i(TAG, "seekBgWidth="+seekBgWidth+", seekBgHeight="+seekBgHeight+", progressWidth="+progressWidth);

    }

    @Override
    protected void syncTextInfo(boolean recalAutoWrap) {
        super.syncTextInfo(recalAutoWrap);
    }

    @Override
    public void draw(XulDC dc, Rect rect, int xBase, int yBase) {
        super.draw(dc, rect, xBase, yBase);
    }

    @Override
    protected void drawImage(XulDC dc, Paint paint, DrawableInfo imgInfo, XulDrawable bmp, XulDrawer drawer, int xBase, int yBase) {
        int idx = imgInfo.getIdx();

        // images 1 and 2 follow the seek bar position
        if(idx == 1 || idx == 2) {
            // The alignment is written into imgInfo before the base class draws it, so the value
            // stays on that image info until the next draw sets it again.
            imgInfo.setAlignX(_seekBarPos);
        }
        super.drawImage(dc, paint, imgInfo, bmp, drawer, xBase, yBase);
    }

    // 传进来的比例，最小为MIN_SCROLL_RANGE,最大为MAX_SCROLL_RANGE
    public void setSeekBarPos(float percent) {
        XulLog.i(TAG, "setSeekBarPos percent="+percent);
        // The clamp maps 1.2 to 0.95 and 0.3 to 0.50, and passes 0.7 through unchanged.
        _seekBarPos = Math.max(MIN_SCROLL_RANGE, Math.min(percent, MAX_SCROLL_RANGE));
        // Marking the view dirty makes the new position appear on the next draw.
        markDirtyView();
    }


    private Bitmap getImageFromAssetsFile(String fileName)
    {
        Bitmap image = null;
        // The asset is read through the application instance's resources, so an application
        // instance must exist when this runs.
        AssetManager am = XulApplication.getAppInstance().getResources().getAssets();
        try
        {
            InputStream is = am.open(fileName);

            // control seek tip image size to be seekBgWidth*seekBgHeight
            image = BitmapTools.decodeStream(is, null, seekBgWidth, seekBgHeight);

            is.close();

        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        // If opening or decoding throws an IOException, the error is printed and null is returned.
        return image;

    }

}
