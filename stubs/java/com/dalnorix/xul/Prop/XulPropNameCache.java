// Stand-in of the UI framework's renderer: ids of the property names views are addressed by.
package com.dalnorix.xul.Prop;

public class XulPropNameCache {
    private static final String[] NAMES = {"text", "img.0", "img.0.visible", "component"};

    public static class TagId {
        public static final int TEXT = 0;
        public static final int IMAGE_0 = 1;
        public static final int IMAGE_0_VISIBLE = 2;
        public static final int COMPONENT = 3;
    }

    public static String id2Name(int tagId) {
        return NAMES[tagId];
    }
}
