/*
 * Turns media player callbacks into events for a list of event collectors, and also drives the
 * progress bar, a buffering timeout, remote control commands and the handling of content service
 * auth codes. fireEventPrePlay builds one PlayerEventCollector and one WechatEventCollector per
 * media. Later player callbacks feed them open, play, prepared, progress, buffer and seek events.
 * Completion, error and terminate clear the list. isSeeking is set by a seek and cleared when a
 * prepare, seek-complete, error or terminate follows. bufferBeginTime is set by onBuffering and
 * read by the timer subscriber. Subclasses supply getCurrentMediaId and may override the media
 * begin and end times.
 */
package com.dalnorix.senwei.app.behavior.player;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.TrafficStats;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;

import com.dalnorix.senwei.app.App;
import com.dalnorix.senwei.app.CommonMessage;
import com.dalnorix.senwei.app.behavior.BaseBehavior;
import com.dalnorix.senwei.app.bus.ChannelDataBase;
import com.dalnorix.senwei.app.player.XulMediaPlayer;
import com.dalnorix.senwei.app.utils.AppStringHelper;
import com.dalnorix.senwei.app.widget.XulOverAllDialog;
import com.dalnorix.xul.Prop.XulPropNameCache;
import com.dalnorix.xul.XulArea;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulUtils;
import com.dalnorix.xul.XulView;
import com.dalnorix.xulapp.message.XulMessageCenter;
import com.dalnorix.xulapp.message.XulSubscriber;
import com.dalnorix.xulapp.message.XulThreadMode;
import com.dalnorix.xulapp.utils.XulLog;
import com.dalnorix.xulapp.utils.XulTime;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 播放器行为的基本数据结构及操作
 */
public abstract class BasePlayerController extends PlayerController {
    private static final String TAG = BasePlayerController.class.getSimpleName();

    public static final String KEY_RESOLUTION = "resolution";
    public static final String KEY_ASPECT_RATIO = "aspectRatio";

    protected String currentPlayerType = "";
    protected String currentMediaId = "";
    /**
     * Starts as EXIT and is exposed through getCurrentTipType.
     */
    protected String currentTipType = EXIT;
    protected ChannelDataBase _mChannelDataBase = null;

    public String getCurrentTipType() {
        return currentTipType;
    }

    public ChannelDataBase get_mChannelDataBase() {
        return _mChannelDataBase;
    }

    /**
     * Returns the first PlayerEventCollector in the list, or null when none is there, for example
     * after completion, error or terminate has cleared the list.
     */
    public PlayerEventCollector getPlayerEventCollector() {
        for (EventCollector eventCollector : eventCollectors) {
            if (eventCollector instanceof PlayerEventCollector) {
                return (PlayerEventCollector) eventCollector;
            }
        }
        return null;
    }

    public WechatEventCollector getWechatEventCollector() {
        for (EventCollector eventCollector : eventCollectors) {
            if (eventCollector instanceof WechatEventCollector) {
                return (WechatEventCollector) eventCollector;
            }
        }
        return null;
    }

    /**
     * Rebuilt for each media by initEventCollectors and cleared after completion, error or
     * terminate, so the fire methods loop over nothing until the next pre-play.
     */
    List<EventCollector> eventCollectors = new ArrayList<>();
    /**
     * True between fireEventSeekTo and the next seek-complete, prepared, error or terminate;
     * fireEventPlayPrepared uses it to also report a seek completion.
     */
    boolean isSeeking = false;
    private String mode = "";
    /**
     * -1 means no buffering is in progress; otherwise it holds the XulTime millisecond time at
     * which buffering began.
     */
    private long bufferBeginTime = -1;
    String _resolution = "";
    String _menuCategoryId = "";
    protected boolean showPreviewTip = false;
    /**
     * Compared in seconds against the played span when the mode is PREVIEW; once exceeded,
     * playback pauses.
     */
    protected int freePlayTime = 0;
    /**
     * Pairs of an aspect ratio key and its display label, filled in by buildAspectRatio during
     * init.
     */
    public ArrayList<Pair<String, String>> aspectRatios = new ArrayList<>();
    protected final Date _clockDate = new Date();
    protected final SimpleDateFormat _clockDateFormat = new SimpleDateFormat("HH:mm");

    /**
     * 60 * 1000 = 60000 ms of continuous buffering before checkPlayerBufferTimeout stops playback.
     */
    public static final int PLAYER_BUFFER_TIME_OUT = 60 * 1000;     // 播放器缓冲超时时间

    public BasePlayerController(Player mp) {
        super(mp);

    }

    public static final String SUBITEMS_MASSIVE_ID = "subItems";
    /**
     * Mode value that turns on the free-play limit in the control bar adapter.
     */
    public static final String PREVIEW = "preview";
    public static final String EXIT = "exit";

    /**
     * Reset to 0 in onPrepared and filled in by onVideoSizeChanged, so the size reads 0 until the
     * player reports it.
     */
    private int mVideoWidth;
    private int mVideoHeight;

    /**
     * isAirPush and initPlayPos are static, so these values are shared by every controller
     * instance. isAirPush must be set before playTipsShow, which reads it. initPlayPos falls back
     * to parsing "0" when the parameter is absent.
     */
    @Override
    public void init(Bundle behaviorParameters) {
        buildAspectRatio();
        isAirPush = "1".equals(behaviorParameters.getString("isAirPush", "0"));
        initPlayPos = XulUtils.tryParseLong(behaviorParameters.getString("initPlayPos", "0"));
        playTipsShow();
    }

    /**
     * Shows TipD only on the first entry for a given mode. The stored state is -1 when absent,
     * which shows the tip and stores 1. Every later entry with that mode hides the tip. Nothing
     * happens for air push or when the mode is empty.
     */
    private void playTipsShow() {
        if (!isAirPush) {
            String _mode = getMode();
            if (!TextUtils.isEmpty(_mode)) {
                if (getUserComeInState(_mode) < 0) {
                    _mp.getUiSwitcher().showTipD(true);
                    int type = 1;
                    storeUserComeInState(_mode, type);
                } else {
                    _mp.getUiSwitcher().showTipD(false);
                }
            }
        }
    }

    /**
     * commit() writes synchronously, so the next getUserComeInState call already sees the stored
     * value.
     */
    private void storeUserComeInState(String type, int state) {
        SharedPreferences sharedPreferences = App.getAppContext().getSharedPreferences("state", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(type, state);
        editor.commit();
    }

    /**
     * The default of -1 means the mode has never been stored.
     */
    private int getUserComeInState(String type) {
        SharedPreferences sharedPreferences = App.getAppContext().getSharedPreferences("state", Context.MODE_PRIVATE);
        return sharedPreferences.getInt(type, -1);
    }

    protected XulView _clockLabel;

    /**
     * Appends three entries to the existing list; the "full" entry takes its label from
     * AppStringHelper. The player's current aspect ratio is then re-applied.
     */
    private void buildAspectRatio() {
        aspectRatios.add(new Pair<String, String>("full", AppStringHelper.getStringById(AppStringHelper.BASEPLAYERCONTROLLER_FULLSCREEN)));
        aspectRatios.add(new Pair<String, String>("16v9", "16:9"));
        aspectRatios.add(new Pair<String, String>("4v3", "4:3"));
        _mp.setAspectRatio(_mp.getAspectRatio());
    }

    /**
     * Collectors are notified and the error dialog is shown; returning false passes on the value
     * this override chooses regardless of what super returned.
     */
    @Override
    public boolean onError(XulMediaPlayer xmp, int what, String description) {
        super.onError(xmp, what, description);
        fireEventPlayError(what, description);

        _mp.showErrorDialog("10031904");
        return false;
    }

    /**
     * Each collector receives onError and then onTerminate with the current position. The list is
     * then cleared and the seek flag reset, so later events reach no collector until the next
     * pre-play.
     */
    protected void fireEventPlayError(int what, String description) {
        for (EventCollector eventCollector : eventCollectors) {
            if (eventCollector != null) {
                eventCollector.onError(what, description);
                eventCollector.onTerminate(getCurrentPlayPos());
            }
        }
        eventCollectors.clear();
        isSeeking = false;
    }

    // ************************************************************************
    // 播放促成，播放卡顿，网络质量等相关事件采集点
    // ************************************************************************

    // 播放前的准备工作
    protected void fireEventPrePlay(String mediaId, String mediaType) {
        // 先终止原来的Collector
        for (EventCollector eventCollector : eventCollectors) {
            if (eventCollector != null) {
                eventCollector.onTerminate(getCurrentPlayPos());
            }
        }
        // Any collectors still in the list were terminated above; initEventCollectors then
        // discards them and builds the new set.
        initEventCollectors(mediaId, mediaType);
    }

    /**
     * The list is reinitialised if null and cleared if non-empty. Exactly two collectors are then
     * added, each created from the media type, the subclass's current media id and the passed
     * mediaId.
     */
    private void initEventCollectors(String mediaId, String mediaType) {
        XulLog.i(TAG, "initEventCollectors videoId=" + mediaId +
                ", playType=" + mediaType);
        if (eventCollectors == null) {
            XulLog.i(TAG, "initEventCollectors init eventCollectors!");
            eventCollectors = new ArrayList<>();
        }
        if (eventCollectors != null && eventCollectors.size() > 0) {
            XulLog.i(TAG, "clear event collect list!");
            eventCollectors.clear();
        }

        // 创建播放器事件采集点
        eventCollectors.add(PlayerEventCollector.createPlayerEventCollector(mediaType, getCurrentMediaId(), mediaId));
        eventCollectors.add(WechatEventCollector.createWechatEventCollector(mediaType, getCurrentMediaId(), mediaId));
    }

    // 开始播放之后的准备工作
    protected void fireEventPostPlay(String url) {
        // Each collector is told the URL that was opened and then that playback started at the
        // current position.
        for (EventCollector eventCollector : eventCollectors) {
            if (eventCollector != null) {
                eventCollector.onOpen(url);
                eventCollector.onPlay(getCurrentPlayPos());
            }
        }
    }

    // 播放准备完成
    protected void fireEventPlayPrepared() {
        // A pending seek is first reported as complete. Both onPrepared overloads are then called,
        // the second also receiving the media end time.
        for (EventCollector eventCollector : eventCollectors) {
            if (eventCollector != null) {
                if (isSeeking) {
                    eventCollector.onSeekComplete(getCurrentPlayPos());
                }
                eventCollector.onPrepared(getCurrentPlayPos());
                eventCollector.onPrepared(getCurrentPlayPos(), getMediaEndTime());
            }
        }
        this.isSeeking = false;
    }

    // 初始化播放器
    protected void fireEventOnPlayerInit() {
        for (EventCollector eventCollector : eventCollectors) {
            if (eventCollector != null) {
                eventCollector.onInit();
            }
        }
    }

    protected void fireEventPlayComplete() {
        // 播放完成
        bufferBeginTime = -1;
        // Clears the buffering timestamp so the timeout check stops, and clears the list after
        // reporting completion.
        for (EventCollector eventCollector : eventCollectors) {
            if (eventCollector != null) {
                eventCollector.onComplete(getCurrentPlayPos());
            }
        }
        eventCollectors.clear();
    }

    private void fireEventProgressChanged() {
        for (EventCollector eventCollector : eventCollectors) {
            if (eventCollector != null) {
                eventCollector.onProgress(getCurrentPlayPos());
            }
        }
    }

    /**
     * Static fields shared across all controllers; isAirPush and initPlayPos are overwritten by
     * each init call.
     */
    public static String videoClarity = "";
    public static boolean isAirPush = false;
    public static long initPlayPos = 0;

    /**
     * Same shutdown path as an error but without onError: the buffer timestamp is reset,
     * collectors are terminated, the list is cleared and the seek flag is reset.
     */
    protected void fireEventPlayTerminate() {
        bufferBeginTime = -1;
        for (EventCollector eventCollector : eventCollectors) {
            if (eventCollector != null) {
                eventCollector.onTerminate(getCurrentPlayPos());
            }
        }
        eventCollectors.clear();
        isSeeking = false;
    }

    protected void fireEventSeekTo(long from, long to) {
        for (EventCollector eventCollector : eventCollectors) {
            if (eventCollector != null) {
                eventCollector.onSeekTo(from, to);
            }
        }
        // Set after notifying, so the next prepared callback also reports onSeekComplete unless a
        // seek-complete callback clears it first.
        isSeeking = true;
    }


    // ************************************************************************
    // 播放器控制栏
    // ************************************************************************
    PlayerControlBarAdapter _controlBarAdapter;

    /**
     * Collectors hear about the toggle only when super reports success. The player's state after
     * the toggle decides between onPlay and onPaused.
     */
    @Override
    public boolean doTogglePlayPause() {
        boolean ret = super.doTogglePlayPause();
        for (EventCollector eventCollector : eventCollectors) {
            if (ret && eventCollector != null) {
                if (getMediaPlayer().isPlaying()) {
                    eventCollector.onPlay(getCurrentPlayPos());
                } else {
                    eventCollector.onPaused(getCurrentPlayPos());
                }
            }
        }
        return ret;
    }

    long playPos;

    /**
     * A paused player is started first and the UI pause state is updated. The target position is
     * computed from the percent over the begin-to-end span. If it lies within 10 position units of
     * the current one, no seek or event happens and the old position is returned; otherwise
     * defaultDoSeek runs and collectors get the from/to pair.
     */
    @Override
    public long doSeek(float percent) {
        XulMediaPlayer mediaPlayer = getMediaPlayer();
        if (!mediaPlayer.isPlaying()) {
            mediaPlayer.play();
            _mp.onPlayPaused(!mediaPlayer.isPlaying());
        }
        long oldPlayPos = getCurrentPlayPos();

        long mediaTime = getMediaEndTime() - getMediaBeginTime();
        long newPlayPos = percentageToOffset(percent, mediaTime) + getMediaBeginTime();

        long currentPlayPos = oldPlayPos;
        if (Math.abs(oldPlayPos - newPlayPos) >= 10) {
            long seekPos = defaultDoSeek(percent);
            XulLog.d("playVideo", "seekTo : " + seekPos);
            fireEventSeekTo(oldPlayPos, seekPos);
            currentPlayPos = seekPos;
        }
        return currentPlayPos;
    }

    /**
     * Hook that performs the actual seek; subclasses can override it while keeping the threshold
     * and event logic of doSeek.
     */
    protected long defaultDoSeek(float percent) {
        return super.doSeek(percent);
    }

    /**
     * Fixed rank per resolution key: "4k" has the smallest value (2) and "auto" the largest (7).
     */
    protected static final Map<String, Integer> RESOLUTION_SORT = new HashMap<>();

    static {
        RESOLUTION_SORT.put("auto", 7);
        RESOLUTION_SORT.put("4k", 2);
        RESOLUTION_SORT.put("sd", 3);
        RESOLUTION_SORT.put("hd", 4);
        RESOLUTION_SORT.put("std", 5);
        RESOLUTION_SORT.put("low", 6);
    }

    @Override
    public void destroy() {
        // Collectors are terminated before the base class teardown runs.
        fireEventPlayTerminate();
        super.destroy();
    }

    @Override
    public boolean onBuffering(XulMediaPlayer xmp, boolean b, float v) {
        // Collectors are notified first, then the buffering timestamp is updated, and finally the
        // base handling runs.
        eventBuffering(b, v);
        setBufferBeginTime(xmp, b);
        return super.onBuffering(xmp, b, v);
    }

    /**
     * 记录播放器缓冲开始时间
     */
    private void setBufferBeginTime(XulMediaPlayer xmp, boolean isBuffering) {
        // Every buffering=true callback restarts the timestamp; any buffering=false callback
        // clears it to -1.
        if (isBuffering) {
            bufferBeginTime = XulTime.currentTimeMillis();
        } else {
            bufferBeginTime = -1;
        }
    }

    /**
     * Set in onPrepared and cleared in stop; the buffer timeout is only checked while it is
     * non-null.
     */
    private XulMediaPlayer xmp;

    /**
     * A buffer begin is reported only for a buffering callback whose value is 0, and a buffer end
     * for any non-buffering callback. Buffering callbacks with a non-zero value report nothing, so
     * one buffering episode yields one begin.
     */
    protected void eventBuffering(boolean b, float v) {
        for (EventCollector eventCollector : eventCollectors) {
            if (eventCollector != null) {
                if (b && v == 0) {
                    eventCollector.onBufferBegin(getCurrentPlayPos());
                } else if (!b) {
                    eventCollector.onBufferEnd(getCurrentPlayPos());
                }
            }
        }
    }

    /**
     * 播放器缓冲超时
     */
    @XulSubscriber(tag = CommonMessage.EVENT_PLAYER_UPDATE_TIMER)
    public void checkPlayerBufferTimeout(Object message) {
        // Runs on each timer message. A paused player clears the timestamp, so pause time never
        // counts. Example: buffering began at 1000 and a tick arrives at 62000, giving 61000 >
        // 60000 and a timeout; at 61000 exactly the elapsed time is 60000, which is not greater,
        // so nothing happens.
        if (_mp.isPaused()) {
            bufferBeginTime = -1;
        } else if (bufferBeginTime >= 0 && (xmp != null)) {
            long currentTime = XulTime.currentTimeMillis();
            long bufferingTime = currentTime - bufferBeginTime;
            // 播放器缓冲时间日志
            XulLog.d(TAG, "debug   bufferingTime = " + bufferingTime);
            if (bufferingTime > PLAYER_BUFFER_TIME_OUT) {
                XulLog.d(TAG, "debug    PLAYER_BUFFER_TIME_OUT bufferingTime = " + bufferingTime);
                bufferBeginTime = -1;    // 重置bufferBeginTime，避免再次提示错误
                handleBufferTimeout();
            }
        }
    }

    /**
     * Stops the player and marks the media as not running before showing the timeout error dialog.
     */
    private void handleBufferTimeout() {
        getMediaPlayer().stop(); // 停止播放器
        _mp.setMediaRunning(false);
        // 跳转到提示界面
        _mp.showErrorDialog("101400402");
    }

    @Override
    public boolean onSeekComplete(XulMediaPlayer xmp, long pos) {
        boolean ret = super.onSeekComplete(xmp, pos);
        eventSeekComplete(pos);
        return ret;
    }

    /**
     * The flag is cleared before notifying, so a following prepared callback does not report the
     * seek completion a second time.
     */
    protected void eventSeekComplete(long pos) {
        isSeeking = false;
        for (EventCollector eventCollector : eventCollectors) {
            if (eventCollector != null) {
                eventCollector.onSeekComplete(pos);
            }
        }
    }

    @Override
    public boolean onComplete(XulMediaPlayer xmp) {
        boolean ret = super.onComplete(xmp);
        fireEventPlayComplete();
        return ret;
    }

    /**
     * Storing xmp enables the buffer timeout check. The collectors are notified after the base
     * handling, then the time labels are synced and the buffer timestamp and video size reset.
     */
    @Override
    public boolean onPrepared(XulMediaPlayer xmp) {
        this.xmp = xmp;
        boolean ret = super.onPrepared(xmp);
        fireEventPlayPrepared();
        syncProgressTimeInfo();
        bufferBeginTime = -1;
        mVideoWidth = 0;
        mVideoHeight = 0;
        return ret;
    }

    /**
     * Requires createControlBarAdapter to have run already, since _controlBarAdapter is
     * dereferenced without a check.
     */
    protected void syncProgressTimeInfo() {
        _controlBarAdapter.setTimeInfo(
                convertPlayingPos(getMediaBeginTime()),
                convertPlayingPos(getMediaEndTime()));
    }

    /**
     * Computes the position from getCurrentPlayPos rather than the pos argument, as a percentage
     * of the begin-to-end span. Example: begin 0, end 200000, position 50000 gives 25.0.
     */
    @Override
    public boolean onProgress(XulMediaPlayer xmp, long pos) {
        long startTime = getMediaBeginTime();
        long endTime = getMediaEndTime();
        float percentage = ((float) (getCurrentPlayPos() - startTime)) * 100 / (endTime - startTime);
        _mp.setProgress(percentage);
        fireEventProgressChanged();
        return false;
    }

    protected abstract String getCurrentMediaId();

    /**
     * Created once and cached; later calls return the same adapter.
     */
    @Override
    public PlayerControlBarAdapter createControlBarAdapter() {
        if (_controlBarAdapter != null) {
            return _controlBarAdapter;
        }
        _controlBarAdapter = createControlBarAdapter(_mp);
        return _controlBarAdapter;
    }

    protected BasePlayerControlBarAdapter createControlBarAdapter(Player mp) {
        return new BasePlayerControlBarAdapter(mp) {

            // Last progress in whole seconds from the start, as computed in setProgress.
            long _lastProgress;

            @Override
            public void setProgress(float p) {
                long startTime = getMediaBeginTime();
                long endTime = getMediaEndTime();
                // Converts a 0-1 progress value into whole seconds from the start, rounding to the
                // nearest. For example, p = 0.5 on a 120000 ms span gives (60000 + 500) / 1000 = 60.
                long progress = (long) ((p * (endTime - startTime) + 500) / 1000.0f);
                if (_lastProgress != progress) {
                    _lastProgress = progress;
                }
                super.setProgress(p);
                // In preview mode, once the played seconds exceed freePlayTime, playback is paused
                // and the preview-complete dialog is shown with the authData stored by
                // processCMSCode.
                if (PREVIEW.equals(getMode())) {
                    if (_lastProgress - startTime / 1000 > freePlayTime) {
                        getMediaPlayer().pause();
                        _mp.showPreviewCompleteDialog(getCurrentMediaId(), authData, false, null);
                    }
                }
                // Converts the seconds value back to milliseconds for the tip label; for example,
                // 60 s with a start of 0 gives 60000, shown as "00:01:00".
                long _progress = _lastProgress * 1000 + startTime;
                setProgressTips(convertPlayingPos(_progress));
            }
        };
    }

    /**
     * Formats milliseconds as HH:MM:SS, wrapping at 24 hours. Example: 3725000 ms is 3725 s, shown
     * as "01:02:05"; 90000000 ms is 90000 s, which wraps to 3600 s and shows as "01:00:00".
     */
    protected String convertPlayingPos(long progress) {
        long totalSeconds = progress / 1000 % (24 * 60 * 60);
        long totalMinutes = totalSeconds / 60;
        long seconds = totalSeconds % 60;
        long hour = totalMinutes / 60;
        long minutes = totalMinutes % 60;
        return String.format("%02d:%02d:%02d", hour, minutes, seconds);
    }

    /**
     * Returns -1 when there is no media player; otherwise the player's current position.
     */
    protected long getCurrentPlayPos() {
        XulMediaPlayer mediaPlayer = getMediaPlayer();
        if (mediaPlayer == null) {
            return -1;
        }
        return mediaPlayer.getCurrentPosition();
    }

    /**
     * Base begin time of 0; the progress, seek and label math all measure from this value.
     */
    protected long getMediaBeginTime() {
        return 0;
    }

    /**
     * Returns -1 without a player; otherwise the player's duration.
     */
    protected long getMediaEndTime() {
        XulMediaPlayer mediaPlayer = getMediaPlayer();
        if (mediaPlayer == null) {
            return -1;
        }
        return mediaPlayer.getDuration();
    }

    @Override
    public void stop() {
        // Clearing the timestamp and xmp ensures the timer subscriber stops checking for a timeout
        // after a stop.
        bufferBeginTime = -1;
        super.stop();
        xmp = null;
    }

    /**
     * 遥控器事件控制播放功能处理
     */
    @XulSubscriber(mode = XulThreadMode.MAIN, tag = CommonMessage.EVENT_AIR_CONTROL_PLAYER)
    private void onAirControlEvent(BaseBehavior.AirControlParams params) {
        String cmd = params.str;
        Bundle bundle = params.data;
        switch (cmd) {
            case "pauseVideo":
                if (getMediaPlayer().isPlaying()) {
                    doTogglePlayPause();        // 暂停
                }
                break;
            case "resumeVideo":
                if (!getMediaPlayer().isPlaying()) {
                    doTogglePlayPause();        // 播放
                }
                break;
            case "stopVideo":
                getMediaPlayer().stop();        // 停止播放
                break;
            case "seekVideo":                   // seek到播放进度
                // seek_time is in seconds and must be present and numeric, otherwise trim() or
                // Long.valueOf throws. Example: "30" with a duration of 120000 gives 30 * 1000 /
                // 120000 * 100 = 25.0 percent, which is then passed to doSeek.
                String seekTime = bundle.getString("seek_time");

                long offsetTime = Long.valueOf(seekTime.trim());

                long allTime = getMediaEndTime();

                float percent = offsetTime * 1000.0f / allTime * 100;

                doSeek(percent);

                // seek之后隐藏TipA、TipB提示框，显示控制栏
                _mp.getUiSwitcher().showTipA(false);
                _mp.getUiSwitcher().showControlBar(true);
                _mp.getUiSwitcher().showTipB(false);
                break;
            default:
                XulLog.e(TAG, "onAirControlEvent, error cmd:" + cmd);
                break;
        }
    }

    /**
     * Auth info kept from the last code "1" result; the preview-complete dialog receives it.
     */
    XulDataNode authData;

    /**
     * Returns false only for code "0". Every other code, including the error codes, returns true.
     * Code "1" hides the UI, shows the mask and focuses its buy button; in playback or vod mode it
     * also opens the auth dialog, whose negative button destroys the player. Codes 11, 17, 18 and
     * 19 share one error dialog, and any unknown code gets another.
     */
    public boolean processCMSCode(String mediaId, String code, XulDataNode info) {
        boolean isAuthDislogShow = true;
        switch (code) {
            case "0":
                isAuthDislogShow = false;
                break;
            case "1": { // 未鉴权
                authData = info;
                _mp.getUiSwitcher().showAllUI(false);
                _mp.getUiSwitcher().showMask(true);
                XulArea maskFrame = (XulArea) _mp.getUiComponent("Mask");
                if (maskFrame != null) {
                    maskFrame.getRootLayout().requestFocus(maskFrame.findItemById("buy-button"));
                }
                if ("playback".equals(mode) || "vod".equals(mode)) {
                    // 没有权限弹出鉴权弹窗
                    _mp.showAuthDialog(mode, mediaId, info, false, new XulOverAllDialog.onDealListener() {
                        @Override
                        public void onPositiveClick() {

                        }

                        @Override
                        public void onNegativeClick() {
                            _mp.destroy();
                        }
                    });
                }
                break;
            }
            case "9":   //auth token过期
                notifyAuthTokenExpired();
                break;
            case "11": // 当前节目非PPV或收费节目
            case "17": // 未订购产品包
            case "18": // 请求资源ID不存在
            case "19": // 连续剧已下线
                _mp.showErrorDialog("10031901");
                break;
            default:
                _mp.showErrorDialog("10031902"); // 错误的cms code
                break;
        }
        return isAuthDislogShow;
    }

    /**
     * Posts a message with only the token-expired tag and no payload.
     */
    private void notifyAuthTokenExpired() {
        XulMessageCenter.buildMessage().setTag(CommonMessage.EVENT_TOKEN_EXPIRED).post();
    }

    /**
     * The mode decides the preview limit, whether the auth dialog opens and which first-entry tip
     * state is used.
     */
    public void setMode(String mode) {
        this.mode = mode;
    }

    public String getMode() {
        return mode;
    }

    /**
     * 获取设备接收的总流量字节数
     */
    protected long getNetworkRxBytes() {
        int uid = getUid();
        if (uid < 0) {
            return 0;
        }
        return TrafficStats.getTotalRxBytes();
    }

    /**
     * Returns -1 if the package manager cannot find this app's own package.
     */
    protected int getUid() {
        int uid = -1;
        try {
            PackageManager pm = App.getAppInstance().getPackageManager();
            ApplicationInfo ai = pm.getApplicationInfo(App.getAppInstance().getPackageName(), PackageManager.GET_ACTIVITIES);
            uid = ai.uid;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return uid;
    }

    /**
     * Updates the speed text in TipFrameA; nothing happens when the speed item is absent.
     */
    protected void syncPreLoadingSpeedView(String value) {
        // 加载提示框
        XulArea splashFrame = (XulArea) _mp.getUiComponent("TipFrameA");
        XulView speed = splashFrame.getOwnerPage().findItemById(splashFrame, "speed");
        if (speed != null) {
            speed.setAttr(XulPropNameCache.TagId.TEXT, value);
            speed.resetRender();
        }
    }

    /**
     * Requires both the videoLoading component and its speed item to exist, since neither is
     * checked for null.
     */
    protected void syncLoadingSpeedView(String value) {
        // 加载提示框
        XulArea splashFrame = (XulArea) _mp.getUiComponent("videoLoading");
        XulView ov = splashFrame.getOwnerPage().findItemById(splashFrame, "speed");
        ov.setAttr(XulPropNameCache.TagId.TEXT, value);
        ov.resetRender();
    }

    /**
     * Shows or hides the loading area and toggles its rotate_ani class. A re-render happens only
     * when addClass or removeClass reports a change, so repeated calls with the same flag do not
     * redraw.
     */
    protected void showLoadingView(boolean is) {
        //请稍等  视频加载
        _mp.getUiSwitcher().showVideoLoading(is);
        XulArea splashFrame = (XulArea) _mp.getUiComponent("videoLoading");
        XulView ov = splashFrame.getOwnerPage().findItemById(splashFrame, "loading_img_view");
        if (is) {
            if (ov.addClass("rotate_ani")) {
                ov.resetRender();
            }
        } else {
            if (ov.removeClass("rotate_ani")) {
                ov.resetRender();
            }
        }
    }


    /**
     * Hides the loading view after the base pause so a paused video does not keep showing the
     * spinner.
     */
    @Override
    public void pause() {
        super.pause();
        showLoadingView(false);
    }

    /**
     * Stores the new size and resets the player's aspect ratio to "default".
     */
    @Override
    public void onVideoSizeChanged(XulMediaPlayer mediaPlayer, int width, int height) {
        mVideoWidth = width;
        mVideoHeight = height;
        _mp.setAspectRatio("default");
    }

    public int getVideoWidth() {
        return mVideoWidth;
    }

    public int getVideoHeight() {
        return mVideoHeight;
    }

}
