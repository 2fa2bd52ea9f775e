/*
 * Shared base for the app's XUL page behaviors. After rendering it runs a startup query and hands
 * the outcome to subclasses through appOnStartUp. While resumed it registers a remote-command
 * listener whose binder callbacks are relayed through airControlHandler onto the behavior's
 * thread, and it registers a broadcast receiver for booked notices; pause and destroy undo both.
 * It also holds several dialog helpers that share the overErrorDialog slot, so each one dismisses
 * the previous dialog before showing its own. Message-center subscribers react to user or device
 * offline events and fill a message queue that the one-second tick drains one dialog at a time.
 */
package com.dalnorix.senwei.app.behavior;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.provider.Settings;
import android.view.KeyEvent;

import com.dalnorix.remote_key.AirControlHost;
import com.dalnorix.remote_key.IAirCommandListener;
import com.dalnorix.senwei.app.App;
import com.dalnorix.senwei.app.CommonActivity;
import com.dalnorix.senwei.app.CommonMessage;
import com.dalnorix.senwei.app.R;
import com.dalnorix.senwei.app.UiActionHandler;
import com.dalnorix.senwei.app.UiManager;
import com.dalnorix.senwei.app.config.AppFunction;
import com.dalnorix.senwei.app.config.AppVersion;
import com.dalnorix.senwei.app.exception.ApplicationException;
import com.dalnorix.senwei.app.helper.MessageSystemHelper;
import com.dalnorix.senwei.app.provider.DataModelUtils;
import com.dalnorix.senwei.app.provider.ProviderCacheManager;
import com.dalnorix.senwei.app.provider.TestProvider;
import com.dalnorix.senwei.app.provider.UserInfoProvider;
import com.dalnorix.senwei.app.utils.AppStringHelper;
import com.dalnorix.senwei.app.utils.BuyConvertProductLogic;
import com.dalnorix.senwei.app.utils.DeviceInfo;
import com.dalnorix.senwei.app.utils.GeneralUtils;
import com.dalnorix.senwei.app.utils.NetTools;
import com.dalnorix.senwei.app.utils.PlayBackClickLogic;
import com.dalnorix.senwei.app.widget.CustomToast;
import com.dalnorix.senwei.app.widget.MyProgressDialog;
import com.dalnorix.senwei.app.widget.XulBookedDialog;
import com.dalnorix.senwei.app.widget.XulCommonDialog;
import com.dalnorix.senwei.app.widget.XulDeviceOfflineDialog;
import com.dalnorix.senwei.app.widget.XulOverAllDialog;
import com.dalnorix.senwei.app.widget.XulUserOfflineDialog;
import com.dalnorix.xul.Script.IScriptArguments;
import com.dalnorix.xul.Script.IScriptContext;
import com.dalnorix.xul.Script.IScriptableObject;
import com.dalnorix.xul.ScriptWrappr.Annotation.ScriptMethod;
import com.dalnorix.xul.Wrapper.XulMassiveAreaWrapper;
import com.dalnorix.xul.XulArea;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulPage;
import com.dalnorix.xul.XulRenderContext;
import com.dalnorix.xul.XulUtils;
import com.dalnorix.xul.XulView;
import com.dalnorix.xulapp.XulPresenter;
import com.dalnorix.xulapp.behavior.XulUiBehavior;
import com.dalnorix.xulapp.message.XulMessageCenter;
import com.dalnorix.xulapp.message.XulSubscriber;
import com.dalnorix.xulapp.model.XulDataCallback;
import com.dalnorix.xulapp.model.XulDataService;
import com.dalnorix.xulapp.utils.XulLog;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseBehavior extends XulUiBehavior {
    /**
     * Uses the runtime subclass's simple name, so log lines name the concrete behavior rather than
     * this base class.
     */
    protected final String TAG = getClass().getSimpleName();
    /**
     * Holds only the preview-complete dialog. It is kept apart from overErrorDialog, so the two
     * can be on screen at the same time.
     */
    protected XulCommonDialog errorDialog;

    // 消息列表
    private List<XulDataNode> messageList;

    /**
     * What codes for airControlHandler. Each binder callback posts one of these so the UI work
     * runs on the handler's thread and not on the binder thread.
     */
    private static final int MSG_KEYEVENT = 0; // 模拟按键消息
    private static final int MSG_TEXTINPUT = 1; // 模拟文本输入消息
    private static final int MSG_AIR_CONTROL = 2;
    private static final int MSG_SHOW_MESSAGE = 3;
    /**
     * Holds the dialog for the message being shown from messageList. While it is showing,
     * dealEachMessage holds back the next message.
     */
    private XulCommonDialog CommonDialog;
    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the behavior, so
     * every case below runs on that thread.
     */
    Handler airControlHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Remote key events are replayed through airControlDispatchKeyEvent, so they take
                // the same dispatch path as local keys, page-slip handling included.
                case MSG_KEYEVENT: {
                    KeyEvent keyEvent = (KeyEvent) msg.obj;
                    airControlDispatchKeyEvent(keyEvent);
                }
                break;
                // Puts the remote text into the focused view's "text" attribute and redraws it.
                // Nothing happens when no view has focus.
                case MSG_TEXTINPUT: {
                    XulView focus = xulGetFocus();
                    if (focus != null) {
                        focus.setAttr("text", (String) msg.obj);
                        focus.resetRender();
                    }
                }
                break;
                // The tip text comes from the Bundle attached with setData. msg.obj carries only
                // the command name and is not read here.
                case MSG_SHOW_MESSAGE:{
                    Bundle data = msg.getData();
                    String text = data.getString("text");
                    CustomToast.showToast(_presenter.xulGetContext(), text);
                }
                break;
                default:
                    break;
            }
        }
    };
    private IAirCommandListener _airCommandListener;

    /**
     * The presenter is passed to XulUiBehavior, which exposes it as _presenter to every helper
     * below.
     */
    public BaseBehavior(XulPresenter presenter) {
        super(presenter);
    }


    @Override
    public void xulOnRenderIsReady() {
        super.xulOnRenderIsReady();
        // The first startup runs with restart=false. Subclasses can call initApi(true) themselves
        // to rerun the startup query.
        initApi(false);
    }

    protected void initApi(boolean restart) {
        XulDataService ds = xulGetDataService();
        // The boolean is sent as the text "true" or "false" in the restart clause of the startup
        // query.
        ds.query(TestProvider.DP_STARTUP).where("restart").is(""+restart)
                .exec(new XulDataCallback() {
                    @Override
                    public void onResult(XulDataService.Clause clause, int code, XulDataNode data) {
                        // appOnStartUp is called only on success and always with true. The error
                        // path shows a dialog instead.
                        appOnStartUp(true);
                    }

                    @Override
                    public void onError(XulDataService.Clause clause, int code) {
                        // A null clause returns without any dialog or startup callback.
                        if (clause == null) {
                            return;
                        }
                        // An error value other than -1 always gets the fixed code. When it is -1,
                        // a purely numeric message such as "123" is shown as the error code
                        // itself, and any other message falls back to the fixed code.
                        if (clause.getError() != -1) {
                            showErrorDialog("10020203");
                        } else {
                            if (GeneralUtils.isNumeric(clause.getMessage())) {
                                showErrorDialog(clause.getMessage());
                            } else {
                                showErrorDialog("10020203");
                            }
                        }
                    }
                });
    }

    /**
     * Subclasses start loading their page here once the startup query has returned a result.
     */
    protected abstract void appOnStartUp(boolean isInitSuccess);

    @Override
    public void xulOnResume() {
        super.xulOnResume();
        // The listener is registered on every resume and unregistered on every pause, so remote
        // commands reach only the behavior that is in the foreground.
        initAirControl();

        XulLog.d(TAG, "showBookedInfo xulOnResume()");

        // The null check stops a second registration. The field is cleared again in xulOnPause
        // after unregistering.
        if(bookedReceiver == null){
            bookedReceiver = new BookedReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(BOOKED_FILTER);
            _presenter.xulGetContext().registerReceiver(bookedReceiver,intentFilter);
        }
    }

    @Override
    public void xulOnPause() {
        super.xulOnPause();
        // Pausing stops remote control and drops any pending remote messages before the receiver
        // is released.
        uninitAirControl();

        XulLog.d(TAG, "showBookedInfo xulOnPause()");

        if(bookedReceiver != null){
            _presenter.xulGetContext().unregisterReceiver(bookedReceiver);
            bookedReceiver = null;
        }
    }

    @Override
    public XulDataService xulGetDataService() {
            return super.xulGetDataService();
    }

    /**
     * Hook for remote key events. The default passes them to xulOnDispatchKeyEvent, and subclasses
     * may override it to route them elsewhere.
     */
    protected void airControlDispatchKeyEvent(KeyEvent keyEvent) {
        xulOnDispatchKeyEvent(keyEvent);
    }

    private void uninitAirControl() {
        // When the feature flag is off, nothing is registered, so this unregister step is skipped
        // in the same way.
        if (AppFunction.FUNCTION_ENABLE_WECHAT_CONTROL) {
            AirControlHost.unregisterAirCommandListener(_airCommandListener);
            // Clearing the handler with a null token discards key, text and tip messages still
            // queued, so none of them run after pause or destroy.
            airControlHandler.removeCallbacksAndMessages(null);
        }
    }

    private void initAirControl(){
        if (AppFunction.FUNCTION_ENABLE_WECHAT_CONTROL) {
            // The listener is built once per behavior and then reused for each later register
            // call.
            if (_airCommandListener == null) {
                _airCommandListener = new IAirCommandListener.Stub() {
                    @Override
                    public boolean onKeyEvent(KeyEvent keyEvent) throws RemoteException {
                        boolean isConsumed = false;
                        XulLog.d(TAG, "AirControl onKeyEvent, keyEvent=%s", keyEvent);
                        // BACK is not forwarded and reports false, so the remote side learns the
                        // key was not consumed. Every other key is queued and reported as
                        // consumed.
                        if (keyEvent.getKeyCode() != KeyEvent.KEYCODE_BACK) {
                            Message message = Message.obtain(airControlHandler, MSG_KEYEVENT);
                            message.obj = keyEvent;
                            airControlHandler.sendMessage(message);
                            isConsumed = true;
                        }
                        return isConsumed;
                    }

                    @Override
                    public boolean onTextInput(String s) throws RemoteException {
                        XulLog.d(TAG, "AirControl onTextInput, s=%s", s);
                        // Text input is always queued to the handler and reported as handled.
                        Message message = Message.obtain(airControlHandler, MSG_TEXTINPUT);
                        message.obj = s;
                        airControlHandler.sendMessage(message);
                        return true;
                    }

                    @Override
                    public boolean onMessage(String s, Bundle bundle) throws RemoteException {
                        XulLog.d(TAG, "AirControl onMessage, s=%s, bundle=%s", s, bundle);
                        boolean msgProcessed = false;

                        // A tip is the only message deferred to the handler. Every other command
                        // is answered at once on the calling thread by writing into the supplied
                        // bundle.
                        if ("showTip".equals(s)){
                            Message message = Message.obtain(airControlHandler, MSG_SHOW_MESSAGE);
                            message.obj = s;
                            message.setData(bundle);
                            airControlHandler.sendMessage(message);
                            msgProcessed = true;
                        }else {
                            // Any command not listed leaves msgProcessed false, and that false is
                            // returned to the caller.
                            switch (s) {
                                // Fills the bundle with the device model, device id, build
                                // fingerprint, app version, MAC and factory code.
                                case "getDeviceInfo":
                                    bundle.putString("name", Build.MODEL);
                                    bundle.putString("id", DeviceInfo.getDeviceId());
                                    bundle.putString("os_version", Build.FINGERPRINT);
                                    bundle.putString("app_version", AppVersion.getVersion());
                                    bundle.putString("mac", DeviceInfo.getMac());
                                    bundle.putString("factory", AppVersion.getFactoryCode());
                                    msgProcessed = true;
                                    break;
                                // When no user info is available, the bundle stays unchanged but
                                // the command still counts as processed.
                                case "getUserInfo": {
                                    DataModelUtils.UserInfo userInfo = UserInfoProvider.getUserInfo();
                                    if (userInfo != null) {
                                        bundle.putString("token", userInfo.token);
                                        bundle.putString("id", userInfo.id);
                                        bundle.putString("name", userInfo.name);
                                    }
                                    msgProcessed = true;
                                    break;
                                }
                                // Destroys any open media player first, so the pushed video always
                                // opens in a single fresh player page.
                                case "playVideo": {
                                    killAllMediaPlayer();
                                        String type = bundle.getString("type");
                                        String video_id = bundle.getString("video_id");
                                        String video_index = bundle.getString("video_index");
                                        String ui_style = bundle.getString("ui_style");
                                        String init_play_pos = bundle.getString("init_play_pos");
                                        String day = bundle.getString("day");
                                        String begin = bundle.getString("begin");
                                        String time_len = bundle.getString("time_len");
                                    // For playback, day (yyyyMMdd) and begin (HHmmss) are joined
                                    // and parsed into epoch seconds ib. With time_len "3600",
                                    // video_index becomes "ib,ib+3600". On a parse failure the
                                    // original video_index from the bundle is kept.
                                    if (type.equals("playback")) {

                                        XulDataNode dataNode = XulDataNode.obtainDataNode("date");
                                        dataNode.appendChild("id", day);
                                        // The playback day is stored as the selected date node
                                        // before the player opens.
                                        PlayBackClickLogic.setSelectDateNode(dataNode);

                                        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
                                        try {
                                            Date date = sdf.parse(day + begin);
                                            long ib = date.getTime() / 1000;
                                            long ie = ib + XulUtils.tryParseLong(time_len);
                                            video_index = ib + "," + ie;
                                        } catch (ParseException e) {
                                            e.printStackTrace();
                                        }

                                    }
                                        // The player page receives an extInfo node holding the
                                        // built media id, the start position and isAirPush "1",
                                        // which marks the play as remote-initiated.
                                        String media_id = DataModelUtils.buildMediaId(video_id, type, video_index);
                                        XulDataNode node = XulDataNode.obtainDataNode("extInfo");
                                        node.appendChild("mediaId",media_id);
                                        node.appendChild("initPlayPos",init_play_pos);
                                        node.appendChild("isAirPush","1");
                                        UiManager.openUiPage("media_player", node);

                                    msgProcessed = true;
                                    break;
                                }
                                // These four player commands are not handled here. The command
                                // name and bundle are posted under EVENT_AIR_CONTROL_PLAYER for
                                // whichever subscriber drives the player.
                                case "seekVideo":
                                case "stopVideo":
                                case "resumeVideo":
                                case "pauseVideo": {
                                    AirControlParams params = new AirControlParams();
                                    params.str = s;
                                    params.data = bundle;
                                    XulMessageCenter.buildMessage().setTag(CommonMessage.EVENT_AIR_CONTROL_PLAYER)
                                            .setData(params).post();
                                    msgProcessed = true;
                                    break;
                                }
                                // getPlayState is null in this base class. In that case the state
                                // is only "in_play" or "not_play", decided by whether any live
                                // presenter is on the media_player page.
                                case "getPlayState": {
                                    Bundle playState = getPlayState();
                                    if (playState == null) {
                                        if (checkMediaPlayer()) {
                                        bundle.putString("state", "in_play");
                                    } else {
                                        bundle.putString("state", "not_play");
                                    }
                                    msgProcessed = true;
                                } else {
                                    // When a subclass supplies play state, the current and maximum
                                    // music-stream volume are added beside the copied playback
                                    // fields.
                                    AudioManager audioMgr = (AudioManager) App.getAppContext().getSystemService(Context.AUDIO_SERVICE);
                                    bundle.putString("volume_current", String.valueOf(audioMgr.getStreamVolume(AudioManager.STREAM_MUSIC)));
                                    bundle.putString("volume_max", String.valueOf(audioMgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC)));
                                    bundle.putString("state", playState.getString("state"));
                                    bundle.putString("type", playState.getString("type"));
                                    bundle.putString("video_id", playState.getString("video_id"));
                                    bundle.putString("video_type", playState.getString("video_type"));
                                    bundle.putString("video_index", playState.getString("video_index"));
                                    bundle.putString("video_name", playState.getString("video_name"));
                                    bundle.putString("video_index_name", playState.getString("video_index_name"));
                                    bundle.putString("program_name", playState.getString("program_name"));
                                    bundle.putString("time_len", playState.getString("time_len"));
                                    bundle.putString("now_pos", playState.getString("now_pos"));
                                    bundle.putString("begin", playState.getString("begin"));
                                    msgProcessed = true;
                                }
                                    break;
                            }
                        }
                    }
                        return msgProcessed;
                    }
                };
            }
            // Registration runs on every resume, even when the listener object was created on an
            // earlier resume.
            AirControlHost.registerAirCommandListener(_airCommandListener);
        }
    }

    /**
     * Walks every tracked presenter and skips cleared weak references. It destroys each one whose
     * current page id is "media_player".
     */
    private void killAllMediaPlayer() {
        ArrayList<WeakReference<XulPresenter>> allActivities = UiManager.getAllActivities();
        for (WeakReference<XulPresenter> it : allActivities) {
            if (it == null) {
                continue;
            }
            XulPresenter presenter = it.get();
            if (presenter == null) {
                continue;
            }
            if ("media_player".equals(presenter.xulGetCurPageId())) {
                presenter.xulDestroy();
            }
        }
    }

    /**
     * Returns true when at least one live presenter is showing the "media_player" page.
     */
    private boolean checkMediaPlayer() {
        ArrayList<WeakReference<XulPresenter>> allActivities = UiManager.getAllActivities();
        boolean is_have = false;
        for (WeakReference<XulPresenter> it : allActivities) {
            if (it == null || it.get() == null) {
                continue;
            }
            if ("media_player".equals(it.get().xulGetCurPageId())) {
                is_have = true;
            }
        }
        return is_have;
    }

    /**
     * Hook for player behaviors. Returning a Bundle with state, type, video and position fields
     * makes getPlayState report those details.
     */
    protected Bundle getPlayState() {
        return null;
    }

    /**
     * Single slot shared by the error, generic, serious and auth dialogs. Each helper dismisses
     * and clears it before creating its own dialog.
     */
    protected XulOverAllDialog overErrorDialog;
    /**
     * Holds the current spinner from showLoadingView. It is set to null when the user backs out of
     * it.
     */
    private MyProgressDialog loadingDialog;

    /**
     * Callback for the popup dialogs. onButtonClick receives "btn_ok" on the positive action, and
     * onBack is called on the negative action.
     */
    public static interface SelfDialogListener {
        public void onButtonClick(String id);
        public void onBack();
    }

    public void showErrorDialog(String error_detail, boolean anim, final SelfDialogListener listener) {
        // Without a network connection, the caller's code, animation flag and listener are all
        // ignored, and the full-page network dialog is shown instead.
        if (!NetTools.isConnected()) {
            showSeriousErrorDialogSenWei("10010101");
        } else {
            if (overErrorDialog != null) {
                overErrorDialog.dismiss();
                overErrorDialog = null;
            }
            // The code is mapped to its message text. If there is no text for it, no dialog
            // appears, even though the previous dialog was already dismissed.
            String errorMsg = ApplicationException.getErrorInfo(error_detail);
            if (errorMsg != null) {
                overErrorDialog = new XulOverAllDialog(_presenter.xulGetContext(), errorMsg, "page_popup_click_dialog", anim, new XulOverAllDialog.onDealListener() {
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
                // The raw code is shown alongside the message text.
                overErrorDialog.setErrorCodeText(error_detail);
                overErrorDialog.show();
            }
        }
    }

    /**
     * Shows the dialog animated and without a callback.
     */
    public void showErrorDialog(String error_detail){
        showErrorDialog(error_detail,true,null);
    }

    /**
     * Same popup as showErrorDialog, but the message is shown verbatim, with no code lookup and no
     * network check.
     */
    public void showDialog(String message, boolean anim, final SelfDialogListener listener) {
        if (overErrorDialog != null) {
            overErrorDialog.dismiss();
            overErrorDialog = null;
        }
        overErrorDialog = new XulOverAllDialog(_presenter.xulGetContext(), message, "page_popup_click_dialog", anim, new XulOverAllDialog.onDealListener() {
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
        overErrorDialog.show();
    }

    public void showSeriousErrorDialogSenWei(String error_detail, XulOverAllDialog.onPositiveClickListener listener, String btnText) {
        if (NetTools.isConnected() == false) {
            error_detail = "10010101"; //网络异常编码
            // When offline, the caller's listener is replaced by one that dismisses the dialog and
            // opens the system settings screen.
            listener = new XulOverAllDialog.onPositiveClickListener() {
                @Override
                public void onPositiveClick() {
                    overErrorDialog.dismiss();
                    _presenter.xulGetContext().startActivity(new Intent(Settings.ACTION_SETTINGS)); // 打开系统设置页面
                }
            };
            // The button label comes from the language table, with a built-in fallback string.
            btnText = App.xulQueryLang("#lang/xulglobaldialogs/checkNetwork", "检查网络");

        }
        // The lookup of the error text happens after this point, so when offline it uses the
        // network code chosen above.
        if (overErrorDialog != null) {
            overErrorDialog.dismiss();
            overErrorDialog = null;
        }

        String errorMsg = ApplicationException.getErrorInfo(error_detail);
        final XulOverAllDialog.onPositiveClickListener finalListener;
        // With no listener, the positive button simply dismisses the dialog that occupies the
        // shared slot at click time.
        if (listener == null) {
            finalListener = new XulOverAllDialog.onPositiveClickListener() {
                @Override
                public void onPositiveClick() {
                    overErrorDialog.dismiss();
                }
            };
        } else {
            finalListener = listener;
        }
        // Uses the full-page layout, always animated. The negative action does nothing, so the
        // positive button is the only way out.
        overErrorDialog = new XulOverAllDialog(_presenter.xulGetContext(), errorMsg, "page_full_dialog", true, new XulOverAllDialog.onDealListener() {
            @Override
            public void onPositiveClick() {
                finalListener.onPositiveClick();
            }

            @Override
            public void onNegativeClick() {
            }
        });
        // A null btnText keeps the dialog's default button label.
        if (btnText != null) {
            overErrorDialog.setOkButtonText(btnText);
        }
        overErrorDialog.setErrorCodeText(error_detail);
        overErrorDialog.show();
    }

    /**
     * Shows the dialog with the default button label.
     */
    public void showSeriousErrorDialogSenWei(String error_detail, XulOverAllDialog.onPositiveClickListener listener){
        showSeriousErrorDialogSenWei(error_detail,listener,null);
    }

    /**
     * Shows the dialog with the default button label, and the positive button only dismisses it.
     */
    public void showSeriousErrorDialogSenWei(String error_detail) {
        showSeriousErrorDialogSenWei(error_detail,null,null);
    }

    public void showAuthDialog(final String _mediaId, String message, final XulDataNode data, final boolean exit) {
        showAuthDialog(_mediaId, message, data, exit, null);
    }

    /**
     * Offers the purchase flow for _mediaId. When exit is true, this presenter is destroyed after
     * either choice.
     */
    public void showAuthDialog(final String _mediaId, String message, final XulDataNode data, final boolean exit, final XulOverAllDialog.onDealListener listener) {
        if (overErrorDialog != null) {
            overErrorDialog.dismiss();
            overErrorDialog = null;
        }
        // The popup is not animated. message is shown as is.
        overErrorDialog = new XulOverAllDialog(_presenter.xulGetContext(), message, "page_popup_click_dialog", false, new XulOverAllDialog.onDealListener() {
            @Override
            public void onPositiveClick() {
                if (data == null) {
                    XulLog.d("AuthDialog", "auth data is null");
                } else {
                    // A null data only logs. A missing product_list shows an error dialog with a
                    // fixed code, and the purchase flow stops there.
                    XulDataNode products = data.getChildNode("product_list");
                    final String buyInfo = data.getChildNodeValue("buy_info");
                    XulLog.d(TAG, "buyInfo:" + buyInfo);
                    // The buy info is stored for this media id before the user-info query, so
                    // later pages can read it.
                    BuyConvertProductLogic.setBuyInfos(_mediaId, buyInfo);
                    if (products == null) {
                        showErrorDialog("102300303");
                    } else {
                        // The product ids are joined with commas. For products "a" and "b", pStr
                        // grows to ",a,b", and dropping the leading comma gives "a,b".
                        XulDataNode p = products.getFirstChild();
                        String pStr = "";
                        while (p != null) {
                            pStr = pStr + "," + p.getChildNodeValue("id");
                            p = p.getNext();
                        }
                        pStr = pStr.substring(1);
                        XulDataService ds = xulGetDataService();
                        final String finalPStr = pStr;
                        final XulDataNode node = XulDataNode.obtainDataNode("extInfo");
                        // The next page depends on the login state. An "online" state opens the
                        // order center with mediaId, productIds and buyInfos. Any other state
                        // opens the login page with login_action "true".
                        ds.query(TestProvider.DP_USERINFO).exec(new XulDataCallback() {
                            @Override
                            public void onResult(XulDataService.Clause clause, int code, XulDataNode data) {
                                String state = data.getChildNode("state").getValue();
                                if ("online".equals(state)) {
                                    node.appendChild("mediaId", _mediaId);
                                    node.appendChild("productIds", finalPStr);
                                    node.appendChild("buyInfos", buyInfo);
                                    UiManager.openUiPage("page_order_center", node);
                                } else {
                                    node.appendChild("login_action","true");
                                    UiManager.openUiPage("page_login",node);
                                }
                                // With exit set, this page is destroyed only after the next page
                                // has been requested.
                                if (exit)
                                    _presenter.xulDestroy();
                            }
                        });
                    }
                }
            }

            // The caller's listener hears only the negative action. The positive action runs the
            // purchase flow without notifying it.
            @Override
            public void onNegativeClick() {
                if (listener != null) {
                    listener.onNegativeClick();
                }
                if (exit) {
                    _presenter.xulDestroy();
                }
            }
        });

        overErrorDialog.show();
    }

    public void showPreviewCompleteDialog(final String _mediaId, final XulDataNode data, final boolean exit) {
        showPreviewCompleteDialog(_mediaId, data, exit, null);
    }

    /**
     * Same purchase flow as showAuthDialog, but built on XulCommonDialog in the separate
     * errorDialog slot, with the texts taken from AppStringHelper.
     */
    public void showPreviewCompleteDialog(final String _mediaId, final XulDataNode data, final boolean exit, final SelfDialogListener listener) {
        if (errorDialog != null) {
            errorDialog.dismiss();
            errorDialog = null;
        }
        String message = getString(AppStringHelper.ID_BEHAVIOR_PREVIEW_COMPLETE_NOTICE);
        // The positive button runs the super handler before the purchase logic below.
        errorDialog = new XulCommonDialog(_presenter.xulGetContext(), getString(AppStringHelper.ID_BEHAVIOR_BACK_KEY_NOTICE), message, true, false) {
            @Override
            protected void onPositiveButtonClick() {
                super.onPositiveButtonClick();
                if (data == null) {
                    XulLog.d("AuthDialog", "auth data is null");
                } else {
                    XulDataNode products = data.getChildNode("product_list");
                    final String buyInfo = data.getChildNodeValue("buy_info");
                    BuyConvertProductLogic.setBuyInfos(_mediaId, buyInfo);
                    if (products == null) {
                        showErrorDialog("102300303");
                    } else {
                        XulDataNode p = products.getFirstChild();
                        String pStr = "";
                        while (p != null) {
                            pStr = pStr + "," + p.getChildNodeValue("id");
                            p = p.getNext();
                        }
                        pStr = pStr.substring(1);
                        XulDataService ds = xulGetDataService();
                        final String finalPStr = pStr;
                        final XulDataNode node = XulDataNode.obtainDataNode("extInfo");

                        ds.query(TestProvider.DP_USERINFO).exec(new XulDataCallback() {
                            @Override
                            public void onResult(XulDataService.Clause clause, int code, XulDataNode data) {
                                String state = data.getChildNode("state").getValue();
                                if ("online".equals(state)) {
                                    node.appendChild("mediaId", _mediaId);
                                    node.appendChild("productIds", finalPStr);
                                    node.appendChild("buyInfos", buyInfo);
                                    UiManager.openUiPage("page_order_center", node);
                                } else {
                                    node.appendChild("login_action","true");
                                    UiManager.openUiPage("page_login",node);
                                }
                                if (exit)
                                    _presenter.xulDestroy();
                            }
                        });
                    }
                }

            }

            @Override
            public boolean onKeyDown(int keyCode, KeyEvent event) {
                // BACK dismisses the dialog, destroys the page when exit is set, and then notifies
                // listener.onBack.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    dismiss();
                    if (exit)
                        _presenter.xulDestroy();
                    if (listener != null)
                        listener.onBack();
                }
                // The super result is still returned after BACK, so the base dialog also sees the
                // key.
                return super.onKeyDown(keyCode, event);
            }
        };
        errorDialog.setPositiveButtonText(getString(AppStringHelper.ID_BEHAVIOR_ACTION_BUY));
        errorDialog.show();
    }

    /**
     * If a spinner is already showing, that same dialog is returned instead of stacking a second
     * one.
     */
    public Dialog showLoadingView() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            return loadingDialog;
        }
        loadingDialog = new MyProgressDialog(_presenter.xulGetContext(), R.style.dialogNoTitle);
        loadingDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode,
                                 KeyEvent event) {
                // setCancelable(false) blocks the default BACK cancel, so this listener is the
                // only BACK path. It dismisses the dialog and clears the field on key-down.
                if (event.getAction() == KeyEvent.ACTION_DOWN
                        && keyCode == KeyEvent.KEYCODE_BACK) {
                    dialog.dismiss();
                    loadingDialog = null;
                }
                // Returning false leaves the key unconsumed for any further handling.
                return false;
            }
        });
        loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        loadingDialog.setCancelable(false);
        loadingDialog.setIndeterminate(false);
        loadingDialog.show();
        return loadingDialog;
    }

    /**
     * 发送异常上报
     *
     * @param errorCode 具体异常码
     */
    public void reportException(String errorCode) {
        // Posts a node with the raw code and its mapped text under EVENT_SERVICE_ERROR, for
        // whichever subscriber reports it.
        String content = ApplicationException.getErrorInfo(errorCode);
        XulDataNode errorNode = XulDataNode.obtainDataNode("exception");
        errorNode.appendChild("code", errorCode);
        errorNode.appendChild("reason", content);
        XulLog.d(TAG, "ErrorNode, reason=%s, code=%s", content, errorCode);
        XulMessageCenter.buildMessage().setTag(CommonMessage.EVENT_SERVICE_ERROR).setData(errorNode).post();
    }

    @ScriptMethod("refreshBindingByView")
    public Boolean _script_refreshBindingByView(IScriptContext ctx, IScriptArguments args) {
        // The script call must pass exactly two arguments: a binding id and a view object.
        // Anything else returns FALSE.
        if (args.size() != 2) {
            return Boolean.FALSE;
        }
        String bindingId = args.getString(0);
        IScriptableObject argView = args.getScriptableObject(1);
        if (bindingId == null || argView == null) {
            return Boolean.FALSE;
        }
        // The view's first binding data node is cloned and pushed into the named binding. A view
        // without binding data returns FALSE and nothing is refreshed.
        XulView xulView = (XulView) argView.getObjectValue().getUnwrappedObject();
        if (xulView == null || xulView.getBindingData() == null || xulView.getBindingData().isEmpty()) {
            return Boolean.FALSE;
        }
        XulRenderContext renderContext = _xulRenderContext;
        renderContext.refreshBinding(bindingId, xulView.getBindingData().get(0).makeClone());
        return Boolean.TRUE;
    }

    /**
     * A null data node is ignored, so the binding keeps its current content.
     */
    public void refreshBinding(String bindingId, XulDataNode data) {
        if (data != null) {
            XulRenderContext renderContext = xulGetRenderContext();
            renderContext.refreshBinding(bindingId, data);
        }
    }

    /**
     * Refreshes the binding without new data, letting the render context reload it.
     */
    public void refreshBinding(String bindingId) {
        XulRenderContext renderContext = xulGetRenderContext();
        renderContext.refreshBinding(bindingId);
    }

    @Override
    protected void xulOnFocusChanged(XulView oldFocus, XulView newFocus) {
        // For each non-null new focus, posts an event holding the presenter and the focused view.
        // A lost focus posts nothing.
        if (newFocus != null) {
            XulMessageCenter.buildMessage().setTag(CommonMessage.EVENT_ACTIVITY_FOCUS_CHANGED)
                    .setData(CommonActivity.PageEventInfo.obtain(_presenter, newFocus)).post();
        }
    }

    /**
     * Lets UiActionHandler attach its UI action handling to this behavior. Subclasses decide when
     * to call it.
     */
    protected void initActionHandler() {
        UiActionHandler.handleUiAction(this);
    }

    @Override
    public void xulOnDestroy() {
        super.xulOnDestroy();
        // Destroy repeats the air-control teardown from pause and closes any spinner that is still
        // up.
        uninitAirControl();
        dismissLoadingView();
    }

    public void dismissLoadingView() {
        if ((loadingDialog != null) && (loadingDialog.isShowing())) {
            loadingDialog.dismiss();
        }
    }

    /**
     * Reads one string field from a JSON command. For cmd {"a":"1"} and key "a" it returns "1". A
     * missing key or text that is not valid JSON returns defVal.
     */
    public String optJsonCommand(String cmd, String key, String defVal) {
        try {
            JSONObject json = new JSONObject(cmd);
            return json.optString(key, defVal);
        } catch (JSONException e) {
        }
        return defVal;
    }

    /**
     * Ends this page by destroying its presenter.
     */
    public void finish() {
        _presenter.xulDestroy();
    }

    /**
     * True when there is no presenter or the presenter is no longer alive.
     */
    public boolean isFinishing() {
        return (_presenter == null) || !_presenter.xulIsAlive();
    }

    //////////////////////////////////////////////////////////////////////////////////////////////

    @XulSubscriber(tag = CommonMessage.EVENT_USER_OFFLINE)
    public void onUserOffLine(String message) {
        // When the page cannot show UI (no render context, destroyed or suspended), only the
        // subclass hook runs.
        XulRenderContext renderContext = xulGetRenderContext();
        if (renderContext == null || renderContext.isDestroyed() || renderContext.isSuspended()) {
            checkFinishPageWhenUserOffine();
        } else {
            // The splash page never shows this dialog. On other pages, the click runs the hook,
            // opens the login page and then ends this page.
            if (!"page_splash".equals(xulGetIntentPageId())) {
                showSeriousErrorDialogSenWei("10030102", new XulOverAllDialog.onPositiveClickListener() {
                    @Override
                    public void onPositiveClick() {
                        checkFinishPageWhenUserOffine();
                        UiManager.openUiPage("page_login");
                        finish();
                    }
                });
            }
        }

    }
    /**
     * On arrears the dialog gets the posted message text, and its button runs only the subclass
     * hook.
     */
    @XulSubscriber(tag = CommonMessage.EVENT_USER_ARREARAGE)
    public void onUserArrearage(String message) {
        XulRenderContext renderContext = xulGetRenderContext();
        if (renderContext == null || renderContext.isDestroyed() || renderContext.isSuspended()) {
            checkFinishPageWhenUserOffine();
        } else {
            if (!"page_splash".equals(xulGetIntentPageId())) {
                XulUserOfflineDialog dialog = new XulUserOfflineDialog(_presenter.xulGetContext());
                dialog.setOnBtnClick(new XulUserOfflineDialog.OnBtnClickListener() {
                    @Override
                    public void onClick() {
                        checkFinishPageWhenUserOffine();
                    }
                });
                dialog.setData(message);
                dialog.show();
            }

        }

    }

    /**
     * Device-offline dialogs are skipped while the page is invalid or on the splash page.
     * Otherwise the posted node is shown in the dialog.
     */
    @XulSubscriber(tag = CommonMessage.EVENT_DEVICE_OFFLINE)
    public void onDeviceOffLine(final XulDataNode message) {
        if (isBehaviorInvalid() || "page_splash".equals(xulGetIntentPageId())) {
            return;
        }
        XulDeviceOfflineDialog dialog = new XulDeviceOfflineDialog(_presenter.xulGetContext());
        dialog.setData(message);
        dialog.show();
    }

    /**
     * Empty hook. Subclasses put here whatever must close or reset when the user goes offline.
     */
    public void checkFinishPageWhenUserOffine() {
    }

    //////////////////////////////////////////////////////////////////////////////////////////////

    @XulSubscriber(tag = CommonMessage.EVENT_MESSAGE_QUERY)
    private void handleMessage(Object obj) {
        // Message polling runs only on a live, non-splash page.
        if(isBehaviorInvalid() || "page_splash".equals(xulGetIntentPageId())){
            return;
        }
        // A new helper runs each query. Results arrive through lser, which appends them to
        // messageList.
        MessageSystemHelper messageHelper = new MessageSystemHelper();
        messageHelper.setListener(lser);
        // The persisted "last_time" value is passed to the query as its starting point.
        String lastTime = ProviderCacheManager.loadPersistentString("last_time");
        XulLog.d(TAG, "The last Time for message Ask is:" + lastTime);
        messageHelper.startQuery(xulGetDataService(),lastTime);
    }

    /**
     * True when the render context is missing, destroyed or suspended, meaning this page should
     * not show dialogs.
     */
    private boolean isBehaviorInvalid(){
        XulRenderContext renderContext = xulGetRenderContext();
        return renderContext == null || renderContext.isDestroyed() || renderContext.isSuspended();
    }

    private MessageSystemHelper.ResultCallBack lser = new MessageSystemHelper.ResultCallBack() {
        @Override
        public void onResult(XulDataService.Clause clause, int method, XulDataNode extra) {
            if (extra != null) {
                XulDataNode msgNode = extra.getFirstChild();
                while (msgNode != null) {
                    // The list is created lazily on the first result. Each child is stored as a
                    // clone rather than the result node itself.
                    if (messageList == null) {
                        messageList = new ArrayList<>();
                    }
                    messageList.add(msgNode.makeClone());
                    msgNode = msgNode.getNext();
                }
            }
        }

        // A failed query adds nothing. The queue keeps whatever it already holds.
        @Override
        public void onError(XulDataService.Clause clause, int errCode) {
        }
    };


    //////////////////////////////////////////////////////////////////////////////////////////////

    @XulSubscriber(tag = CommonMessage.EVENT_UPDATE_ONE_SECOND)
    private void dealEachMessage(Object obj) {
        // Each one-second tick shows at most one queued message, and only on a live, non-splash
        // page.
        if(isBehaviorInvalid() || "page_splash".equals(xulGetIntentPageId())){
            return;
        }
        // While a message dialog is showing, the tick waits, so queued messages appear one after
        // another in arrival order.
        if (CommonDialog != null && CommonDialog.isShowing())
            return;
        if (messageList != null && messageList.size() > 0) {
            XulDataNode oneMessage = messageList.remove(0);
            messageDialogShow(oneMessage);
        }
    }
    /**
     * Shows one message in a two-button dialog. The text comes from arg_list/name and is empty if
     * that path is missing.
     */
    private void messageDialogShow(final XulDataNode msgNode) {
        if(msgNode == null || isBehaviorInvalid() || "page_splash".equals(xulGetIntentPageId())){
            return;
        }
        final String msgID = msgNode.getChildNodeValue("id");
        XulLog.d(TAG, "messageDialogShow message ID:" + msgID);
        String content = "";
        try {
            content = msgNode.getChildNode("arg_list").getChildNodeValue("name");
        } catch (Exception e) {
            e.printStackTrace();
        }
        CommonDialog = new XulCommonDialog(_presenter.xulGetContext(), content, true,
                true);
        // The positive button label is set directly to a fixed Chinese string.
        CommonDialog.setPositiveButtonText("查看详情");
        CommonDialog.setOnDealListener(new XulCommonDialog.onDealListener() {
            @Override
            public void onPositiveClick() {
                // Marks the node as opened by swapping its state value to the opened-image path
                // before the refresh hook sees it.
                XulDataNode node = msgNode.getChildNode("state");
                if (node != null) {
                    node.setValue("file:///.assets/images/message_system/message_opened.png");
                }
                onMessageBehaviorRefresh(msgNode);
                // Outside the message list page, the opened state is recorded through
                // MessageSystemHelper before the detail page opens.
                if (!_presenter.xulGetCurBehaviorName().equals("MessageSystemBehavior")) {
                    XulLog.d("当前不在消息列表页,故更改该消息状态，消息ID为：", msgID);
                    MessageSystemHelper.changeOneState(msgID);
                }
                // The detail page gets a fresh node with title and content taken from arg_list.
                UiManager.openUiPage("page_message_detail", assembleNewXulNode(msgNode));
            }

            @Override
            public void onNegativeClick() {
                XulLog.d(TAG, "messageDialogDismiss message ID:" + msgNode.getChildNodeValue("id"));
                onMessageBehaviorRefresh(msgNode);
            }
        });
        CommonDialog.show();
    }
    /**
     * Builds a "node" element with title from arg_list/name and content from arg_list/content. For
     * a null input it returns an empty node.
     */
    private XulDataNode assembleNewXulNode(XulDataNode node) {
        XulDataNode node_detail = XulDataNode.obtainDataNode("node");
        if (node != null) {

            String name = node.getChildNode("arg_list").getChildNodeValue("name");
            String content = node.getChildNode("arg_list").getChildNodeValue("content");

            node_detail.appendChild("title", name);
            node_detail.appendChild("content", content);
        }
        return node_detail;
    }

    /**
     * 用于刷新消息列表(MessageSystemBehavior.java)的状态
     *
     * @param node 需要更改的消息节点
     */
    public void onMessageBehaviorRefresh(XulDataNode node) {
        if (!_presenter.xulGetCurBehaviorName().equals("MessageSystemBehavior")) {
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////////
    private XulBookedDialog bookedDialog;
    /**
     * Broadcast action the receiver is registered for between resume and pause.
     */
    public static final String BOOKED_FILTER = "com.gzgd.booked";

    private BookedReceiver bookedReceiver = null;
    /**
     * Any booked broadcast opens the booked dialog. The intent's contents are not read.
     */
    private class BookedReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            onBookedDialog(null);
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////////

    @XulSubscriber(tag = CommonMessage.EVENT_LOCALE_LANG_CHANGED)
    private void handleLocaleChanged(Object obj) {
        // Forwards the locale-change event to the overridable hook.
        onLocaleChanged();
    }

    /**
     * Subclasses reload their language-dependent text here. The base does nothing.
     */
    protected void onLocaleChanged() {
    }

    /**
     * Looks up the language path in the first argument. The same text, empty when missing, is both
     * set as the script result and returned.
     */
    @ScriptMethod("getMultiLangValue")
    public String _script_getMultiLangValue(IScriptContext ctx, IScriptArguments args) {
        int size = args.size();
        if ((size < 0) || (size > 2)) {
            return "";
        }
        String path = args.getString(0);
        args.setResult(App.xulQueryLang(path, ""));
        return App.xulQueryLang(path, "");
    }

    /**
     * Resolves app string ids through AppStringHelper rather than Android resources.
     */
    public String getString(int resId) {
        return AppStringHelper.getStringById(resId);
    }

    //////////////////////////////////////////////////////////////////////////////////////////////

    @XulSubscriber(tag = CommonMessage.EVENT_BOOKED_SHOW)
    protected void onBookedDialog(Object obj) {
        // Receives both EVENT_BOOKED_SHOW messages and the receiver's calls. Any dialog already
        // present is dismissed and replaced, so at most one booked dialog exists.
        XulLog.d(TAG, "showBookedInfo onBookedDialog()");
        if(bookedDialog != null){
            if(bookedDialog.isShowing()){
                bookedDialog.dismiss();
            }
            bookedDialog = null;
        }
        bookedDialog = new XulBookedDialog(_presenter.xulGetContext());
        bookedDialog.show();
    }

    @Override
    public boolean xulOnDispatchKeyEvent(KeyEvent event) {
        // Only key-down for PAGE_UP and PAGE_DOWN goes to handlePageSlip. It is consumed only when
        // that returns true, and every other key goes to the super dispatch.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            int key = event.getKeyCode();
            if (key == KeyEvent.KEYCODE_PAGE_UP) {
                if (handlePageSlip(true)) {
                    return true;
                }
            } else if (key == KeyEvent.KEYCODE_PAGE_DOWN) {
                if (handlePageSlip(false)) {
                    return true;
                }
            }
        }
        return super.xulOnDispatchKeyEvent(event);
    }

    /**
     * handlePageSlip: 翻页操作
     * <p>
     * isUp : true-向上翻页 false-向下翻页
     */
    protected boolean handlePageSlip(boolean isUp) {
        // Returns false by default, so the base never consumes page keys. Subclasses with paged
        // content override it, often by calling massivePageSlip.
        return false;
    }

    /**
     * 海报墙翻页
     *
     * @return 如果返回false表示翻页没有成功
     */
    public static boolean massivePageSlip(final XulView massiveView, int itemNumPerPage, int curPageIndex, int totalPageIndex, boolean isUp) {
        // Zero items per page or zero pages, or a null view, cancels paging at once.
        if (massiveView == null || itemNumPerPage == 0 || totalPageIndex == 0) {
            return false;
        }
        final XulMassiveAreaWrapper massiveAreaWrapper = XulMassiveAreaWrapper.fromXulView(massiveView);
        // Paging only works while focus is on an item of this massive area. A focus outside it
        // returns false.
        XulView focusView = massiveView.getRootLayout().getFocus();

        if (focusView == null || massiveAreaWrapper.getItemIdx(focusView) == -1) {
            return false;
        }
        final int nextPageIndex;
        // Page indexes are 1-based. isUp moves to curPageIndex + 1, the other direction to
        // curPageIndex - 1, and a result outside 1..totalPageIndex returns false.
        if (isUp) {
            nextPageIndex = (curPageIndex + 1);
        } else {
            nextPageIndex = (curPageIndex - 1);
        }
        if (nextPageIndex <= 0 || nextPageIndex > totalPageIndex) {
            return false;
        }
        // Gives the first item of the target page. With 8 items per page, moving to page 3 gives
        // (3-1)*8 = 16, which must be below the area's item count.
        final int itemIndex = (nextPageIndex - 1) * itemNumPerPage;
        if (itemIndex >= massiveAreaWrapper.itemNum()) {
            return false;
        }
        XulArea slider = massiveView.findParentByType("slider");
        // Scrolls the enclosing slider until that item is visible, and the Runnable then moves
        // focus onto it.
        massiveAreaWrapper.makeChildVisible(slider, itemIndex, 0.1f, 0.1f, true, new Runnable() {
            @Override
            public void run() {
                massiveView.getRootLayout().requestFocus(massiveAreaWrapper.getItemView(itemIndex));
            }
        });
        return true;
    }

    /**
     * Sets the attribute and calls resetRender so the change is drawn. A null view is logged and
     * ignored.
     */
    protected void setXulAttr(XulView xulView, String attrName, String attrValue) {
        if (xulView == null) {
            XulLog.i(TAG, "setXulAttr view is null!");
            return;
        }
        xulView.setAttr(attrName, attrValue);
        xulView.resetRender();
    }

    /**
     * Sets the style and calls resetRender so the change is drawn. A null view is logged and
     * ignored.
     */
    protected void setXulStyle(XulView xulView, String styleName, String styleValue) {
        if (xulView == null) {
            XulLog.i(TAG, "setXulStyle view is null!");
            return;
        }
        xulView.setStyle(styleName, styleValue);
        xulView.resetRender();
    }

    /**
     * Returns false when no render context or layout exists. Otherwise it returns the result of
     * invoking the action on the page's layout.
     */
    public boolean xulFireEvent(String action) {
        if (_xulRenderContext == null || _xulRenderContext.getLayout() == null)
            return false;
        return XulPage.invokeAction(_xulRenderContext.getLayout(), action);
    }

    /**
     * Same as the one-argument form, but passes args along with the action.
     */
    public boolean xulFireEvent(String action, Object[] args) {
        if (_xulRenderContext == null || _xulRenderContext.getLayout() == null)
            return false;
        return XulPage.invokeActionWithArgs(_xulRenderContext.getLayout(), action, args);
    }

    /**
     * Payload for EVENT_AIR_CONTROL_PLAYER. str is the player command name and data is the Bundle
     * that came with it.
     */
    public static class AirControlParams {
        public String str;
        public Bundle data;
    }
}
