/*
 * Shows a boot-screen advertisement, picked from ad info cached by ProviderCacheManager under
 * "cache_boot_ad_info", and reports when the showing time is over. The constructor parses cached
 * video, image and float ad paths into lists, then startBootAd or startLogo builds the views. A
 * video list takes precedence over an image list, and the bundled default image is used when
 * neither exists. One Handler drives three runnables that share state: a per-second countdown
 * label, an optional image slideshow and a final timer. The final timer stops the other two,
 * pauses any player and calls BootViewDealEvent.onBootViewShowFinish.
 */
package com.dalnorix.senwei.app.widget;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalnorix.senwei.app.App;
import com.dalnorix.senwei.app.R;
import com.dalnorix.senwei.app.player.XulMediaPlayer;
import com.dalnorix.senwei.app.player.impl.XulAndroidPlayer;
import com.dalnorix.senwei.app.provider.ProviderCacheManager;
import com.dalnorix.xul.IXulExternalView;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xulapp.utils.XulLog;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class BootView extends FrameLayout implements IXulExternalView {
    private static final String TAG = BootView.class.getSimpleName();
    /**
     * Times in milliseconds: 10 seconds when no show_time is cached, and a 5-minute cap on any
     * cached show_time.
     */
    private static final long DEFAULT_BOOT_VIEW_SHOW_TIME = 10 * 1000;
    private static final long BOOT_VIEW_SHOW_TIME_MAX = 5 * 60 * 1000;

    private ImageView bootImgAd;
    private ImageView bootLogoImg;
    private XulAndroidPlayer player;

    private ArrayList<Bitmap> imgAdBitmapList;
    /**
     * Absolute file paths read from the cache's "native_path" attributes; they stay empty when the
     * cache has no matching list.
     */
    private ArrayList<String> videoAdPathList = new ArrayList<String>();
    private ArrayList<String> imageAdPathList = new ArrayList<String>();
    private ArrayList<String> floatAdPathList = new ArrayList<String>();

    /**
     * imageAdIdx is the next slide to show, videoAdIdx the next video to open, and count the
     * seconds elapsed on the countdown.
     */
    private int imageAdIdx = 0;
    private int videoAdIdx = 0;
    private int count = 0;

    private String bootDefaultPath;
    private String logoImagePath = "images/home/welcome.jpg";
    private String imageAdAction;
    private String imageAdInterval;
    /**
     * Milliseconds the ad stays up; it also sets the countdown start, which is bootAdShowTime /
     * 1000 seconds.
     */
    private long bootAdShowTime;

    private Context context;

    private BootVideoAdPlayerEvent playerEvent;
    private BootViewDealEvent dealEvent;
    private BootViewMode bootViewMode;
    private ImageSwitchRunnable imageSwitchRunnable = null;
    private CountDownRunnable countDownRunnable = null;
    /**
     * Shared by CountDownRunnable and stopCountDown; once true, the countdown stops rescheduling
     * itself.
     */
    private boolean isStopCountDown = false;

    /**
     * Created without a Looper, so it binds to the looper of the thread that constructs the view,
     * and every runnable and countdown update runs there.
     */
    private Handler timerHandler = new Handler();
    private TimerRunnable timerRunnable = new TimerRunnable();

    private XulDataNode cacheBootAdInfo;
    TextView countDownTextView;
    private static final int COUNTDOWN_VIEW_WIDTH = 179;
    private static final int COUNTDOWN_VIEW_HEIGHT = 72;
    private static final int COUNTDOWN_VIEW_MARGIN_TOP = 54;
    private static final int COUNTDOWN_VIEW_MARGIN_RIGHT = 96;

    private static final int FLOAT_VIEW_MARGIN_LEFT = 97;
    private static final int FLOAT_VIEW_MARGIN_BOTTOM = 55;

    public BootView(Context context) {
        super(context);
        this.context = context;
        bootDefaultPath =  "images/home/defaultAd.jpg";

        // All three parsers run before any start method, so startBootAd can choose its mode from
        // the filled lists.
        cacheBootAdInfo = getCacheBootAdInfo();
        parserCacheBootImgAdInfo(cacheBootAdInfo);
        parserCacheBootVideoAdInfo(cacheBootAdInfo);
        parserCacheBootFloatAdInfo(cacheBootAdInfo);
    }

    private XulDataNode getCacheBootAdInfo() {
        return ProviderCacheManager.loadPersistentXulDataNode("cache_boot_ad_info");
    }

    /**
     * Returns early, leaving the lists empty and bootAdShowTime at 0, when the cache or its
     * "image_list" child is missing.
     */
    private void parserCacheBootImgAdInfo(XulDataNode data) {

        if (null == data) {
            return;
        }

        XulDataNode imageList = data.getChildNode("image_list");
        if (null == imageList) {
            return;
        } else {
            XulDataNode showTimeNode = data.getChildNode("show_time");
            if (showTimeNode != null) {
                String showTime = showTimeNode.getValue();
                // Example: show_time "30" gives 30000 ms, and "600" gives 600000, which is capped
                // to 300000. A non-numeric value makes parseInt throw NumberFormatException out of
                // the constructor.
                bootAdShowTime = Math.min(Integer.parseInt(showTime) * 1000, BOOT_VIEW_SHOW_TIME_MAX);
            } else {
                bootAdShowTime = DEFAULT_BOOT_VIEW_SHOW_TIME;
            }
            XulLog.i(TAG, "parserCacheBootImgAdInfo bootAdShowTime: " + bootAdShowTime);

            imageAdAction = imageList.getAttributeValue("action");
            imageAdInterval = imageList.getAttributeValue("interval");
            XulLog.i(TAG, "parserCacheBootImgAdInfo imageAdAction: " + imageAdAction + ", imageAdInterval: " + imageAdInterval);

            // Children are walked through the getFirstChild/getNext sibling chain in cache order;
            // a child without "native_path" adds null.
            for (XulDataNode item = imageList.getFirstChild(); item != null; item = item.getNext()) {
                imageAdPathList.add(item.getAttributeValue("native_path"));
                XulLog.i(TAG, "parserCacheBootImgAdInfo image ad native path: " + item.getAttributeValue("native_path"));
            }
        }
    }

    private void parserCacheBootFloatAdInfo(XulDataNode data) {

        if (null == data) {
            return;
        }
        // Only the first entry of this list is ever displayed, by getFloatAdView.
        XulDataNode floatVideoList = data.getChildNode("float_list");
        if (floatVideoList == null){
            return;
        } else {
            for(XulDataNode item = floatVideoList.getFirstChild(); item != null; item = item.getNext() ){
                floatAdPathList.add(item.getAttributeValue("native_path"));
                XulLog.i(TAG, "parserCacheBootImgAdInfo image ad native path: " + item.getAttributeValue("native_path"));
            }
        }
    }

    private void parserCacheBootVideoAdInfo(XulDataNode data) {

        if (null == data) {
            return;
        }

        XulDataNode videoList = data.getChildNode("video_list");
        if (null == videoList) {
            return;
        } else {
            // Reads the same top-level "show_time" node as the image parser, so when both lists
            // exist the same value is written twice.
            XulDataNode showTimeNode = data.getChildNode("show_time");
            if (showTimeNode != null) {
                String showTime = showTimeNode.getValue();
                bootAdShowTime = Math.min(Integer.parseInt(showTime) * 1000, BOOT_VIEW_SHOW_TIME_MAX);
            } else {
                bootAdShowTime = DEFAULT_BOOT_VIEW_SHOW_TIME;
            }
            XulLog.i(TAG, "parserCacheBootVideoAdInfo bootAdShowTime: " + bootAdShowTime);

            for(XulDataNode item = videoList.getFirstChild(); item != null; item = item.getNext() ){
                videoAdPathList.add(item.getAttributeValue("native_path"));
                XulLog.i(TAG, "parserBootVideoAd video ad native path:" + item.getAttributeValue("native_path"));
            }
        }
    }

    /**
     * Video ads take precedence; image ads are used only when no video path was cached. With
     * neither, the show time resets to the 10-second default for the bundled image.
     */
    public void startBootAd() {
        if (null != videoAdPathList && videoAdPathList.size() > 0) {
            XulLog.d(TAG, "video ad cache find!");
            initBootVideoAdView(videoAdPathList);
            return;
        }

        if (null != imageAdPathList && imageAdPathList.size() > 0) {
            XulLog.d(TAG, "image ad cache find!");
            initBootImgAdView(imageAdPathList);
        } else {
            XulLog.d(TAG, "no ad cache find!");
            bootAdShowTime = DEFAULT_BOOT_VIEW_SHOW_TIME;
            initBootDefaultImgAdView(bootDefaultPath);
        }
    }

    /**
     * Clearing the float list suppresses the float overlay, and a zero show time makes
     * getCountDownView return null, so no countdown appears. The logo still closes after
     * DEFAULT_BOOT_VIEW_SHOW_TIME, because initBootDefaultImgAdView uses that constant.
     */
    public void startLogo(){
        floatAdPathList = null;
        bootAdShowTime = 0 ;
        initBootDefaultImgAdView(logoImagePath);
    }

    /**
     * Fills the whole parent with a black background and hands this view to the player as its
     * container. It then stacks the float ad and countdown over it, registers callbacks, starts
     * the first video and arms the final timer.
     */
    private void initBootVideoAdView(ArrayList<String> videoAdPathList) {
        XulLog.d(TAG, "initBootVideoAdView");
        bootViewMode = BootViewMode.VIDEO_AD;
        player = new XulAndroidPlayer(true);
        android.widget.FrameLayout.LayoutParams lp = new android.widget.FrameLayout.LayoutParams(android.widget.FrameLayout.LayoutParams.MATCH_PARENT, android.widget.FrameLayout.LayoutParams.MATCH_PARENT);
        setLayoutParams(lp);
        setBackgroundColor(0xff000000);
        player.init(context, this);
        View floatView = getFloatAdView();
        if(null!=floatView){
            addView(floatView);
        }
        // Float view is added before the countdown view, so the countdown is drawn on top; the
        // first tick is one second later.
        View countDownView = getCountDownView((int) bootAdShowTime / 1000);
        if(null != countDownView){
            addView(countDownView);
            countDownRunnable = new CountDownRunnable();
            timerHandler.postDelayed(countDownRunnable, 1000);
        }

        player.setEventListener(new XulMediaPlayer.XulMediaPlayerEvents() {
            @Override
            public void onVideoSizeChanged(XulMediaPlayer player, int mVideoWidth, int mVideoHeight) {
            }

            @Override
            public boolean onError(XulMediaPlayer xmp, int code, String msg) {
                // On a playback error, playback falls back to the bundled default path, once.
                // initBootDefaultVideoView replaces this same list with that path and builds a
                // fresh player and views on top of the existing ones.
                xmp.stop();
                if (bootViewMode != BootViewMode.DEFAULT_AD) {
                    initBootDefaultVideoView(bootDefaultPath);
                }
                if (null != playerEvent) {
                    playerEvent.onError();
                }
                return true;
            }

            @Override
            public boolean onPrepared(XulMediaPlayer xmp) {
                if (null != playerEvent) {
                    playerEvent.onPrepared();
                }
                return true;
            }

            @Override
            public boolean onSeekComplete(XulMediaPlayer xmp, long pos) {
                return false;
            }

            @Override
            public boolean onComplete(XulMediaPlayer xmp) {
                if (null != videoAdPathList && videoAdIdx < videoAdPathList.size()) {
                    player.open(videoAdPathList.get(videoAdIdx));
                    player.play();
                    videoAdIdx++;
                } else {
                    if (null != playerEvent) {
                        playerEvent.onCompletion();
                    }
                    if (null != timerHandler) {
                        timerHandler.removeCallbacksAndMessages(null);
                        timerHandler.post(timerRunnable);
                    }
                }
                return true;
            }

            @Override
            public boolean onBuffering(XulMediaPlayer xmp, boolean buffering, float percentage) {
                return false;
            }

            @Override
            public boolean onProgress(XulMediaPlayer xmp, long pos) {
                return false;
            }

            @Override
            public void onDestroy(XulMediaPlayer xmp) {
            }
        });

        // Starting with index 0 and then incrementing keeps videoAdIdx pointing at the path that
        // onComplete should open next.
        if (null != videoAdPathList && videoAdPathList.size() > 0) {
            player.open(videoAdPathList.get(0));
            player.play();
            videoAdIdx++;
        }
        // Finishes after bootAdShowTime even if videos are still playing, unless onComplete has
        // already posted the timer earlier.
        timerHandler.postDelayed(timerRunnable, bootAdShowTime);
    }

    /**
     * Decodes every cached image up front and shows the first one. Nothing is added and no timer
     * is armed when the decoded list is empty, which is possible only for an empty path list.
     */
    private void initBootImgAdView(ArrayList<String> imageAdPathList) {
        XulLog.i(TAG, "initBootImgAdView广告时长：" + bootAdShowTime);
        bootViewMode = BootViewMode.IMAGE_AD;
        bootImgAd = new ImageView(context);
        imgAdBitmapList = getBootImgAdBitmap(imageAdPathList);

        if (null != imgAdBitmapList && imgAdBitmapList.size() > 0) {
            bootImgAd.setImageBitmap(imgAdBitmapList.get(0));

            // A null first bitmap still gets the ImageView added, but without the full-screen,
            // centred layout params.
            if (null != imgAdBitmapList.get(0)) {
                android.widget.FrameLayout.LayoutParams bootAdImgLp = new android.widget.FrameLayout.LayoutParams(android.widget.FrameLayout.LayoutParams.MATCH_PARENT,
                        android.widget.FrameLayout.LayoutParams.MATCH_PARENT);
                bootAdImgLp.gravity = Gravity.CENTER;
                bootImgAd.setLayoutParams(bootAdImgLp);
            }
            addView(bootImgAd);
            View floatView = getFloatAdView();
            if(null!=floatView){
                addView(floatView);
            }
            View countDownView = getCountDownView((int) bootAdShowTime / 1000);
            if(null != countDownView){
                addView(countDownView);
                countDownRunnable = new CountDownRunnable();
                timerHandler.postDelayed(countDownRunnable, 1000);
            }
            bootImgAd.setVisibility(View.VISIBLE);

            // Only the "slide" action starts the slideshow; the direct run() shows slide 0 at once
            // and schedules the next switch.
            if ("slide".equals(imageAdAction)) {
                imageSwitchRunnable = new ImageSwitchRunnable();
                imageSwitchRunnable.run();
            }
            timerHandler.postDelayed(timerRunnable, bootAdShowTime);
        }
    }

    private void initBootDefaultImgAdView(String defaultAdPath) {
        XulLog.i(TAG, "initBootDefaultImgAdView");
        bootLogoImg = new ImageView(context);

        // If the asset cannot be opened, the stream stays null, decoding yields no bitmap and an
        // empty ImageView is still added.
        AssetManager am = context.getAssets();
        InputStream is = null;
        try {
            is = am.open(defaultAdPath);
        } catch (IOException e) {
            e.printStackTrace();
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        Bitmap bitmap = BitmapFactory.decodeStream(is, null, options);
        bootLogoImg.setImageBitmap(bitmap);

        if (null != bitmap) {
            android.widget.FrameLayout.LayoutParams bootLogoImgLp = new android.widget.FrameLayout.LayoutParams(android.widget.FrameLayout.LayoutParams.MATCH_PARENT,
                    android.widget.FrameLayout.LayoutParams.MATCH_PARENT);
            bootLogoImgLp.gravity = Gravity.CENTER;
            bootLogoImg.setLayoutParams(bootLogoImgLp);
        }

        addView(bootLogoImg);
        View floatView = getFloatAdView();
        if(null!=floatView){
            addView(floatView);
        }
        View countDownView = getCountDownView((int) bootAdShowTime / 1000);
        if(null != countDownView){
            addView(countDownView);
            countDownRunnable = new CountDownRunnable();
            timerHandler.postDelayed(countDownRunnable, 1000);
        }
        bootLogoImg.setVisibility(View.VISIBLE);
        // Always the fixed 10-second default, not bootAdShowTime, so the countdown and the
        // dismissal can disagree for startLogo.
        timerHandler.postDelayed(timerRunnable, DEFAULT_BOOT_VIEW_SHOW_TIME);
    }

    /**
     * Replaces the shared video list with the single default path and resets the index, so
     * onComplete finishes after that one video. The mode is set to DEFAULT_AD before rebuilding,
     * and clearing the handler drops the old countdown and final timer before initBootVideoAdView
     * posts new ones.
     */
    private void initBootDefaultVideoView(String defaultAdPath) {
        XulLog.i(TAG, "initBootDefaultVideoView");
        bootAdShowTime = DEFAULT_BOOT_VIEW_SHOW_TIME;
        bootViewMode = BootViewMode.DEFAULT_AD;
        timerHandler.removeCallbacksAndMessages(null);
        videoAdPathList.clear();
        videoAdIdx = 0;
        videoAdPathList.add(defaultAdPath);
        initBootVideoAdView(videoAdPathList);
    }

    /**
     * Builds an overlay anchored bottom-left from the first float path, or returns null when the
     * list is null or empty.
     */
    private View getFloatAdView(){
        int SCREEN_WIDTH = getResources().getDisplayMetrics().widthPixels;
        int SCREEN_HEIGHT = getResources().getDisplayMetrics().heightPixels;
        View floatAdView = null;
        if(null != floatAdPathList && floatAdPathList.size() != 0){
            String floatAdPath = floatAdPathList.get(0);
            Bitmap floatAdBitmap = BitmapFactory.decodeFile(floatAdPath);
            ImageView floatAdViewIm = new ImageView(getContext());
            floatAdViewIm.bringToFront();
            android.widget.FrameLayout.LayoutParams floatAdLayoutParams =
                    new android.widget.FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
            floatAdLayoutParams.gravity = Gravity.BOTTOM | Gravity.LEFT;
            // Margins scale a 1920x1080 design to the real screen with integer division; on
            // 1280x720 the left margin is 1280*97/1920 = 64 and the bottom margin is 720*55/1080 =
            // 36.
            floatAdLayoutParams.setMargins(SCREEN_WIDTH * FLOAT_VIEW_MARGIN_LEFT / 1920,0,0,SCREEN_HEIGHT * FLOAT_VIEW_MARGIN_BOTTOM / 1080);
            floatAdViewIm.setLayoutParams(floatAdLayoutParams);
            floatAdViewIm.setImageBitmap(floatAdBitmap);
            floatAdView = floatAdViewIm;
        }
        return floatAdView;
    }

    /**
     * Returns null for zero or negative seconds, and callers then skip both adding the view and
     * starting CountDownRunnable.
     */
    private View getCountDownView(int time) {
        View countDownView = null;
        if (time <= 0) {
            return countDownView;
        } else {
            int SCREEN_WIDTH = getResources().getDisplayMetrics().widthPixels;
            int SCREEN_HEIGHT = getResources().getDisplayMetrics().heightPixels;
            LayoutInflater mLayoutInflater = LayoutInflater.from(context);
            countDownView = mLayoutInflater.inflate(R.layout.count_down_view, null);
            countDownTextView = (TextView) countDownView.findViewById(R.id.count_down_tv);
            // Label is the localized "#lang/ad/ad" string followed by the remaining seconds, for
            // example the label plus " 10" for a 10-second ad.
            countDownTextView.setText(App.xulQueryLang("#lang/ad/ad", "广告") + " " + time);

            double scaleX = SCREEN_WIDTH / 1920.0;
            double scaleY = SCREEN_HEIGHT / 1080.0;
            // Sizes also scale from 1920x1080; on 1280x720 the view is (int)(179*0.667) = 119 by
            // (int)(72*0.667) = 48 pixels.
            android.widget.FrameLayout.LayoutParams countDownViewLayoutParams = new android.widget.FrameLayout.LayoutParams((int)(COUNTDOWN_VIEW_WIDTH * scaleX), (int)(COUNTDOWN_VIEW_HEIGHT * scaleY));
            countDownViewLayoutParams.gravity = Gravity.TOP | Gravity.RIGHT;
            countDownViewLayoutParams.setMargins(0, (int)(COUNTDOWN_VIEW_MARGIN_TOP * scaleX), (int)(COUNTDOWN_VIEW_MARGIN_RIGHT * scaleY), 0);
            countDownView.setLayoutParams(countDownViewLayoutParams);
        }
        return countDownView;
    }

    /**
     * Produces one entry per path in the same order, so the slideshow index matches the path list.
     * Null paths add a null entry, and decodeFile returns null for files it cannot read or decode.
     */
    private ArrayList<Bitmap> getBootImgAdBitmap(ArrayList<String> imageAdPathList) {
        ArrayList<Bitmap> imgAdBitmapList = new ArrayList<Bitmap>();

        XulLog.i(TAG, "getBootImgAdBitmap");
        if (null == imageAdPathList || imageAdPathList.size() <= 0) {
            return imgAdBitmapList;
        }

        for (String imgAdPath : imageAdPathList) {
            if (null == imgAdPath) {
                imgAdBitmapList.add(null);
                continue;
            }
            File file = new File(imgAdPath);
            if (null != file) {
                Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                imgAdBitmapList.add(bitmap);
            }
        }
        return imgAdBitmapList;
    }

    /**
     * Only halts countdown rescheduling; the label keeps its last text.
     */
    public void stopCountDown() {
        isStopCountDown = true;
    }

    public void pausePlayer() {
        if (null != player) {
            player.pause();
        }
    }

    public void stopPlayer() {
        if (null != player) {
            player.stop();
        }
    }

    public void destroyPlayer() {
        if (null != player) {
            player.destroy();
        }
    }

    /**
     * Shows imgAdBitmapList[imageAdIdx], advances the index and reposts itself every interval
     * until TimerRunnable calls stop.
     */
    private class ImageSwitchRunnable implements Runnable {
        private boolean isStop = false;

        private void imageSwitch() {
            // Wraps to the first slide once the index passes the end, so three bitmaps cycle 0, 1,
            // 2, 0.
            if (imageAdIdx >= imgAdBitmapList.size()) {
                imageAdIdx = 0;
            }

            if (null != imgAdBitmapList && imgAdBitmapList.size() > 0) {
                if (null != bootImgAd) {
                    bootImgAd.setImageBitmap(imgAdBitmapList.get(imageAdIdx));
                }
            }
        }

        @Override
        public void run() {
            int intervalTime = 10 * 1000;
            if (isStop) {
                return;
            }
            imageSwitch();
            imageAdIdx++;

            // interval is in seconds from the image_list attribute; "5" gives 5000 ms, and a null
            // or empty value keeps the 10000 ms default.
            if (null != imageAdInterval && !imageAdInterval.isEmpty()) {
                intervalTime = Integer.parseInt(imageAdInterval) * 1000;
            }
            XulLog.d(TAG, "图片轮播时间：" + intervalTime + "当前时间：" + System.currentTimeMillis());
            timerHandler.postDelayed(this, intervalTime);
        }

        public void stop() {
            isStop = true;
        }
    }

    /**
     * Each tick increments count and relabels with (bootAdShowTime / 1000) - count. With 10000 ms
     * the first tick, one second in, shows 9.
     */
    private class CountDownRunnable implements Runnable {

        private void timeCountDown() {
            if (bootAdShowTime >= count && countDownTextView != null) {
                countDownTextView.setText(App.xulQueryLang("#lang/ad/ad", "广告") + " " +
                        ((int) (bootAdShowTime / 1000) - count));
            }
        }

        @Override
        public void run() {
            if (isStopCountDown) {
                return;
            }
            count++;
            timeCountDown();
            int intervalTime = 1 * 1000;
            timerHandler.postDelayed(this, intervalTime);
        }

        /**
         * Sets the outer shared flag, so it has the same effect as BootView.stopCountDown.
         */
        public void stop() {
            isStopCountDown = true;
        }
    }

    /**
     * The single end-of-show action for every mode. It stops the slideshow and countdown, and only
     * when a BootViewDealEvent is registered does it pause the player and report completion.
     */
    private class TimerRunnable implements Runnable {

        @Override
        public void run() {
            if (imageSwitchRunnable != null) {
                imageSwitchRunnable.stop();
            }

            if(countDownRunnable != null){
                countDownRunnable.stop();
            }
            if (null != dealEvent) {
                XulLog.d(TAG, "TimerRunnable run ..." + System.currentTimeMillis());
                pausePlayer();
                dealEvent.onBootViewShowFinish();
            }
        }
    }

    public enum BootViewMode {
        VIDEO_AD, IMAGE_AD, DEFAULT_AD
    }

    /**
     * Callbacks forwarded from the internal player's prepared, error and final-completion events;
     * the error callback fires after the default-video fallback has been set up.
     */
    public interface BootVideoAdPlayerEvent {
        public void onCompletion();

        public void onError();

        public void onPrepared();
    }

    public interface BootViewDealEvent {
        public void onBootViewShowFinish();
    }

    public void setOnPlayerEventListener(BootVideoAdPlayerEvent event) {
        playerEvent = event;
    }

    public void setBootViewDealEventListener(BootViewDealEvent dealEvent) {
        this.dealEvent = dealEvent;
    }

    /**
     * Casts the current params to FrameLayout.LayoutParams, so the view must already have params
     * of that type. It sets the position through margins and the size through width and height,
     * then requests a new layout.
     */
    public void extMoveTo(int x, int y, int cx, int cy) {
        LayoutParams lp = (LayoutParams) getLayoutParams();
        lp.leftMargin = x;
        lp.topMargin = y;
        lp.width = cx;
        lp.height = cy;
        requestLayout();
    }

    public void extMoveTo(Rect rc) {
        extMoveTo(rc.left, rc.top, rc.width(), rc.height());
    }

    @Override
    public boolean extOnKeyEvent(KeyEvent evt) {
        return false;
    }

    @Override
    public void extOnFocus() {
        requestFocus();
    }

    @Override
    public void extOnBlur() {
        clearFocus();
    }

    @Override
    public void extShow() {
        setVisibility(View.VISIBLE);
    }

    @Override
    public void extHide() {
        setVisibility(View.GONE);
    }

    @Override
    public void extDestroy() {
        XulLog.i(TAG, "extDestroy...");
    }

    @Override
    public void extSyncData() {

    }

    @Override
    public String getAttr(String category, String attr) {
        return null;
    }

    @Override
    public boolean setAttr(String category, String attr) {
        return false;
    }
}
