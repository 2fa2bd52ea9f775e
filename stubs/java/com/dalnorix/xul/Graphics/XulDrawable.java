// Stand-in of the UI framework's renderer: an image the renderer would draw.
package com.dalnorix.xul.Graphics;

import android.graphics.Bitmap;

public class XulDrawable {
    private final Bitmap _bitmap;

    XulDrawable(Bitmap bitmap) {
        _bitmap = bitmap;
    }

    /** url and key name the image in the renderer's cache; the stand-in keeps only the bitmap. */
    public static XulDrawable fromBitmap(Bitmap bitmap, String url, String key) {
        return new XulDrawable(bitmap);
    }
}
