// Stand-in of the device's local stream middleware (the service on 127.0.0.1:7778): it can't be had, so init starts nothing; the app keeps its proxy option off.
package com.dalnorix;

import android.content.Context;

public class OTTTV {
    public static void init(Context context) {
    }
}
