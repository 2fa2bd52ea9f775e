/*
 * Delegates fully to the in-memory base map, so records last only as long as this object.
 */
package com.dalnorix.senwei.app.helper.preview;

public class LivePreviewRebootMode extends LivePreviewModeBase{
    @Override
    public void addPreviewChannel(String channelId, long time) {
        super.addPreviewChannel(channelId, time);
    }

    @Override
    public boolean isPreviewedChannel(String channelId) {
        return super.isPreviewedChannel(channelId);
    }
}
