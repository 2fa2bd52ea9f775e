package com.dalnorix.ott;

public class AirControl {
    private static boolean _isInitialized = false;

    static {
        try {
            // Set only after loading; a failed load throws UnsatisfiedLinkError, which this catch
            // takes, so the flag stays false.
            System.loadLibrary("_All_imgoTV_nn_tv_air_control");
            _isInitialized = true;
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public static boolean init() {
        return _isInitialized;
    }

    public static boolean isValid() {
        return _isInitialized;
    }

    /**
     * The native methods below need the library loaded by the static block.
     */
    public static native int setConfig(String key, String value);

    public static native int start(int mode, String config);

    public static native int stop();

    public static native int doAction(String action, String params);

    public static native String getEvent();

    public static native int replyEvent(int eventId, int result, String type, String data);
}
