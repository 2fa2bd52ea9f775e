// Stand-in of the UI framework's renderer: a view style as a name and its text value.
package com.dalnorix.xul.Prop;

import com.dalnorix.xul.Utils.XulPropParser;
import com.dalnorix.xul.XulUtils;

public class XulStyle {
    private final String _name;
    private String _value;

    public XulStyle(String name, String value) {
        _name = name;
        _value = value;
    }

    public String getName() {
        return _name;
    }

    public String getStringValue() {
        return _value;
    }

    public void setValue(String value) {
        _value = value;
    }

    /**
     * The value parsed by style: "padding"/"margin" (1, 2 or 4 numbers, top/right/bottom/left
     * order), "padding-*"/"margin-*", "font-size", "font-color" and "background-color" (hex ARGB);
     * any other style gives its text.
     */
    public Object getParsedValue() {
        if (_name.equals("padding") || _name.equals("margin")) {
            String[] parts = _value.split(",");
            int[] v = new int[parts.length];
            for (int i = 0; i < parts.length; i++) {
                v[i] = XulUtils.tryParseInt(parts[i].trim());
            }
            XulPropParser.xulParsedProp_PaddingMargin result = new XulPropParser.xulParsedProp_PaddingMargin();
            result.top = v[0];
            result.right = v.length > 1 ? v[1] : v[0];
            result.bottom = v.length > 2 ? v[2] : v[0];
            result.left = v.length > 3 ? v[3] : result.right;
            return result;
        }
        if (_name.startsWith("padding-") || _name.startsWith("margin-")) {
            XulPropParser.xulParsedStyle_PaddingMarginVal result = new XulPropParser.xulParsedStyle_PaddingMarginVal();
            result.val = XulUtils.tryParseInt(_value);
            return result;
        }
        if (_name.equals("font-size")) {
            XulPropParser.xulParsedStyle_FontSize result = new XulPropParser.xulParsedStyle_FontSize();
            result.val = XulUtils.tryParseFloat(_value, 0);
            return result;
        }
        if (_name.equals("font-color")) {
            XulPropParser.xulParsedStyle_FontColor result = new XulPropParser.xulParsedStyle_FontColor();
            result.val = (int) XulUtils.tryParseHex(_value, 0);
            return result;
        }
        if (_name.equals("background-color")) {
            XulPropParser.xulParsedStyle_BackgroundColor result = new XulPropParser.xulParsedStyle_BackgroundColor();
            result.val = (int) XulUtils.tryParseHex(_value, 0);
            return result;
        }
        return _value;
    }
}
