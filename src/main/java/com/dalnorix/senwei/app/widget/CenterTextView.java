/*
 * TextView that, when built in code, aligns its text to the start edge and centres it vertically
 * in its box.
 */
package com.dalnorix.senwei.app.widget;

import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Text view whose text sits in the vertical middle of its box.
 */
public class CenterTextView extends TextView {

    public CenterTextView(Context context) {
        super(context);
        setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
    }
}
