/*
 * Records previewed channels in a persistent cache, so a channel counts as previewed only on the
 * same calendar day as its last recorded preview. The constructor loads the stored map or falls
 * back to an empty one. Each add rewrites the whole map under one key, and each query reads it
 * back from the cache rather than from memory.
 */
package com.dalnorix.senwei.app.helper.preview;

import com.dalnorix.senwei.app.CommonCacheId;
import com.dalnorix.xulapp.cache.XulCacheCenter;
import com.dalnorix.xulapp.cache.XulCacheDomain;
import com.dalnorix.xulapp.utils.XulTime;

import java.util.Calendar;
import java.util.HashMap;

public class LivePreviewDayMode extends LivePreviewModeBase {
    private static final String CACHE_KEY = "preview_channel";
    private XulCacheDomain channelCache;

    public LivePreviewDayMode(){
        if (channelCache == null) {
            channelCache = XulCacheCenter.buildCacheDomain(CommonCacheId.CACHE_ID_PREVIEW_CHANNEL)
                    .setDomainFlags(262162)
                    .build();
        }
        try {
            // The cast is unchecked. If the read throws, the base class's empty map is kept; a
            // null result is replaced below.
            previewedChannel = (HashMap<String, Long>) channelCache.getAsObject(CACHE_KEY);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (previewedChannel == null) {
            previewedChannel = new HashMap<String, Long>();
        }
    }

    @Override
    public void addPreviewChannel(String channelId, long time) {
        super.addPreviewChannel(channelId, time);
        if(channelCache != null){
            // The whole map is stored again after every add, so the cache always holds the full
            // record.
            channelCache.put(CACHE_KEY, previewedChannel);
        }
    }

    @Override
    public boolean isPreviewedChannel(String channelId) {
        if(channelCache != null){
            HashMap<String, Long> map = null;
            try {
                map = (HashMap<String, Long>) channelCache.getAsObject(CACHE_KEY);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if(map!=null && map.size() > 0){
                if(map.containsKey(channelId)){
                    // Calendar.getInstance uses the default time zone. A preview at 23:50 checked
                    // at 00:10 the next day gives different DAY_OF_MONTH values, so the result is
                    // false.
                    long preTime = map.get(channelId);
                    long now = XulTime.currentTimeMillis();
                    // 判断是否是同一天，如果是同一天，则在这个条件里面，否则走外面的return false
                    Calendar cal1 = Calendar.getInstance();
                    Calendar cal2 = Calendar.getInstance();
                    cal1.setTimeInMillis(preTime);
                    cal2.setTimeInMillis(now);
                    int y1 = cal1.get(Calendar.YEAR);
                    int m1 = cal1.get(Calendar.MONTH);
                    int d1 = cal1.get(Calendar.DAY_OF_MONTH);

                    int y2 = cal2.get(Calendar.YEAR);
                    int m2 = cal2.get(Calendar.MONTH);
                    int d2 = cal2.get(Calendar.DAY_OF_MONTH);

                    // All three fields must match; the same day number in a different month or
                    // year still differs.
                    return y1 == y2 && m1 == m2 && d1 == d2;
                }
            }
        }
       // Reached when the cache domain is absent, the read fails, the map is empty, or the channel
       // was never added.
       return false;
    }
}
