/*
 * Base class whose playback callbacks all do nothing, so a subclass overrides only the player
 * events it wants to record; MediaType names the four kinds of media a player can be showing.
 */
package com.dalnorix.senwei.app.behavior.player;

public abstract class EventCollector {

	public enum MediaType {
		VOD, //点播
		PLAYBACK, //回看
		LIVE, //直播
		TIMESHIFT //时移
	}

	public void setOpenType(String url) {}

	public void onOpen(String url) {}

	public void onPrepared(long position) {}

	/**
	 * Second onPrepared overload for callers that also know the total duration at prepare time.
	 */
	public void onPrepared(long position, long duration) {}

	public void onPlay(long position) {}

	public void onInit() {}

	public void onPaused(long position) {}

	public void onProgress(long pos) {}

	public void onComplete(long pos) {}

	public void onTerminate(long pos) {}

	public void onBufferBegin(long pos) {}

	public void onBufferEnd(long pos) {}

	public void onSeekTo(long oldPos, long newPos) {}

	public void onSeekComplete(long pos) {}

	public void onError(int type, String errorMsg) {}

}
