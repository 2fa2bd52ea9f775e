/*
 * Renders a channel_item list entry: on top of the image render's drawing it paints a faint
 * divider at the item's top edge and two text labels, num and show. Whenever the data has changed,
 * syncData reads each label's box, font size, colour and text from view attributes and scales them
 * to screen space. drawText then places each label in its box from those cached values, taking the
 * baseline from getTextDrawingBaseline. register() must run before views of that type are built so
 * that the factory creates this render.
 */
package com.dalnorix.senwei.app.render;

import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import com.dalnorix.xul.Graphics.XulDC;
import com.dalnorix.xul.Render.XulImageRender;
import com.dalnorix.xul.Render.XulRenderFactory;
import com.dalnorix.xul.Render.XulViewRender;
import com.dalnorix.xul.XulItem;
import com.dalnorix.xul.XulRenderContext;
import com.dalnorix.xul.XulUtils;
import com.dalnorix.xul.XulView;

public class LiveChannelItemRender extends XulImageRender {
	String tag;
	private float xScalar;
	private float yScalar;
	/**
	 * Filled on the first getTextDrawingBaseline call and reused until syncData sets it back to
	 * null.
	 */
	private Paint.FontMetrics fontMetric;

	private float numX;
	private float numY;
	private float numWidth;
	private float numHeight;
	private float numFontSize;
	private int numFontColor;
	private String numText;

	private float showX;
	private float showY;
	private float showWidth;
	private float showHeight;
	private float showFontSize;
	private int showFontColor;
	private String showText;

	public LiveChannelItemRender(XulRenderContext ctx, XulItem view) {
		super(ctx, view);
	}

	public static void register() {
		XulRenderFactory.registerBuilder("item", "channel_item", new XulRenderFactory.RenderBuilder() {

			@Override
			protected XulViewRender createRender(XulRenderContext ctx, XulView view) {
				assert (view instanceof XulItem);
				return new LiveChannelItemRender(ctx, (XulItem) view);
			}
		});
	}

	@Override
	public void syncData() {
		if (_isDataChanged()) {
			// Horizontal values and font sizes use xScalar, and vertical values use yScalar; for
			// example, num.x 20 at xScalar 1.5 gives numX 30.
			xScalar = (float) getXScalar();
			yScalar = (float) getYScalar();

			numX = XulUtils.tryParseInt(_view.getAttrString("num.x")) * xScalar;
			numY = XulUtils.tryParseInt(_view.getAttrString("num.y")) * yScalar;
			numWidth = XulUtils.tryParseInt(_view.getAttrString("num.width")) * xScalar;
			numHeight = XulUtils.tryParseInt(_view.getAttrString("num.height")) * yScalar;
			numFontSize = XulUtils.tryParseInt(_view.getAttrString("num.font-size")) * xScalar;
			// A colour attribute that cannot be parsed falls back to opaque white, 0xffffffff.
			numFontColor = (int) XulUtils.tryParseHex(_view.getAttrString("num.font-color"), 0xffffffff);
			numText = _view.getAttrString("num.text");

			showX = XulUtils.tryParseInt(_view.getAttrString("show.x")) * xScalar;
			showY = XulUtils.tryParseInt(_view.getAttrString("show.y")) * yScalar;
			showWidth = XulUtils.tryParseInt(_view.getAttrString("show.width")) * xScalar;
			showHeight = XulUtils.tryParseInt(_view.getAttrString("show.height")) * yScalar;
			showFontSize = XulUtils.tryParseInt(_view.getAttrString("show.font-size")) * xScalar;
			showFontColor = (int) XulUtils.tryParseHex(_view.getAttrString("show.font-color"), 0xffffffff);
			showText = _view.getAttrString("show.text");

			// Forces the baseline metrics to be read again on the next draw, since font sizes may
			// have changed.
			fontMetric = null;
			super.syncData();
		}
	}

	@Override
	public void drawText(XulDC dc, Rect dstRect, int xBase, int yBase) {
		dc.save();
		// Moves the origin to the item's screen position so that the divider and labels use
		// item-local coordinates. restore undoes this before super.drawText draws with its own
		// offsets.
		dc.translate(_screenX + xBase, _screenY + yBase);
		Paint paint = XulRenderContext.getDefTextPaint();
		// The shared text paint is set to white at low alpha for a one-pixel divider along the
		// item's top edge.
		paint.setColor(0x19ffffff);
		paint.setStrokeWidth(1);
		dc.getCanvas().drawLine(0, 0, getWidth(), 0, paint);
		RectF arf = getAnimRect();
		float x = arf.left;
		float y = arf.top;
		{
			// Reuses XulDC's shared temporary rect. This works because each block finishes drawing
			// before the next block overwrites it.
			RectF rf = XulDC._tmpFRc0;
			rf.set(x + numX, y + numY, x + numX + numWidth, y + numY + numHeight);
			Paint textPaint = getTextPaint(numFontColor, numFontSize, Paint.Align.LEFT);
			dc.drawText(numText, 0, numText.length(), rf.centerX(), getTextDrawingBaseline(textPaint, rf), textPaint);
		}
		{
			RectF rf_show = XulDC._tmpFRc0;

			rf_show.set(x + showX, y + showY, x + showX + showWidth, y + showY + showHeight);
			Paint showTextPaint = getTextPaint(showFontColor, showFontSize, Paint.Align.LEFT);
			dc.drawText(showText, 0, showText.length(), rf_show.centerX(), getTextDrawingBaseline(showTextPaint, rf_show), showTextPaint);
		}
		dc.restore();
		super.drawText(dc, dstRect, xBase, yBase);
	}


	/**
	 * Configures the default shadow-text paint with the given colour, size and alignment. It
	 * clears shadow (radius 0), bold, scaling, underline, strike-through and skew so no earlier
	 * settings on that paint carry over.
	 */
	private Paint getTextPaint(int fontColor, float fontSize, Paint.Align align) {
		Paint defPaint = XulRenderContext.getDefShadowTextPaint();
		defPaint.setShadowLayer(0, 0, 0, 0xff000000);
		defPaint.setColor(fontColor);
		defPaint.setTextSize(fontSize);
		defPaint.setFakeBoldText(false);
		defPaint.setTextScaleX(1);
		defPaint.setUnderlineText(false);
		defPaint.setStrikeThruText(false);
		defPaint.setTextSkewX(0);
		defPaint.setTextAlign(align);
		return defPaint;
	}


	/**
	 * With dst top 10 and height 40 and metrics top -28 and bottom 8: (40 - 8 - 28) / 2 = 2, and
	 * 10 + 2 + 28 gives a baseline of 40. The glyphs then span 12 to 48, with 2 spare above and
	 * below. Null arguments give 0.
	 */
	public float getTextDrawingBaseline(Paint textPaint, RectF dst) {
		if (textPaint == null || dst == null) {
			return 0.0F;
		}
		if (fontMetric == null) {
			fontMetric = textPaint.getFontMetrics();
		}

		// 使文字在 dst 内垂直居中的基线位置
		float dy = dst.top + (dst.height() - fontMetric.bottom + fontMetric.top) / 2 - fontMetric.top;

		return dy;
	}



}
