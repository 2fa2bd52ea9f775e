// Stand-in of the UI framework: small parsing, hashing and pixel helpers.
package com.dalnorix.xul;

import android.graphics.Rect;
import android.os.SystemClock;

import java.nio.ByteBuffer;
import java.security.MessageDigest;

public class XulUtils {

    public static int tryParseInt(String text) {
        return tryParseInt(text, 0);
    }

    public static int tryParseInt(String text, int def) {
        try {
            return Integer.parseInt(text.trim());
        } catch (Exception e) {
            return def;
        }
    }

    public static long tryParseLong(String text) {
        return tryParseLong(text, 0);
    }

    public static long tryParseLong(String text, long def) {
        try {
            return Long.parseLong(text.trim());
        } catch (Exception e) {
            return def;
        }
    }

    public static double tryParseDouble(String text, double def) {
        try {
            return Double.parseDouble(text.trim());
        } catch (Exception e) {
            return def;
        }
    }

    public static float tryParseFloat(String text, float def) {
        try {
            return Float.parseFloat(text.trim());
        } catch (Exception e) {
            return def;
        }
    }

    /** Hex text such as "ffffffff", "#ff0000" or "0xff0000"; def when unparsable. */
    public static long tryParseHex(String text, long def) {
        try {
            String hex = text.trim();
            if (hex.startsWith("#")) {
                hex = hex.substring(1);
            } else if (hex.startsWith("0x") || hex.startsWith("0X")) {
                hex = hex.substring(2);
            }
            return Long.parseLong(hex, 16);
        } catch (Exception e) {
            return def;
        }
    }

    public static int roundToInt(float value) {
        return Math.round(value);
    }

    public static int roundToInt(double value) {
        return (int) Math.round(value);
    }

    /** Monotonic clock in ms. */
    public static long timestamp() {
        return SystemClock.elapsedRealtime();
    }

    public static String calMD5(String text) {
        return text == null ? null : calMD5(text.getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    public static String calMD5(byte[] data) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(data);
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            return null;
        }
    }

    public static String join(String sep, String... parts) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) {
                text.append(sep);
            }
            text.append(parts[i]);
        }
        return text.toString();
    }

    public static int calRectWidth(Rect rect) {
        return rect.right - rect.left;
    }

    public static int calRectHeight(Rect rect) {
        return rect.bottom - rect.top;
    }

    /** Box blur of 4-byte pixels in place, each byte channel on its own (rows, then columns). */
    public static void doBlurOnBuffer(ByteBuffer argb, int width, int height, int radius) {
        blurPass(argb, width, height, radius, 4, width * 4);
        blurPass(argb, height, width, radius, width * 4, 4);
    }

    private static void blurPass(ByteBuffer buf, int length, int lines, int radius, int step, int lineStep) {
        int[] line = new int[length];
        for (int l = 0; l < lines; l++) {
            for (int channel = 0; channel < 4; channel++) {
                int base = l * lineStep + channel;
                for (int i = 0; i < length; i++) {
                    line[i] = buf.get(base + i * step) & 0xff;
                }
                for (int i = 0; i < length; i++) {
                    int sum = 0;
                    int count = 0;
                    for (int k = Math.max(0, i - radius); k <= Math.min(length - 1, i + radius); k++) {
                        sum += line[k];
                        count++;
                    }
                    buf.put(base + i * step, (byte) (sum / count));
                }
            }
        }
    }
}
