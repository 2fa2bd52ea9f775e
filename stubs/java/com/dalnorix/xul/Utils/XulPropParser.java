// Stand-in of the UI framework: the parsed forms of style values that views hand out.
package com.dalnorix.xul.Utils;

public class XulPropParser {

    public static class xulParsedProp_PaddingMargin {
        public int left;
        public int top;
        public int right;
        public int bottom;
    }

    public static class xulParsedStyle_PaddingMarginVal {
        public int val;
    }

    public static class xulParsedStyle_FontColor {
        public int val;
    }

    public static class xulParsedStyle_FontSize {
        public float val;
    }

    public static class xulParsedStyle_BackgroundColor {
        public int val;
    }
}
