/*
 * Callbacks through which a host receives seek position, seek pause, fast-forward and rewind
 * changes.
 */
package com.dalnorix.senwei.app.behavior.player;

public interface SeekableHost {

    void onSeekPositionChanged(float position);
    void onPauseSeek();

    void onSeekFastForwardChanged(boolean lastState);

    void onSeekRewindChanged(boolean lastState);
}
