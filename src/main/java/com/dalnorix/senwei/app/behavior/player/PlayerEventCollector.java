/*
 * Turns player lifecycle callbacks into analytics messages. Each callback writes times or
 * durations into one shared "vod" data node and posts it through XulMessageCenter, under a tag
 * chosen for the current media type. The node is built once in the constructor with fixed keys,
 * and later setTargetData calls overwrite those keys in place. Open, play, pause, buffer and seek
 * events all write startTime, so each begin/end pair measures from the most recent of them.
 * Nothing is reported for an empty media id or an ad media id.
 */
package com.dalnorix.senwei.app.behavior.player;

import android.text.TextUtils;
import android.util.JsonReader;

import com.dalnorix.senwei.app.CommonMessage;
import com.dalnorix.senwei.app.provider.DataModelUtils;
import com.dalnorix.senwei.app.utils.DateTools;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xulapp.message.XulMessageCenter;
import com.dalnorix.xulapp.utils.XulLog;
import com.dalnorix.xulapp.utils.XulTime;

import java.io.StringReader;

public class PlayerEventCollector extends EventCollector {
    private final String TAG = PlayerEventCollector.class.getName();

    /**
     * Set by onPrepared and cleared after a stop report, so at most one of onComplete and
     * onTerminate reports play_length per prepare.
     */
    private boolean playSuccess = false;
    boolean _finished = false;
    /**
     * True between onPaused and the next onPlay, which then reports a resume instead of a fresh
     * load.
     */
    boolean onPaused = false;
    private long startTime = -1;
    private long endTime = -1;
    private long playStartTime = -1;
    private long playEndTime = -1;
    private long playCompleteTime = -1;
    private XulDataNode playerData;
    private String _openType;
    private final String _mediaId;
    private final String _videoId;
    private MediaType mediaType;
    /**
     * Media type as it was before the last setOpenType call; onTerminate reports live and
     * time-shift stops under it.
     */
    private MediaType _preType;
    /**
     * getVideoID's result split on ':'; element 0 becomes _videoId, and element 1 holds the
     * playbill time list, used only when there are exactly two parts.
     */
    private String[] data;
    private String _playUrl;

    public PlayerEventCollector(String type, String mediaId, String videoId) {
        XulMessageCenter.getDefault().register(this);
        XulTime.setTimeZoneOffset(8);
        // The videoId argument is a JSON object; only its first and third values are kept, joined
        // by ':'.
        data = getVideoID(videoId).split(":");
        _openType = type;
        _mediaId = mediaId;
        _videoId = data[0];
        getType();
        // _preType starts equal to mediaType, so a stop report has a type even if setOpenType is
        // never called.
        _preType = mediaType;
        buildBaseData();
    }

    @Override
    public void setOpenType(String type) {
        // Captures the old type before getType recomputes it from the new string; an unrecognised
        // string leaves mediaType unchanged.
        _preType = mediaType;
        _openType = type;
        setTargetData("business_type", _openType);
        getType();
    }

    /**
     * Empty arguments are skipped, so earlier values in the node are kept.
     */
    public void setDataNeeded(String media_asset_id, String category_id) {
        if (!TextUtils.isEmpty(media_asset_id)) {
            setTargetData("media_asset_id", media_asset_id);
        }
        if (!TextUtils.isEmpty(category_id)) {
            setTargetData("category_id", category_id);
        }
    }


    private void buildBaseData() {
        // Every key that setTargetData may later fill is created here with an empty value; keys
        // not listed here cannot be set afterwards.
        playerData = XulDataNode.obtainDataNode("vod");
        playerData.appendChild("video_id", this._videoId);
        playerData.appendChild("business_type", _openType);
        playerData.appendChild("media_asset_id", "");//媒资ID
        playerData.appendChild("category_id", "");//栏目id
        playerData.appendChild("live_id", "");//直播频道id
        playerData.appendChild("channel_info", "");//渠道信息
        playerData.appendChild("play_url", "");//播放链接
        playerData.appendChild("event_time", "");//发生事件的时间（0时区）
        playerData.appendChild("play_length", "");//播放时长，毫秒
        playerData.appendChild("start_time", "");//视频开始播放的时间
        playerData.appendChild("buffer_time", "");//缓冲时长（end动作减去begin）毫秒
        playerData.appendChild("time_length", "");//拖动视频的时长（end动作减去begin）毫秒

    }

    public static PlayerEventCollector createPlayerEventCollector(String type, String mediaId, String videoId) {
        return new PlayerEventCollector(type, mediaId, videoId);
    }

    /**
     * Maps the open type string to mediaType by exact, case-sensitive match; a null or unknown
     * string keeps the previous value.
     */
    private void getType() {
        if (_openType != null) {
            if (_openType.equals("vod")) {
                mediaType = MediaType.VOD;
            } else if (_openType.equals("playback")) {
                mediaType = MediaType.PLAYBACK;
            } else if (_openType.equals("live")) {
                mediaType = MediaType.LIVE;
            } else if (_openType.equals("timeShift")) {
                mediaType = MediaType.TIMESHIFT;
            }
        } else {
            XulLog.d(TAG, "get type onerror");
        }
    }

    /**
     * Reads exactly three name/value pairs in order and ignores the names, returning the first and
     * third values joined by ':'. For example, values "t1", "x", "s1" give "t1:s1". Any parse
     * error is logged and null is returned.
     */
    private String getVideoID(String videoId) {
        String str = null;
        try {
            JsonReader _str = new JsonReader(new StringReader(videoId));
            _str.beginObject();
            String name = _str.nextName();
            String time = _str.nextString();
            String name1 = _str.nextName();
            String id = _str.nextString();
            String name2 = _str.nextName();
            String status = _str.nextString();
            _str.endObject();
            str = time + ":" + status;
        } catch (Exception e) {
            XulLog.e(TAG, e);
        }
        return str;
    }

    @Override
    public void onOpen(String url) {
        // A new open clears playSuccess, so a stop is reported only after the next onPrepared.
        playSuccess = false;
        startTime = XulTime.currentTimeMillis();
        setTargetData("event_time", DateTools.getUtcTime(startTime));
        reportEvent(mediaType, CommonMessage.EVENT_PLAYER_MD, CommonMessage.EVENT_PLAYBACK_MD, CommonMessage.EVENT_LIVE_MD, CommonMessage.EVENT_TIMESHIFT_MD);
    }

    @Override
    public void onPrepared(long currentPlayPos) {
        playSuccess = true;
        XulLog.d(TAG, "onPrepared 播放器准备完成");
        setTargetData("start_time", DateTools.getUtcTime(XulTime.currentTimeMillis()));
        if (mediaType == MediaType.PLAYBACK) {
            // Only a two-part id carries playbill data. Its first comma-separated item is appended
            // as playbill_begin_time because buildBaseData creates no such key.
            if (data.length == 2) {
                String[] split = data[1].split(",");
                playerData.appendChild("playbill_begin_time", split[0]);
            }
        }
        reportEvent(mediaType, CommonMessage.EVENT_PLAYER_PLAY, CommonMessage.EVENT_PLAYBACK_PLAY, CommonMessage.EVENT_LIVE_PLAY, CommonMessage.EVENT_TIMESHIFT_PLAY);
    }

    @Override
    public void onPlay(long currentPlayPos) {
        // After a pause this reports a resume and keeps the original play start time.
        if (onPaused) {
            onPaused = false;
            XulLog.d(TAG, "onPlay 从暂停到播放");
            reportEvent(mediaType, CommonMessage.EVENT_PLAYER_RESUME, CommonMessage.EVENT_PLAYBACK_RESUME);
        } else {
            XulLog.d(TAG, "onPlay 播放");
            // Only a fresh play resets playStartTime, so a play_length measured later includes any
            // paused time.
            playStartTime = XulTime.currentTimeMillis();
            startTime = XulTime.currentTimeMillis();
            setTargetData("event_time", DateTools.getUtcTime(startTime));
            reportEvent(mediaType, CommonMessage.EVENT_PLAYER_LOAD, CommonMessage.EVENT_PLAYBACK_LOAD, CommonMessage.EVENT_LIVE_LOAD, CommonMessage.EVENT_TIMESHIFT_LOAD);
        }

    }

    @Override
    public void onPaused(long currentPlayPos) {
        startTime = XulTime.currentTimeMillis();
        onPaused = true;
        setTargetData("event_time", DateTools.getUtcTime(startTime));
        reportEvent(mediaType, CommonMessage.EVENT_PLAYER_PAUSE, CommonMessage.EVENT_PLAYBACK_PAUSE);
    }

    @Override
    public void onComplete(long currentPlayPos) {
        XulLog.d(TAG, "onComplete 影片播放完成");
        playCompleteTime = XulTime.currentTimeMillis();
        // Absolute difference of the two timestamps; for example, a play start of 1000 and a
        // completion at 6000 give 5000 ms.
        long play_length = playCompleteTime - playStartTime;
        if (playCompleteTime < playStartTime) {
            play_length = playStartTime - playCompleteTime;
        }
        XulLog.d(TAG, "play_length = " + play_length + "_preType = " + _preType + ",  mediaType = " + mediaType);
        // Reporting requires a positive length and a prepared player; clearing playSuccess keeps a
        // later onTerminate from reporting the same stop.
        if (play_length > 0 && playSuccess) {
            playSuccess = false;
            if (mediaType == MediaType.PLAYBACK) {
                if (data.length == 2) {
                    String[] split = data[1].split(",");
                    playerData.appendChild("playbill_begin_time", split[0]);
                }
            }
            setTargetData("play_length", play_length + "");
            reportEvent(mediaType, CommonMessage.EVENT_PLAYER_STOP, CommonMessage.EVENT_PLAYBACK_STOP);
            _finishCollect();
        } else {
            XulLog.d(TAG, "play_length  " + play_length + "  playSuccess = " + playSuccess + "   不做数据上报");
        }
    }

    @Override
    public void onTerminate(long currentPlayPos) {
        // Without a recorded play start, nothing is measured or reported.
        if (playStartTime > -1) {
            XulLog.d(TAG, "onTerminate 播放器销毁(退出)");
            _finishCollect();
            playEndTime = XulTime.currentTimeMillis();
            long play_length = playEndTime - playStartTime;
            if (playEndTime < playStartTime) {
                play_length = playStartTime - playEndTime;
            }
            XulLog.d(TAG, "play_length = " + play_length + "_preType = " + _preType + ",  mediaType = " + mediaType);
            if (play_length > 0 && playSuccess) {
                playSuccess = false;
                if (mediaType == MediaType.PLAYBACK) {
                    if (data.length == 2) {
                        String[] split = data[1].split(",");
                        playerData.appendChild("playbill_begin_time", split[0]);
                    }
                }
                setTargetData("play_length", play_length + "");
                // Live and time-shift stops use _preType and their own stop tags; other types use
                // the current mediaType.
                if (mediaType == MediaType.LIVE || mediaType == MediaType.TIMESHIFT) {
                    reportEvent(_preType, CommonMessage.EVENT_LIVE_STOP, CommonMessage.EVENT_TIMESHIFT_STOP);
                } else {
                    reportEvent(mediaType, CommonMessage.EVENT_PLAYER_STOP, CommonMessage.EVENT_PLAYBACK_STOP);
                }
            } else {
                XulLog.d(TAG, "play_length  " + play_length + "  playSuccess = " + playSuccess + "   不做数据上报");
            }
        }
    }

    @Override
    public void onBufferBegin(long currentPlayPos) {
        startTime = XulTime.currentTimeMillis();
        XulLog.d(TAG, "onBufferBegin 缓冲开始");
    }

    @Override
    public void onBufferEnd(long currentPlayPos) {
        endTime = XulTime.currentTimeMillis();
        XulLog.d(TAG, "onBufferEnd 缓冲结束");
        // Duration since the latest startTime write, which may come from a pause or seek that
        // happened during buffering.
        setTargetData("buffer_time", endTime - startTime + "");
        reportEvent(mediaType, CommonMessage.EVENT_PLAYER_BUFFER, CommonMessage.EVENT_PLAYBACK_BUFFER, CommonMessage.EVENT_LIVE_BUFFER, CommonMessage.EVENT_TIMESHIFT_BUFFER);
    }

    @Override
    public void onSeekTo(long currentPlayPos, long seekTarget) {
        startTime = XulTime.currentTimeMillis();
        XulLog.d(TAG, "onSeekTo 开始拖动");
    }

    @Override
    public void onSeekComplete(long currentPlayPos) {
        endTime = XulTime.currentTimeMillis();
        XulLog.d(TAG, "onSeekComplete 拖动结束");
        // Measured from the latest startTime write, which onSeekTo normally sets.
        setTargetData("time_length", endTime - startTime + "");
        reportEvent(mediaType, CommonMessage.EVENT_PLAYER_DRAG, CommonMessage.EVENT_PLAYBACK_DRAG);
    }

    @Override
    public void onError(int code, String message) {
        XulLog.d(TAG, "onError");
    }

    // 采集结束
    private void _finishCollect() {
        _finished = true;
    }

    /**
     * @param type   媒体类型
     * @param tags   候选tag数组，按type取其范围内的第一个上报
     */
    private void reportEvent(MediaType type, int... tags) {
        // Reports are dropped for an empty media id, for ids whose parsed videoType is "ad", and
        // for a null type.
        if (TextUtils.isEmpty(_mediaId)) {
            return;
        }
        if ("ad".equals(DataModelUtils.parseMediaId(_mediaId).videoType)) {
            //不做广告视频相关数据收集
            return;
        }
        if (type == null) {
            return;
        }
        // Each type has an inclusive tag range taken from CommonMessage. The first passed tag that
        // falls in it is posted, and if none does, nothing is sent.
        switch (type) {
            case VOD:
                reportData(selectTag(CommonMessage.EVENT_PLAYER_PLAY, CommonMessage.EVENT_PLAYER_MD, tags));
                break;
            case PLAYBACK:
                reportData(selectTag(CommonMessage.EVENT_PLAYBACK_MD, CommonMessage.EVENT_PLAYBACK_STOP, tags));
                break;
            case LIVE:
                reportData(selectTag(CommonMessage.EVENT_LIVE_MD, CommonMessage.EVENT_LIVE_STOP, tags));
                break;
            case TIMESHIFT:
                reportData(selectTag(CommonMessage.EVENT_TIMESHIFT_MD, CommonMessage.EVENT_TIMESHIFT_STOP, tags));
                break;
        }

    }

    /**
     * @param start  对应的type中的  起始tag
     * @param end    对应的type中的  结束tag
     * @return 范围内的第一个tag，没有则为-1
     */
    private int selectTag(int start, int end, int... tags) {
        // Scans tags in order and returns the first one within [start, end]; for example, with
        // start 10, end 19 and tags {3, 12, 15}, the result is 12.
        if (tags != null) {
            for (int i = 0; i < tags.length; i++) {
                if (tags[i] >= start && tags[i] <= end) {
                    return tags[i];
                }
            }
        }
        return -1;
    }

    private void reportData(int tag) {
        // -1 from selectTag means no tag matched, so no message is posted.
        if (tag == -1) {
            //数值有错误

        } else {
            // Posts the shared playerData node, holding every value set so far, under the chosen
            // tag.
            XulMessageCenter.buildMessage()
                    .setTag(tag)
                    .setData(playerData).post();
        }
    }

    /**
     * Overwrites the value of an existing child only. An unknown key is ignored but still returns
     * true; false means playerData has not been built.
     */
    private boolean setTargetData(String key, String value) {
        if (playerData != null) {
            XulDataNode childNode = playerData.getChildNode(key);
            if (childNode != null) {
                childNode.setValue(value);
            }
            return true;
        }
        return false;
    }

}
