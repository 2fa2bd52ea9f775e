/*
 * Renders a poster item as an image render that can show a one-line description band above or
 * below its main content. When the view changes, syncTextInfo builds or clears the description
 * renderer from the "desc-text" attributes, and syncData reads the band height from "expand-desc".
 * Drawing then paints background, images, main text, the description band and border, in that
 * order. Image slots 0, 5 and 6 are resized so that they cover the band, and the layout element
 * enforces a minimum content width.
 */
package com.dalnorix.senwei.app.render;

import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;

import com.dalnorix.xul.Graphics.XulDC;
import com.dalnorix.xul.Graphics.XulDrawable;
import com.dalnorix.xul.Graphics.XulNinePatchDrawable;
import com.dalnorix.xul.Render.Drawer.XulDrawer;
import com.dalnorix.xul.Render.Effect.SimpleTransformAnimation;
import com.dalnorix.xul.Render.Text.XulSimpleTextRenderer;
import com.dalnorix.xul.Render.Text.XulTextRenderer;
import com.dalnorix.xul.Render.XulImageRender;
import com.dalnorix.xul.Render.XulRenderFactory;
import com.dalnorix.xul.Render.XulViewRender;
import com.dalnorix.xul.Utils.XulLayoutHelper;
import com.dalnorix.xul.XulItem;
import com.dalnorix.xul.XulRenderContext;
import com.dalnorix.xul.XulUtils;
import com.dalnorix.xul.XulView;

public class PosterRender extends XulImageRender {
	/**
	 * Band height in pixels, already multiplied by the Y scalar; a negative value places the band
	 * inside the bottom of the item, and a positive one places it below the padded content.
	 */
	int _expandDetail = 0;
	SimpleTransformAnimation _expandDetailAnimation;
	XulTextRenderer _simpleTextRenderer;

	public static void register() {
		XulRenderFactory.registerBuilder("item", "poster", new XulRenderFactory.RenderBuilder() {
			@Override
			protected XulViewRender createRender(XulRenderContext ctx, XulView view) {
				assert (view instanceof XulItem);
				return new PosterRender(ctx, (XulItem) view);
			}
		});
	}

	public PosterRender(XulRenderContext ctx, XulItem item) {
		super(ctx, item);
	}

	@Override
	protected void syncTextInfo(boolean recalAutoWrap) {
		// Skips the rebuild when the view has not changed, so the description renderer is only
		// edited after an attribute change.
		if (!_isViewChanged()) {
			return;
		}
		super.syncTextInfo(recalAutoWrap);

		final String descText = _item.getAttrString("desc-text");
		final String descTextSize = _item.getAttrString("desc-text-size");
		final String descTextColor = _item.getAttrString("desc-text-color");

		// With no description, any existing renderer is emptied rather than dropped, so the empty
		// check in drawDetailText and drawImage turns the band off.
		if (TextUtils.isEmpty(descText)) {
			if (_simpleTextRenderer != null && !_simpleTextRenderer.isEmpty()) {
				_simpleTextRenderer.edit().setText(null).finish(false);
			}
		} else {
			if (_simpleTextRenderer == null) {
				_simpleTextRenderer = new XulSimpleTextRenderer(this);
			}
			Paint textPaint = getTextPaint();
			float xScalar = (float) getXScalar();
			// The font size is given in unscaled units and multiplied by xScalar. The default
			// divides the main text size by xScalar first, so it ends up at 0.8 of the main size:
			// with "desc-text-size" of 20 and xScalar 1.5, the size is 30. A missing or bad color
			// falls back to the main paint's color.
			_simpleTextRenderer.edit()
					.setText(descText)
					.setMultiline(false)
					.setDrawEllipsis(true)
					.setFontColor((int) XulUtils.tryParseHex(descTextColor, textPaint.getColor()))
					.setFontSize(XulUtils.tryParseFloat(descTextSize, textPaint.getTextSize() * 0.8f / xScalar) * xScalar)
					.finish(true);
		}
	}

	@Override
	public void syncData() {
		if (!_isViewChanged()) {
			return;
		}
		super.syncData();
		// For example, "expand-desc" of 60 with a Y scalar of 1.5 gives 90; an unparsable value
		// gives 0, which hides the band.
		int expandDesc = (int) (XulUtils.tryParseInt(_item.getAttrString("expand-desc"), 0) * getYScalar());
		if (_expandDetail != expandDesc) {
			_expandDetail = expandDesc;
			// A redraw is requested only when the band height actually changes.
			markDirtyView();
		}
	}

	@Override
	public void draw(XulDC dc, Rect rect, int xBase, int yBase) {
		if (_isInvisible()) {
			return;
		}

		drawBackground(dc, rect, xBase, yBase);
		drawImages(dc, rect, xBase, yBase);
		drawText(dc, rect, xBase, yBase);
		drawDetailText(dc, xBase, yBase);
		drawBorder(dc, rect, xBase, yBase);
	}

	protected void drawDetailText(XulDC dc, int xBase, int yBase) {
		if (_expandDetail == 0 || _simpleTextRenderer == null || _simpleTextRenderer.isEmpty()) {
			return;
		}

		// The scale, translate and clip below are all undone by the matching restore at the end.
		dc.save();
		Rect viewRect = _rect;
		int viewRectHeight = XulUtils.calRectHeight(viewRect);
		int viewRectWidth = XulUtils.calRectWidth(viewRect);
		int itemOffsetX = _screenX + xBase + viewRect.left;
		int itemOffsetY = _screenY + yBase + viewRect.top;
		int xBaseOffset = itemOffsetX + _padding.left;
		int yBaseOffset = itemOffsetY + _padding.top;

		// 先缩放，再移动偏移量到正确的位置
		if (Math.abs(_scalarX - 1.0f) > 0.001f || Math.abs(_scalarY - 1.0f) > 0.001f) {
			float xAlignment = (viewRectWidth * _scalarXAlign);
			float yAlignment = (viewRectHeight * _scalarYAlign);
			// The scale pivot is the alignment point inside the item rect, so the band scales
			// together with the rest of the item.
			dc.scale(_scalarX, _scalarY, itemOffsetX + xAlignment, itemOffsetY + yAlignment);
		}
		// From here on, coordinates are relative to the padded content origin.
		dc.translate(xBaseOffset, yBaseOffset);

		int clientWidth = viewRectWidth - _padding.left - _padding.right;
		int clientHeight = viewRectHeight - _padding.top - _padding.bottom;
		float expandHeight = _expandDetail;
		if (expandHeight < 0) {
			// A negative height puts the band at the bottom of the rect: with a height of 300 and
			// expand of -50, the text is drawn from 250 to 300.
			dc.clipRect(0.0f, viewRectHeight + expandHeight, clientWidth, -expandHeight);
			_simpleTextRenderer.drawText(dc, 0.0f, viewRectHeight + expandHeight, clientWidth, viewRectHeight);
		} else {
			// A positive height starts the band at padding.top + clientHeight: with a top padding
			// of 10 and a client height of 200, the text runs from 210 down to 210 plus the expand
			// height.
			dc.clipRect(0.0f, _padding.top + clientHeight, clientWidth, expandHeight);
			_simpleTextRenderer.drawText(dc, 0.0f, _padding.top + clientHeight, clientWidth, _padding.top + clientHeight + expandHeight);
		}
		dc.restore();
	}

	@Override
	protected void drawImage(XulDC dc, Paint paint, DrawableInfo imgInfo, XulDrawable bmp, XulDrawer drawer, int xBase, int yBase) {
		int idx = imgInfo.getIdx();
		// Image 6 is shown only while the main text is present.
		if (idx == 6 && _textRenderer.isEmpty()) {
			return;
		}
		boolean expandableDescText = _simpleTextRenderer != null && !_simpleTextRenderer.isEmpty();
		// images 5 and 6 are stretched down over the expanded description area
		if (expandableDescText && _expandDetail > 0 && (idx == 5 || idx == 6)) {
			float expandHeight = _scalarY * _expandDetail;
			float imgHeight = _scalarY * imgInfo.getHeight();
			RectF updateRect = getUpdateRect();
			// The image keeps its own height at the bottom edge and is then extended down: an
			// image 40 high with an expand of 60 spans from bottom - 40 to bottom + 60.
			updateRect.top = updateRect.bottom - imgHeight;
			updateRect.bottom += expandHeight;
			// The update rect is in screen coordinates, so it is shifted onto the base passed in
			// for this draw.
			updateRect.offset(xBase - getScreenX(), yBase - getScreenY());
			Paint defSolidPaint = XulRenderContext.getDefSolidPaint();
			// The default paint is shared across renders, so its alpha is reset to opaque before
			// every use.
			defSolidPaint.setAlpha(0xff);
			drawer.draw(dc, bmp, updateRect, defSolidPaint);
		} else if (idx == 0) {
			float expandHeight = 0;
			if (expandableDescText) {
				expandHeight = _scalarY * _expandDetail;
			}
			RectF updateRect = getUpdateRect();
			updateRect.top += imgInfo.getPaddingTop() * _scalarY;
			// This subtracts the bottom padding but adds the band height: with a padding of 10, a
			// Y scalar of 1 and an expand of 40, the bottom moves down by 30.
			updateRect.bottom -= imgInfo.getPaddingBottom() * _scalarY - expandHeight;
			updateRect.left += imgInfo.getPaddingLeft() * _scalarX;
			updateRect.right -= imgInfo.getPaddingRight() * _scalarX;
			updateRect.offset(xBase - getScreenX(), yBase - getScreenY());
			Paint defSolidPaint = XulRenderContext.getDefSolidPaint();
			defSolidPaint.setAlpha(0xff);
			// A nine-patch in slot 0 draws only its border, so it frames the content and band
			// without filling over them.
			if (bmp instanceof XulNinePatchDrawable) {
				XulNinePatchDrawable ninePatchDrawable = (XulNinePatchDrawable) bmp;
				ninePatchDrawable.drawBorderOnly(dc.getCanvas(), null, updateRect, defSolidPaint);
			} else {
				drawer.draw(dc, bmp, updateRect, defSolidPaint);
			}
		} else {
			super.drawImage(dc, paint, imgInfo, bmp, drawer, xBase, yBase);
		}
	}

	@Override
	protected XulLayoutHelper.ILayoutElement createElement() {
		return new LayoutElement();
	}

	class LayoutElement extends XulImageRender.LayoutElement {
		int minimumContentWidth;

		LayoutElement() {
			// This is 240 units scaled by X, so 360 pixels at an X scalar of 1.5.
			minimumContentWidth = (int) (240 * getXScalar());
		}

		@Override
		public int getContentWidth() {
			int contentWidth = super.getContentWidth();
			if (contentWidth <= minimumContentWidth) {
				contentWidth = minimumContentWidth;
			}
			return contentWidth;
		}
	}
}
