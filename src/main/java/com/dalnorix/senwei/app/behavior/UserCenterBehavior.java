/*
 * Runs the user-center and consumer-record pages. On start it queries the user-info provider and,
 * depending on the current page and the returned state, either fills in the page or opens the
 * login page and destroys the presenter. Clicks routed through xulDoAction trigger purchase
 * queries, renewals, unsubscriptions and the logout confirmation. Each of these shows the loading
 * view and closes it when its callback returns. Results reach the page through refreshBinding and
 * through toggling the "hide" class on record and empty-state views. getUserInfo stores the
 * userInfo field and updateUserInfo reads it, so updateUserInfo depends on getUserInfo having run
 * first.
 */
package com.dalnorix.senwei.app.behavior;

import android.os.Bundle;

import com.dalnorix.senwei.app.CommonMessage;
import com.dalnorix.senwei.app.UiActionHandler;
import com.dalnorix.senwei.app.UiManager;
import com.dalnorix.senwei.app.provider.TestProvider;
import com.dalnorix.senwei.app.utils.AppStringHelper;
import com.dalnorix.senwei.app.utils.DeviceInfo;
import com.dalnorix.senwei.app.utils.GeneralUtils;
import com.dalnorix.senwei.app.widget.CustomToast;
import com.dalnorix.senwei.app.widget.XulChangePhoneDialog;
import com.dalnorix.senwei.app.widget.XulExitUserCenterDialog;
import com.dalnorix.xul.Utils.XulArrayList;
import com.dalnorix.xul.XulArea;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulPage;
import com.dalnorix.xul.XulView;
import com.dalnorix.xulapp.XulPresenter;
import com.dalnorix.xulapp.behavior.XulBehaviorManager;
import com.dalnorix.xulapp.behavior.XulUiBehavior;
import com.dalnorix.xulapp.message.XulSubscriber;
import com.dalnorix.xulapp.model.XulDataCallback;
import com.dalnorix.xulapp.model.XulDataService;
import com.dalnorix.xulapp.utils.XulLog;

/**
 * Behavior registered under NAME; all view lookups go through the render context of the presenter
 * passed to the constructor.
 */
public class UserCenterBehavior extends BaseBehavior {
    public final static String NAME = "UserCenterBehavior";

    /**
     * Latest user-info node stored by getUserInfo; it is null until that query returns, and
     * updateUserInfo treats null as offline.
     */
    private XulDataNode userInfo = null;
    /**
     * Logout confirmation dialog, kept in a field so both listener callbacks dismiss the same
     * instance that processUserLogout showed.
     */
    XulExitUserCenterDialog _dialog = null;

    public UserCenterBehavior(XulPresenter xulActivity) {
        super(xulActivity);
    }

    /**
     * Adds a factory to XulBehaviorManager under NAME; it builds a new UserCenterBehavior for each
     * presenter it is given.
     */
    public static void register() {
        XulBehaviorManager.registerBehavior(NAME, new XulBehaviorManager.IBehaviorFactory() {
            @Override
            public XulUiBehavior createBehavior(XulPresenter xulActivity) {
                return new UserCenterBehavior(xulActivity);
            }

            @Override
            public Class getBehaviorClass() {
                return UserCenterBehavior.class;
            }
        });
    }

    @Override
    protected void appOnStartUp(boolean wasAppActive) {
        // Hands this behavior to UiActionHandler first, before either page-specific query is sent.
        UiActionHandler.handleUiAction(this);
        // Both user-center page ids take the same path, where the login check decides between
        // loading the center and redirecting to login.
        if ("page_user_center".equals(xulGetCurPageId()) || "page_new_user_center".equals(xulGetCurPageId())) {
            //发起数据请求, 检测用户是否有已经登录上
            XulDataService ds = xulGetDataService();
            // Only the exact "state" value "online" counts as logged in; any other string takes
            // the else branch.
            ds.query(TestProvider.DP_USERINFO).exec(new XulDataCallback() {
                @Override
                public void onResult(XulDataService.Clause clause, int errno, XulDataNode result) {
                    String state = result.getChildNode("state").getValue();
                    if ("online".equals(state)) {
                        // The loading view opened here is closed by refreshUsercenterMenu's
                        // callback, not by getUserInfo.
                        showLoadingView();   //显示loading界面

                        //获取用户信息
                        getUserInfo();

                        //初始化usercenter 菜单
                        refreshUsercenterMenu();
                    } else {
                        // Forwards the behavior's "login_action" parameter to the login page,
                        // defaulting to "false" when the bundle lacks it; with no bundle at all,
                        // the ext_info node is sent without children.
                        Bundle bundle = xulGetBehaviorParams();
                        XulDataNode extInfo = XulDataNode.obtainDataNode("ext_info");
                        if(bundle != null) {
                            String login_action = bundle.getString("login_action", "false");
                            extInfo.appendChild("login_action", login_action);
                        }
                        UiManager.openUiPage("page_login", extInfo);

                        // The user center is destroyed once login is opened, so it does not stay
                        // behind the login page.
                        _presenter.xulDestroy();
                    }
                }
            });
        } else if ("page_consumer_record".equals(xulGetCurPageId())) {
            //发起数据请求, 检测用户是否有已经登录上
            XulDataService ds = xulGetDataService();
            // Same login check as above, but for the consumer-record page, which has no menu or
            // user views to fill.
            ds.query(TestProvider.DP_USERINFO).exec(new XulDataCallback() {
                @Override
                public void onResult(XulDataService.Clause clause, int errno, XulDataNode result) {
                    String state = result.getChildNode("state").getValue();
                    if ("online".equals(state)) {
                        //触发第一个分类
                        XulArea categoryArea = (XulArea) xulGetRenderContext().findItemById("area_consumer_category");
                        XulView child = categoryArea.getFirstChild();

                        if (child != null) {
                            XulPage.invokeAction(child, "click");
                        }

                    } else {
                        UiManager.openUiPage("page_login");
                        _presenter.xulDestroy();
                    }

                    // dismissLoadingView runs on both branches, including after the presenter has
                    // been destroyed for login.
                    dismissLoadingView();
                }
            });
        }
    }

    @Override
    public void xulDoAction(XulView source, String action, String arg1, String arg2, Object arg3) {
        // arg1 is logged as the type and arg2 as the command; the renew and unsubscribe branches
        // instead key off action and read the product id from arg2.
        XulLog.d(TAG, String.format("DoAction: action=%s, type==%s, command=%s, userdata=%s", action, arg1, arg2, arg3));
        // The base class handles the action first, then this method applies its own branches, so
        // one action can be acted on by both.
        super.xulDoAction(source, action, arg1, arg2, arg3);
        // The branches are checked in order, so an arg2 of "doUserLogout" or "onClickCatory" wins
        // even when action is "renew" or "unsubscribe".
        if ("doUserLogout".equals(arg2)) {
            //退出登录
            processUserLogout();
        } else if ("onClickCatory".equals(arg2)) {
            //点击菜单
            if ("action_ordered_products".equals(arg1)) {
                // With "onClickCatory", any arg1 other than these two values does nothing.
                getOrderedProductInfo();
            } else if ("action_ordered_history".equals(arg1)) {
                getPurchaseHistory();
            }
        } else if ("renew".equals(action)) {
            //续费
            XulDataNode extInfo = XulDataNode.obtainDataNode("extInfo");
            // arg2 is passed unchanged as productIds to the order center page.
            extInfo.appendChild("productIds", arg2);
            UiManager.openUiPage("page_order_center", extInfo);
        } else if ("unsubscribe".equals(action)) {
            //退订
            doUnsubscribe(arg2);
        }
    }

    private void doChangePhoneNum() {
        XulChangePhoneDialog dialog = new XulChangePhoneDialog(_presenter.xulGetContext(), "");
        dialog.show();
    }

    /**
     * Sends an unsubscribe purchase query for one product and shows a toast for the outcome; on
     * success it also reruns the checked category click.
     */
    private void doUnsubscribe(String productId) {
        showLoadingView();
        XulDataService ds = xulGetDataService();
        ds.query(TestProvider.DP_PURCHASE)
                .where(TestProvider.DK_TYPE).is(TestProvider.DKV_TYPE_UNSUBSCRIBE)   //类型：退订
                .where("productId").is(productId)  //商品ID
                .exec(new XulDataCallback() {
                    @Override
                    public void onResult(XulDataService.Clause clause, int errno, XulDataNode result) {
                        super.onResult(clause, errno, result);
                        dismissLoadingView();
                        // Success needs the result node's own value to be exactly "0"; a null
                        // result or any other value, such as "1", is reported as a failure.
                        if (result == null || !"0".equals(result.getValue())) {
                            //退订订购出错
                            CustomToast.showToast(_presenter.xulGetContext(), getString(AppStringHelper.ID_BEHAVIOR_ORDER_NOTICE_UNSUBSCRIBE_FAILED));
                        } else {
                            //退订订购成功
                            CustomToast.showToast(_presenter.xulGetContext(), getString(AppStringHelper.ID_BEHAVIOR_ORDER_NOTICE_UNSUBSCRIBE));
                            // Called directly with null rather than through the message, which
                            // works because the method never reads its parameter.
                            handlePusrchaseSuccess(null);
                        }
                    }

                    @Override
                    public void onError(XulDataService.Clause clause, int errno) {
                        // A transport error shows the same failure toast as a non-"0" result.
                        dismissLoadingView();
                        super.onError(clause, errno);
                        CustomToast.showToast(_presenter.xulGetContext(), getString(AppStringHelper.ID_BEHAVIOR_ORDER_NOTICE_UNSUBSCRIBE_FAILED));
                    }
                });
    }
    /**
     * Runs on the purchase-success message and after a successful unsubscribe. On the
     * consumer-record page only, it clicks the first view with class category_item_checked again
     * to reload that category's list, then moves focus back to it; with no checked item, nothing
     * happens.
     */
    @XulSubscriber(tag = CommonMessage.EVENT_PURCHASE_SUCCESS)
    private void handlePusrchaseSuccess(XulDataNode param) {
        if ("page_consumer_record".equals(xulGetCurPageId())) {
            XulArrayList<XulView> categoryItemChecked = xulGetRenderContext().findItemsByClass("category_item_checked");
            if(categoryItemChecked != null && categoryItemChecked.size() > 0) {
                XulView xulView = categoryItemChecked.get(0);
                XulPage.invokeAction(xulView, "click");
                xulGetRenderContext().getLayout().requestFocus(xulView);
            }
        }
    }

    /**
     * Loads the user-center menu from the settings provider and binds it to "selections"; both
     * outcomes close the loading view opened in appOnStartUp.
     */
    private void refreshUsercenterMenu() {
        XulDataService ds = xulGetDataService();
        ds.query(TestProvider.DP_SETTINGS)
                .where(TestProvider.DK_TYPE).is(TestProvider.DKV_TYPE_USERCENTER_MENU)    //类型：用户中心菜单
                .exec(new XulDataCallback() {
                    @Override
                    public void onResult(XulDataService.Clause clause, int errno, XulDataNode result) {
                        refreshBinding("selections", result);
                        dismissLoadingView();
                    }

                    @Override
                    public void onError(XulDataService.Clause clause, int errno) {
                        dismissLoadingView();
                        // The purchase queries below use the same error code string on failure.
                        showErrorDialog("101200402");
                    }
                });
    }

    /**
     * Loads the current orders into the "records" binding; a null result, or one with no first
     * child, switches the page to its empty state instead.
     */
    private void getOrderedProductInfo() {
        showLoadingView();
        XulDataService ds = xulGetDataService();
        ds.query(TestProvider.DP_PURCHASE)
                .where(TestProvider.DK_TYPE).is(TestProvider.DKV_TYPE_HISTORY)    //类型：查询订购
                .exec(new XulDataCallback() {
                    @Override
                    public void onResult(XulDataService.Clause clause, int errno, XulDataNode result) {
                        dismissLoadingView();
                        // The record title is unhidden before binding, and showListContent
                        // afterwards also hides both no-data views.
                        if (result != null && result.getFirstChild() != null) {
                            //已经有订购产品, 则更新相关数据
                            showRecordTitle();
                            refreshBinding("records", result);
                            showListContent();
                        } else {
                            //没有订购产品, 需要显示空状态界面
                            handleNoOrderedList();

                        }
                    }

                    @Override
                    public void onError(XulDataService.Clause clause, int errno) {
                        dismissLoadingView();
                        showErrorDialog("101200402");
                    }
                });
    }


    private void getPurchaseHistory() {
        showLoadingView();
        XulDataService ds = xulGetDataService();
        // Same query as getOrderedProductInfo plus an "order-bill-type" filter of "history";
        // results go to the same "records" binding and toggle the same title and empty-state
        // views.
        ds.query(TestProvider.DP_PURCHASE)
                .where(TestProvider.DK_TYPE).is(TestProvider.DKV_TYPE_HISTORY)    //类型：查询订购历史
                .where("order-bill-type").is("history")
                .exec(new XulDataCallback() {
                    @Override
                    public void onResult(XulDataService.Clause clause, int errno, XulDataNode result) {
                        dismissLoadingView();
                        if (result != null && result.getFirstChild() != null) {
                            //已经有订购产品, 则更新相关数据
                            showRecordTitle();
                            refreshBinding("records", result);
                            showListContent();
                        } else {
                            //没有订购产品, 需要显示空状态界面
                            handleNoOrderedList();
                        }
                    }

                    @Override
                    public void onError(XulDataService.Clause clause, int errno) {
                        dismissLoadingView();
                        showErrorDialog("101200402");
                    }
                });
    }

    /**
     * Shows the exit confirmation; only the positive choice logs out, and dismissing it just
     * closes the dialog.
     */
    private void processUserLogout() {

        _dialog = new XulExitUserCenterDialog(_presenter.xulGetContext(), "page_exit_usercenter_dialog","",true,false);
        _dialog.setOnPositiveListener(new XulExitUserCenterDialog.ExitInterface() {
            @Override
            public void onPositive() {
                // finish() runs before doUserLogout, so the behavior is already finishing when the
                // login page opens, and onLoginSuccess returns early once isFinishing() is true.
                finish();
                _dialog.dismiss();
                doUserLogout();
            }

            @Override
            public void onDismissDialog() {
                _dialog.dismiss();
            }
        });
        _dialog.show();

    }

    /**
     * Does not wait for the logout call: the login page opens and the presenter is destroyed right
     * away, and the callbacks only forward to the base class.
     */
    private void doUserLogout() {
        XulDataService ds = xulGetDataService();
        ds.invoke(TestProvider.DP_USERINFO, TestProvider.DF_LOGOUT).exec(new XulDataCallback() {
            @Override
            public void onResult(XulDataService.Clause clause, int errno, XulDataNode result) {
                super.onResult(clause, errno, result);
            }

            @Override
            public void onError(XulDataService.Clause clause, int errno) {
                super.onError(clause, errno);
            }
        });

        UiManager.openUiPage("page_login");
        _presenter.xulDestroy();
    }

    /**
     * Re-queries user info and stores the whole result in userInfo; a null result or a state other
     * than "online" routes to notifyUserOffline instead of updating views. Errors fall to the base
     * callback.
     */
    private void getUserInfo() {
        XulDataService ds = xulGetDataService();
        ds.query(TestProvider.DP_USERINFO).exec(new XulDataCallback() {
            @Override
            public void onResult(XulDataService.Clause clause, int errno, XulDataNode result) {
                userInfo = result;
                //检测用户是在线, 如果是离线了, 则跳转到登录页面
                if (userInfo == null || !"online".equals(userInfo.getChildNodeValue("state"))) {
                    //用户离线, 需要跳转到登录界面
                    notifyUserOffline();
                    return;
                }

                updateUserInfo();
            }
        });
    }

    private void updateUserInfo() {
        if (userInfo == null) {
            //用户离线, 需要跳转到登录界面
            notifyUserOffline();
            return;
        }

        // Views are only filled on the user-center pages; on other pages userInfo is stored but
        // nothing is drawn.
        if ("page_user_center".equals(xulGetCurPageId()) || "page_new_user_center".equals(xulGetCurPageId())) {
            XulDataNode user = userInfo.getChildNode("userinfo");
            if (user != null) {
                XulView nameView = xulGetRenderContext().findItemById("item_user_name");
                // The label is the phone-number prefix string followed by the user's "name" value,
                // and resetRender redraws the view with it.
                nameView.setAttr("text", getString(AppStringHelper.ID_BEHAVIOR_USER_CENTER_PHONE_NUM) + user.getChildNodeValue("name"));
                nameView.resetRender();

                XulDataNode imageList = user.getChildNode("portrait");
                if (imageList != null) {
                    XulView head = xulGetRenderContext().findItemById("item_avatar");
                    // Only the first "image" value of the portrait list is used, set as the avatar's
                    // img.0.
                    head.setAttr("img.0", imageList.getChildNodeValue("image"));
                    head.resetRender();
                }
            }

            XulView logoutBtn = xulGetRenderContext().findItemById("item_quit_btn");
            // Logout is offered only when the device is not in auth mode, and the style is reset
            // on every update so it tracks that mode.
            logoutBtn.setStyle("display", isShowLogoutBtn() ? "block" : "none");
            logoutBtn.resetRender();
        }
    }

    private boolean isShowChangeNum(XulDataNode user) {
        boolean ret = false;

        do {
            if (!isShowLogoutBtn()) {
                break;
            }

            if (user == null) {
                break;
            }

            String username = user.getChildNodeValue("name");
            if (username == null) {
                break;
            }

            if (username.length() != 11 || !GeneralUtils.isMobileNum(username)) {
                break;
            }
            ret = true;
        } while (false);

        return ret;
    }

    /**
     * Puts both the record and history sections into the empty state: the no-data views lose
     * "hide" and the titles gain it. resetRender runs only when removeClass or addClass returns
     * true, so a view already in the target state is not re-rendered. Each lookup may return null
     * and is then skipped.
     */
    private void handleNoOrderedList() {
        XulView noDataView = xulGetRenderContext().findItemById("id-no-data");
        if (noDataView != null && noDataView.removeClass("hide")) {
            noDataView.resetRender();
        }

        XulView title = xulGetRenderContext().findItemById("id-records-title");
        if (title != null && title.addClass("hide")) {
            title.resetRender();
        }

        //显示历史记录无数据提示
        XulView noHistoryDataView = xulGetRenderContext().findItemById("id-history-no-data");
        if (noHistoryDataView != null && noHistoryDataView.removeClass("hide")) {
            noHistoryDataView.resetRender();
        }

        XulView hostorytitle = xulGetRenderContext().findItemById("id-history-records-title");
        if (hostorytitle != null && hostorytitle.addClass("hide")) {
            hostorytitle.resetRender();
        }

    }

    /**
     * Unhides both the record and history titles; a page carrying only one of them skips the null
     * lookup.
     */
    private void showRecordTitle() {
        XulView title = xulGetRenderContext().findItemById("id-records-title");
        if (title != null && title.removeClass("hide")) {
            title.resetRender();
        }

        //显示历史记录标题
        XulView titleHistory = xulGetRenderContext().findItemById("id-history-records-title");
        if (titleHistory != null && titleHistory.removeClass("hide")) {
            titleHistory.resetRender();
        }

    }

    /**
     * Shows the record list and hides both empty-state views, the reverse of handleNoOrderedList.
     */
    private void showListContent() {
        XulView listContent = xulGetRenderContext().findItemById("area_record_list");
        if (listContent != null && listContent.removeClass("hide")) {
            listContent.resetRender();
        }

        XulView noDataView = xulGetRenderContext().findItemById("id-no-data");
        // The record no-data view gets "hide" only while it is visible, whereas the history one
        // relies on addClass's return value to decide whether to redraw.
        if (noDataView != null && noDataView.isVisible()) {
            noDataView.addClass("hide");
            noDataView.resetRender();
        }

        XulView noHistoryDataView = xulGetRenderContext().findItemById("id-history-no-data");
        if (noHistoryDataView != null && noHistoryDataView.addClass("hide")) {
            noHistoryDataView.resetRender();
        }
    }

    /**
     * 通知用户离线状态信息
     */
    private void notifyUserOffline() {
        // Clears the name label before leaving; this assumes the current page contains
        // item_user_name.
        XulView nameView = xulGetRenderContext().findItemById("item_user_name");
        nameView.setAttr("text", "");
        nameView.resetRender();

        UiManager.openUiPage("page_login");
        _presenter.xulDestroy();
    }

    /**
     * Returns true whenever DeviceInfo reports that auth mode is off.
     */
    private boolean isShowLogoutBtn() {
        return !DeviceInfo.isDeviceAuthMode();
    }

    /**
     * Answers the offline check by finishing this behavior outright, whatever page it is on.
     */
    @Override
    public void checkFinishPageWhenUserOffine(){
        finish();
    }
    /**
     * Runs on message tag 4098. It is skipped when the render context is gone, when the intent
     * page is not a user center, or when the behavior is finishing, because a finished or
     * foreign page has no views to refresh.
     */
    @XulSubscriber(tag = CommonMessage.EVENT_USER_CHANGED)
    public void onLoginSuccess(Object o) {
        if (xulGetRenderContext() == null) {
            return;
        }
        if (!"page_user_center".equals(xulGetIntentPageId()) && !"page_new_user_center".equals(xulGetIntentPageId())) {
            return;
        }
        if (isFinishing()) {
            return;
        }

        // Queries the login state again instead of reading the message payload, which is ignored;
        // only "online" leads to getUserInfo, which then redraws the views through updateUserInfo.
        XulDataService ds = xulGetDataService();

        ds.query(TestProvider.DP_USERINFO).exec(new XulDataCallback() {
            @Override
            public void onResult(XulDataService.Clause clause, int errno, XulDataNode result) {
                //检测用户信息是否获取到
                String state = result.getChildNodeValue("state");
                if ("online".equals(state)) {
                    //用户在线, 则重新获取用户信息
                    getUserInfo();
                }
            }
        });
    }

}
