/*
 * A process-wide singleton that holds the active preview mode and forwards channel calls to it,
 * stamping each addition with the current time. setMode must be called first, because mode starts
 * out null.
 */
package com.dalnorix.senwei.app.helper.preview;

import com.dalnorix.xulapp.utils.XulTime;

public class LivePreviewContext {

    private LivePreviewContext(){
    }

    private LivePreviewMode mode;

    private static final LivePreviewContext context = new LivePreviewContext();

    public static LivePreviewContext getInstance(){
        return context;
    }

    public LivePreviewMode getMode(){
        return mode;
    }

    public void setMode(LivePreviewMode mode){
        this.mode=mode;
    }

    public void addPreviewChannel(String channelId){
        mode.addPreviewChannel(channelId, XulTime.currentTimeMillis());
    }

    public boolean isPreviewedChannel(String channelId){
        return mode.isPreviewedChannel(channelId);
    }


}
