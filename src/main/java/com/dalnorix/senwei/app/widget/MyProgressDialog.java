/*
 * ProgressDialog that uses its own layout. onCreate sets the progress_dialog layout and the
 * localized loading text, onStart starts an endless rotation on the ring image, and onStop clears
 * that rotation. The dialog runs onCreate before onStart, and the animation methods rely on the
 * ring view that onCreate looks up.
 */
package com.dalnorix.senwei.app.widget;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalnorix.senwei.app.R;
import com.dalnorix.senwei.app.utils.AppStringHelper;

/**
 * Loading dialog: a turning ring with the "loading" text, in place of the platform progress
 * layout.
 */
public class MyProgressDialog extends ProgressDialog {
    /**
     * Assigned in onCreate; onStart and onStop depend on it being set.
     */
    private ImageView _progressView;

    public MyProgressDialog(Context context, int theme) {
        super(context, theme);
    }

    /**
     * Sets the own layout instead of the platform one, so super.onCreate is not called.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.progress_dialog);
        _progressView = (ImageView) findViewById(R.id.iv_progress);
        TextView messageView = (TextView) findViewById(R.id.tv_message);
        // The text always comes from AppStringHelper, whatever message the caller might pass.
        messageView.setText(AppStringHelper.getStringById(AppStringHelper.MYPROGRESSDIALOG_LOADING));
    }

    @Override
    public void onStart() {
        super.onStart();
        // Pivots at half the view's own width and height, so the ring turns in place.
        RotateAnimation rotate = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        // One full turn per second; the linear interpolator keeps the speed constant, and the
        // infinite repeat keeps it turning until stopped.
        rotate.setDuration(1000);
        rotate.setRepeatCount(Animation.INFINITE);
        rotate.setInterpolator(new LinearInterpolator());
        _progressView.startAnimation(rotate);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stops the infinite animation so it does not keep running while the dialog is hidden.
        _progressView.clearAnimation();
    }
}
