/*
 * Prefetch client that reacts only to activity focus changes and preloads data for the action the
 * focused view would trigger, based on the first node bound to that view. On the video list page,
 * a category item whose checked action is switchVideoList hands off to the current behavior's
 * doPrefetch through Tools, and a poster item whose click action is open_detail_page gets a built
 * m_open_detail_page action. Any other view uses its bound node's own action child when it has an
 * act. True means a prefetch was started; false means nothing applied.
 */
package com.dalnorix.senwei.app.prefetch;

import com.dalnorix.senwei.app.CommonMessage;
import com.dalnorix.senwei.app.UiActionHandler;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulPage;
import com.dalnorix.xul.XulView;
import com.dalnorix.xulapp.XulPresenter;
import com.dalnorix.xulapp.model.XulDataService;
import com.dalnorix.xulapp.model.XulSmartDataPrefetch;
import com.dalnorix.xulapp.utils.XulLog;

import java.util.ArrayList;

public class UiActionPrefetchClient implements XulSmartDataPrefetch.XulDataPrefetchClient {
    private static final String TAG = UiActionPrefetchClient.class.getSimpleName();

    @Override
    public boolean isPrefetchEvent(int eventId, Object info) {
        // 2097157: focus changed message
        return eventId == CommonMessage.EVENT_ACTIVITY_FOCUS_CHANGED;
    }

    @Override
    public boolean doPrefetch(XulDataService dataService, int _eventId, Object info) {
        XulLog.d(TAG, "doPrefetch(focus) " + info);
        // The cast relies on SmartDataPrefetch passing the focused XulView as info for this event
        // id.
        XulView focusedView = (XulView) info;
        ArrayList<XulDataNode> bindingData = focusedView.getBindingData();
        if (bindingData == null || bindingData.isEmpty()) {
            return false;
        }
        // Only the first bound node is used; later entries are ignored.
        XulDataNode dataNode = bindingData.get(0);
        if (dataNode == null) {
            // 该控件未绑定数据
            return false;
        }

        XulPage ownerPage = focusedView.getOwnerPage();
        if ("page_video_list".equals(ownerPage.getId())) {
            if (focusedView.hasClass("category_item")) {
                String checkedAction = focusedView.getActionString("checked");
                if ("switchVideoList".equals(checkedAction)) {
                    // 分类栏目，视频列表切换
                    // 找到切换视频列表的节目行为的doPrefetch方法，直接调用执行
                    XulPresenter presenter = (XulPresenter) ownerPage.getRenderContext().getCustomObject(1);
                    if (presenter == null) {
                        // 找不到页面绑定的控制对象
                        return false;
                    }
                    // 提前找到对应的Behavior，去预加载对应视频列表
                    String behaviorName = presenter.xulGetCurBehaviorName();
                    Tools.behaviorDoPrefetch(behaviorName, dataService, PrefetchTypes.PREFETCH_VIDEO_LIST_SWITCH_VIDEO_LIST, focusedView, dataNode);
                    // True is returned once the behavior call is attempted, even if the behavior
                    // has no usable doPrefetch.
                    return true;
                }
            }
            // A category item whose checked action is something else falls through to here and
            // then to the generic action lookup.
            if (focusedView.hasClass("poster_item")) {
                String clickAction = focusedView.getActionString("click");
                if ("open_detail_page".equals(clickAction)) {
                    // 节目列表，打开详情页
                    String id = dataNode.getChildNodeValue("id");
                    String categoryId = dataNode.getChildNodeValue("category");
                    // Builds action{act=m_open_detail_page, ext_info{mediaId, categoryId}} from
                    // the poster's id and category values, giving it the act child the generic
                    // path also requires.
                    XulDataNode action = XulDataNode.obtainDataNode("action");
                    action.appendChild("act", "m_open_detail_page");
                    XulDataNode newExtInfo = action.appendChild("ext_info");
                    newExtInfo.appendChild("mediaId", id);
                    newExtInfo.appendChild("categoryId", categoryId);
                    UiActionHandler.prefetchDataByUiAction(dataService, focusedView, action);
                    return true;
                }
            }
        }

        // Generic path for any page: the bound node must hold action/act, otherwise no prefetch
        // happens.
        XulDataNode actionNode = dataNode.getChildNode("action");
        if (actionNode == null || actionNode.getChildNode("act") == null) {
            // 该元素绑定数据不包含Action定义
            return false;
        }
        UiActionHandler.prefetchDataByUiAction(dataService, focusedView, actionNode);
        return true;
    }
}
