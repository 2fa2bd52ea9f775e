/*
 * Keeps a Bundle describing the current playback: its open type, video id, episode index, state
 * and position. The constructor parses the inputs and fills in defaults. Player callbacks then
 * overwrite "state" with one of the three STATE_ strings and "now_pos" with the position divided
 * by 1000. getCurrentData hands out that same live Bundle.
 */
package com.dalnorix.senwei.app.behavior.player;

import android.os.Bundle;
import android.util.JsonReader;

import com.dalnorix.senwei.app.provider.DataModelUtils;
import com.dalnorix.xulapp.message.XulMessageCenter;
import com.dalnorix.xulapp.utils.XulLog;
import com.dalnorix.xulapp.utils.XulTime;

import java.io.StringReader;

public class WechatEventCollector extends EventCollector {
	public static final String STATE_PLAY = "in_play";
	public static final String STATE_PAUSE = "in_pause";
	public static final String STATE_STOP = "not_play";
	private final String TAG = WechatEventCollector.class.getName();
	/**
	 * The single Bundle that the callbacks mutate and getCurrentData returns.
	 */
	private Bundle data = new Bundle();
	private String _openType;
	private final String _mediaId;
	private DataModelUtils.MediaId mediaId_;
	/**
	 * Stays null when the open type is null or is not one of the four known strings.
	 */
	private MediaType mediaType;
	private MediaType _preType;
	private final String _videoId;

	public static WechatEventCollector createWechatEventCollector(String type, String mediaId,String vodId) {
		return new WechatEventCollector(type, mediaId, vodId);
	}

	/**
	 * An unknown non-null type leaves mediaType unchanged without logging.
	 */
	private void getType(){
		if (_openType == null) {
			XulLog.d(TAG, "get type onerror");
		} else if (_openType.equals("vod")) {
			mediaType = MediaType.VOD;
		} else if (_openType.equals("playback")) {
			mediaType = MediaType.PLAYBACK;
		} else if (_openType.equals("live")) {
			mediaType = MediaType.LIVE;
		} else if (_openType.equals("timeShift")) {
			mediaType = MediaType.TIMESHIFT;
		}
	}
	/**
	 * _videoId and mediaId_ must be set before buildBaseData reads them.
	 */
	public WechatEventCollector(String type, String mediaID,String vodId) {
		XulMessageCenter.getDefault().register(this);
		XulTime.setTimeZoneOffset(8);
		_openType = type;
		_mediaId = mediaID;
		mediaId_ = DataModelUtils.parseMediaId(_mediaId);
		_videoId = getVideoID(vodId);
		getType();
		buildBaseData();
	}

	// 只取JSON对象的第一个值，其余两个字段跳过
	private String getVideoID(String vodId){
		// Needs an object with exactly three string-valued fields. With a fourth field, endObject
		// fails; with a non-string value, nextString fails. In both cases the result is null.
		// Example: {"a":"12","b":"x","c":"y"} gives "12".
		JsonReader jsonReader = null;
		try {
			jsonReader = new JsonReader(new StringReader(vodId));
			jsonReader.beginObject();
			jsonReader.nextName();
			String videoId = jsonReader.nextString();
			jsonReader.nextName();
			jsonReader.nextString();
			jsonReader.nextName();
			jsonReader.nextString();
			jsonReader.endObject();
			return videoId;
		} catch (Exception e) {
			XulLog.e(TAG, e);
			return null;
		}
	}

	/**
	 * Starts in STATE_STOP with length "0", and the text fields empty until the callbacks fill
	 * them.
	 */
	private void buildBaseData() {
		data.putString("state", STATE_STOP);
		data.putString("type", _openType);
		data.putString("video_id", _videoId);
		data.putString("video_type", transformMediaType(_openType));
		data.putString("video_index", mediaId_.subIndex);
		data.putString("video_name", "");
		data.putString("video_index_name", "");
		data.putString("program_name", "");
		data.putString("time_len", "0");
		data.putString("now_pos", "");
		data.putString("begin", "");
	}

	/**
	 * vod maps to "0"; playback, live and timeShift map to "1"; any other value, including null,
	 * maps to "0".
	 */
	private String transformMediaType(String videoType) {
		String transformedType;
		if ("vod".equals(videoType)) {
			transformedType = "0";
		} else if ("playback".equals(videoType)) {
			transformedType = "1";
		} else if ("live".equals(videoType)) {
			transformedType = "1";
		} else if ("timeShift".equals(videoType)) {
			transformedType = "1";
		} else {
			transformedType = "0";
		}
		XulLog.i(TAG, "transform media type, original videoType=" + videoType + ", transformed type=" + transformedType);
		return transformedType;
	}

	@Override
	public void onOpen(String playUrl) {

	}

	@Override
	public void onPrepared(long currentPlayPos) {
	}

	/**
	 * Integer division truncates, so 125900 becomes "125". The one-argument onPrepared records
	 * nothing.
	 */
	@Override
	public void onPrepared(long currentPlayPos, long duration) {
		data.putString("now_pos", String.valueOf(currentPlayPos / 1000));
		data.putString("time_len", String.valueOf(duration / 1000));
	}

	@Override
	public void onInit() {
		XulLog.i(TAG, "onInit");
		data.putString("state", STATE_PLAY);
	}

	@Override
	public void onPlay(long currentPlayPos) {
		data.putString("state", STATE_PLAY);
		data.putString("now_pos", String.valueOf(currentPlayPos / 1000));
	}

	@Override
	public void onPaused(long currentPlayPos) {
		data.putString("state", STATE_PAUSE);
		data.putString("now_pos", String.valueOf(currentPlayPos / 1000));
	}

	@Override
	public void onProgress(long currentPlayPos) {
		data.putString("now_pos", String.valueOf(currentPlayPos / 1000));
	}

	@Override
	public void onComplete(long currentPlayPos) {
		data.putString("state", STATE_STOP);
		data.putString("now_pos", String.valueOf(currentPlayPos / 1000));
	}

	@Override
	public void onTerminate(long currentPlayPos) {
		data.putString("state", STATE_STOP);
		data.putString("now_pos", String.valueOf(currentPlayPos / 1000));
	}

	/**
	 * An error marks the state as stopped but keeps the last "now_pos".
	 */
	@Override
	public void onError(int ErrorCode, String msg) {
		data.putString("state", STATE_STOP);
	}

	@Override
	public void onBufferBegin(long currentPlayPos) {
		data.putString("now_pos", String.valueOf(currentPlayPos / 1000));
	}

	@Override
	public void onBufferEnd(long currentPlayPos) {
		data.putString("now_pos", String.valueOf(currentPlayPos / 1000));
	}

	/**
	 * Records the current position, not the seek target.
	 */
	@Override
	public void onSeekTo(long currentPlayPos, long seekTo) {
		data.putString("now_pos", String.valueOf(currentPlayPos / 1000));
	}

	@Override
	public void onSeekComplete(long currentPlayPos) {
		data.putString("now_pos", String.valueOf(currentPlayPos / 1000));
	}

	/**
	 * Returns the live Bundle, so later callbacks change what the caller holds.
	 */
	public Bundle getCurrentData() {
		return data;
	}
}
