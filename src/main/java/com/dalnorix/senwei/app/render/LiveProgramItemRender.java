/*
 * Renders a program_item entry: a faint divider at the item's top or bottom edge plus two text
 * labels, show and time, drawn over the image render's content. Whenever the view data has
 * changed, syncData caches each label's scaled position, font size, colour and text, optionally
 * cutting a label at its first "-". drawText draws from those fields. The labels have no box: each
 * baseline is the label's y offset plus its font size.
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

public class LiveProgramItemRender extends XulImageRender {
	private float xScalar;
	private float yScalar;


	private float showX;
	private float showY;
	private int showFontColor;
	private float showFontSize;
	private String showText;

	private float timeX;
	private float timeY;
	private int timeFontColor;
	private float timeFontSize;
	private String timeText;

	/**
	 * Starts as "top". syncData switches it to "bottom" only when line.direction is exactly
	 * "bottom", and no branch sets it back to "top".
	 */
	private String lineDirection = "top";

	public LiveProgramItemRender(XulRenderContext ctx, XulItem view) {
		super(ctx, view);
	}

	public static void register() {
		XulRenderFactory.registerBuilder("item", "program_item", new XulRenderFactory.RenderBuilder() {

			@Override
			protected XulViewRender createRender(XulRenderContext ctx, XulView view) {
				assert (view instanceof XulItem);
				return new LiveProgramItemRender(ctx, (XulItem) view);
			}
		});
	}

	@Override
	public void syncData() {
		if (_isDataChanged()) {
			xScalar = (float) getXScalar();
			yScalar = (float) getYScalar();

			// x values and font sizes scale by xScalar and y values by yScalar; for example,
			// show.y 10 at yScalar 2 gives showY 20.
			showX = XulUtils.tryParseInt(_view.getAttrString("show.x")) * xScalar;
			showY = XulUtils.tryParseInt(_view.getAttrString("show.y")) * yScalar;
			showText = _view.getAttrString("show.text");
			// Read here but applied after the time attributes, alongside time.clip.
			String showClip = _view.getAttrString("show.clip");
			timeX = XulUtils.tryParseInt(_view.getAttrString("time.x")) * xScalar;
			timeY = XulUtils.tryParseInt(_view.getAttrString("time.y")) * yScalar;
			timeText = _view.getAttrString("time.text");

			String clip = _view.getAttrString("time.clip");
			// With clip "true", only the part before the first "-" is kept: "20:00-21:00" becomes
			// "20:00", and text without "-" is unchanged.
			if ("true".equals(clip)) {
				timeText = timeText.split("-")[0];
			}
			if ("true".equals(showClip)) {
				showText = showText.split("-")[0];
			}
			String direction = _view.getAttrString("line.direction");
			if ("bottom".equals(direction)) {
				lineDirection = "bottom";
			}
			showFontSize = XulUtils.tryParseInt(_view.getAttrString("show.font-size")) * xScalar;
			// Colours that cannot be parsed fall back to opaque white, 0xffffffff.
			showFontColor = (int) XulUtils.tryParseHex(_view.getAttrString("show.font-color"), 0xffffffff);
			timeFontSize = XulUtils.tryParseInt(_view.getAttrString("time.font-size")) * xScalar;
			timeFontColor = (int) XulUtils.tryParseHex(_view.getAttrString("time.font-color"), 0xffffffff);
			super.syncData();
		}
	}

	@Override
	public void drawText(XulDC dc, Rect dstRect, int xBase, int yBase) {
		dc.save();
		// Switches to item-local coordinates for the divider and labels. restore runs before
		// super.drawText so the base render is unaffected.
		dc.translate(_screenX + xBase, _screenY + yBase);
		Paint paint = XulRenderContext.getDefTextPaint();
		paint.setColor(0x19ffffff);
		paint.setStrokeWidth(1);
		// Any value other than "top" draws the divider along the bottom edge at getHeight().
		if ("top".equals(lineDirection)) {
			dc.getCanvas().drawLine(0, 0, getWidth(), 0, paint);
		}else {
			dc.getCanvas().drawLine(0, getHeight(), getWidth(), getHeight(), paint);
		}

		RectF rF = getAnimRect();
		float x = rF.left;
		float y = rF.top;
		// The show text is drawn with the show font and colour, and the time text with the time
		// ones.
		Paint showTextPaint = getTextPaint(showFontColor, showFontSize, Paint.Align.LEFT);
		// Adding the font size to the y offset makes show.y roughly the top of the glyphs. With
		// showY 10 and size 24, the baseline sits at y + 34.
		dc.drawText(showText, 0, showText.length(), x + showX, y + showY+showFontSize, showTextPaint);
		Paint textPaint = getTextPaint(timeFontColor, timeFontSize, Paint.Align.LEFT);
		dc.drawText(timeText, 0, timeText.length(), x + timeX, y + timeY+timeFontSize, textPaint);
		dc.restore();
		super.drawText(dc, dstRect, xBase, yBase);
	}


	/**
	 * Sets the default shadow-text paint to the given colour, size and alignment. It clears
	 * shadow, bold, scaling, underline, strike-through and skew so nothing left on that paint
	 * leaks into these labels.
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


}
