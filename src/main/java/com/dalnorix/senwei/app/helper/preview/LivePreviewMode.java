/*
 * The contract for recording channels with a timestamp and asking whether a channel was previewed.
 */
package com.dalnorix.senwei.app.helper.preview;

public interface LivePreviewMode {
    void addPreviewChannel(String channelId, long time);

    boolean isPreviewedChannel(String channelId);
}
