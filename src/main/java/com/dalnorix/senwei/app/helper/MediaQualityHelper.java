/*
 * Translates media quality keys into display names, using a comma-separated "key=name" list loaded
 * from the persistent cache under "media_quality_map". getQualityName calls prepareData on every
 * lookup. While nothing is persisted, dataNode stays null, so each later call tries the load
 * again.
 */
package com.dalnorix.senwei.app.helper;

import android.text.TextUtils;

import com.dalnorix.senwei.app.provider.ProviderCacheManager;
import com.dalnorix.xul.XulDataNode;

import java.util.HashMap;

public class MediaQualityHelper {
    private static XulDataNode dataNode = null;
    private static HashMap<String, String> qualityMaps = new HashMap();
    public static String getQualityName(String qualityKey){
        prepareData();
        if(!TextUtils.isEmpty(qualityKey)){
            // The key is lowercased before lookup and returned lowercased even when unmapped, so
            // "HD" with no entry comes back as "hd".
            qualityKey = qualityKey.toLowerCase();
            if(qualityMaps.containsKey(qualityKey)){
                qualityKey = qualityMaps.get(qualityKey);
            }
        }
        return qualityKey;
    }

    public static void prepareData(){
        if(dataNode==null){
            qualityMaps.clear();
            dataNode = ProviderCacheManager.loadPersistentXulDataNode("media_quality_map");
            if(dataNode!=null){
                String value = dataNode.getValue();
                if(!TextUtils.isEmpty(value)){
                    String[] maps = value.split(",");
                    if(maps!=null && maps.length>0){
                        for (int i =0;i<maps.length;i++){
                            String item = maps[i];
                            try{
                                // Splits at the first "=", so "a=b=c" gives key "a" and value
                                // "b=c". An item with no "=" makes substring(0, -1) throw and is
                                // skipped.
                                qualityMaps.put(item.substring(0,item.indexOf("=")),item.substring(item.indexOf("=")+1));
                            }catch (Exception e){}
                        }
                    }
                }
            }
        }
    }
}
