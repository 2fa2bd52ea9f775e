/*
 * Native EditText that the XUL host places for an EditBox item and keeps in two-way sync with the
 * item's "text" attribute. The constructor applies the item's attributes through extSyncData,
 * computes scaled padding and registers a watcher that copies typed text to the item. The host
 * then drives the box through setAttr/getAttr, extSyncData, extMoveTo and the key, focus and
 * visibility hooks. setInputText and the watcher both compare before writing, so the two copies of
 * the text do not keep echoing each other. Navigation and confirm keys are left to the page.
 */
package com.dalnorix.senwei.app.widget;

import android.content.Context;
import android.graphics.Rect;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.dalnorix.xul.IXulExternalView;
import com.dalnorix.xul.Prop.XulAttr;
import com.dalnorix.xul.Prop.XulStyle;
import com.dalnorix.xul.Utils.XulPropParser;
import com.dalnorix.xul.XulPage;
import com.dalnorix.xul.XulUtils;
import com.dalnorix.xul.XulView;

/**
 * Native text input placed where a page declares an "EditBox" item. Whatever is typed is written
 * back to the item's "text" attribute, which the behaviours read; the item's attributes and
 * styles (text, max-lines, multi-line, max-length, font, background, padding) shape the box.
 */
public class XulExt_ExternalEditBox extends EditText implements IXulExternalView {
    public static final String TAG = "Android.EditBox";
    /**
     * The item this box mirrors; the watcher and extSyncData read it.
     */
    XulView _view;

    public XulExt_ExternalEditBox(Context context, XulView view) {
        super(context);
        _view = view;
        XulPage xulPage = view.getOwnerPage();
        // The page scalars turn page units into pixels, X for horizontal sizes and Y for vertical
        // ones.
        double xs = xulPage.getXScalar();
        double ys = xulPage.getYScalar();
        // Runs before the watcher is added, so setting the item's initial text does not trigger a
        // write back to the item.
        extSyncData();

        // Unscaled page units; 4 on any side that no padding style sets, per-side styles win over
        // the shorthand.
        int lp, tp, rp, bp;
        lp = tp = rp = bp = 4;
        XulStyle padding = view.getStyle("padding");
        if (padding != null) {
            // The shorthand sets all four sides. For example, padding 10 on every side with
            // padding-left 20, xs 1.5 and ys 1.0 gives 30, 10, 15 and 10 pixels.
            XulPropParser.xulParsedProp_PaddingMargin v = (XulPropParser.xulParsedProp_PaddingMargin) padding.getParsedValue();
            lp = v.left;
            tp = v.top;
            rp = v.right;
            bp = v.bottom;
        }
        lp = paddingOf("padding-left", lp);
        tp = paddingOf("padding-top", tp);
        rp = paddingOf("padding-right", rp);
        bp = paddingOf("padding-bottom", bp);
        setPadding(XulUtils.roundToInt(lp * xs), XulUtils.roundToInt(tp * ys), XulUtils.roundToInt(rp * xs), XulUtils.roundToInt(bp * ys));
        // Stops the input method from opening its full-screen editor, so the page stays in view
        // while typing.
        setImeOptions(getImeOptions() | EditorInfo.IME_FLAG_NO_FULLSCREEN);

        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String text = s.toString();
                // Compared first, so text that came from the item is not written back to it.
                if (!text.equals(_view.getAttrString("text"))) {
                    _view.setAttr("text", text);
                }
            }
        });
    }

    /**
     * Returns the value of a single-side padding style, or defVal when the item does not set it.
     */
    private int paddingOf(String styleName, int defVal) {
        XulStyle style = _view.getStyle(styleName);
        if (style == null) {
            return defVal;
        }
        return ((XulPropParser.xulParsedStyle_PaddingMarginVal) style.getParsedValue()).val;
    }

    @Override
    public void extMoveTo(int x, int y, int width, int height) {
        // The host adds this view to a FrameLayout, so its params are FrameLayout params.
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) getLayoutParams();
        // The margins place the box inside its parent; width and height are in pixels.
        lp.leftMargin = x;
        lp.topMargin = y;
        lp.width = width;
        lp.height = height;
        // Needed for the changed params to take effect.
        requestLayout();
    }

    @Override
    public void extMoveTo(Rect rect) {
        extMoveTo(rect.left, rect.top, rect.width(), rect.height());
    }

    /**
     * Typing keys and Left/Right (caret moves) go to the input; Up/Down, OK and Back stay with the
     * page, as does Left/Right at either end of the text.
     */
    @Override
    public boolean extOnKeyEvent(KeyEvent event) {
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_BACK:
                // Because Enter and OK also return false, pressing them in multi-line mode never
                // inserts a line break through this path; they stay with the page.
                return false;
            default:
                // Sends the key straight to the EditText; its result tells the host whether the
                // input consumed the key.
                return dispatchKeyEvent(event);
        }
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
        // GONE, so the hidden box takes no space and cannot be typed into.
        setVisibility(View.GONE);
    }

    @Override
    public void extDestroy() {
        // Does nothing when the box is already detached.
        ViewGroup parent = (ViewGroup) getParent();
        if (parent != null) {
            parent.removeView(this);
        }
    }

    /**
     * "text" is the live input; other names give defVal.
     */
    @Override
    public String getAttr(String attrName, String defVal) {
        if ("text".equals(attrName)) {
            return getText().toString();
        }
        return defVal;
    }

    @Override
    public boolean setAttr(String attrName, String value) {
        if ("text".equals(attrName)) {
            // setText here fires the watcher, which writes back only if the item's "text" differs.
            setInputText(value);
        } else if ("hint-text".equals(attrName)) {
            // The hint is set only through this call; extSyncData never reads "hint-text".
            setHint(value);
        } else {
            // false tells the host that this attribute is not handled by the box.
            return false;
        }
        return true;
    }

    @Override
    public void extSyncData() {
        // Only the X scalar is used here, for the font size.
        double xs = _view.getOwnerPage().getXScalar();

        XulAttr attr = _view.getAttr("max-lines");
        // A missing or unparsable max-lines gives 1. For example, "3" with multi-line "true"
        // allows three lines, while any other multi-line value makes the box single-line.
        int maxLines = attr == null ? 1 : XulUtils.tryParseInt(attr.getStringValue(), 1);
        // Single line unless multi-line is "true".
        if ("true".equals(_view.getAttrString("multi-line"))) {
            setSingleLine(false);
            setMaxLines(maxLines);
        } else {
            setSingleLine(true);
        }

        attr = _view.getAttr("max-length");
        if (attr != null) {
            // An unparsable max-length gives Integer.MAX_VALUE, which in effect means no limit;
            // setFilters replaces any earlier filters.
            setFilters(new InputFilter[]{new InputFilter.LengthFilter(XulUtils.tryParseInt(attr.getStringValue(), Integer.MAX_VALUE))});
        }

        attr = _view.getAttr("text");
        if (attr != null) {
            // Goes through setInputText, so re-syncing unchanged text leaves the caret where it
            // is.
            setInputText(attr.getStringValue());
        }

        XulStyle style = _view.getStyle("font-color");
        if (style != null) {
            setTextColor(((XulPropParser.xulParsedStyle_FontColor) style.getParsedValue()).val);
        }
        style = _view.getStyle("font-size");
        if (style != null) {
            // Scaled by the X factor only and set in raw pixels, as the text view does.
            setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (((XulPropParser.xulParsedStyle_FontSize) style.getParsedValue()).val * xs));
        }
        style = _view.getStyle("background-color");
        if (style != null) {
            setBackgroundColor(((XulPropParser.xulParsedStyle_BackgroundColor) style.getParsedValue()).val);
        } else {
            // Alpha 0 makes the background fully transparent, so the page's own drawing shows
            // behind the box and the default EditText background is replaced.
            setBackgroundColor(0x00FFFFFF);
        }
    }

    /**
     * Replaces the input only when it differs, keeping the caret at the end.
     */
    private void setInputText(String text) {
        // null is treated as an empty input.
        String value = text == null ? "" : text;
        if (!value.equals(getText().toString())) {
            setText(value);
            // Puts the caret after the last character of the new text.
            setSelection(length());
        }
    }
}
