/*
 * Drives a payment page that shows a WeChat QR code for buying one product and counts down until
 * the order expires. appOnStartUp reads the product fields from the behavior params, builds a
 * combined product id and reads the cached expiry length in minutes, then queries the purchase
 * provider for pay channels; only a WeChat channel in QR mode is switched on by that query.
 * Focusing a payment button creates an order, whose result fills the order labels and requests the
 * QR image, and once the image has loaded, xulDoAction starts the pay-state query together with a
 * one-second countdown run on a shared Handler. Success, failure, network and retry events arrive
 * as XUL messages. Token-related codes lead to a relogin dialog, and network errors record
 * mCurrentErrorType so that xulOnRestart can repeat the failed step after the user comes back from
 * system settings.
 */
package com.dalnorix.senwei.app.behavior;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.dalnorix.senwei.app.App;
import com.dalnorix.senwei.app.CommonMessage;
import com.dalnorix.senwei.app.UiManager;
import com.dalnorix.senwei.app.exception.ApplicationException;
import com.dalnorix.senwei.app.provider.DataModelUtils;
import com.dalnorix.senwei.app.provider.ProviderCacheManager;
import com.dalnorix.senwei.app.provider.TestProvider;
import com.dalnorix.senwei.app.utils.NetTools;
import com.dalnorix.senwei.app.widget.XulOverAllDialog;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulRenderContext;
import com.dalnorix.xul.XulUtils;
import com.dalnorix.xul.XulView;
import com.dalnorix.xulapp.XulPresenter;
import com.dalnorix.xulapp.behavior.XulBehaviorManager;
import com.dalnorix.xulapp.behavior.XulUiBehavior;
import com.dalnorix.xulapp.message.XulMessageCenter;
import com.dalnorix.xulapp.message.XulSubscriber;
import com.dalnorix.xulapp.model.XulDataCallback;
import com.dalnorix.xulapp.model.XulDataService;
import com.dalnorix.xulapp.utils.XulLog;

/**
 * One instance is created per presenter by the factory in register(). It holds the views it looked
 * up, the order parameters passed in, and the countdown state, and its request callbacks, Handler
 * runnables and message subscribers all read and write these fields.
 */
public class PaymentPageBehavior extends BaseBehavior {

    /**
     * TAG is both the log tag and the name under which register() records the factory, and it
     * comes from the simple class name, so renaming the class also changes the registered behavior
     * name.
     */
    private static final String TAG = PaymentPageBehavior.class.getSimpleName();

    private static final boolean ENABLE_DEBUG = false;

    /**
     * Each countdown tick lowers mPaymentExpireTimer by one, so one tick every 1000 ms makes that
     * counter count down in seconds.
     */
    private static final int VALUE_DELAY_POST_TIME = 1000; //延时1000毫秒
    /**
     * These values are stored in mCurrentErrorType when the user leaves for network settings from
     * an error dialog, and xulOnRestart compares against them to decide which request to send
     * again.
     */
    private static final String ERROR_TYPE_PAY_CHANNEL = "1";
    private static final String ERROR_TYPE_CREATE_ORDER = "2";
    private static final String ERROR_TYPE_WECHAT_QRCODE = "3";
    private static final String ERROR_TYPE_QUERY_ORDER_STATUS = "4";
    /**
     * isTokenValid compares these codes as strings, either with a callback's int reason turned
     * into text or with a result node's "sub_state" value, and any match sends the user to the
     * relogin dialog instead of the normal error dialog.
     */
    private static final String ERROR_CODE_TOKEN_CHAGE_PASSWORD_OUT_OF_DATE = "300101";
    private static final String ERROR_CODE_TOKEN_OUT_OF_DATE = "300102";
    private static final String ERROR_CODE_TOKEN_KICK_OFF = "300103";
    private static final String ERROR_CODE_TOKEN_WRONG = "300104";
    private static final String ERROR_CODE_TOKEN_NOT_EXIST = "300105";
    private static final String ERROR_CODE_TOKEN_INVALID = "300106";
    private static final String ERROR_CODE_TOKEN_REACH_REFRESH_TIME = "300107";
    private static final String ERROR_CODE_TOKEN_DEVICE_LOCKED = "300116";
    private static final String ERROR_CODE_TOKEN_DEVICE_NOT_ACTIVATED = "300115";
    private static final String ERROR_CODE_TOKEN_USRER_MONEY_USED_UP = "300111";
    private static final String ERROR_CODE_TOKEN_USRER_NOT_ACTIVATED = "300110";
    private static final String ERROR_CODE_TOKEN_STOPS_SERVICE = "300112";
    private static final String ERROR_CODE_TOKEN_USER_DELETE = "300113";
    private static final String ERROR_CODE_TOKEN_USER_LOCKED = "300114";

//----------------------------------------------XUL对象------------------------------------------

    private XulView mPageBackgroundImage = null;
    /**
     * These are filled from the behavior params in appOnStartUp. Bundle.getString returns null for
     * an absent key, so they can be null after startup, and string concatenation then renders them
     * as "null" in labels and log lines.
     */
    private String mPrice = "";
    private String mTime = "";
    private String mUnitTime = "";
    private String mUnitPrice = "";
    private String mProductId = "";

    /**
     * Looked up once by id in initXulViews. A field stays null when the render context was null at
     * startup or the id is missing from the page.
     */
    private XulView mTimeCounterLabel = null;
    private XulView mOrderTitleLabel = null;
    private XulView mQrCodeImage = null;
    private XulView mProductTotalPriceUnitLabel = null;
    private XulView mProductTotalPriceLabel = null;
    private XulView mProductUnitPriceLabel = null;
    private XulView mProductNameLabel = null;
    private XulView mSecondTipLabel = null;
    private XulView mLogoImage = null;
    private XulView mQrCodeLoadingProgress = null;
    private XulView mLoadingProgressLayer = null;

//----------------------------------------------参数------------------------------------------

    /**
     * 服务购买时长的单位
     */
    private String mTimeUnit = "";

    /**
     * 服务购买时长单位的英文表达
     */
    private String mTimeUnitEn = "";

    /**
     * 服务名称
     */
    private String mProductName = "";

    /**
     * 货币类型，如人民币
     */
    private String mCurrencyType = "";

    /**
     * 货币类型的英文表达
     */
    private String mCurrencyTypeEn = "";

    /**
     * 资费名称，套餐
     */
    private String mProductFeeName = "";

    /**
     * 资费id
     * */
    private String mFeeId = "";

    /**
     * 资费名字
     * */
    private String mFeeName = "";

    /**
     * rule id
     * */
    private String mRuleId = "";

    /**
     * 原始时长
     */
    private String mOriginalTimes = "";

    /**
     * 原始价格
     */
    private String mOriginalPrice = "";

    /**
     * 产品的原始价格，，如给“获取资费接口”用
     */
    private String mProductOriginalPrice = "";

    /**
     * productForPayment样式的productId ,组合字符串
     */
    private String mInputProductInfo = "";

    /**
     * 即云平台的“payChannelId”，组合字符串
     */
    private String mInputChannelInfo = "";

    /**
     * 微信支付渠道id
     */
    private String mWeChatId = "";

    /**
     * 支付宝支付渠道id
     */
    private String mAlipayId = "";

    /**
     * 信用卡支付渠道id
     */
    private String mCrediCardId = "";

    /**
     * 订单id
     */
    private String mInputOrderId = "";

    /**
     * 有效的支付时间秒数，从云平台获取的订单有效期的单位是分钟
     */
    private long mPaymentExpireTime = 3600;

    /**
     * Seconds still shown on the countdown. resetParams sets it back to mPaymentExpireTime, and
     * each tick stores the value returned by updateCurrentTimeLabel, which is one less. Example: a
     * cached expiry of "30" gives 1800, so the first tick shows 00:30:00 and leaves 1799.
     */
    private long mPaymentExpireTimer = 3600;

    /**
     * getPayChannelInfo checks the "display" style of these buttons in the order WeChat, Alipay,
     * credit card to decide which one gets the first focus.
     */
    private XulView mAlipayButton = null;
    private XulView mWeChatButton = null;
    private XulView mCreditCardButton = null;

    /**
     * Built with no Looper argument, so it posts to the looper of the thread that constructs the
     * behavior. Both the countdown runnables and the delayed QR-progress runnable go through this
     * one Handler.
     */
    private Handler mDelayHandler = new Handler();

    /**
     * xulOnPause sets this flag and only resetParams clears it. Every countdown tick checks it
     * first, so after a pause the countdown resumes only on a path that calls resetParams before
     * countingTimer.
     */
    private boolean mNeedStopCountingTimer = false;

    /**
     * 网络断开时错误的类型
     * (1)获取支付渠道失败--ERROR_TYPE_PAY_CHANNEL
     * (2)创建订单失败--ERROR_TYPE_CREATE_ORDER
     * (3)获取微信扫码支付--ERROR_TYPE_WECHAT_QRCODE
     * (4)扫码支付查询微信订单状态出错--ERROR_TYPE_QUERY_ORDER_STATUS
     */
    private String mCurrentErrorType = "";

    public PaymentPageBehavior(XulPresenter presenter) {
        super(presenter);
    }

    /**
     * Each createBehavior call returns a new instance, so every presenter gets its own fields and
     * its own countdown state.
     */
    public static void register() {
        XulLog.i(TAG, "register()");
        XulBehaviorManager.registerBehavior(TAG, new XulBehaviorManager.IBehaviorFactory() {
            @Override
            public XulUiBehavior createBehavior(XulPresenter presenter) {
                return new PaymentPageBehavior(presenter);
            }

            @Override
            public Class getBehaviorClass() {
                return PaymentPageBehavior.class;
            }
        });
    }

    /**
     * Repeats the request whose network error sent the user to system settings. Connectivity is
     * only logged, not checked, so if the network is still down the repeated request fails again
     * and shows its dialog again.
     */
    @Override
    public void xulOnRestart() {
        super.xulOnRestart();
        XulLog.i(TAG, "onRestart, currentErrorType=" + mCurrentErrorType + ", isNetworkConnect=" + NetTools.isConnected());
        if (ERROR_TYPE_PAY_CHANNEL.equals(mCurrentErrorType)) {
            getPayChannelInfo();
        } else if (ERROR_TYPE_CREATE_ORDER.equals(mCurrentErrorType)) {
            // No message node exists here, so null is passed. retryPayment only logs the node when
            // it is non-null.
            retryPayment(null);
        } else if (ERROR_TYPE_WECHAT_QRCODE.equals(mCurrentErrorType)) {
            requestQrCodeAgain(null);
        } else if (ERROR_TYPE_QUERY_ORDER_STATUS.equals(mCurrentErrorType)) {
            // This branch creates no new order and requests no new QR code. It restarts polling
            // and the countdown for the order ids already held.
            startQueryingPayState(mInputChannelInfo, mInputProductInfo, mInputOrderId);
        }

        //reset to ""
        mCurrentErrorType = "";
    }

    @Override
    public void xulOnPause() {
        // Runs each time the page pauses, which includes opening system settings from an error
        // dialog. It ends the countdown chain on its next tick and asks the provider to stop
        // polling.
        super.xulOnPause();
        mNeedStopCountingTimer = true;
        stopQueryPaymentState();
    }

    /**
     * The steps run in order. Views come first because later steps write into them, then the
     * params and the expiry length, and then the channel query, which shows the loading view.
     * isLogin is only logged.
     */
    @Override
    protected void appOnStartUp(boolean isLogin) {
        String tag = "appOnStartUp";
        XulLog.i(TAG, tag + " success=" + isLogin);

        initXulViews();

        Bundle bundle = _presenter.xulGetBehaviorParams();
        // Without params, every field keeps its "" default and mInputProductInfo stays "".
        if (bundle != null) {
            mPrice = bundle.getString("newPrice");
            mTime = bundle.getString("newTime");
            mUnitTime = bundle.getString("unitTime");
            mUnitPrice = bundle.getString("unitPrice");
            mProductId = bundle.getString("productId");

            mTimeUnit = bundle.getString("timeUnit");//月
            mTimeUnitEn = bundle.getString("timeUnitEn");//month
            mProductName = bundle.getString("productName");
            mCurrencyType = bundle.getString("currencyType");//元
            mCurrencyTypeEn = bundle.getString("currencyTypeEn");//rmb

            mRuleId = bundle.getString("ruleId");
            mFeeId = bundle.getString("productFeeId");
            mFeeName = bundle.getString("feeName");
            mProductFeeName = bundle.getString("productFeeName");   //包月，单期

            mOriginalTimes = bundle.getString("originalTimes");//获取的是原始价格接口里的原始数量，1.00
            mOriginalPrice = bundle.getString("originalPrice");
            mProductOriginalPrice = bundle.getString("productOriginalPrice");

            // The arguments are positional, and startQueryingPayState later reads productId back
            // out of this string with DataModelUtils.parseProductId, so the order here has to
            // match what DataModelUtils expects.
            mInputProductInfo = DataModelUtils.buildProductId(mProductId,
                    mRuleId,
                    mProductName,
                    mPrice,
                    mOriginalPrice,
                    mFeeId,
                    mProductFeeName,
                    mOriginalTimes,
                    mCurrencyTypeEn,
                    "",  //continuePeriod
                    mTimeUnit,//月
                    mProductOriginalPrice,
                    mTimeUnitEn//month
            );
        }

        //获取支付等待的有效时间(云平台过期时间单位是「分钟」)
        String paymentExpireTimeStr = ProviderCacheManager.getCachedString("payment_expire_time_length");
        XulLog.i(TAG, "INPUT params: read from cache, expire time=" + paymentExpireTimeStr);

        // An empty or missing cache value skips this block, leaving both the length and the timer
        // at 3600 seconds.
        if (!TextUtils.isEmpty(paymentExpireTimeStr)) {
            // The cached value is in minutes. Example: "15" gives 15 * 60 = 900 seconds. Any
            // result of 0 or less, such as from "0" or a negative value, falls back to 3600.
            mPaymentExpireTime = XulUtils.tryParseLong(paymentExpireTimeStr) * 60;
            if (mPaymentExpireTime <= 0) {
                //如果获取的过期时间小于等于0，则强制采用默认有效时间（1小时）
                mPaymentExpireTime = 3600;
            }
            // The timer is copied from the length only inside this branch. Without a cached value,
            // both fields keep their initial 3600.
            mPaymentExpireTimer = mPaymentExpireTime;
        }

        XulLog.i(TAG, "INPUT params: expire time=" + mPaymentExpireTime + ", timeUnit=" + mTimeUnit + ", time=" + mTime + ", timeUnitEn=" + mTimeUnitEn + ", "
                + "priceUnit price=" + mUnitPrice + ", currencyType=" + mCurrencyType
                + ", productInfo=" + mInputProductInfo + ", productOriginalPrice=" + mProductOriginalPrice);

        getPayChannelInfo();
    }

    /**
     * The dialog depends on the current connection. When offline, errorCode and listener are
     * ignored and a fixed check-network dialog is shown with checkNetworkButtonClickListener on
     * its button. When online, the dialog held in overErrorDialog is dismissed and a new one is
     * built from the text for errorCode. Its positive button calls
     * listener.onButtonClick("btn_ok") and its negative button calls listener.onBack.
     */
    public void showPaymentPageErrorDialog(String errorCode,
                                           final boolean isShowCancelButton,
                                           final SelfDialogListener listener,
                                           final XulOverAllDialog.onPositiveClickListener checkNetworkButtonClickListener) {
        String tag = "showPaymentPageErrorDialog";
        if (!NetTools.isConnected()) {
            XulLog.i(TAG, tag + ", network disconnected! show check network dialog!");
            showPaymentPageNetworkDisconnectedErrorDialog("10010101",
                    checkNetworkButtonClickListener,
                    App.xulQueryLang("#lang/xulglobaldialogs/checkNetwork", "检查网络"));
        } else {
            // Only one error dialog is kept in overErrorDialog, so any earlier one is dismissed
            // before it is replaced.
            if (overErrorDialog != null) {
                overErrorDialog.dismiss();
                overErrorDialog = null;
            }
            String info = ApplicationException.getErrorInfo(errorCode);
            // When no text exists for the code, the method returns without showing any dialog.
            if (info == null) {
                return;
            }

            overErrorDialog = new XulOverAllDialog(_presenter.xulGetContext(),
                    info, "page_popup_click_dialog", isShowCancelButton,
                    new XulOverAllDialog.onDealListener() {
                        @Override
                        public void onPositiveClick() {
                            if (listener != null) {
                                listener.onButtonClick("btn_ok");
                            }
                        }

                        @Override
                        public void onNegativeClick() {
                            if (listener != null) {
                                listener.onBack();
                            }
                        }
                    });
            overErrorDialog.setErrorCodeText(errorCode);
            overErrorDialog.show();
        }

    }

    /**
     * Shows a full-page dialog with a cancel button whose negative click does nothing. Without a
     * listener, the positive button only dismisses the dialog. A null okButtonText keeps the
     * dialog's own button label.
     */
    public void showPaymentPageNetworkDisconnectedErrorDialog(String errorCode,
                                                              final XulOverAllDialog.onPositiveClickListener listener,
                                                              String okButtonText) {
        if (overErrorDialog != null) {
            overErrorDialog.dismiss();
            overErrorDialog = null;
        }
        String info = ApplicationException.getErrorInfo(errorCode);

        // The default listener reads overErrorDialog at click time, so it dismisses whatever
        // dialog the field holds when the button is pressed.
        final XulOverAllDialog.onPositiveClickListener finalListener = (listener == null) ?
                new XulOverAllDialog.onPositiveClickListener() {
                    @Override
                    public void onPositiveClick() {
                        overErrorDialog.dismiss();
                    }
                } : listener;

        overErrorDialog = new XulOverAllDialog(_presenter.xulGetContext(), info, "page_full_dialog", true,
                new XulOverAllDialog.onDealListener() {
                    @Override
                    public void onPositiveClick() {
                        finalListener.onPositiveClick();
                    }

                    @Override
                    public void onNegativeClick() {

                    }
                });
        if (okButtonText != null) {
            overErrorDialog.setOkButtonText(okButtonText);
        }
        overErrorDialog.setErrorCodeText(errorCode);
        overErrorDialog.show();
    }

    /**
     * The name label is built from productName plus the fields mOriginalTimes and mTimeUnit, not
     * from the time and timeUnit parameters, which fill the total-price labels instead. Example:
     * "Basic", "3" and "month" give "Basic 3month".
     */
    private void updatePayInfo(String orderText,
                               String productName,
                               String price,
                               String time,
                               String timeUnit) {

        String name = productName + " " + mOriginalTimes + mTimeUnit;

        setXulAttr(mOrderTitleLabel, "text", orderText);
        setXulAttr(mProductNameLabel, "text", name);
        setXulAttr(mProductUnitPriceLabel, "text", price);
        setXulAttr(mProductTotalPriceLabel, "text", time);
        setXulAttr(mProductTotalPriceUnitLabel, "text", timeUnit);
    }

//------------------------------------XUL消息-----------------------------------------------------

    /**
     * 网络断开时弹出检查网络的提示框
     */
    @XulSubscriber(tag = CommonMessage.EVENT_PURCHASE_FAILED_ON_NETWORK_DISCONNECTED)
    public void showCheckNetworkStatusDialog(Object msg) {
        // Acts only when the device is offline. It stops polling and shows a dialog whose button
        // opens system settings and marks the query-status step, so xulOnRestart restarts polling
        // for the same order.
        String tag = "showCheckNetworkStatusDialog";
        if (!NetTools.isConnected()) {
            XulLog.i(TAG, tag + ", network disconnected! show check network dialog!");
            stopQueryPaymentState();
            showPaymentPageNetworkDisconnectedErrorDialog("10010101",
                    new XulOverAllDialog.onPositiveClickListener() {
                        @Override
                        public void onPositiveClick() {
                            overErrorDialog.dismiss();
                            // "android.settings.SETTINGS" is the action string of
                            // Settings.ACTION_SETTINGS. Setting the error type after startActivity
                            // is still early enough, because the activity switch and the later
                            // restart happen after this click handler returns.
                            _presenter.xulGetContext().startActivity(new Intent("android.settings.SETTINGS"));
                            //记录发生网络错误的位置是“查询订单状态”
                            mCurrentErrorType = ERROR_TYPE_QUERY_ORDER_STATUS;
                        }
                    },
                    App.xulQueryLang("#lang/xulglobaldialogs/checkNetwork", "检查网络"));
        }
    }

    @XulSubscriber(tag = CommonMessage.EVENT_REQUEST_QRCODE_RETRY)
    private void requestQrCodeAgain(XulDataNode requestData) {
        String tag = "retryPayment";
        XulLog.i(TAG, tag);

        if (!isFinishing()) {
            if (requestData != null) {
                XulLog.i(TAG, tag + " source=" + requestData.getChildNodeValue("source")
                        + ", event=" + requestData.getChildNodeValue("event"));
            }

            // 网络异常时不需要重复创建订单，直接再次执行扫码支付，增加「等待时长」
            resetParams();

            startDisplayingQrcodeLoadingProgress();

            queryWechatPayQrCode(mInputChannelInfo, mInputProductInfo, mInputOrderId);
        }
    }

    @XulSubscriber(tag = CommonMessage.EVENT_PAYMENT_RETRY)
    private void retryPayment(XulDataNode requestData) {
        String tag = "retryPayment";
        XulLog.i(TAG, tag);

        if (!isFinishing()) {
            if (requestData != null) {
                XulLog.i(TAG, tag + " source=" + requestData.getChildNodeValue("source")
                        + ", event=" + requestData.getChildNodeValue("event"));
            }
            resetParams();
            showLoadingView();
            createOrder(mInputProductInfo, mInputChannelInfo);
        }
    }


    @XulSubscriber(tag = CommonMessage.EVENT_PURCHASE_FAILED)
    private void purchaseUnSuccessfully(XulDataNode dataNode) {

        String tag = "purchaseUnSuccessfully";
        String code = "";

        if (dataNode != null) {
            XulLog.i(TAG, tag + " failed to purchase"
                    + ", product id=" + dataNode.getChildNodeValue("productId")
                    + ", order id=" + dataNode.getChildNodeValue("orderId"));

            code = dataNode.getChildNodeValue("code");
        }

        stopQueryPaymentState();
        updateCurrentTimeLabel(0);

        if (!isTokenValid(code)) {
            showTokenOutOfDateError();
        } else {

            //跳转到失败页面
            XulDataNode xulDataNode = XulDataNode.obtainDataNode("extInfo");
            xulDataNode.appendChild("state", "fail");
            // Same text as the product-name label built in updatePayInfo, for example "Basic
            // 3month".
            xulDataNode.appendChild("productName", mProductName + " " + mOriginalTimes + mTimeUnit);
            xulDataNode.appendChild("time", mTime);
            xulDataNode.appendChild("timeUnit", mTimeUnit);
            xulDataNode.appendChild("code", code);

            UiManager.openUiPage("page_payment_result", xulDataNode);
        }
    }

    @XulSubscriber(tag = CommonMessage.EVENT_PURCHASE_SUCCESS)
    private void purchaseSuccessfully(XulDataNode dataNode) {

        String tag = "purchaseSuccessfully";
        XulLog.d(TAG, tag);

        if (dataNode != null) {
            XulLog.i(TAG, tag + " succeed in purchasing"
                    + ", product id=" + dataNode.getChildNodeValue("productId")
                    + ", order id=" + dataNode.getChildNodeValue("orderId"));
        }

        stopQueryPaymentState();
        String code = "";
        if (dataNode != null) {
            code = dataNode.getChildNodeValue("code");
        }
        if (!isTokenValid(code)) {
            showTokenOutOfDateError();
        } else {

            XulDataNode xulDataNode = XulDataNode.obtainDataNode("extInfo");
            xulDataNode.appendChild("state", "success");
            xulDataNode.appendChild("productName", mProductName + " " + mOriginalTimes + mTimeUnit);
            xulDataNode.appendChild("time", mTime);
            xulDataNode.appendChild("timeUnit", mTimeUnit);

            UiManager.openUiPage("page_payment_result", xulDataNode);

            finish();
        }
    }

    /**
     * 计算计时器上的时间，格式hh:mm:ss
     *
     * @return String 格式为hh:mm:ss
     */
    private String calculateCurrentTime(long currentSeconds) {

        String finalTimeString = "00:00:00";

        if (currentSeconds > 0) {
            long hour = currentSeconds / 60 / 60;
            long min = (currentSeconds / 60) - hour * 60;
            long second = currentSeconds - hour * 60 * 60 - min * 60;

            if (min < 0) {
                min = 0;
            }
            if (second < 0) {
                second = 0;
            }

            String hourStr = hour + "";
            String minStr = min + "";
            String secondStr = second + "";

            // A one-digit part gets one leading zero, and longer parts are kept as they are.
            if (hourStr != null) {
                if (hourStr.length() == 1) {
                    hourStr = "0" + hourStr;
                } else if (hourStr.length() == 0) {
                    hourStr = "00";
                }
            } else {
                hourStr = "00";
            }
            if (minStr != null) {
                if (minStr.length() == 1) {
                    minStr = "0" + minStr;
                } else if (minStr.length() == 0) {
                    minStr = "00";
                }
            } else {
                minStr = "00";
            }
            if (secondStr != null) {
                if (secondStr.length() == 1) {
                    secondStr = "0" + secondStr;
                } else if (secondStr.length() == 0) {
                    secondStr = "00";
                }
            } else {
                secondStr = "00";
            }
            finalTimeString = hourStr + ":" + minStr + ":" + secondStr;
        }

        return finalTimeString;
    }

    /**
     * 停止扫码支付查询订单状态
     */
    private void stopQueryPaymentState() {
        XulLog.i(TAG, "stopQueryPaymentState");
        XulDataService ds = xulGetDataService();
        ds.query(TestProvider.DP_PURCHASE)
                .where(TestProvider.DK_ACTION).is(TestProvider.DKV_ACT_STOP_QUERY_PAY_STATE)
                .where("needStopQueryingOrderState").is("1")
                .exec(new XulDataCallback() {
                    @Override
                    public void onError(XulDataService.Clause clause, int reason) {
                        super.onError(clause, reason);
                    }

                    @Override
                    public void onResult(XulDataService.Clause clause, int reason, XulDataNode data) {
                        super.onResult(clause, reason, data);
                    }
                });
    }

    /**
     * 获取支付渠道列表
     */
    private void getPayChannelInfo() {

        XulLog.i(TAG, "getPayChannelInfo");
        showLoadingView(); //进入界面显示loading

        XulDataService dataService = xulGetDataService();

        dataService.query(TestProvider.DP_PURCHASE)
                .where(TestProvider.DK_TYPE).is(TestProvider.DKV_TYPE_CHANNEL)
                .where(TestProvider.DK_PRODUCT_ID).is(DataModelUtils.buildProductId(mProductId, "", "", "", "", "", "", ""))
                .exec(new XulDataCallback() {

                    @Override
                    public void onError(XulDataService.Clause clause, int reason) {
                        super.onError(clause, reason);
                        dismissLoadingView();

                        XulLog.i(TAG, "get pay channel list onError! code=" + reason);

                        // The int reason is turned into text so it can match the token code
                        // strings. Example: reason 300102 becomes "300102", which leads to the
                        // relogin dialog.
                        if (!isTokenValid("" + reason)) {
                            showTokenOutOfDateError();
                        } else {
                            showNoChannelListErrorDialog();
                        }
                    }

                    @Override
                    public void onResult(XulDataService.Clause clause, int reason, XulDataNode data) {
                        super.onResult(clause, reason, data);
                        dismissLoadingView();

                        // A null result still enters this branch, so the check below treats it as
                        // having no channels. A non-null node whose sub_state is a token code goes
                        // to the relogin branch.
                        if (data == null || isTokenValid(data.getChildNodeValue("sub_state"))) {
                            if (data == null || data.size() <= 0) {
                                XulLog.i(TAG, "no channel list!");
                                showNoChannelListErrorDialog();
                                return;
                            }

                            for (XulDataNode node = data.getFirstChild(); node != null;
                                    node = node.getNext()) {

                                String channelInfo = node.getChildNodeValue("id");
                                // When parsing fails, id and payMode stay "", so that node cannot
                                // match the WeChat check.
                                DataModelUtils.PayChannelId pc = DataModelUtils.parsePayChannelId(channelInfo);

                                String id = "";
                                String payMode = "";
                                if (pc != null) {
                                    id = pc.channelId;
                                    payMode = pc.modeId;
                                }

                                XulLog.i(TAG, "pay channel id=" + id + ", payMode=" + payMode);

                                // The whole channel string, not only its parsed id, is stored both
                                // on the button's "channelId" attribute and in mWeChatId, because
                                // xulDoAction compares those two values. The break keeps only the
                                // first match.
                                if ("weixin_pay".equals(id) && "qr_payment".equals(payMode)) {
                                    //设置微信支付按钮显示
                                    setXulStyle(mWeChatButton, "display", "block");
                                    setXulAttr(mWeChatButton, "channelId", channelInfo);
                                    mWeChatId = channelInfo;
                                    break;
                                }
                            }

                            //重绘
                            xulGetRenderContext().doLayout();

                            //第一个按钮请求焦点
                            if (mWeChatButton != null && "block".equals(mWeChatButton.getStyleString("display"))) {
                                XulLog.i(TAG, "request focus on weChat button!");
                                xulGetRenderContext().getLayout().requestFocus(mWeChatButton);
                            } else if (mAlipayButton != null && "block".equals(mAlipayButton.getStyleString("display"))) {
                                XulLog.i(TAG, "request focus on alipay button!");
                                xulGetRenderContext().getLayout().requestFocus(mAlipayButton);
                            } else if (mCreditCardButton != null && "block".equals(mCreditCardButton.getStyleString("display"))) {
                                XulLog.i(TAG, "request focus on credit card pay button!");
                                xulGetRenderContext().getLayout().requestFocus(mCreditCardButton);
                            } else {
                                //没有可以显示的支付渠道按钮时，不能让用户下单
                                //如果全部为空，弹出错误提示框
                                showNoChannelListErrorDialog();
                            }
                        } else {
                            showTokenOutOfDateError();
                        }
                    }

                });
    }

    /**
     * The dialog has no cancel button. Its button and back both close the page. When offline, its
     * check-network button opens settings and marks the channel step, so xulOnRestart loads the
     * channels again.
     */
    private void showNoChannelListErrorDialog() {
        showPaymentPageErrorDialog("10031204", false,
                new SelfDialogListener() {
                    @Override
                    public void onButtonClick(String input) {
                        finish();
                    }

                    @Override
                    public void onBack() {
                        overErrorDialog.dismiss();
                        finish();
                    }
                },
                new XulOverAllDialog.onPositiveClickListener() {
                    @Override
                    public void onPositiveClick() {
                        overErrorDialog.dismiss();
                        _presenter.xulGetContext().startActivity(new Intent("android.settings.SETTINGS"));
                        mCurrentErrorType = ERROR_TYPE_PAY_CHANNEL;
                    }
                });

        // The label is changed only when online, matching the branch that
        // showPaymentPageErrorDialog took. The offline dialog keeps its check-network label.
        if (NetTools.isConnected()) {
            overErrorDialog.setOkButtonText(App.xulQueryLang("#lang/usercenter/back", "返回"));
        }
    }

    /**
     * 创建订单
     */
    private void createOrder(final String productId, final String payChannelId) {

        String tag = "createOrder";
        XulLog.i(TAG, tag + " product id=" + productId + ", pay channel id=" + payChannelId);

        XulDataService ds = xulGetDataService();
        ds.query(TestProvider.DP_PURCHASE)
                .where(TestProvider.DK_ACTION).is(TestProvider.DKV_ACT_PURCHASE)
                .where("payChannelId").is(payChannelId)
                .where("payProductId").is(productId)
                .exec(new XulDataCallback() {
                    @Override
                    public void onError(XulDataService.Clause clause, int reason) {
                        XulLog.i(TAG, "create order failed! code=" + reason);
                        dismissLoadingView();

                        if (!isTokenValid("" + reason)) {
                            showTokenOutOfDateError();
                        } else {
                            showCreateOrderErrorDialog();
                        }
                    }

                    @Override
                    public void onResult(XulDataService.Clause clause, int reason, XulDataNode data) {
                        XulLog.i(TAG, "create order successfully! code=" + reason);
                        dismissLoadingView();

                        if (data == null || isTokenValid(data.getChildNodeValue("sub_state"))) {
                            if (data == null) {
                                XulLog.i(TAG, "result data is null!");
                                return;
                            }

                            //获取订单号
                            mInputOrderId = data.getChildNodeValue("id");
                            XulLog.i(TAG, "orderId=" + mInputOrderId);
                            // The localized pattern needs exactly one %s, which receives the order
                            // id.
                            String idString = String.format(App.xulQueryLang("#lang/usercenter/order_number", "订单号：%s"), mInputOrderId);
                            // Example: "10", "元" and "月" give "10元/月".
                            String unitPriceString = mUnitPrice + mCurrencyType + "/" + mTimeUnit;

                            //修改支付信息
                            updatePayInfo(idString, mProductName, unitPriceString, mPrice, mCurrencyType);

                            //显示扫码支付的模块
                            XulView qrCodeArea = xulGetRenderContext().findItemById("area_qrcode_payment");
                            setXulStyle(qrCodeArea, "display", "block");

                            //重绘
                            xulGetRenderContext().doLayout();

                            //开始显示二维码进度条
                            startDisplayingQrcodeLoadingProgress();

                            //进行扫码支付
                            queryWechatPayQrCode(payChannelId, productId, mInputOrderId);

                        } else {
                            //token过期
                            showTokenOutOfDateError();
                        }
                    }
                });
    }

    /**
     * 弹出创建订单错误提示框
     */
    private void showCreateOrderErrorDialog() {
        showPaymentPageErrorDialog("10031201",
                false,
                new SelfDialogListener() {
                    @Override
                    public void onButtonClick(String input) {
                        overErrorDialog.dismiss();
                        finish();
                    }

                    @Override
                    public void onBack() {
                        overErrorDialog.dismiss();
                        finish();
                    }
                },
                new XulOverAllDialog.onPositiveClickListener() {
                    @Override
                    public void onPositiveClick() {
                        overErrorDialog.dismiss();
                        _presenter.xulGetContext().startActivity(new Intent("android.settings.SETTINGS"));
                        mCurrentErrorType = ERROR_TYPE_CREATE_ORDER;
                    }
                });

        if (NetTools.isConnected()) {
            overErrorDialog.setOkButtonText(App.xulQueryLang("#lang/usercenter/back", "返回"));
        }
    }

    /**
     * 获取微信扫码支付二维码
     *
     * @param channelId
     * @param productId
     * @param orderId
     */
    private void queryWechatPayQrCode(String channelId, String productId, String orderId) {
        XulLog.i(TAG, "queryWechatPayQrCode, orderId" + orderId + ",channelId=" + channelId + ", productId=" + productId);

        XulDataService ds = xulGetDataService();
        ds.query(TestProvider.DP_PURCHASE)
                .where(TestProvider.DK_ACTION).is(TestProvider.DKV_ACT_QUERY_WECHAT_QRCODE)
                .where("orderId").is(orderId)
                .where("payChannelId").is(channelId)
                .where("payProductId").is(productId)
                .exec(new XulDataCallback() {
                    @Override
                    public void onError(XulDataService.Clause clause, int reason) {
                        super.onError(clause, reason);
                        XulLog.i(TAG, "fail to get wechat scan pay qrcode! code=" + reason);
                        XulLog.i(TAG,"finish?"+isFinishing());

                        if(isFinishing()){
                            return ;
                        }

                        if (!isTokenValid("" + reason)) {
                            showTokenOutOfDateError();
                        } else {
                            showWechatQrcodeErrorDialog();
                        }
                    }

                    @Override
                    public void onResult(XulDataService.Clause clause, int reason, XulDataNode data) {
                        super.onResult(clause, reason, data);
                        if (data == null || isTokenValid(data.getChildNodeValue("sub_state"))) {
                            if (data == null) {
                                XulLog.i(TAG, "wechat scan pay qrcode data is null!");
                                return;
                            }

                            //显示二维码
                            setXulAttr(mQrCodeImage, "img.0", data.getChildNodeValue("qrCodeUrl"));

                        } else {
                            //token过期
                            showTokenOutOfDateError();
                        }
                    }
                });
    }

    /**
     * This dialog has a cancel button. Retry posts EVENT_REQUEST_QRCODE_RETRY, which the
     * requestQrCodeAgain subscriber handles, so the order is kept. The check-network path marks
     * the QR step for xulOnRestart. Both paths stop the progress animation first.
     */
    private void showWechatQrcodeErrorDialog() {
        showPaymentPageErrorDialog("10031205", true, new SelfDialogListener() {
            @Override
            public void onButtonClick(String input) {
                XulLog.i(TAG, "start try to request Wechat QrCode Image again!");
                //通知重新请求微信Qr图片
                XulDataNode notifierData = XulDataNode.obtainDataNode("data");
                notifierData.appendChild("event", "onBtnRetryClick");
                notifierData.appendChild("source", PaymentPageBehavior.class.getSimpleName());
                XulMessageCenter.buildMessage()
                        .setTag(CommonMessage.EVENT_REQUEST_QRCODE_RETRY)
                        .setData(notifierData)
                        .post();
                //停止播放二维码加载进度条动画
                if (mLoadingProgressLayer != null) {
                    XulLog.i(TAG,"progress bar stops playing animation!");
                    // Removing the class undoes what startDisplayingQrcodeLoadingProgress added,
                    // and requestQrCodeAgain adds it back 50 ms later.
                    mLoadingProgressLayer.removeClass("xul_loading_class");
                    mLoadingProgressLayer.resetRender();
                }
                overErrorDialog.dismiss();
            }

            @Override
            public void onBack() {
                overErrorDialog.dismiss();
                finish();
            }
        }, new XulOverAllDialog.onPositiveClickListener() {
            @Override
            public void onPositiveClick() {
                overErrorDialog.dismiss();
                _presenter.xulGetContext().startActivity(new Intent("android.settings.SETTINGS"));
                mCurrentErrorType = ERROR_TYPE_WECHAT_QRCODE;
                //停止播放二维码加载进度条动画
                if (mLoadingProgressLayer != null) {
                    XulLog.i(TAG, "progress bar stops playing animation!");
                    mLoadingProgressLayer.removeClass("xul_loading_class");
                    mLoadingProgressLayer.resetRender();
                }
            }
        });

        // The onBack callback and this negative listener both dismiss the dialog and finish, so
        // the page closes whichever of them the dialog invokes.
        overErrorDialog.setNegativeCl(new XulOverAllDialog.onNegativeClickListener() {
            @Override
            public void onNegativeClick() {

                overErrorDialog.dismiss();
                finish();
            }
        });
        if (NetTools.isConnected()) {
            overErrorDialog.setOkButtonText(App.xulQueryLang("#lang/usercenter/try_again", "重试"));
            overErrorDialog.setCancelButtonText(App.xulQueryLang("#lang/usercenter/back", "返回"));
        }
    }

    /**
     * 弹出tokenOutOfDate错误提示框
     */
    private void showTokenOutOfDateError() {
        showPaymentPageErrorDialog("10031206", false, new SelfDialogListener() {
            @Override
            public void onButtonClick(String input) {
                UiManager.openUiPage("page_login");
                overErrorDialog.dismiss();
                finish();
            }

            @Override
            public void onBack() {
            }
        }, new XulOverAllDialog.onPositiveClickListener() {
            @Override
            public void onPositiveClick() {
                overErrorDialog.dismiss();
                _presenter.xulGetContext().startActivity(new Intent("android.settings.SETTINGS"));
                finish();
            }
        });

        overErrorDialog.setBackPressEnable(false);
        if (NetTools.isConnected()) {
            overErrorDialog.setOkButtonText(App.xulQueryLang("#lang/usercenter/relogin", "重新登录"));
        }

    }

    /**
     * 开始扫码支付查询
     *
     * @param channelId
     * @param productId
     * @param orderId
     */
    private void startQueryingPayState(String channelId, String productId, String orderId) {
        XulLog.i(TAG, "startQueryingPayState" + ", channelId=" + channelId
                + ", productId=" + productId
                + ", orderId=" + orderId);

        // The stored channel and product strings are combined values, and only their parsed
        // channelId and productId parts are sent. When parsing fails, "" is sent in their place.
        DataModelUtils.PayChannelId pc = DataModelUtils.parsePayChannelId(channelId);
        DataModelUtils.ProductId pd = DataModelUtils.parseProductId(productId);

        // Each call starts a separate tick chain on the shared counter, so two calls without a
        // stop in between make it count down twice per second.
        countingTimer();

        String id = "";
        String idProduct = "";

        if (pc != null) {
            id = pc.channelId;
        }

        if (pd != null) {
            idProduct = pd.productId;
        }

        XulDataService ds = xulGetDataService();
        ds.query(TestProvider.DP_PURCHASE)
                .where(TestProvider.DK_ACTION).is(TestProvider.DKV_ACT_PURCHASE_QUERY_PAY_STATE)
                .where("orderId").is(orderId)
                .where("payChannelId").is(id)
                .where("payProductId").is(idProduct)
                .exec(new XulDataCallback() {
                    // The callbacks add nothing to the superclass handling. This behavior learns
                    // the outcome only through the purchase success and failure messages it
                    // subscribes to.
                    @Override
                    public void onError(XulDataService.Clause clause, int reason) {
                        super.onError(clause, reason);
                    }

                    @Override
                    public void onResult(XulDataService.Clause clause, int reason, XulDataNode data) {
                        super.onResult(clause, reason, data);
                    }

                });
    }

    /**
     * 开始播放二维码等待样式
     */
    private void startDisplayingQrcodeLoadingProgress() {
        //显示等待支付样式，开始播放动画
        mDelayHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                //延迟显示二维码正在加载的样式
                setXulStyle(mQrCodeLoadingProgress, "display", "block");

                if (mLoadingProgressLayer != null) {
                    XulLog.i(TAG, "progress bar begins to play animation!");
                    mLoadingProgressLayer.addClass("xul_loading_class");
                    mLoadingProgressLayer.resetRender();
                }
            }
        }, 50);
    }

    /**
     * 重置所有参数
     */
    private void resetParams() {
        XulLog.i(TAG, "resetParams");
        mPaymentExpireTimer = mPaymentExpireTime;
        mNeedStopCountingTimer = false;

        //清空显示的二维码图片
        setXulAttr(mQrCodeImage, "img.0", "");
    }

    /**
     * 计时器
     */
    private void countingTimer() {
        mDelayHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mNeedStopCountingTimer) {
                    XulLog.i(TAG, "stop counting timer!");
                    return;
                }
                mPaymentExpireTimer = updateCurrentTimeLabel(mPaymentExpireTimer);
                if (mPaymentExpireTimer > 0) {
                    countingTimer();
                } else {
                    //停止支付状态查询
                    mPaymentExpireTimer = 0;
                    updateCurrentTimeLabel(mPaymentExpireTimer);
                    stopQueryPaymentState();
                    XulLog.i(TAG, "stop counting! isFinishing=" + isFinishing() + ", xulGetRenderContext()=" + xulGetRenderContext());
                    //弹出提示逾期的窗口
                    if (xulGetRenderContext() != null && !isFinishing()) {
                        showDialog(App.xulQueryLang("#lang/usercenter/out_of_date_tip", "您的订单已经逾期，请重试！"),
                                true, new SelfDialogListener() {
                                    @Override
                                    public void onButtonClick(String input) {
                                        XulLog.i(TAG, "start retry payment!");
                                        //通知重新支付
                                        XulDataNode notifierData = XulDataNode.obtainDataNode("data");
                                        notifierData.appendChild("event", "onBtnRetryClick");
                                        notifierData.appendChild("source", PaymentPageBehavior.class.getSimpleName());
                                        // Retry goes through EVENT_PAYMENT_RETRY to retryPayment,
                                        // which resets the counter and creates a new order.
                                        XulMessageCenter.buildMessage()
                                                .setTag(CommonMessage.EVENT_PAYMENT_RETRY)
                                                .setData(notifierData)
                                                .post();

                                        overErrorDialog.dismiss();
                                    }

                                    @Override
                                    public void onBack() {
                                        finish();
                                    }
                                });

                        overErrorDialog.setNegativeCl(new XulOverAllDialog.onNegativeClickListener() {
                            @Override
                            public void onNegativeClick() {
                                overErrorDialog.dismiss();
                                finish();
                            }
                        });
                        overErrorDialog.setOkButtonText(App.xulQueryLang("#lang/usercenter/try_again", "重试"));
                        overErrorDialog.setCancelButtonText(App.xulQueryLang("#lang/usercenter/back", "返回"));
                    }
                }
            }
        }, VALUE_DELAY_POST_TIME);
    }

    /**
     * The parameter hides the field of the same name. Nothing is written to the field here, and
     * the caller has to store the returned value. Example: 60 shows "00:01:00" and returns 59.
     */
    private long updateCurrentTimeLabel(long mPaymentExpireTimer) {
        String currentTime = calculateCurrentTime(mPaymentExpireTimer);
        setXulAttr(mTimeCounterLabel, "text", currentTime);
        return mPaymentExpireTimer - 1;
    }

//----------------------------------------------按键处理----------------------------------------

    /**
     * xul button的doAction调用
     */
    @Override
    public void xulDoAction(XulView source, String attr, String type, String action, Object userdata) {
        XulLog.i(TAG, "xulDoAction action=" + attr + ", type=" + type + ", command=" + action + ", userData=" + userdata + ", view=" + source);
        super.xulDoAction(source, attr, type, action, userdata);

        if ("focus_on_payment_button".equals(action)
                && source != null) {
            String channelId = source.getAttrString("channelId");
            XulLog.i(TAG, "channel info id=" + channelId);
            if ((mWeChatId != null && mWeChatId.equals(channelId))
                    || mAlipayId != null && mAlipayId.equals(channelId)) {
                mInputChannelInfo = channelId;
                createOrder(mInputProductInfo, mInputChannelInfo);
            }
        }

        //二维码加载完成后调用-开始请求获取扫码支付的支付状态
        if ("onQrCodeImageLoadingFinished".equals(action)) {
            startQueryingPayState(mInputChannelInfo, mInputProductInfo, mInputOrderId);
        }
    }

    /**
     * 初始化xul对象
     */
    private void initXulViews() {

        XulRenderContext renderContext = xulGetRenderContext();

        if (renderContext == null) {
            XulLog.i(TAG, "xulRenderContext is null!");
            return;
        }

        if (mAlipayButton == null) {
            mAlipayButton = renderContext.findItemById("layer_alipay_button");
            XulLog.i(TAG, "finish initializing mAlipayButton!" + mAlipayButton);
        }

        if (mWeChatButton == null) {
            mWeChatButton = renderContext.findItemById("layer_wechat_button");
            XulLog.i(TAG, "finish initializing mWeChatButton!" + mWeChatButton);
        }

        if (mCreditCardButton == null) {
            mCreditCardButton = renderContext.findItemById("layer_credit_card_button");
            XulLog.i(TAG, "finish initializing mCreditCardButton!" + mCreditCardButton);
        }

        if (mLoadingProgressLayer == null) {
            mLoadingProgressLayer = renderContext.findItemById("xul_loading_layer");
            XulLog.i(TAG, "finish initializing mLoadingProgressLayer!" + mLoadingProgressLayer);
        }

        if (mPageBackgroundImage == null) {
            mPageBackgroundImage = renderContext.findItemById("image_page_background");
            XulLog.i(TAG, "finish initializing mPageBackgroundImage!" + mPageBackgroundImage);
        }
        if (mTimeCounterLabel == null) {
            mTimeCounterLabel = renderContext.findItemById("label_time_counter");
            XulLog.i(TAG, "finish initializing mTimeCounterLabel!" + mTimeCounterLabel);
        }

        if (mOrderTitleLabel == null) {
            mOrderTitleLabel = renderContext.findItemById("label_order_title");
            XulLog.i(TAG, "finish initializing mOrderTitleLabel!" + mOrderTitleLabel);
        }

        if (mQrCodeImage == null) {
            mQrCodeImage = renderContext.findItemById("image_qrcode");
            XulLog.i(TAG, "finish initializing mQrCodeImage!" + mQrCodeImage);
        }

        if (mQrCodeLoadingProgress == null) {
            mQrCodeLoadingProgress = renderContext.findItemById("area_qrcode_loading_progress");
            XulLog.i(TAG, "finish initializing mQrCodeLoadingProgress!" + mQrCodeLoadingProgress);
        }

        if (mLogoImage == null) {
            mLogoImage = renderContext.findItemById("image_logo");
            XulLog.i(TAG, "finish initializing mLogoImage!" + mLogoImage);
        }

        if (mSecondTipLabel == null) {
            mSecondTipLabel = renderContext.findItemById("label_second_tip");
            XulLog.i(TAG, "finish initializing mSecondTipLabel!" + mSecondTipLabel);
        }

        if (mProductNameLabel == null) {
            mProductNameLabel = renderContext.findItemById("label_product_title");
            XulLog.i(TAG, "finish initializing mProductNameLabel!" + mProductNameLabel);
        }
        if (mProductUnitPriceLabel == null) {
            mProductUnitPriceLabel = renderContext.findItemById("label_product_unit_price");
            XulLog.i(TAG, "finish initializing mProductUnitPriceLabel!" + mProductUnitPriceLabel);
        }
        if (mProductTotalPriceLabel == null) {
            mProductTotalPriceLabel = renderContext.findItemById("label_product_total_price");
            XulLog.i(TAG, "finish initializing mProductTotalPriceLabel!" + mProductTotalPriceLabel);
        }
        if (mProductTotalPriceUnitLabel == null) {
            mProductTotalPriceUnitLabel = renderContext.findItemById("label_product_total_price_unit");
            XulLog.i(TAG, "finish initializing mProductTotalPriceUnitLabel!" + mProductTotalPriceUnitLabel);
        }
    }

    /**
     * Returns false only for the listed codes. Any other value, including "" and null, counts as
     * valid, since equals(null) is false. Example: "300116" gives false, and "0" gives true.
     */
    private boolean isTokenValid(String code) {
        XulLog.i(TAG, "isTokenValid, code=" + code);
        return !(ERROR_CODE_TOKEN_CHAGE_PASSWORD_OUT_OF_DATE.equals(code)
                || ERROR_CODE_TOKEN_INVALID.equals(code)
                || ERROR_CODE_TOKEN_KICK_OFF.equals(code)
                || ERROR_CODE_TOKEN_NOT_EXIST.equals(code)
                || ERROR_CODE_TOKEN_OUT_OF_DATE.equals(code)
                || ERROR_CODE_TOKEN_REACH_REFRESH_TIME.equals(code)
                || ERROR_CODE_TOKEN_WRONG.equals(code)
                //设备锁定
                || ERROR_CODE_TOKEN_DEVICE_LOCKED.equals(code)
                //设备为未激活
                || ERROR_CODE_TOKEN_DEVICE_NOT_ACTIVATED.equals(code)
                //用户余额用完
                || ERROR_CODE_TOKEN_USRER_MONEY_USED_UP.equals(code)
                //用户不存在，用户未激活
                || ERROR_CODE_TOKEN_USRER_NOT_ACTIVATED.equals(code)
                || ERROR_CODE_TOKEN_STOPS_SERVICE.equals(code)
                //不存在用户或用户被删除
                || ERROR_CODE_TOKEN_USER_DELETE.equals(code)
                //用户被锁定
                || ERROR_CODE_TOKEN_USER_LOCKED.equals(code));
    }
}
