/*
 * Plays through an XulAndroidPlayer. When the OTT TV proxy function is on and the url is not an
 * m3u8 playlist, open first asks OTTTVHelper to convert the url into a stream url and opens the
 * result once the conversion finishes. Only the task in _ottUrlTask counts as current: stop,
 * destroy, a new open and the error, completion and destroy events all cancel it, which stops any
 * stream it obtained. A stale task that finishes later stops its own stream instead of opening it.
 */
package com.dalnorix.senwei.app.player.impl;

import com.dalnorix.senwei.app.config.AppFunction;
import com.dalnorix.senwei.app.player.XulMediaPlayer;
import com.dalnorix.senwei.app.utils.CancellableRunnable;
import com.dalnorix.senwei.app.utils.OTTTVHelper;
import com.dalnorix.xulapp.utils.XulLog;

public class OttTvPlayer extends ProxyPlayer {
    private static final String TAG = OttTvPlayer.class.getSimpleName();

    public OttTvPlayer(boolean singlePlayer, boolean disposablePlayer) {
        super(new XulAndroidPlayer(singlePlayer, disposablePlayer));
    }

    public OttTvPlayer(boolean singlePlayer) {
        this(singlePlayer, false);
    }

    public OttTvPlayer() {
        this(false);
    }

    @Override
    protected XulMediaPlayerEvents createEventFilter() {
        return new MediaPlayerEventFilter() {
            @Override
            public boolean onError(XulMediaPlayer xmp, int what, String extra) {
                cancelOttStream();
                return super.onError(xmp, what, extra);
            }

            @Override
            public boolean onComplete(XulMediaPlayer xmp) {
                cancelOttStream();
                return super.onComplete(xmp);
            }

            @Override
            public void onDestroy(XulMediaPlayer xmp) {
                cancelOttStream();
                super.onDestroy(xmp);
            }
        };
    }

    @Override
    public boolean stop() {
        cancelOttStream();
        return super.stop();
    }

    private void cancelOttStream() {
        if (_ottUrlTask != null) {
            _ottUrlTask.cancel();
            _ottUrlTask = null;
        }
    }

    /**
     * The pending or playing conversion task; null when none is active, after a cancel, or after a
     * failed conversion.
     */
    CancellableRunnable _ottUrlTask;

    @Override
    public boolean open(String url) {
        if (!AppFunction.FUNCTION_ENABLE_OTTTV_PROXY) {
            return super.open(url);
        }
        if (isM3u8Url(url)) {
            return super.open(url);
        }
        // Cancelled before the new task is stored, so the older task's stream is released and its
        // late callback finds it is no longer current.
        cancelOttStream();
        OTTTVHelper.LocationObserve task = new OTTTVHelper.LocationObserve() {
            @Override
            public void run() {
                // A task that is no longer the current one opens nothing and stops the stream it got.
                if (_ottUrlTask != this) {
                    if (_success) {
                        OTTTVHelper.stopStream(_streamIndex);
                    }
                    return;
                }
                super.run();
            }

            @Override
            protected void doRun() {
                // On failure the original url is played unchanged, so a failed conversion never
                // blocks playback.
                if (!_success || _streamUrl == null) {
                    _ottUrlTask = null;
                    XulLog.e(TAG, "playTaskDoReturn " + " " + "播放地址 转换失败 !/ 继续使用原有播放pInfo.playUrl： " + url);
                    superOpen(url);
                } else {
                    _ottUrlTask = this;
                    XulLog.i(TAG, "playTaskDoReturn " + "播放地址 转换成功 / 新地址  = " + _streamUrl);
                    superOpen(_streamUrl);
                }
            }

            @Override
            public void cancel() {
                // A task still waiting for its stream has none to stop yet.
                if (_success) {
                    OTTTVHelper.stopStream(_streamIndex);
                }
                super.cancel();
            }
        };
        _ottUrlTask = task;
        // open returns true as soon as the conversion is started; whether the url actually opens
        // is only known later, in doRun.
        OTTTVHelper.getLocationUrl(url, "", task);

        return true;
    }

    /**
     * Needed because super inside the anonymous task refers to LocationObserve, not to
     * ProxyPlayer.
     */
    private void superOpen(String url) {
        super.open(url);
    }

    @Override
    public void destroy() {
        cancelOttStream();
        super.destroy();
    }

    private boolean isM3u8Url(String playUrl) {
        // Case-sensitive suffix test: a url ending in .M3U8, or with a query string after .m3u8,
        // still goes through the conversion.
        return playUrl != null && playUrl.endsWith(".m3u8");
    }
}
