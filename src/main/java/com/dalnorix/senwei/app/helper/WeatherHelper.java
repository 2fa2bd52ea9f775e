/*
 * Shows weather in three views of a page and keeps them current through the message center. The
 * constructor registers the instance, so release must be called to unregister it. init looks up
 * the views and replays the last weather that a main-page instance stored, so other pages show
 * what the main page received.
 */
package com.dalnorix.senwei.app.helper;

import com.dalnorix.senwei.app.CommonMessage;
import com.dalnorix.senwei.app.behavior.BaseBehavior;
import com.dalnorix.senwei.app.behavior.MainPageBehavior;
import com.dalnorix.xul.Prop.XulPropNameCache;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulRenderContext;
import com.dalnorix.xul.XulView;
import com.dalnorix.xulapp.message.XulMessageCenter;
import com.dalnorix.xulapp.message.XulSubscriber;

public class WeatherHelper {
    private BaseBehavior behavior;

    private XulView _itemSeparator;
    private XulView _itemWeather;
    private XulView _itemTemperature;


    public WeatherHelper(BaseBehavior behavior) {
        this.behavior = behavior;
        // Messages can arrive before init, while the view fields are still null; updateWeather
        // then changes no views.
        XulMessageCenter.getDefault().register(this);
    }

    public void init(){
        _itemSeparator = behavior.xulGetRenderContext().findItemById("item_separator");
        _itemWeather = behavior.xulGetRenderContext().findItemById("item_weather");
        _itemTemperature = behavior.xulGetRenderContext().findItemById("item_temperature");
        // With no stored weather, this first call shows the empty image and "N/A".
        updateWeather(weather);
    }

    /**
     * Static and shared by all instances, but written only when the behavior is a
     * MainPageBehavior.
     */
    private static Object weather;

    public void updateWeather(Object weatherInfo) {
        if(behavior instanceof MainPageBehavior){
            weather = weatherInfo;
        }
        // Anything that is not a XulDataNode, including null, takes the placeholder branch.
        if(weatherInfo!=null && weatherInfo instanceof XulDataNode) {
            if(_itemSeparator!=null) {
            }
            if(_itemWeather!=null){
                String img_url2 = ((XulDataNode) weatherInfo).getChildNodeValue("img_url2");
                _itemWeather.setAttr(XulPropNameCache.TagId.IMAGE_0_VISIBLE, "true");
                _itemWeather.setAttr(XulPropNameCache.TagId.IMAGE_0, img_url2);
                _itemWeather.resetRender();
            }
            if(_itemTemperature!=null) {
                // For example, low "3" and high "10" give the text "3℃~10℃".
                _itemTemperature.setAttr(XulPropNameCache.TagId.TEXT, ((XulDataNode) weatherInfo).getChildNodeValue("low") +"℃~"+((XulDataNode) weatherInfo).getChildNodeValue("high")+"℃");
                _itemTemperature.resetRender();
            }
        }else{
            if(_itemSeparator!=null) {
            }
            if(_itemWeather!=null){
                _itemWeather.setAttr(XulPropNameCache.TagId.IMAGE_0, "");
                _itemWeather.resetRender();
            }
            if(_itemTemperature!=null) {
                _itemTemperature.setAttr("text","N/A");
                _itemTemperature.resetRender();
            }

        }

    }

    @XulSubscriber(tag = CommonMessage.EVENT_UPDATE_WEATHER)
    public void onUpdateWeather(Object weatherInfo){
        XulRenderContext xulRenderContext = behavior.xulGetRenderContext();
        // A skipped message also leaves the stored static weather unchanged, so init later replays
        // older data.
        if(xulRenderContext==null || xulRenderContext.isDestroyed() || xulRenderContext.isSuspended()) {
            return;
        }
        updateWeather(weatherInfo);
    }

    public void release() {
        XulMessageCenter.getDefault().unregister(this);
    }
}
