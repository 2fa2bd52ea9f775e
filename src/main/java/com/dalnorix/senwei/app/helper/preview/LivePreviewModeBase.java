/*
 * An in-memory record: a channel counts as previewed once added, whatever its stored time. Adding
 * it again overwrites the time.
 */
package com.dalnorix.senwei.app.helper.preview;

import java.util.HashMap;

public class LivePreviewModeBase implements LivePreviewMode {
    protected HashMap<String, Long> previewedChannel = new HashMap<String, Long>();

    @Override
    public void addPreviewChannel(String channelId, long time) {
        previewedChannel.put(channelId, time);
    }

    @Override
    public boolean isPreviewedChannel(String channelId) {
        return previewedChannel.containsKey(channelId);
    }
}
