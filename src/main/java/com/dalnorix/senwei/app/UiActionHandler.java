/*
 * Routes "doUiAction" commands raised on XUL views to page navigation. A filter installed by
 * handleUiAction sends each action to dispatchUiAction, which picks an "action" node from the
 * view's first binding data by event type. invokeUiAction takes that node's "act" string and a
 * cloned ext_info stamped with the current page id as source_path, and maps the string to a page
 * id through prepareUiAction. It then opens that page or runs a special case, and posts click
 * messages through postInvokeUiAction. prefetchDataByUiAction reuses the same mapping to run the
 * target page behavior's prefetch without opening anything.
 */
package com.dalnorix.senwei.app;

import android.text.TextUtils;

import com.dalnorix.senwei.app.prefetch.Tools;
import com.dalnorix.senwei.app.provider.DataModelUtils;
import com.dalnorix.senwei.app.provider.TestProvider;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulView;
import com.dalnorix.xulapp.behavior.XulUiBehavior;
import com.dalnorix.xulapp.message.XulMessageCenter;
import com.dalnorix.xulapp.model.XulDataCallback;
import com.dalnorix.xulapp.model.XulDataService;
import com.dalnorix.xulapp.utils.XulLog;

public class UiActionHandler {
    private static final String TAG = UiActionHandler.class.getSimpleName();

    /**
     * Registers a filter on the behavior so every action it raises is tried here; the act argument
     * is ignored and only cmd and type are used, and the filter returns dispatchUiAction's result.
     */
    public static void handleUiAction(final XulUiBehavior uiBehavior) {
        uiBehavior.xulAddActionFilter(new XulUiBehavior.XulActionFilter() {
            @Override
            public boolean accept(XulView srcView, String type, String act, String cmd, Object userdata) {
                return dispatchUiAction(srcView, type, cmd, uiBehavior);
            }
        });
    }

    /**
     * Returns true only when cmd is "doUiAction", the view has binding data, and a matching action
     * node is found and invoked without throwing; any exception is logged and reported as false.
     */
    public static boolean dispatchUiAction(XulView srcView, String type, String cmd, XulUiBehavior pagePresenter) {
        if (!"doUiAction".equals(cmd)) {
            return false;
        }
        try {
            XulDataNode data = srcView.getBindingData(0);
            if (data == null) {
                return false;
            }
            // An exact match comes first: for type "focus" the selector is "[type=focus]", so only
            // an action node whose type attribute is focus is chosen.
            XulDataNode uiAction = data.selectNode("action", "[type=" + type + "]");
            if (uiAction == null) {
                // Only click events may fall back to an action node with no type attribute; any
                // other type without an exact match is left unhandled.
                if (!"click".equals(type)) {
                    return false;
                }
                uiAction = data.selectNode("action", "[!type]");
                // Also rejects a fallback node that still carries a non-empty type, so an untyped
                // action is the only one accepted for a plain click.
                if (uiAction == null || !TextUtils.isEmpty(uiAction.getAttributeValue("type"))) {
                    return false;
                }
            }

            invokeUiAction(pagePresenter, uiAction);
            return true;
        } catch (Exception e) {
            XulLog.e(TAG, e);
        }
        return false;
    }

    /**
     * Maps an action name to a page id. It returns null for unknown actions and for those that
     * invokeUiAction handles itself (user manager, order center, outside asset page), and an empty
     * string for music content, which callers treat as opening nothing. ext_info may be null
     * because it is only read for m_open_asset_page.
     */
    static String prepareUiAction(String action, XulDataNode ext_info) {
        String pageId = null;
        if ("m_system_setting".equals(action)) {
            pageId = "page_setting_new";
        } else if ("m_open_setting_page".equals(action)) {
            pageId = "page_setting";
        } else if ("m_open_change_password_page".equals(action)) {
            pageId = "page_change_password";
        } else if ("m_open_movie_ticket".equals(action)) { //影票
            pageId = "page_wait_for";
        } else if ("m_open_exchange_card_page".equals(action)) {
            pageId = "page_wait_for";
        } else if ("m_open_buy_vip_page".equals(action)) {
            pageId = "page_vip";
        } else if ("m_open_order_page".equals(action)) { // 消费记录
            pageId = "page_consume_record";
        } else if ("m_open_asset_page".equals(action)) {
            pageId = "page_vod_list";

            // m_open_asset_page 打开type各种数据
            if (ext_info != null && !TextUtils.isEmpty(ext_info.getChildNodeValue("content_type"))) {
                String type = ext_info.getChildNodeValue("content_type");
                XulLog.i(TAG,"vod list page type=" + type);
                if ("music".equals(type)) {
                    pageId = ""; // TODO 音乐
                } else if ("tv".equals(type)) {
                    pageId = "page_tvShow_list";
                } else {
                    pageId = "page_vod_list";
                }
            }

        } else if ("m_open_search_page".equals(action)) {
            pageId = "page_sw_search";
        } else if ("m_open_user_order_page".equals(action)) {
            pageId = "page_collection_list";
        } else if ("m_open_tstv_page".equals(action)) {
            pageId = "media_player";
        } else if ("m_open_player".equals(action)) {
            pageId = "media_player";
        } else if ("m_open_playbill_page".equals(action) || "m_open_playbill_recom_page".equals(action)) {
            pageId = "page_playback";
        } else if ("m_open_web".equals(action) || "m_open_app_store".equals(action)) {
            pageId = "page_ext_web";
        } else if ("m_open_message_system".equals(action)) {
            pageId = "page_message_system";
        } else if ("m_open_service_page".equals(action)) {
            pageId = "service";
        } else if ("m_open_user_order_center".equals(action)) {
            // handled in invokeUiAction
        } else if ("m_open_template_data".equals(action)) {
            pageId = "page_media_home";
        } else if ("m_open_detail_page".equals(action)) {
            pageId = "page_video_detail";
        } else if ("m_user_manager_page".equals(action) ||
                "m_open_user_order_page".equals(action) ||
                "m_open_asset_page_outside".equals(action)) {
            // handled in invokeUiAction
        } else if ("m_open_special_page".equals(action)) {
            pageId = "page_special";
        } else if ("m_open_popstar_search_page".equals(action)) {
            pageId = "page_sw_search";
        } else if ("m_open_user_app_page".equals(action)) {
            pageId = "page_software_install";
        } else if ("m_open_user_backfeed_page".equals(action)) {
            pageId = "page_problem_feedback";
        } else if ("m_faq_page".equals(action)) {
            pageId = "page_faq";
        } else if ("m_open_air_control".equals(action)) {
            pageId = "page_multi-screen";
        }
        return pageId;
    }

    /**
     * Posts a click message after navigation, for two actions only. m_open_player builds a
     * play-click node with category and media ids made by DataModelUtils and the current page id
     * as entrance. m_open_detail_page sends the mediaId and categoryId taken straight from
     * ext_info. Both read ext_info, so it must be non-null for them.
     */
    static void postInvokeUiAction(String action, XulDataNode ext_info, XulUiBehavior pagePresenter) {
        if ("m_open_player".equals(action)) {
            XulDataNode node = XulDataNode.obtainDataNode("play_click");
            String mediaAssetId = ext_info.getChildNodeValue("media_asset_id");
            String categoryId = ext_info.getChildNodeValue("category_id");
            String videoId = ext_info.getChildNodeValue("video_id");
            String videoType = ext_info.getChildNodeValue("video_type");
            String videoIndex = ext_info.getChildNodeValue("video_index");

            node.appendChild("categoryId", DataModelUtils.buildCategoryId(mediaAssetId,
                    categoryId));
            node.appendChild("mediaId", DataModelUtils.buildMediaId(videoId, videoType,
                    videoIndex));
            node.appendChild("sourcePath", "");
            node.appendChild("entrance", pagePresenter.xulGetCurPageId());
            XulMessageCenter.buildMessage().setTag(CommonMessage.EVENT_DETAIL_PAGE_PLAY_CLICK).setData(node).post();
        } else if ("m_open_detail_page".equals(action)) {
            XulDataNode node = XulDataNode.obtainDataNode("recommond_click");
            node.appendChild("mediaId", ext_info.getChildNodeValue("mediaId"));
            node.appendChild("categoryId", ext_info.getChildNodeValue("categoryId"));
            XulMessageCenter.buildMessage().setTag(CommonMessage.EVENT_RECOMMOND_CLICK_CODE).setData(node).post();
        }
    }

    /**
     * Reads "act" and clones the "ext_info" child, so source_path is appended to the copy from
     * makeClone rather than to the node bound to the view.
     */
    private static void invokeUiAction(final XulUiBehavior pagePresenter, XulDataNode uiAction) {
        String action = uiAction.getChildNodeValue("act");
        final XulDataNode ext_info = uiAction.getChildNode("ext_info").makeClone();
        XulLog.i(TAG, "invoke UiAction:%s", action);

        // source_path is added before prepareUiAction and before any page opens, so the opened
        // page, the third-party app and the login-check callbacks all receive the id of the page
        // the action came from.
        ext_info.appendChild("source_path", pagePresenter.xulGetCurPageId());
        String pageId = prepareUiAction(action, ext_info);
        // A null page id means special handling. Both login-checked actions query user info
        // asynchronously and open the user or order center when state is "online", otherwise the
        // login page. The outside asset page only logs, and any other unmapped action goes to
        // openThirdApp.
        if (pageId == null) {
            if ("m_user_manager_page".equals(action)) {
                XulDataService ds = XulDataService.obtainDataService();
                ds.query(TestProvider.DP_USERINFO).exec(new XulDataCallback() {
                    @Override
                    public void onResult(XulDataService.Clause clause, int cookie, XulDataNode data) {
                        String state = data.getChildNode("state").getValue();
                        if ("online".equals(state)) {
                            openUserCenter(ext_info);
                        } else {
                            openLoginPage(ext_info);
                        }
                    }
                });
            } else if ("m_open_user_order_center".equals(action)) {
                XulDataService ds = XulDataService.obtainDataService();
                ds.query(TestProvider.DP_USERINFO).exec(new XulDataCallback() {
                    @Override
                    public void onResult(XulDataService.Clause clause, int cookie, XulDataNode data) {
                        String state = data.getChildNode("state").getValue();
                        if ("online".equals(state)) {
                            openOrderCenter(ext_info);
                        } else {
                            openLoginPage(ext_info);
                        }
                    }
                });
            } else if ("m_open_asset_page_outside".equals(action)) {
                XulLog.e(TAG, "action='m_open_asset_page_outside' 暂无外部界面,无法跳转");
                // TODO UI 需要打开外部应用XUL界面
            } else {
                UiManager.openThirdApp(action, ext_info);
            }

        } else if (pageId.length() != 0) {
            UiManager.openUiPage(pageId, ext_info);
        }
        // Runs after whichever branch was taken, but it only posts a message for m_open_player and
        // m_open_detail_page, which both map to non-null page ids.
        postInvokeUiAction(action, ext_info, pagePresenter);
    }

    private static void openLoginPage(XulDataNode ext_info) {
        UiManager.openUiPage("page_login", ext_info);
    }

    private static void openUserCenter(XulDataNode ext_info) {
        UiManager.openUiPage("page_new_user_center", ext_info);
    }
    private static void openOrderCenter(XulDataNode ext_info) {
        UiManager.openUiPage("page_order_center", ext_info);
    }

    /**
     * Uses the same action-to-page mapping as invokeUiAction but only prefetches. The behavior's
     * prefetch runs under the "prefetch-uiAction" tag with the source view and the original data
     * node, and only when the page id is non-empty and the page info names a behavior. Unlike
     * invokeUiAction, the ext_info clone here gets no source_path, and only its content_type is
     * read during the mapping.
     */
    public static void prefetchDataByUiAction(final XulDataService dataService, XulView srcView, XulDataNode data) {
        String action = data.getChildNode("act").getValue();
        final XulDataNode ext_info = data.getChildNode("ext_info").makeClone();
        XulLog.i(TAG, "prefetchDataByUiAction:%s", action);
        String pageId = prepareUiAction(action, ext_info);
        if (TextUtils.isEmpty(pageId)) {
            return;
        }
        UiManager.UiPageInfo pageInfo = UiManager.getPageInfo(pageId);
        if (pageInfo == null || TextUtils.isEmpty(pageInfo.behavior)) {
            return;
        }
        Tools.behaviorDoPrefetch(pageInfo.behavior, dataService, "prefetch-uiAction", srcView, data);
    }
}
