// Stand-in of the UI framework's renderer: bitmap decoding helpers.
package com.dalnorix.xul.Graphics;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;

public class BitmapTools {
    /** Decodes the stream and scales the result to width x height when both are positive; null if it can't be decoded. */
    public static Bitmap decodeStream(InputStream is, BitmapFactory.Options options, int width, int height) {
        Bitmap bitmap = BitmapFactory.decodeStream(is, null, options);
        if (bitmap == null || width <= 0 || height <= 0) {
            return bitmap;
        }
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }
}
