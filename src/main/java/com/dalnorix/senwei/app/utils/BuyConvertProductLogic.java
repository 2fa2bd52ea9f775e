/*
 * Keeps static state, shared across the process, that pairs one media ID with a string of product
 * IDs offered for it and the IDs bought since then. setBuyInfos fills the offered list.
 * Purchase-success events pass through addBuyedId, and needNoticeContinueBuyProduct reports true
 * only while both strings are non-empty.
 */
package com.dalnorix.senwei.app.utils;

import android.text.TextUtils;

import com.dalnorix.senwei.app.CommonMessage;
import com.dalnorix.senwei.app.provider.DataModelUtils;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xulapp.message.XulSubscriber;

/**
 * 记录媒体关联的待购买产品信息及已购买的产品ID
 */
public class BuyConvertProductLogic {
    private static final String TAG = BuyConvertProductLogic.class.getSimpleName();
    private static String buyedIds = "";
    private static String buyInfos = "";
    private static String _mediaId = "";

    public static void reset(){
        buyedIds = "";
        _mediaId = "";
        buyInfos = "";
    }

    public static void setBuyInfos(String mediaId,String productIds){
        if(TextUtils.isEmpty(mediaId)) reset();
        else{
            _mediaId = mediaId;
            buyInfos = productIds;
        }
    }

    public static String getBuyInfo(){
        return buyInfos;
    }

    /**
     * The check is a substring match on the whole offered string. A bought ID found anywhere in it
     * is recorded, and an ID not found clears all three fields.
     */
    public static void addBuyedId(String productId){
        if(!TextUtils.isEmpty(buyInfos)){
            if(!buyInfos.contains(productId)) {
                reset();
            }else{
                // Every append adds a leading comma, so buying "a" and then "b" gives ",a,b".
                buyedIds += ","+productId;
            }
        }
    }

    public static String getBuyedIds(){
        String ret = "";
        if(!TextUtils.isEmpty(buyedIds)) {
            // Strips the single leading comma and stores the result back, e.g. ",a,b" becomes
            // "a,b", so a later append gives "a,b,c".
            if (buyedIds.startsWith(",")){
                buyedIds = buyedIds.substring(1);
            }
            ret = buyedIds;
        }
        return ret;
    }

    @XulSubscriber(tag = CommonMessage.EVENT_PURCHASE_SUCCESS)
    private void handlePusrchaseSuccess(XulDataNode obj)
    {
        if (obj != null) {
            String productId = obj.getChildNodeValue("productId");
            DataModelUtils.ProductId pid = DataModelUtils.parseProductId(productId);
            if (!TextUtils.isEmpty(pid.productId)){
                addBuyedId(pid.productId);
            }
        }
    }
    public static boolean needNoticeContinueBuyProduct() {
        return (!TextUtils.isEmpty(buyedIds) && !TextUtils.isEmpty(buyInfos))  ;
    }
}
