/*
 * Renders a price_poster_item entry over the image render's content. After a faint divider along
 * the top edge, it draws three labels (time, total price and unit price), each centred
 * horizontally and vertically inside its own box. When the view data has changed, syncData caches
 * every label's scaled box, font size, colour and text, and clears the cached font metrics.
 * drawText shrinks the time and total price fonts when their measured width passes a fixed limit,
 * then places each label using getTextDrawingBaseline.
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

/**
 * 价格标签的渲染器用来渲染“时间“，“总共价格”和“单位价格”
 */
public class NewUserCenterPriceTagRender extends XulImageRender {
	String tag;
	private float xScalar;
	private float yScalar;
	/**
	 * Shared by the baseline math for all three labels. It is filled by the first
	 * getTextDrawingBaseline call after syncData resets it to null.
	 */
	private Paint.FontMetrics fontMetric;

	//时间部分
	private float timeX;
	private float timeY;
	private float timeWidth;//时间宽度
	private float timeHeight;//时间高度
	private float timeFontSize;//时间字体
	private int timeFontColor;//时间字体颜色
	private String timeText;//时间文本

	//价格部分
	private float allpriceX;
	private float allpriceY;
	private float allpriceWidth;
	private float allpriceHeight;
	private float allpriceFontSize;
	private int allpriceFontColor;
	private String allpriceText;

	//单位部分
	private float unitpriceX;
	private float unitpriceY;
	private float unitpriceWidth;
	private float unitpriceHeight;
	private float unitpriceFontSize;
	private int unitpriceFontColor;
	private String unitpriceText;


	public NewUserCenterPriceTagRender(XulRenderContext ctx, XulItem view) {
		super(ctx, view);
	}

	public static void register() {
		XulRenderFactory.registerBuilder("item", "price_poster_item", new XulRenderFactory.RenderBuilder() {

			@Override
			protected XulViewRender createRender(XulRenderContext ctx, XulView view) {
				assert (view instanceof XulItem);
				return new NewUserCenterPriceTagRender(ctx, (XulItem) view);
			}
		});
	}

	@Override
	public void syncData() {
		if (_isDataChanged()) {
			xScalar = (float) getXScalar();
			yScalar = (float) getYScalar();

			// x, width and font size scale by xScalar, and y and height by yScalar; for example,
			// time.width 120 at xScalar 1.5 gives 180.
			timeX = XulUtils.tryParseInt(_view.getAttrString("time.x")) * xScalar;
			timeY = XulUtils.tryParseInt(_view.getAttrString("time.y")) * yScalar;
			timeWidth = XulUtils.tryParseInt(_view.getAttrString("time.width")) * xScalar;
			timeHeight = XulUtils.tryParseInt(_view.getAttrString("time.height")) * yScalar;
			timeFontSize = XulUtils.tryParseInt(_view.getAttrString("time.font-size")) * xScalar;
			// Colours that fail to parse default to opaque white, 0xffffffff.
			timeFontColor = (int) XulUtils.tryParseHex(_view.getAttrString("time.font-color"), 0xffffffff);
			timeText = _view.getAttrString("time.text");

			allpriceX = XulUtils.tryParseInt(_view.getAttrString("allprice.x")) * xScalar;
			allpriceY = XulUtils.tryParseInt(_view.getAttrString("allprice.y")) * yScalar;
			allpriceWidth = XulUtils.tryParseInt(_view.getAttrString("allprice.width")) * xScalar;
			allpriceHeight = XulUtils.tryParseInt(_view.getAttrString("allprice.height")) * yScalar;
			allpriceFontSize = XulUtils.tryParseInt(_view.getAttrString("allprice.font-size")) * xScalar;
			allpriceFontColor = (int) XulUtils.tryParseHex(_view.getAttrString("allprice.font-color"), 0xffffffff);
			allpriceText = _view.getAttrString("allprice.text");

			unitpriceX = XulUtils.tryParseInt(_view.getAttrString("unitprice.x")) * xScalar;
			unitpriceY = XulUtils.tryParseInt(_view.getAttrString("unitprice.y")) * yScalar;
			unitpriceWidth = XulUtils.tryParseInt(_view.getAttrString("unitprice.width")) * xScalar;
			unitpriceHeight = XulUtils.tryParseInt(_view.getAttrString("unitprice.height")) * yScalar;
			unitpriceFontSize = XulUtils.tryParseInt(_view.getAttrString("unitprice.font-size")) * xScalar;
			unitpriceFontColor = (int) XulUtils.tryParseHex(_view.getAttrString("unitprice.font-color"), 0xffffffff);
			unitpriceText = _view.getAttrString("unitprice.text");

			// Forces fresh metrics on the next draw, since font sizes may have changed.
			fontMetric = null;
			super.syncData();
		}
	}

	@Override
	public void drawText(XulDC dc, Rect dstRect, int xBase, int yBase) {
		dc.save();
		// Shifts to item-local coordinates. restore comes before super.drawText so the base render
		// keeps its own offsets.
		dc.translate(_screenX + xBase, _screenY + yBase);
		Paint paint = XulRenderContext.getDefTextPaint();
		paint.setColor(0x19ffffff);
		paint.setStrokeWidth(1);
		dc.getCanvas().drawLine(0, 0, getWidth(), 0, paint);
		RectF arf = getAnimRect();
		float x = arf.left;
		float y = arf.top;
		{
			// All three blocks reuse XulDC's temporary rect. This works because each label is
			// drawn before the next block resets it.
			RectF rf = XulDC._tmpFRc0;
			rf.set(x + timeX, y + timeY, x + timeX + timeWidth, y + timeY + timeHeight);
			// Align.CENTER makes rf.centerX() the horizontal middle of the drawn text.
			Paint textPaint = getTextPaint(timeFontColor, timeFontSize, Paint.Align.CENTER);
			// Widths up to 110 keep the configured size; wider text is scaled toward a width of
			// 100. For example, size 30 measuring 150 becomes 30 * 100 / 150 = 20, bringing it to
			// about 100 wide.
			if (textPaint.measureText(timeText) <= 110) {
			} else {
				textPaint.setTextSize(timeFontSize * (100 / textPaint.measureText(timeText)));
			}
			dc.drawText(timeText, 0, timeText.length(), rf.centerX(), getTextDrawingBaseline(textPaint, rf), textPaint);
		}
		{
			RectF rf = XulDC._tmpFRc0;
			rf.set(x + allpriceX, y + allpriceY, x + allpriceX + allpriceWidth, y + allpriceY + allpriceHeight);
			Paint textPaint = getTextPaint(allpriceFontColor, allpriceFontSize, Paint.Align.CENTER);
			// Same shrink rule with a limit of 100 and a target of 70: size 36 measuring 120
			// becomes 36 * 70 / 120 = 21.
			if (textPaint.measureText(allpriceText) <= 100) {
			} else {
				textPaint.setTextSize(allpriceFontSize * (70 / textPaint.measureText(allpriceText)));
			}
			dc.drawText(allpriceText, 0, allpriceText.length(), rf.centerX(), getTextDrawingBaseline(textPaint, rf), textPaint);
		}
		{
			RectF rf = XulDC._tmpFRc0;
			rf.set(x + unitpriceX, y + unitpriceY, x + unitpriceX + unitpriceWidth, y + unitpriceY + unitpriceHeight);
			// The unit price is never resized; it keeps its configured font size however wide it
			// measures.
			Paint textPaint = getTextPaint(unitpriceFontColor, unitpriceFontSize, Paint.Align.CENTER);
			dc.drawText(unitpriceText, 0, unitpriceText.length(), rf.centerX(), getTextDrawingBaseline(textPaint, rf), textPaint);
		}
		dc.restore();
		super.drawText(dc, dstRect, xBase, yBase);
	}


	/**
	 * Sets the default shadow-text paint to the given colour, size and alignment. It resets
	 * shadow, bold, scale, underline, strike-through and skew so earlier settings on that paint do
	 * not carry into these labels.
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
	 * With dst top 0 and height 30 and metrics top -20 and bottom 6: (30 - 6 - 20) / 2 = 2, giving
	 * a baseline of 0 + 2 + 20 = 22. The glyphs then span 2 to 28. Null arguments give 0.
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
