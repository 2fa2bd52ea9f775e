/*
 * Adapts a native Android text view so the XUL layout can host it as an external view. The
 * constructor pulls attributes and styles from the bound XulView through extSyncData, then sets
 * padding. Callers then position, show, hide, focus and remove the view through the ext methods,
 * and read or write its text and hint through getAttr and setAttr. Sizes taken from XUL styles are
 * multiplied by the owner page's X and Y scalars before they reach the Android view.
 */
package com.dalnorix.senwei.app.widget;

import android.content.Context;
import android.graphics.Rect;
import android.text.InputFilter;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.dalnorix.xul.IXulExternalView;
import com.dalnorix.xul.Prop.XulAttr;
import com.dalnorix.xul.Prop.XulStyle;
import com.dalnorix.xul.Utils.XulPropParser;
import com.dalnorix.xul.XulPage;
import com.dalnorix.xul.XulUtils;
import com.dalnorix.xul.XulView;

public class XulExt_ExternalTextView extends CenterTextView implements IXulExternalView {
    private RelativeLayout root;

    public static final String TAG = "Android.TextView";
    /**
     * XulView whose attributes and styles drive this widget; it must be assigned before
     * extSyncData runs, since that method reads it straight away.
     */
    XulView _view;
    @SuppressWarnings("deprecation")
    public XulExt_ExternalTextView(Context context, XulView view) {
        super(context);
        _view = view;
        XulPage xulPage = view.getOwnerPage();
        double xs = xulPage.getXScalar();
        double ys = xulPage.getYScalar();
        extSyncData();

        XulStyle padding = view.getStyle("padding");
        // Each side starts at 4 units; the 'padding' shorthand replaces all four, then any
        // per-side style replaces just its side, so padding 8 with padding-left 2 yields left 2
        // and the other sides 8.
        int dft_padding = 4;
        int lp, tp, rp, bp;
        lp = tp = rp = bp = dft_padding;
        if (padding != null) {
            XulPropParser.xulParsedProp_PaddingMargin v = (XulPropParser.xulParsedProp_PaddingMargin) padding.getParsedValue();
            lp = v.left;
            tp = v.top;
            rp = v.right;
            bp = v.bottom;
        }

        XulStyle padding_left = view.getStyle("padding-left");
        XulStyle padding_top = view.getStyle("padding-top");
        XulStyle padding_right = view.getStyle("padding-right");
        XulStyle padding_bottom = view.getStyle("padding-bottom");
        if (padding_left != null) {
            XulPropParser.xulParsedStyle_PaddingMarginVal v = (XulPropParser.xulParsedStyle_PaddingMarginVal) padding_left.getParsedValue();
            lp = v.val;
        }
        if (padding_top != null) {
            XulPropParser.xulParsedStyle_PaddingMarginVal v = (XulPropParser.xulParsedStyle_PaddingMarginVal) padding_top.getParsedValue();
            tp = v.val;
        }
        if (padding_right != null) {
            XulPropParser.xulParsedStyle_PaddingMarginVal v = (XulPropParser.xulParsedStyle_PaddingMarginVal) padding_right.getParsedValue();
            rp = v.val;
        }
        if (padding_bottom != null) {
            XulPropParser.xulParsedStyle_PaddingMarginVal v = (XulPropParser.xulParsedStyle_PaddingMarginVal) padding_bottom.getParsedValue();
            bp = v.val;
        }

        // Horizontal sides scale by xs and vertical sides by ys; for example padding-left 10 with
        // xs 1.5 gives 15 px on the left.
        setPadding(XulUtils.roundToInt(lp * xs), XulUtils.roundToInt(tp * ys), XulUtils.roundToInt(rp * xs), XulUtils.roundToInt(bp * ys));
        // keep the IME out of fullscreen mode
        setImeOptions(getImeOptions() | 33554432);
    }

    @Override
    public void extMoveTo(int x, int y, int width, int height) {
        // The cast assumes the parent has given FrameLayout.LayoutParams, and any other params
        // type throws ClassCastException; x and y become margins, so the position is relative to
        // that parent's top-left corner.
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) getLayoutParams();
        lp.leftMargin = x;
        lp.topMargin = y;
        lp.width = width;
        lp.height = height;

        // setWidth and setHeight pin the TextView to exactly these pixel sizes, matching the
        // layout params set above.
        setWidth(width);
        setHeight(height);
        getParent();

        requestLayout();
    }

    /**
     * Detaches the view from any current parent and re-hosts it inside a new RelativeLayout of
     * width by height, kept in root; height comes first in the parameter list.
     */
    private void addNewParent(int height, int width) {
        ViewGroup parent = (ViewGroup) this.getParent();
        if (parent != null)
            parent.removeView(this);

        root = new RelativeLayout(getContext());
        RelativeLayout.LayoutParams root_lp = new RelativeLayout.LayoutParams(width, height);
        root_lp.addRule(17);
        root.addView(XulExt_ExternalTextView.this, root_lp);
    }

    @Override
    public void extMoveTo(Rect position) {
        extMoveTo(position.left, position.top, position.width(), position.height());

    }

    @Override
    public boolean extOnKeyEvent(KeyEvent event) {
        boolean bRet = false;

        int keyCode = event.getKeyCode();
        // Only the four D-pad keys are dispatched to the TextView; every other key returns false
        // so the caller keeps handling it.
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                bRet = dispatchKeyEvent(event);
                break;
        }

        return bRet;
    }

    @Override
    public void extOnFocus() {
        requestFocus();
    }

    @Override
    public void extOnBlur() {
        clearFocus();
    }

    @Override
    public void extShow() {
        setVisibility(View.VISIBLE);
    }

    @Override
    public void extHide() {
        setVisibility(View.GONE);
    }

    @Override
    public void extDestroy() {
        // Removing the view from its parent takes it off screen; a view with no parent is left as
        // it is.
        ViewGroup _parent = (ViewGroup) this.getParent();
        if (_parent != null)
            _parent.removeView(this);
    }

    @Override
    public String getAttr(String attrName, String defVal) {
        String ret = defVal;
        // Only 'text' is served from the live widget content; any other name returns defVal
        // unchanged.
        if ("text".equals(attrName)) {
            ret = this.getText().toString();
        }

        return ret;
    }

    @Override
    public boolean setAttr(String attrName, String value) {
        // Returns true for the two recognised names, 'text' and 'hint-text', and false for
        // anything else, which is ignored.
        boolean bRet = true;

        if ("text".equals(attrName)) {
            setText(value);
        } else if ("hint-text".equals(attrName)) {
            setHint(value);
        } else {
            bRet = false;
        }
        return bRet;
    }

    @Override
    public void extSyncData() {

        XulPage xulPage = _view.getOwnerPage();
        double xs = xulPage.getXScalar();
        double ys = xulPage.getYScalar();

        XulAttr attr;
        // A missing max-lines keeps 1, which turns on single-line mode; larger values only cap the
        // line count.
        int max_lines = 1;
        String temp;
        attr = _view.getAttr("max-lines");
        if (attr != null) {
            temp = attr.getStringValue();
            max_lines = XulUtils.tryParseInt(temp, max_lines);
        }

        if (max_lines == 1) {
            setSingleLine(true);
        } else {
            setMaxLines(max_lines);
        }

        attr = _view.getAttr("text");
        if (attr != null) {
            this.setText(attr.getStringValue());
        }

        // Applied after max-lines, so multi-line decides single-line mode in the end: unless it is
        // exactly 'true', the view is set back to single line.
        temp = _view.getAttrString("multi-line");

        if (temp != null && temp.equals("true")) {
            this.setSingleLine(false);
        } else {
            this.setSingleLine(true);
        }

        int max_len = -1;
        attr = _view.getAttr("max-length");
        if (attr != null) {
            // A present max-length replaces all input filters with a single length limit; a
            // non-numeric value throws NumberFormatException.
            max_len = Integer.valueOf(attr.getStringValue());
            InputFilter[] filters = new InputFilter[1];
            filters[0] = new InputFilter.LengthFilter(max_len);
            this.setFilters(filters);
        }

        int split_space = -1;
        attr = _view.getAttr("space-division");
        if (attr != null) {
            split_space = Integer.valueOf(attr.getStringValue());
        }

        XulStyle styleFont = _view.getStyle("font-color");
        if (styleFont != null) {
            XulPropParser.xulParsedStyle_FontColor font_color = (XulPropParser.xulParsedStyle_FontColor) styleFont.getParsedValue();
            setTextColor(font_color.val);
        }

        styleFont = _view.getStyle("font-size");
        if (styleFont != null) {
            XulPropParser.xulParsedStyle_FontSize font_size = (XulPropParser.xulParsedStyle_FontSize) styleFont.getParsedValue();
            // Font size is set in pixels and scaled only by the X scalar, so 20 with xs 0.5
            // becomes 10 px.
            setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (font_size.val * xs));
        }

        styleFont = _view.getStyle("background-color");
        if (styleFont != null) {
            XulPropParser.xulParsedStyle_BackgroundColor background_color = (XulPropParser.xulParsedStyle_BackgroundColor) styleFont.getParsedValue();
            setBackgroundColor(background_color.val);
        } else {
            // Without a background-color style the colour has an alpha of 0, so the view draws no
            // visible background.
            setBackgroundColor(0x00FFFFFF);
        }
    }
}
