/*
 * Serves the user-info data target. Query clauses return the cached login state or a login QR
 * code, and invoke clauses run account, ticket and phone logins, logout, registration, password
 * and verify-code requests against named API tasks. Every successful login writes a "user_info"
 * node through ProviderCacheManager, puts nns_webtoken and nns_user_id into
 * OttApiRequestCompensator's common data, resets the token refresh schedule and posts user events;
 * failure paths undo this through removeUserInfo. A repeating EVENT_REFRESH_TOKEN message calls
 * refreshToken, which renews the web token once tokenRefreshInterval has passed since
 * lastRefreshTimeStamp. The persisted "user_info" node is the state every later call reads back.
 */
package com.dalnorix.senwei.app.provider;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.dalnorix.senwei.app.CommonMessage;
import com.dalnorix.senwei.app.ottapi.OttApiRequestCompensator;
import com.dalnorix.senwei.app.ottapi.encrypt.EncryptTools;
import com.dalnorix.senwei.app.utils.AppStringHelper;
import com.dalnorix.senwei.app.utils.DeviceInfo;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulUtils;
import com.dalnorix.xulapp.http.XulHttpRequest;
import com.dalnorix.xulapp.http.XulHttpResponse;
import com.dalnorix.xulapp.http.XulHttpStack;
import com.dalnorix.xulapp.http.XulHttpStack.XulHttpResponseHandler;
import com.dalnorix.xulapp.http.XulHttpStack.XulHttpTask;
import com.dalnorix.xulapp.http.XulHttpTaskBarrier;
import com.dalnorix.xulapp.message.XulMessageCenter;
import com.dalnorix.xulapp.message.XulSubscriber;
import com.dalnorix.xulapp.model.XulClauseInfo;
import com.dalnorix.xulapp.model.XulDataCallback;
import com.dalnorix.xulapp.model.XulDataException;
import com.dalnorix.xulapp.model.XulDataOperation;
import com.dalnorix.xulapp.model.XulDataService;
import com.dalnorix.xulapp.model.XulDataService.Clause;
import com.dalnorix.xulapp.model.XulDataServiceContext;
import com.dalnorix.xulapp.utils.XulLog;

import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;

/**
 * The token schedule and user level are static, so static entry points such as authorize,
 * refreshToken and doQueryUserInfo share them with every instance. The instance fields belong only
 * to the ticket-polling flow, which keeps its progress between repeated requests in them.
 */
public class UserInfoProvider extends TestProvider {

    /**
     * Lower bound applied to the server's refresh_time before it is multiplied by 1000 to match
     * XulUtils.timestamp() values. Example: refresh_time "120" gives max(120, 300) * 1000 =
     * 300000, while "900" gives 900000.
     */
    public static final int DEFAULT_REFRESH_TOKEN_INTERVAL = 300;
    /**
     * Ticket polling gives up once XulUtils.timestamp() is more than 1200 * 1000 = 1,200,000 past
     * queryStartTime. The comparison is strict, so a check at exactly 1,200,000 still continues.
     */
    public static final int WET_QUERY_TIME_LEN = 1200;
    public static final String TARGET_NAME = DP_USERINFO;
    private static String TAG = UserInfoProvider.class.getSimpleName();


    /**
     * Already scaled by 1000, so it can be added straight to lastRefreshTimeStamp. It starts at
     * 300000 and is replaced after every successful login, device authorization or token refresh.
     */
    private static int tokenRefreshInterval = DEFAULT_REFRESH_TOKEN_INTERVAL * 1000;
    /**
     * A value of -1 means no login or refresh has happened in this process. While it stays -1, the
     * periodic refreshToken(Object) check never fires.
     */
    private static long lastRefreshTimeStamp = -1;
    /**
     * Set by doQueryUserInfo and getUserLevel, and reset to 0 by removeUserInfo. doQueryUserInfo
     * uses it to decide whether membership dates are synced.
     */
    private static int userLevel = 0;
    /**
     * Set to true whenever a ticket-login clause is built and cleared by the EVENT_TICKET_DESTROY
     * subscriber. While false, a poll that sees the waiting sub_state is not rescheduled.
     */
    private boolean isKeepTicketLogin;
    /**
     * Holds the sub_state of the latest ticket-login reply. It is written in query and read by the
     * poll decision in queryLoginState.
     */
    private String loginState = "";
    /**
     * Set when a ticket-login operation is built, not when it runs. The 1,200,000 polling limit is
     * measured from this value.
     */
    private long queryStartTime = 0;
    /**
     * Holds the ticket of the most recent ticket-login exec. An older polling chain compares its
     * own ticket with this field and stops when they differ.
     */
    private String queryTicket = "";

    public UserInfoProvider() {
        XulMessageCenter.getDefault().register(this);
        XulMessageCenter.buildMessage().setTag(CommonMessage.EVENT_REFRESH_TOKEN).setRepeat(Integer.MAX_VALUE).setInterval(1000 * 10).post();
    }

    /**
     * Every call builds a new instance, so calling it twice would register a second provider and
     * start a second repeating refresh message.
     */
    public static void register() {
        XulDataService.registerDataProvider(TARGET_NAME, 23, new UserInfoProvider());
    }


    /**
     * A type condition equal to DKV_TYPE_QRCODE fetches a login QR code over the network. Any
     * other or missing type answers at once from the cached user state, with no request.
     */
    @Override
    public XulDataOperation execQueryClause(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo) throws XulDataException {
        String queryType = clauseInfo.getConditionValue(DK_TYPE);
        if (DKV_TYPE_QRCODE.equals(queryType)) {
            return getLoginQrCode(ctx, clauseInfo);
        }
        return new XulDataOperation() {
            @Override
            public boolean exec(XulDataCallback callback) throws XulDataException {
                deliverUserState(callback, ctx, clauseInfo);
                return true;
            }
        };
    }

    /**
     * Maps each invoke function name to an operation. Logout and account login wrap private
     * methods in a new operation, the other functions return their builders' operations directly,
     * and an unrecognised name yields null.
     */
    @Override
    public XulDataOperation execInvokeClause(final XulDataServiceContext ctx, String func, final XulClauseInfo clauseInfo) throws XulDataException {
        if (DF_LOGOUT.equals(func)) {
            return new XulDataOperation() {
                @Override
                public boolean exec(XulDataCallback callback) throws XulDataException {
                    userLogout(callback, ctx, clauseInfo);
                    return true;
                }
            };
        }
        if (DF_LOGIN.equals(func)) {
            return new XulDataOperation() {
                @Override
                public boolean exec(XulDataCallback callback) throws XulDataException {
                    userLoginByAccount(callback, ctx, clauseInfo);
                    return true;
                }
            };
        } else if (DF_TICKET_LOGIN.equals(func)) {
            // ticketLogin resets queryStartTime and isKeepTicketLogin here, when the operation is
            // built, before exec is ever called.
            return ticketLogin(ctx, clauseInfo);
        } else if (DF_USER_EXIST.equals(func)) {
            return isUserExist(ctx, clauseInfo);
        } else if (DF_USER_REGISTER.equals(func)) {
            return doRegisterUser(ctx, clauseInfo);
        } else if (DF_RESET_PASSWORD.equals(func)) {
            return resetUserPswByPhone(ctx, clauseInfo);
        } else if (DF_GET_VERIFY_CODE.equals(func)) {
            return getTelPhoneVerifyCode(ctx, clauseInfo);
        } else if (DF_CHANGE_PASSWORD.equals(func)) {
            return changePassword(ctx, clauseInfo);
        }

        return null;
    }

    /**
     * Requests n217_a_16 with nns_type picked from the qrcode-type condition; a type that is
     * neither weixin nor phone sends an empty nns_type. The outcome reaches the callback in three
     * shapes: an error when there is no body or the state is not "300000", a result with url,
     * ticket and code "0" on success, or a result with only code "1" when parsing fails.
     */
    private XulDataOperation getLoginQrCode(XulDataServiceContext ctx, XulClauseInfo clauseInfo) {
        XulDataOperation dataOperation = new XulDataOperation() {
            @Override
            public boolean exec(final XulDataCallback callback) throws XulDataException {
                // The clause is fetched inside exec, so the clause passed to deliverResult or
                // deliverError is the one current when the operation runs.
                final Clause clause = clauseInfo.getClause();
                String nns_type = "";
                if (clauseInfo.getConditionValue(DKV_QRCODE_TYPE).equals(DKV_QRCODE_TYPE_WEIXIN)) {
                    nns_type = "weixin_mp";
                } else if (clauseInfo.getConditionValue(DKV_QRCODE_TYPE).equals(DKV_QRCODE_TYPE_PHONE)) {
                    nns_type = "mobile_mp";
                }
                createApiHttpTask(ctx, "n217_a_16")
                        .addQuery("nns_type", nns_type)
                        .get(new XulHttpResponseHandler() {
                            @Override
                            public int onResult(XulHttpTask task, XulHttpRequest request, XulHttpResponse response) {
                                // A missing body is marked with code -1 and delivered as an error
                                // carrying the n217_a_16 message.
                                if (response.data == null) {
                                    response.code = -1;
                                    clause.setError(-1, "n217_a_16 failed");
                                    ctx.deliverError(callback, clause);
                                } else {
                                    try {
                                        XulDataNode epg = XulDataNode.build(response.data);
                                        // Any state other than "300000" is handled as failure and
                                        // delivered as an error, not as a result.
                                        if (!epg.getChildNode("result").getChildNodeValue("state").equals("300000")) {
                                            response.code = -1;
                                            clause.setError(-1, "n217_a_16 failed");
                                            ctx.deliverError(callback, clause);
                                        } else {
                                            // On success, url and ticket are copied out of the
                                            // reply's data node, and code "0" tells the view the
                                            // request worked.
                                            XulDataNode data = epg.getChildNode("data");
                                            XulDataNode dataNode = XulDataNode.obtainDataNode("result");
                                            dataNode.appendChild("url", data.getChildNodeValue("url"));
                                            dataNode.appendChild("ticket", data.getChildNodeValue("ticket"));
                                            dataNode.appendChild("code", "0");
                                            ctx.deliverResult(callback, clause, dataNode);
                                        }
                                    } catch (Exception e) {
                                        XulLog.e(TAG, e);
                                        XulDataNode dataNode = XulDataNode.obtainDataNode("result");
                                        dataNode.appendChild("code", "1");
                                        ctx.deliverResult(callback, clause, dataNode);
                                    }
                                }
                                return 0;
                            }
                        });
                return true;
            }
        };
        return dataOperation;
    }

    /**
     * Builds the answer from the persisted "user_info" node with no network call. The cached node,
     * when present, is appended under a "result" node together with a state child. Example: a
     * cached node whose own state is "300000" gives state "online"; a cached node with any other
     * state is still appended but reported "offline"; no cache gives a result holding only state
     * "offline".
     */
    private void deliverUserState(final XulDataCallback callback, final XulDataServiceContext ctx, final XulClauseInfo clauseInfo) {
        XulDataNode info = XulDataNode.obtainDataNode("result");
        XulDataNode dataNode = ProviderCacheManager.loadPersistentXulDataNode("user_info");
        if (null != dataNode) {
            //信息存在，那么在缓存中存储的信息正确的话，可以使用，放入dataNode
            info.appendChild(dataNode);
            String state = dataNode.getChildNodeValue("state");
            if (("300000".equals(state))) {
                //view端用于信息解析的
                info.appendChild("state", "online");
                ctx.deliverResult(callback, clauseInfo.getClause(), info);
                return;
            }
        }
        //用户信息不存在或无效时，state 设为 offline
        info.appendChild("state", "offline");
        ctx.deliverResult(callback, clauseInfo.getClause(), info);
    }

    @Override
    public XulDataOperation execUpdateClause(XulDataServiceContext ctx, XulClauseInfo clauseInfo) throws XulDataException {
        clauseInfo.getCondition(DK_ACTION);
        return null;
    }

    /**
     * Logs in with an account id and password. The password is passed through EncryptTools.md5
     * before sending, matching nns_encry_mode "MD5". The reply branches three ways: auth, user and
     * result all present builds and persists the user node; result alone with a non-success state
     * returns only state, substate and reason; anything else clears the cached user.
     */
    private void userLoginByAccount(final XulDataCallback callback, final XulDataServiceContext ctx, final XulClauseInfo clauseInfo) {
        final Clause clause = clauseInfo.getClause();

        String userId = clauseInfo.getDataItemString(DK_USER_ID);
        String userPassword = EncryptTools.md5(clauseInfo.getDataItemString(DK_USER_PASS));
        createApiHttpTask(ctx, "n215_a_2")
                .addQuery("nns_user_id", userId)
                .addQuery("nns_user_password", userPassword)
                .addQuery("nns_encry_mode", "MD5")
                .addQuery("nns_login_type", "aaa")
                .get(new XulHttpResponseHandler() {
                    @Override
                    public int onResult(XulHttpTask task, XulHttpRequest request, XulHttpResponse response) {
                        // A missing body is delivered as an error and leaves the cache and the
                        // common request data unchanged.
                        if (response.data == null) {
                            response.code = -1;
                            clause.setError(-1, "n215_a_2 failed");
                            ctx.deliverError(callback, clause);
                        } else {
                            try {
                                XulDataNode userInfo = XulDataNode.build(response.data);
                                XulDataNode result = userInfo.getChildNode("result");
                                XulDataNode auth = userInfo.getChildNode("auth");
                                XulDataNode user = userInfo.getChildNode("user");
                                // When all three nodes are present, the user node is built and
                                // persisted before its state is checked, so even a failed login
                                // writes user_info.
                                if (auth != null && user != null && result != null) {
                                    String state = result.getChildNodeValue("state");
                                    String subState = result.getChildNodeValue("sub_state");
                                    String reason = result.getChildNodeValue("reason");
                                    XulDataNode userinfo = XulDataNode.obtainDataNode("userinfo");
                                    // updateXulDataNodeValue inserts or overwrites by child name,
                                    // so each field appears exactly once in the node.
                                    updateXulDataNodeValue(userinfo, "state", state);
                                    updateXulDataNodeValue(userinfo, "substate", subState);
                                    updateXulDataNodeValue(userinfo, "reason", reason);
                                    String name = user.getChildNodeValue("name");
                                    updateXulDataNodeValue(userinfo, "name", name);
                                    String userId = user.getChildNodeValue("id");
                                    updateXulDataNodeValue(userinfo, "id", userId);
                                    // The avatar is wrapped as an image_list with one image typed
                                    // "main", then stored under the name portrait as a renamed
                                    // clone.
                                    XulDataNode imageList = XulDataNode.obtainDataNode("image_list");
                                    imageList.appendChild(XulDataNode.obtainDataNode("image", user.getChildNodeValue("headimgurl")).setAttribute("type", "main"));
                                    updateXulDataNode(userinfo, "portrait", imageList);
                                    updateXulDataNodeValue(userinfo, "rank", user.getChildNodeValue("rank"));
                                    updateXulDataNodeValue(userinfo, "user_level", user.getChildNodeValue("user_level"));
                                    String webToken = auth.getChildNodeValue("web_token");
                                    updateXulDataNodeValue(userinfo, "web_token", webToken);
                                    updateXulDataNodeValue(userinfo, "valid_time", auth.getChildNodeValue("expires_in"));
                                    String refreshTime = auth.getChildNodeValue("refresh_time");
                                    updateXulDataNodeValue(userinfo, "refresh_interval_time", refreshTime);
                                    // Removing any existing attr child means exactly one attr list
                                    // remains, rebuilt from arg_list below.
                                    XulDataNode attrNode = userinfo.getChildNode("attr");
                                    XulLog.d(TAG, "n215_a_2  refresh_time = " + refreshTime + ",  userName = " + name);
                                    if (attrNode != null) {
                                        userinfo.removeChild(attrNode);
                                    }

                                    // syncMembership throws ParseException on an unparseable level
                                    // date. That exception lands in the catch below, and the
                                    // method then clears the login.
                                    syncMembership(user, userinfo);

                                    XulDataNode attr = userinfo.appendChild("attr");
                                    XulDataNode argList = user.getChildNode("arg_list");
                                    // Each child of arg_list becomes an item whose key attribute
                                    // is the child's name and whose value is the child's value. A
                                    // missing arg_list leaves attr empty.
                                    for (XulDataNode arg = argList == null ? null : argList.getFirstChild(); arg != null; arg = arg.getNext()) {
                                        attr.appendChild("item").setAttribute("key", arg.getName()).setValue(arg.getValue());
                                    }
                                    // The node must be persisted first, because doQueryUserInfo
                                    // below reads this cache and returns early when it is absent.
                                    ProviderCacheManager.persistentXulDataNode("user_info", userinfo);
                                    // On a failed state the common request data is removed, and
                                    // the node just persisted, carrying the failing state, is
                                    // reloaded and delivered.
                                    if (!"300000".equals(state)) {
                                        //登录失败 删除账号
                                        removeUserInfo();
                                        ctx.deliverResult(callback, clause, ProviderCacheManager.loadPersistentXulDataNode("user_info"));
                                        return 0;
                                    }

                                    // Example: refresh_time "900" gives max(900, 300) * 1000 =
                                    // 900000, and "60" gives 300000. Setting lastRefreshTimeStamp
                                    // now starts the wait that refreshToken(Object) measures.
                                    tokenRefreshInterval = Math.max(XulUtils.tryParseInt(refreshTime), DEFAULT_REFRESH_TOKEN_INTERVAL) * 1000;
                                    lastRefreshTimeStamp = XulUtils.timestamp();
                                    // The new token and id go into the common data before
                                    // doQueryUserInfo issues its request.
                                    OttApiRequestCompensator.addCommonData("nns_webtoken", webToken);
                                    OttApiRequestCompensator.addCommonData("nns_user_id", userId);
                                    notifyEvent(CommonMessage.EVENT_USER_CHANGED);
                                    notifyEvent(CommonMessage.EVENT_USER_LOGIN);
                                    doQueryUserInfo();
                                    ctx.deliverResult(callback, clause, ProviderCacheManager.loadPersistentXulDataNode("user_info"));
                                    return 0;
                                } else if (result != null) {
                                    String state = result.getChildNodeValue("state");
                                    String subState = result.getChildNodeValue("sub_state");
                                    String reason = result.getChildNodeValue("reason");
                                    if (!"300000".equals(state)) {
                                        XulDataNode userinfo = XulDataNode.obtainDataNode("userInfo");
                                        updateXulDataNodeValue(userinfo, "state", state);
                                        updateXulDataNodeValue(userinfo, "substate", subState);
                                        updateXulDataNodeValue(userinfo, "reason", reason);
                                        ctx.deliverResult(callback, clause, userinfo);
                                        return 0;
                                    }
                                }
                            } catch (Exception e) {
                                XulLog.e(TAG, e);
                            }
                            //登录失败的移除操作
                            ProviderCacheManager.removePersistentCache("user_info");
                            removeUserInfo();
                            ctx.deliverResult(callback, clause, ProviderCacheManager.loadPersistentXulDataNode("user_info"));
                        }
                        return 0;
                    }
                });
    }

    /**
     * Converts user_level_begin_time and user_level_end_time from "yyyy-MM-dd HH:mm:ss" in the
     * default time zone into epoch seconds. Example: a parsed time of 1700000000500 ms becomes
     * "1700000000". A blank value gives an empty attribute. An existing membership child is
     * updated in place and must already hold begin, end and title; otherwise a new membership node
     * is appended.
     */
    private static void syncMembership(XulDataNode user, XulDataNode userinfo) throws ParseException {
        XulDataNode membership = XulDataNode.obtainDataNode("membership");
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // trim() runs before the emptiness test, so a value made only of whitespace counts as
        // blank.
        String beginTimeData = user.getChildNodeValue("user_level_begin_time").trim();
        String endTimeData = user.getChildNodeValue("user_level_end_time").trim();
        String beginTime = "";
        String endTime = "";
        if (!TextUtils.isEmpty(beginTimeData)) {
            beginTime = String.valueOf(dateFormat.parse(beginTimeData).getTime() / 1000);
        }
        if (!TextUtils.isEmpty(endTimeData)) {
            endTime = String.valueOf(dateFormat.parse(endTimeData).getTime() / 1000);
        }
        membership.setAttribute("begin", beginTime).setAttribute("end", endTime);
        // The title comes from nns_vip_name nested under user_vip_level_detail_info, read through
        // getChildNodeValueEx.
        membership.appendChild("title", user.getChildNodeValueEx("user_vip_level_detail_info", "nns_vip_name"));
        if (userinfo.getChildNode("membership") == null) {
            userinfo.appendChild(membership);
        } else {
            XulDataNode member = userinfo.getChildNode("membership");
            member.getAttribute("begin").setValue(beginTime);
            member.getAttribute("end").setValue(endTime);
            member.getChildNode("title").setValue(user.getChildNodeValueEx("user_vip_level_detail_info", "nns_vip_name"));
        }
    }


    /**
     * Sends the same n215_a_2 login as the account path, but takes the user id from the cell-phone
     * item and adds an empty nns_from and nns_code with the verify code. A non-success result is
     * answered first, so the full-node branch below only ever sees success states.
     */
    private void userLoginByPhone(final XulDataCallback callback, final XulDataServiceContext ctx, final XulClauseInfo clauseInfo) {
        final Clause clause = clauseInfo.getClause();

        String userId = clauseInfo.getDataItemString(DK_CELL_PHONE);
        String verifyCode = clauseInfo.getDataItemString(DK_VERIFY_CODE);
        String password = EncryptTools.md5(clauseInfo.getDataItemString(DK_USER_PASS));
        clauseInfo.getDataItemString(DK_CELL_PHONE);
        createApiHttpTask(ctx, "n215_a_2")
                .addQuery("nns_user_id", userId)
                .addQuery("nns_user_password", password)
                .addQuery("nns_encry_mode", "MD5")
                .addQuery("nns_login_type", "aaa")
                .addQuery("nns_from", "")
                .addQuery("nns_code", verifyCode)
                .get(new XulHttpResponseHandler() {
                    @Override
                    public int onResult(XulHttpTask task, XulHttpRequest request, XulHttpResponse response) {
                        if (response.data == null) {
                            response.code = -1;
                            clause.setError(-1, "n215_a_2 failed");
                            ctx.deliverError(callback, clause);
                        } else {
                            try {
                                XulDataNode userInfo = XulDataNode.build(response.data);
                                XulDataNode result = userInfo.getChildNode("result");
                                XulDataNode auth = userInfo.getChildNode("auth");
                                XulDataNode user = userInfo.getChildNode("user");

                                if (result != null) {
                                    String state = result.getChildNodeValue("state");
                                    String subState = result.getChildNodeValue("sub_state");
                                    String reason = result.getChildNodeValue("reason");
                                    // Any state other than "300000" returns just state, substate
                                    // and reason under a "userInfo" node, without persisting
                                    // anything.
                                    if (!"300000".equals(state)) {
                                        XulDataNode userinfo = XulDataNode.obtainDataNode("userInfo");
                                        updateXulDataNodeValue(userinfo, "state", state);
                                        updateXulDataNodeValue(userinfo, "substate", subState);
                                        updateXulDataNodeValue(userinfo, "reason", reason);
                                        ctx.deliverResult(callback, clause, userinfo);
                                        return 0;
                                    }
                                }

                                // A success reply with auth and user builds, persists and
                                // activates the user node in the same order as the account login,
                                // and also records user_from.
                                if (auth != null && user != null && result != null) {
                                    String state = result.getChildNodeValue("state");
                                    String subState = result.getChildNodeValue("sub_state");
                                    String reason = result.getChildNodeValue("reason");
                                    XulDataNode userinfo = XulDataNode.obtainDataNode("userinfo");
                                    updateXulDataNodeValue(userinfo, "state", state);
                                    updateXulDataNodeValue(userinfo, "substate", subState);
                                    updateXulDataNodeValue(userinfo, "reason", reason);
                                    String name = user.getChildNodeValue("name");
                                    updateXulDataNodeValue(userinfo, "name", name);
                                    String userId = user.getChildNodeValue("id");
                                    updateXulDataNodeValue(userinfo, "id", userId);
                                    XulDataNode imageList = XulDataNode.obtainDataNode("image_list");
                                    imageList.appendChild(XulDataNode.obtainDataNode("image", user.getChildNodeValue("headimgurl")).setAttribute("type", "main"));
                                    updateXulDataNode(userinfo, "portrait", imageList);
                                    updateXulDataNodeValue(userinfo, "rank", user.getChildNodeValue("rank"));
                                    String webToken = auth.getChildNodeValue("web_token");
                                    updateXulDataNodeValue(userinfo, "web_token", webToken);
                                    updateXulDataNodeValue(userinfo, "user_level", user.getChildNodeValue("user_level"));
                                    updateXulDataNodeValue(userinfo, "user_from", user.getChildNodeValue("user_from"));
                                    updateXulDataNodeValue(userinfo, "valid_time", auth.getChildNodeValue("expires_in"));
                                    String refreshTime = auth.getChildNodeValue("refresh_time");
                                    updateXulDataNodeValue(userinfo, "refresh_interval_time", refreshTime);
                                    XulDataNode attrNode = userinfo.getChildNode("attr");
                                    XulLog.d(TAG, "n215_a_2  refresh_time = " + refreshTime + ",  userName = " + name);
                                    if (attrNode != null) {
                                        userinfo.removeChild(attrNode);
                                    }

                                    syncMembership(user, userinfo);

                                    XulDataNode attr = userinfo.appendChild("attr");
                                    XulDataNode argList = user.getChildNode("arg_list");
                                    for (XulDataNode arg = argList == null ? null : argList.getFirstChild(); arg != null; arg = arg.getNext()) {
                                        attr.appendChild("item").setAttribute("key", arg.getName()).setValue(arg.getValue());
                                    }
                                    ProviderCacheManager.persistentXulDataNode("user_info", userinfo);
                                    if (!"300000".equals(state)) {
                                        //登录失败 删除账号
                                        removeUserInfo();
                                        ctx.deliverResult(callback, clause, ProviderCacheManager.loadPersistentXulDataNode("user_info"));
                                        return 0;
                                    }

                                    // This uses the same 300 floor as the other login paths:
                                    // refresh_time "200" gives 300000 and "600" gives 600000.
                                    tokenRefreshInterval = Math.max(XulUtils.tryParseInt(refreshTime), DEFAULT_REFRESH_TOKEN_INTERVAL) * 1000;
                                    lastRefreshTimeStamp = XulUtils.timestamp();
                                    OttApiRequestCompensator.addCommonData("nns_webtoken", webToken);
                                    OttApiRequestCompensator.addCommonData("nns_user_id", userId);
                                    notifyEvent(CommonMessage.EVENT_USER_CHANGED);
                                    notifyEvent(CommonMessage.EVENT_USER_LOGIN);
                                    doQueryUserInfo();
                                    ctx.deliverResult(callback, clause, ProviderCacheManager.loadPersistentXulDataNode("user_info"));
                                    return 0;
                                }
                            } catch (Exception e) {
                                XulLog.e(TAG, e);
                            }
                            // Reached after an exception or a success result missing auth or user.
                            // The cached user and the common data are both cleared.
                            ProviderCacheManager.removePersistentCache("user_info");
                            removeUserInfo();
                            ctx.deliverResult(callback, clause, ProviderCacheManager.loadPersistentXulDataNode("user_info"));
                        }
                        return 0;
                    }
                });
    }

    /**
     * Polls n215_a_2 with login type "ticket" until the login completes, the ticket changes,
     * polling is disabled or 1,200,000 has passed since queryStartTime. Outcomes are reported only
     * through the cache and the EVENT_USER_CHANGED and EVENT_USER_LOGIN events, not through the
     * exec callback.
     */
    private XulDataOperation ticketLogin(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo) {
        queryStartTime = XulUtils.timestamp();
        isKeepTicketLogin = true;
        return new XulDataOperation() {
            @Override
            public boolean exec(XulDataCallback callback) throws XulDataException {
                XulHttpTaskBarrier queryBarrier = new XulHttpTaskBarrier();
                // Writing the ticket into the shared field is what lets an older polling chain
                // notice that a newer ticket login has taken over.
                queryTicket = clauseInfo.getDataItemString("ticket");
                queryLoginState(queryBarrier, queryTicket);
                return true;
            }

            // The barrier passed in wraps every request, so re-issued polls report through the
            // same barrier and its onOk runnable.
            private void query(final XulHttpTaskBarrier queryBarrier, final String ticket) {
                createApiHttpTask(ctx, "n215_a_2")
                        .addQuery("nns_login_type", "ticket")
                        .addQuery("nns_ticket", ticket)
                        .get(queryBarrier.wrap(new XulHttpResponseHandler() {
                            @Override
                            public int onResult(XulHttpTask task, XulHttpRequest request, XulHttpResponse response) {
                                // response.code is forced to 200 whatever the reply contains. A
                                // non-success state therefore returns early without being marked
                                // as failed.
                                response.code = 200;
                                try {
                                    XulDataNode userInfo = XulDataNode.build(response.data);
                                    XulDataNode result = userInfo.getChildNode("result");
                                    if (result != null) {
                                        String state = result.getChildNodeValue("state");
                                        String subState = result.getChildNodeValue("sub_state");
                                        String reason = result.getChildNodeValue("reason");
                                        // loginState takes the reply's sub_state before any state
                                        // check. That stored value is what queryLoginState
                                        // inspects to decide whether to poll again.
                                        loginState = subState;
                                        XulLog.d(TAG, "state = " + state + ",   subState = " + subState + ",   ticket = " + ticket + "  reason = " + reason);
                                        if (!"300000".equals(state)) {
                                            return 0;
                                        }
                                    }
                                    XulDataNode auth = userInfo.getChildNode("auth");
                                    XulDataNode user = userInfo.getChildNode("user");
                                    // A success reply with auth and user is handled like the
                                    // account login: the node is built and persisted, then the
                                    // token schedule, common data and login events are updated.
                                    if (auth != null && user != null && result != null) {
                                        String state = result.getChildNodeValue("state");
                                        String subState = result.getChildNodeValue("sub_state");
                                        String reason = result.getChildNodeValue("reason");
                                        XulDataNode userinfo = XulDataNode.obtainDataNode("userinfo");
                                        updateXulDataNodeValue(userinfo, "state", state);
                                        updateXulDataNodeValue(userinfo, "substate", subState);
                                        updateXulDataNodeValue(userinfo, "reason", reason);
                                        String name = user.getChildNodeValue("name");
                                        updateXulDataNodeValue(userinfo, "name", name);
                                        String userId = user.getChildNodeValue("id");
                                        updateXulDataNodeValue(userinfo, "id", userId);
                                        XulDataNode imageList = XulDataNode.obtainDataNode("image_list");
                                        imageList.appendChild(XulDataNode.obtainDataNode("image", user.getChildNodeValue("headimgurl")).setAttribute("type", "main"));
                                        updateXulDataNode(userinfo, "portrait", imageList);
                                        updateXulDataNodeValue(userinfo, "rank", user.getChildNodeValue("rank"));
                                        updateXulDataNodeValue(userinfo, "user_level", user.getChildNodeValue("user_level"));
                                        updateXulDataNodeValue(userinfo, "user_from", user.getChildNodeValue("user_from"));
                                        String webToken = auth.getChildNodeValue("web_token");
                                        updateXulDataNodeValue(userinfo, "web_token", webToken);
                                        updateXulDataNodeValue(userinfo, "valid_time", auth.getChildNodeValue("expires_in"));
                                        String refreshTime = auth.getChildNodeValue("refresh_time");
                                        updateXulDataNodeValue(userinfo, "refresh_interval_time", refreshTime);

                                        XulDataNode attrNode = userinfo.getChildNode("attr");
                                        if (attrNode != null) {
                                            userinfo.removeChild(attrNode);
                                        }

                                        syncMembership(user, userinfo);

                                        XulDataNode attr = userinfo.appendChild("attr");
                                        XulDataNode argList = user.getChildNode("arg_list");
                                        for (XulDataNode arg = argList == null ? null : argList.getFirstChild(); arg != null; arg = arg.getNext()) {
                                            attr.appendChild("item").setAttribute("key", arg.getName()).setValue(arg.getValue());
                                        }
                                        // Persisting here also ends polling, because
                                        // queryLoginState stops once user_info is present.
                                        ProviderCacheManager.persistentXulDataNode("user_info", userinfo);
                                        if (!"300000".equals(state)) {
                                            //登录失败 删除账号
                                            removeUserInfo();
                                            return 0;
                                        }
                                        tokenRefreshInterval = Math.max(XulUtils.tryParseInt(refreshTime), DEFAULT_REFRESH_TOKEN_INTERVAL) * 1000;
                                        lastRefreshTimeStamp = XulUtils.timestamp();
                                        OttApiRequestCompensator.addCommonData("nns_webtoken", webToken);
                                        OttApiRequestCompensator.addCommonData("nns_user_id", userId);
                                        notifyEvent(CommonMessage.EVENT_USER_CHANGED);
                                        notifyEvent(CommonMessage.EVENT_USER_LOGIN);
                                        doQueryUserInfo();
                                    }
                                } catch (Exception e) {
                                    XulLog.e(TAG, e);
                                }
                                return 0;
                            }
                        }));
            }

            // Registers the poll decision on the barrier before the first query is wrapped by it,
            // then sends that query.
            private void queryLoginState(final XulHttpTaskBarrier queryBarrier, final String queryTicket) {
                queryBarrier.onOk(new Runnable() {
                    @Override
                    public void run() {
                        // A newer ticket-login exec replaces queryTicket, so this older chain
                        // stops and does not reschedule.
                        if (!queryTicket.equals(UserInfoProvider.this.queryTicket)) {
                            XulLog.e(TAG, "ticket 不匹配，不再查询！！！");
                            return;
                        }
                        // Polling stops after more than 1,200,000 has elapsed or once user_info is
                        // cached, which a successful reply has already written.
                        if (XulUtils.timestamp() - queryStartTime > WET_QUERY_TIME_LEN * 1000 || ProviderCacheManager.loadPersistentXulDataNode("user_info") != null) {
                            return;
                        }
                        // Only sub_state "300108" keeps polling, and only while isKeepTicketLogin
                        // is true: the next query runs 2000 later on the main looper. Any other
                        // sub_state ends polling and posts EVENT_USER_CHANGED.
                        if ("300108".equals(UserInfoProvider.this.loginState)) {
                            if (isKeepTicketLogin) {
                                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        query(queryBarrier, queryTicket);
                                    }
                                }, 2000);
                            }
                        } else {
                            notifyEvent(CommonMessage.EVENT_USER_CHANGED);
                        }
                    }
                });
                query(queryBarrier, queryTicket);
            }
        };
    }

    /**
     * Needs a non-null callback, context and clause; if any is missing, nothing is delivered at
     * all. The outcome is decided by the barrier around the n215_a_3 request, not by the handler.
     */
    private void userLogout(final XulDataCallback callback, final XulDataServiceContext ctx, final XulClauseInfo clauseInfo) {
        if (callback == null || ctx == null || clauseInfo == null) {
            return;
        }
        XulHttpTaskBarrier logoutBarrier = new XulHttpTaskBarrier();
        final Clause clause = clauseInfo.getClause();
        // When the barrier reports an error, the clause is delivered as an error and the cached
        // user is kept.
        logoutBarrier.onError(new Runnable() {
            @Override
            public void run() {
                ctx.deliverError(callback, clause);
            }
        });
        // When the barrier reports success, the persisted user and the common data are cleared,
        // then a "dummy" node with userLogout="success" is delivered.
        logoutBarrier.onOk(new Runnable() {
            @Override
            public void run() {
                ProviderCacheManager.removePersistentCache("user_info");
                removeUserInfo();
                XulDataNode dummy = XulDataNode.obtainDataNode("dummy");
                dummy.setAttribute("userLogout", "success");
                ctx.deliverResult(callback, clause, dummy);
            }
        });
        createApiHttpTask(ctx, "n215_a_3")
                .get(logoutBarrier.wrap(new XulHttpResponseHandler() {
                    // The handler does nothing and returns 0; the barrier's runnables carry the
                    // outcome.
                    @Override
                    public int onResult(XulHttpTask task, XulHttpRequest request, XulHttpResponse response) {
                        return 0;
                    }
                }));
    }

    /**
     * With no cached user this does nothing. Otherwise it restores the cached token and id as
     * common request data first, so later requests carry them, and then validates the token under
     * the startUpBarrier.
     */
    public static void authorize(XulDataServiceContext ctx, XulHttpTaskBarrier startUpBarrier, Clause clause) {
        XulDataNode userInfo = ProviderCacheManager.loadPersistentXulDataNode("user_info");
        XulLog.d(TAG, "anthorize");
        if (userInfo == null) {
            //无用户信息
        } else {
            OttApiRequestCompensator.addCommonData("nns_webtoken", userInfo.getChildNodeValue("web_token"));
            OttApiRequestCompensator.addCommonData("nns_user_id", userInfo.getChildNodeValue("id"));
            checkTokenValid(ctx, startUpBarrier, clause, userInfo);
        }
    }


    /**
     * Applies a device-authorization reply to the cache and the clause. Sub_state "300201" turns
     * device auth mode off and, if a user is cached, restores its token and re-checks it. States
     * "300300" and "300400" set distinct clause errors. A full success reply is handled like a
     * login, turns device auth mode on and posts only EVENT_USER_CHANGED. Every other case,
     * including exceptions, sets error "101300202" and clears the user.
     */
    private static void handlerDeviceAuthorize(XulHttpResponse response, Clause clause) {
        try {
            XulDataNode userInfo = XulDataNode.build(response.data);
            XulDataNode result = userInfo.getChildNode("result");
            XulDataNode auth = userInfo.getChildNode("auth");
            XulDataNode user = userInfo.getChildNode("user");
            if (result != null) {
                String subState = result.getChildNodeValue("sub_state");
                String state = result.getChildNodeValue("state");
                // This check comes before the state checks, so a reply with this sub_state returns
                // here whatever its state is.
                if ("300201".equals(subState)) {
                    DeviceInfo.setDeviceAuthMode(false);
                    XulDataNode userInfo2 = ProviderCacheManager.loadPersistentXulDataNode("user_info");
                    if (userInfo2 != null) {
                        OttApiRequestCompensator.addCommonData("nns_webtoken", userInfo2.getChildNodeValue("web_token"));
                        OttApiRequestCompensator.addCommonData("nns_user_id", userInfo2.getChildNodeValue("id"));
                        checkTokenValid();
                    }
                    return;
                }
                if ("300300".equals(state)) {
                    response.code = -1;
                    clause.setError(-1, "101100203");
                    return;
                }

                if ("300400".equals(state)) {
                    response.code = -1;
                    clause.setError(-1, "101100204");
                    return;
                }
            }

            // The user node is persisted before its state is checked, as in the login paths. A
            // non-success state then sets the clause error and removes the common data.
            if (auth != null && user != null && result != null) {
                String state = result.getChildNodeValue("state");
                XulDataNode userinfo = XulDataNode.obtainDataNode("userinfo");
                updateXulDataNodeValue(userinfo, "state", state);
                String subState = result.getChildNodeValue("sub_state");
                updateXulDataNodeValue(userinfo, "substate", subState);
                String reason = result.getChildNodeValue("reason");
                updateXulDataNodeValue(userinfo, "reason", reason);
                String name = user.getChildNodeValue("name");
                updateXulDataNodeValue(userinfo, "name", name);
                String userId = user.getChildNodeValue("id");
                updateXulDataNodeValue(userinfo, "id", userId);

                XulDataNode imageList = XulDataNode.obtainDataNode("image_list");
                imageList.appendChild(XulDataNode.obtainDataNode("image", user.getChildNodeValue("headimgurl")).setAttribute("type", "main"));
                updateXulDataNode(userinfo, "portrait", imageList);
                updateXulDataNodeValue(userinfo, "rank", user.getChildNodeValue("rank"));
                String webToken = auth.getChildNodeValue("web_token");
                updateXulDataNodeValue(userinfo, "web_token", webToken);
                updateXulDataNodeValue(userinfo, "valid_time", auth.getChildNodeValue("expires_in"));
                String refreshTime = auth.getChildNodeValue("refresh_time");
                updateXulDataNodeValue(userinfo, "refresh_interval_time", refreshTime);
                XulDataNode attrNode = userinfo.getChildNode("attr");
                XulLog.d(TAG, "n215_a_1  refresh_time = " + refreshTime + ",  userName = " + name);
                if (attrNode != null) {
                    userinfo.removeChild(attrNode);
                }
                XulDataNode attr = userinfo.appendChild("attr");
                XulDataNode argList = user.getChildNode("arg_list");
                for (XulDataNode arg = argList == null ? null : argList.getFirstChild(); arg != null; arg = arg.getNext()) {
                    attr.appendChild("item").setAttribute("key", arg.getName()).setValue(arg.getValue());
                }
                ProviderCacheManager.persistentXulDataNode("user_info", userinfo);
                if (!"300000".equals(state)) {
                    //登录失败 删除账号
                    removeUserInfo();
                    response.code = -1;
                    clause.setError(-1, "101300202");
                    return;
                }

                // Only this path turns device auth mode on, after the token schedule has been
                // reset from refresh_time.
                tokenRefreshInterval = Math.max(XulUtils.tryParseInt(refreshTime), DEFAULT_REFRESH_TOKEN_INTERVAL) * 1000;
                lastRefreshTimeStamp = XulUtils.timestamp();
                DeviceInfo.setDeviceAuthMode(true);
                OttApiRequestCompensator.addCommonData("nns_webtoken", webToken);
                OttApiRequestCompensator.addCommonData("nns_user_id", userId);
                notifyEvent(CommonMessage.EVENT_USER_CHANGED);
                doQueryUserInfo();
                return;
            }
        } catch (Exception e) {
            XulLog.e(TAG, e);
        }
        //登录失败 删除账号
        response.code = -1;
        clause.setError(-1, "101300202");
        ProviderCacheManager.removePersistentCache("user_info");
        removeUserInfo();
    }

    /**
     * Calls n215_a_4 under the startup barrier. State "300000" starts refreshToken; a missing
     * body, a parse failure or any other state clears the cached user. The response code is left
     * unchanged in every case.
     */
    private static void checkTokenValid(XulDataServiceContext ctx, XulHttpTaskBarrier startUpBarrier, final Clause clause, final XulDataNode userInfo) {
        createApiHttpTask(ctx, "n215_a_4")
                .get(startUpBarrier.wrap(new XulHttpResponseHandler() {
                    @Override
                    public int onResult(XulHttpTask task, XulHttpRequest request, XulHttpResponse response) {
                        if (response.data != null) {
                            try {
                                XulDataNode data = XulDataNode.build(response.data);
                                XulDataNode result = data.getChildNode("result");
                                if (result != null) {
                                    String state = result.getChildNodeValue("state");
                                    if ("300000".equals(state)) {
                                        //token校验成功
                                        refreshToken();
                                        return 0;
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        //token校验失败
                        ProviderCacheManager.removePersistentCache("user_info");
                        removeUserInfo();
                        return 0;
                    }
                }));
    }

    /**
     * Drops the token and id from the common request data, resets userLevel and posts
     * EVENT_USER_CHANGED. It does not delete the persisted user_info, so callers that need it gone
     * call removePersistentCache themselves.
     */
    private static void removeUserInfo() {
        userLevel = 0;
        OttApiRequestCompensator.removeCommonData("nns_webtoken");
        OttApiRequestCompensator.removeCommonData("nns_user_id");
        notifyEvent(CommonMessage.EVENT_USER_CHANGED);
    }

    /**
     * Runs on every repeating EVENT_REFRESH_TOKEN tick, every 10000. Example: with
     * lastRefreshTimeStamp 1,000,000 and an interval of 300,000, the first tick at or after
     * 1,300,000 refreshes, provided a user is cached.
     */
    @XulSubscriber(tag = CommonMessage.EVENT_REFRESH_TOKEN)
    public void refreshToken(Object obj) {
        long time = XulUtils.timestamp();
        if (lastRefreshTimeStamp >= 0 && lastRefreshTimeStamp + tokenRefreshInterval <= time) {
            XulDataNode userInfo = ProviderCacheManager.loadPersistentXulDataNode("user_info");
            if (userInfo != null) {
                refreshToken();
            }
        }
    }

    /**
     * Stops future ticket re-polls: the next poll decision sees false and does not reschedule.
     */
    @XulSubscriber(tag = CommonMessage.EVENT_TICKET_DESTROY)
    public void setTicketLoginDisabled(Object obj) {
        XulLog.d(TAG, "setTicketLoginDisabled");
        isKeepTicketLogin = false;
    }

    /**
     * Each call uses a fresh barrier. If that barrier reports an error, the cached user is cleared
     * and EVENT_USER_OFFLINE is posted with null data.
     */
    public static void refreshToken() {
        XulHttpTaskBarrier newBarrier = new XulHttpTaskBarrier();
        newBarrier.onError(new Runnable() {
            @Override
            public void run() {
                ProviderCacheManager.removePersistentCache("user_info");
                removeUserInfo();
                notifyUserOffline(null);
            }
        });
        refreshWebTokenTask(newBarrier);
    }

    /**
     * The anonymous class's field initializers read the clause and email when the operation is
     * built, not when exec runs. A reply with state "300000" gives code "0" and any other state
     * gives "1", both carrying reason as info. No body, or a parse failure such as a missing
     * result node, is delivered as an error with an empty message.
     */
    public static XulDataOperation reSetPasswordByEmail(XulDataServiceContext ctx, XulClauseInfo clauseInfo) {
        XulDataOperation xulDataOperation = new XulDataOperation() {
            public Clause clause = clauseInfo.getClause();
            String email = clauseInfo.getDataItemString("email");

            @Override
            public boolean exec(XulDataCallback callback) throws XulDataException {
                createApiHttpTask(ctx, "n217_a_8")
                        .addQuery("nns_user_email", email)
                        .get(new XulHttpResponseHandler() {
                            @Override
                            public int onResult(XulHttpTask task, XulHttpRequest request, XulHttpResponse response) {
                                if (response.data == null) {
                                    clause.setError(-1, "");
                                    ctx.deliverError(callback, clause);
                                } else {
                                    try {
                                        XulDataNode result = XulDataNode.build(response.data).getChildNode("result");
                                        if ("300000".equals(result.getChildNodeValue("state"))) {
                                            XulDataNode info = XulDataNode.obtainDataNode("result");
                                            info.appendChild("code", "0");
                                            info.appendChild("info", result.getChildNodeValue("reason"));
                                            ctx.deliverResult(callback, clause, info);
                                        } else {
                                            XulDataNode info = XulDataNode.obtainDataNode("result");
                                            info.appendChild("code", "1");
                                            info.appendChild("info", result.getChildNodeValue("reason"));
                                            ctx.deliverResult(callback, clause, info);
                                        }
                                    } catch (Exception e) {
                                        XulLog.e(TAG, e);
                                        clause.setError(-1, "");
                                        ctx.deliverError(callback, clause);
                                    }
                                }
                                return 0;
                            }
                        });
                return true;
            }
        };
        return xulDataOperation;
    }

    /**
     * Both passwords are captured when the operation is built and sent exactly as read from the
     * clause; this method applies no md5. Results follow the same code "0" / "1" pattern with
     * reason as info.
     */
    public static XulDataOperation changePassword(XulDataServiceContext ctx, XulClauseInfo clauseInfo) {
        XulDataOperation xulDataOperation = new XulDataOperation() {
            public Clause clause = clauseInfo.getClause();
            String oldPassword = clauseInfo.getDataItemString("oldPassword");
            String newPassword = clauseInfo.getDataItemString("newPassword");

            @Override
            public boolean exec(XulDataCallback callback) throws XulDataException {
                createApiHttpTask(ctx, "n217_a_7")
                        .addQuery("nns_user_password", oldPassword)
                        .addQuery("nns_user_new_password", newPassword)
                        .get(new XulHttpResponseHandler() {
                            @Override
                            public int onResult(XulHttpTask task, XulHttpRequest request, XulHttpResponse response) {
                                if (response.data == null) {
                                    clause.setError(-1, "");
                                    ctx.deliverError(callback, clause);
                                } else {
                                    try {
                                        XulDataNode result = XulDataNode.build(response.data).getChildNode("result");
                                        if ("300000".equals(result.getChildNodeValue("state"))) {
                                            XulDataNode info = XulDataNode.obtainDataNode("result");
                                            info.appendChild("code", "0");
                                            info.appendChild("info", result.getChildNodeValue("reason"));
                                            ctx.deliverResult(callback, clause, info);
                                        } else {
                                            XulDataNode info = XulDataNode.obtainDataNode("result");
                                            info.appendChild("code", "1");
                                            info.appendChild("info", result.getChildNodeValue("reason"));
                                            ctx.deliverResult(callback, clause, info);
                                        }
                                    } catch (Exception e) {
                                        XulLog.e(TAG, e);
                                        clause.setError(-1, "");
                                        ctx.deliverError(callback, clause);
                                    }
                                }
                                return 0;
                            }
                        });
                return true;
            }
        };
        return xulDataOperation;
    }

    /**
     * The subState may be null, as refreshToken's error path passes it; subscribers receive it as
     * the message data.
     */
    private static void notifyUserOffline(String subState) {
        XulMessageCenter.buildMessage().setTag(CommonMessage.EVENT_USER_OFFLINE).setData(subState).post();
    }

    /**
     * lastRefreshTimeStamp is set before the request, so the 10-second ticker sees a fresh
     * timestamp and does not start a second refresh while this one is pending. The reply updates
     * the cached node in place, and nns_user_id comes from the cached id, not from the reply.
     */
    private static void refreshWebTokenTask(final XulHttpTaskBarrier refreshTokenBarrier) {
        lastRefreshTimeStamp = XulUtils.timestamp();
        createApiHttpTask("n215_a_5")
                .get(refreshTokenBarrier.wrap(new XulHttpResponseHandler() {
                    @Override
                    public int onResult(XulHttpTask task, XulHttpRequest request, XulHttpResponse response) {
                        XulDataNode userinfo = ProviderCacheManager.loadPersistentXulDataNode("user_info");
                        // Without a cached user there is nothing to update, so the reply is
                        // treated as a failure even when it is valid.
                        if (response.data != null && userinfo != null) {
                            try {
                                XulDataNode dataNode = XulDataNode.build(response.data);
                                XulDataNode result = dataNode.getChildNode("result");
                                XulDataNode auth = dataNode.getChildNode("auth");
                                XulDataNode user = dataNode.getChildNode("user");

                                if (result != null) {
                                    String subState = result.getChildNodeValue("sub_state");
                                    // Sub_state "300103" ends the session: the cache and common
                                    // data are cleared and EVENT_USER_OFFLINE is posted carrying
                                    // that sub_state.
                                    if ("300103".equals(subState)) {
                                        //用户刷新请求已失效，需要重新登录
                                        ProviderCacheManager.removePersistentCache("user_info");
                                        removeUserInfo();
                                        notifyUserOffline(subState);
                                        return 0;
                                    }
                                }

                                if (auth != null && result != null && user != null) {
                                    String state = result.getChildNodeValue("state");
                                    result.getChildNodeValue("sub_state");

                                    // A non-success state marks code -1 and keeps the cached user
                                    // and its token unchanged.
                                    if (!"300000".equals(state)) {
                                        //用户刷新请求失败
                                        response.code = -1;
                                        return 0;
                                    }
                                    updateXulDataNodeValue(userinfo, "state", state);
                                    String webToken = auth.getChildNodeValue("web_token");

                                    String userId = userinfo.getChildNodeValue("id");
                                    String name = user.getChildNodeValue("name");
                                    updateXulDataNodeValue(userinfo, "web_token", webToken);
                                    updateXulDataNodeValue(userinfo, "name", name);
                                    updateXulDataNodeValue(userinfo, "valid_time", auth.getChildNodeValue("expires_in"));
                                    String refreshTime = auth.getChildNodeValue("refresh_time");
                                    XulLog.d(TAG, "n215_a_5  refresh_time = " + refreshTime + ",  userName = " + name);
                                    updateXulDataNodeValue(userinfo, "refresh_interval_time", refreshTime);

                                    ProviderCacheManager.persistentXulDataNode("user_info", userinfo);

                                    // The refresh interval is recomputed from the new refresh_time
                                    // with the same 300 floor, then a new lastRefreshTimeStamp
                                    // restarts the wait.
                                    tokenRefreshInterval = Math.max(XulUtils.tryParseInt(refreshTime), DEFAULT_REFRESH_TOKEN_INTERVAL) * 1000;
                                    lastRefreshTimeStamp = XulUtils.timestamp();
                                    OttApiRequestCompensator.addCommonData("nns_webtoken", webToken);
                                    OttApiRequestCompensator.addCommonData("nns_user_id", userId);
                                    notifyEvent(CommonMessage.EVENT_USER_CHANGED);
                                    doQueryUserInfo();
                                    return 0;
                                }
                            } catch (Exception e) {
                                XulLog.e(TAG, e);
                            }
                        }

                        // No body, no cached user, missing nodes or a parse error all end here
                        // with code -1.
                        response.code = -1;
                        return 0;
                    }
                }));
    }

    /**
     * Inserts or overwrites by child name: the first child named name gets the value, or a new
     * child is appended. Example: calling it twice with "rank" leaves one rank child holding the
     * second value.
     */
    private static void updateXulDataNodeValue(XulDataNode userinfo, String name, String value) {
        XulDataNode dataNode = userinfo.getChildNode(name);
        if (dataNode == null) {
            userinfo.appendChild(name, value);
        } else {
            dataNode.setValue(value);
        }
    }

    /**
     * Replaces the named child with a clone of value renamed to name. The passed image_list node
     * is stored as portrait, and the node itself is never attached, only its clone.
     */
    private static void updateXulDataNode(XulDataNode userinfo, String name, XulDataNode value) {
        XulDataNode dataNode = userinfo.getChildNode(name);
        if (dataNode == null) {
            userinfo.appendChild(value.makeClone(name));
        } else {
            userinfo.removeChild(dataNode);
            userinfo.appendChild(value.makeClone(name));
        }
    }

    /**
     * Merges n217_a_1 account details into the cached user_info node and persists it. Without a
     * cached user it returns before any request. No body, a null build or a missing user node
     * leaves the cache untouched.
     */
    public static void doQueryUserInfo() {
        XulHttpTaskBarrier getUserInfoBarrier = new XulHttpTaskBarrier();
        final XulDataNode authInfo = ProviderCacheManager.loadPersistentXulDataNode("user_info");
        if (authInfo == null) {
            return;
        }
        createApiHttpTask("n217_a_1").get(getUserInfoBarrier.wrap(new XulHttpResponseHandler() {
            @Override
            public int onResult(XulHttpTask task, XulHttpRequest request, XulHttpResponse response) {
                if (response.data == null) {
                    //访问失败
                    return 0;
                } else {
                    try {
                        XulDataNode userInfo = XulDataNode.build(response.data);
                        //返回内容不正确的时候，直接重用之前的用户信息
                        if (userInfo == null) {
                            return 0;
                        }
                        XulDataNode user = userInfo.getChildNode("user");
                        if (user == null) {
                            return 0;
                        }
                        updateXulDataNodeValue(authInfo, "money", user.getChildNodeValue("money"));
                        updateXulDataNodeValue(authInfo, "currency_type", user.getChildNodeValue("currency_type"));
                        updateXulDataNodeValue(authInfo, "telephone", user.getChildNodeValue("telephone"));
                        updateXulDataNodeValue(authInfo, "name", user.getChildNodeValue("name"));
                        XulDataNode imageList = XulDataNode.obtainDataNode("image_list");
                        imageList.appendChild(XulDataNode.obtainDataNode("image", user.getChildNodeValue("headimgurl")).setAttribute("type", "main"));
                        updateXulDataNode(authInfo, "portrait", imageList);
                        updateXulDataNodeValue(authInfo, "rank", user.getChildNodeValue("rank"));
                        // Membership is synced only when user_level parses to non-zero. Level 0
                        // keeps whatever membership child already exists.
                        userLevel = XulUtils.tryParseInt(user.getChildNodeValue("user_level"));
                        updateXulDataNodeValue(authInfo, "user_level", user.getChildNodeValue("user_level"));
                        if (userLevel != 0) {
                            syncMembership(user, authInfo);
                        }
                        XulLog.d(TAG, "doQueryUserInfo userLevel = " + userLevel);
                        // The merged node is written back before EVENT_USER_CHANGED is posted, so
                        // subscribers that read the cache see the new values.
                        ProviderCacheManager.persistentXulDataNode("user_info", authInfo);
                        notifyEvent(CommonMessage.EVENT_USER_CHANGED);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return 0;
            }
        }));
    }

    /**
     * Phone, password and verify code are captured when the operation is built and sent with
     * registration type "2". State "300000" gives code "0" and any other state gives "1", each
     * with reason as info; no body or a parse failure is delivered as an error.
     */
    private XulDataOperation doRegisterUser(XulDataServiceContext ctx, XulClauseInfo clauseInfo) {
        XulDataOperation xulDataOperation = new XulDataOperation() {
            public Clause clause = clauseInfo.getClause();
            String phone = clauseInfo.getDataItemString("phone");
            String password = clauseInfo.getDataItemString("password");
            String verifyCode = clauseInfo.getDataItemString("verifyCode");

            @Override
            public boolean exec(XulDataCallback callback) throws XulDataException {
                createApiHttpTask(ctx, "n217_a_3")
                        .addQuery("nns_user_telephone", phone)
                        .addQuery("nns_user_password", password)
                        .addQuery("nns_verify_code", verifyCode)
                        .addQuery("nns_reg_type", "2")
                        .get(new XulHttpResponseHandler() {
                            @Override
                            public int onResult(XulHttpTask task, XulHttpRequest request, XulHttpResponse response) {
                                if (response.data == null) {
                                    clause.setError(-1, "");
                                    ctx.deliverError(callback, clause);
                                } else {
                                    try {
                                        XulDataNode result = XulDataNode.build(response.data).getChildNode("result");
                                        if ("300000".equals(result.getChildNodeValue("state"))) {
                                            XulDataNode info = XulDataNode.obtainDataNode("result");
                                            info.appendChild("code", "0");
                                            info.appendChild("info", result.getChildNodeValue("reason"));
                                            ctx.deliverResult(callback, clause, info);
                                        } else {
                                            XulDataNode info = XulDataNode.obtainDataNode("result");
                                            info.appendChild("code", "1");
                                            info.appendChild("info", result.getChildNodeValue("reason"));
                                            ctx.deliverResult(callback, clause, info);
                                        }
                                    } catch (Exception e) {
                                        XulLog.e(TAG, e);
                                        clause.setError(-1, "");
                                        ctx.deliverError(callback, clause);
                                    }
                                }
                                return 0;
                            }
                        });
                return true;
            }
        };
        return xulDataOperation;
    }

    /**
     * The phone number is read at exec time. A parse failure is delivered as an error carrying the
     * AppStringHelper send-failure string rather than an empty message.
     */
    private XulDataOperation getTelPhoneVerifyCode(XulDataServiceContext ctx, XulClauseInfo clauseInfo) {
        XulDataOperation xulDataOperation = new XulDataOperation() {
            @Override
            public boolean exec(XulDataCallback callback) throws XulDataException {
                final Clause clause = clauseInfo.getClause();
                String telPhone = clauseInfo.getDataItemString("phone");
                createApiHttpTask(ctx, "n217_a_10")
                        .addQuery("nns_user_telephone", telPhone)
                        .get(new XulHttpResponseHandler() {
                            @Override
                            public int onResult(XulHttpTask task, XulHttpRequest request, XulHttpResponse response) {
                                if (response.data == null) {
                                    clause.setError(-1, "");
                                    ctx.deliverError(callback, clause);
                                } else {
                                    try {
                                        XulDataNode result = XulDataNode.build(response.data).getChildNode("result");
                                        if ("300000".equals(result.getChildNodeValue("state"))) {
                                            XulDataNode info = XulDataNode.obtainDataNode("result");
                                            info.appendChild("code", "0");
                                            info.appendChild("info", result.getChildNodeValue("reason"));
                                            ctx.deliverResult(callback, clause, info);
                                        } else {
                                            XulDataNode info = XulDataNode.obtainDataNode("result");
                                            info.appendChild("code", "1");
                                            info.appendChild("info", result.getChildNodeValue("reason"));
                                            ctx.deliverResult(callback, clause, info);
                                        }
                                    } catch (Exception e) {
                                        XulLog.e(TAG, e);
                                        clause.setError(-1, AppStringHelper.getStringById(AppStringHelper.USERINFOPROVIDER_SENDCHECKNUMFAILED));
                                        ctx.deliverError(callback, clause);
                                    }
                                }
                                return 0;
                            }
                        });
                return true;
            }
        };
        return xulDataOperation;
    }

    /**
     * Delivers the reply's result node as it is, without mapping it to a code, so the caller reads
     * state and reason itself.
     */
    private XulDataOperation isUserExist(XulDataServiceContext ctx, XulClauseInfo clauseInfo) {
        XulDataOperation xulDataOperation = new XulDataOperation() {
            @Override
            public boolean exec(XulDataCallback callback) throws XulDataException {
                final Clause clause = clauseInfo.getClause();
                String userId = clauseInfo.getDataItemString(DK_USER_ID);
                createApiHttpTask(ctx, "n217_a_11")
                        .addQuery("nns_user_id", userId)
                        .get(new XulHttpResponseHandler() {
                            @Override
                            public int onResult(XulHttpTask task, XulHttpRequest request, XulHttpResponse response) {
                                if (response.data == null) {
                                    clause.setError(-1, "");
                                    ctx.deliverError(callback, clause);
                                } else {
                                    try {
                                        XulDataNode result = XulDataNode.build(response.data).getChildNode("result");
                                        ctx.deliverResult(callback, clause, result);
                                    } catch (Exception e) {
                                        XulLog.e(TAG, e);
                                        clause.setError(-1, AppStringHelper.getStringById(AppStringHelper.USERINFOPROVIDER_RESETPASSWORDFAILED));
                                        ctx.deliverError(callback, clause);
                                    }
                                }
                                return 0;
                            }
                        });
                return true;
            }
        };
        return xulDataOperation;
    }

    /**
     * The cell phone, code and new password are read at exec time and sent with reset type "2".
     * The password is sent as read from the clause. Success and failure map to code "0" and "1"
     * with reason as info.
     */
    private XulDataOperation resetUserPswByPhone(XulDataServiceContext ctx, XulClauseInfo clauseInfo) {
        XulDataOperation xulDataOperation = new XulDataOperation() {
            @Override
            public boolean exec(XulDataCallback callback) throws XulDataException {
                final Clause clause = clauseInfo.getClause();
                String userId = clauseInfo.getDataItemString(DK_CELL_PHONE);
                String code = clauseInfo.getDataItemString(DK_VERIFY_CODE);
                String psw = clauseInfo.getDataItemString(DK_USER_PASS);
                createApiHttpTask(ctx, "n217_a_9")
                        .addQuery("nns_code", code)
                        .addQuery("nns_user_password", psw)
                        .addQuery("nns_user_telephone", userId)
                        .addQuery("nns_reset_type", "2")
                        .get(new XulHttpResponseHandler() {
                            @Override
                            public int onResult(XulHttpTask task, XulHttpRequest request, XulHttpResponse response) {
                                if (response.data == null) {
                                    clause.setError(-1, "");
                                    ctx.deliverError(callback, clause);
                                } else {
                                    try {
                                        XulDataNode result = XulDataNode.build(response.data).getChildNode("result");
                                        String state = result.getChildNodeValue("state");

                                        if ("300000".equals(state)) {
                                            XulDataNode info = XulDataNode.obtainDataNode("result");
                                            info.appendChild("code", "0");
                                            info.appendChild("info", result.getChildNodeValue("reason"));
                                            ctx.deliverResult(callback, clause, info);
                                        } else {
                                            XulDataNode info = XulDataNode.obtainDataNode("result");
                                            info.appendChild("code", "1");
                                            info.appendChild("info", result.getChildNodeValue("reason"));
                                            ctx.deliverResult(callback, clause, info);
                                        }
                                    } catch (Exception e) {
                                        XulLog.e(TAG, e);
                                        clause.setError(-1, AppStringHelper.getStringById(AppStringHelper.USERINFOPROVIDER_RESETPASSWORDFAILED));
                                        ctx.deliverError(callback, clause);
                                    }
                                }
                                return 0;
                            }
                        });
                return true;
            }
        };
        return xulDataOperation;
    }

    /**
     * Never returns null: without a cached user it returns a UserInfo built from three empty
     * strings. Otherwise the id, name and web_token come from the cache, in that constructor
     * order.
     */
    public static final DataModelUtils.UserInfo getUserInfo() {
        XulDataNode user_info = ProviderCacheManager.loadPersistentXulDataNode("user_info");
        DataModelUtils.UserInfo info = null;
        if (user_info == null) {
            info = new DataModelUtils.UserInfo("", "", "");
        } else {
            String name = user_info.getChildNodeValue("name");
            String id = user_info.getChildNodeValue("id");
            String token = user_info.getChildNodeValue("web_token");
            info = new DataModelUtils.UserInfo(id, name, token);
        }
        return info;
    }


    /**
     * An expired-token event re-checks the token rather than clearing the user at once.
     */
    @XulSubscriber(tag = CommonMessage.EVENT_TOKEN_EXPIRED)
    private void notifyAuthTokenExpired(Object obj) {
        checkTokenValid();
    }

    /**
     * Unlike the startup variant, this builds its task with XulHttpStack.newTask instead of
     * createApiHttpTask and uses no barrier. A non-success state clears the user and posts
     * EVENT_USER_OFFLINE with the sub_state; success starts a refresh. A missing body, a missing
     * result node or any exception leaves everything as it was.
     */
    private static void checkTokenValid() {
        XulHttpTask task = XulHttpStack.newTask("n215_a_4");
        task.get(new XulHttpResponseHandler() {
            @Override
            public int onResult(XulHttpTask task, XulHttpRequest request, XulHttpResponse response) {
                InputStream data = response.data;
                try {
                    if (data != null) {
                        XulDataNode result = XulDataNode.build(response.data).getChildNode("result");
                        if (result != null) {
                            String subState = result.getChildNodeValue("sub_state");
                            String state = result.getChildNodeValue("state");
                            if (!"300000".equals(state)) {
                                //token失效了
                                ProviderCacheManager.removePersistentCache("user_info");
                                removeUserInfo();
                                notifyUserOffline(subState);
                            } else {
                                //token检查有效，进行刷新
                                refreshToken();
                            }
                        }
                    }
                } catch (Exception e) {
                }
                return 0;
            }
        });
    }

    /**
     * Re-reads account details into the cached user node whenever EVENT_PURCHASE_SUCCESS arrives.
     */
    @XulSubscriber(tag = CommonMessage.EVENT_PURCHASE_SUCCESS)
    private void onPurchaseSuccess(Object obj) {
        doQueryUserInfo();
    }

    /**
     * Returns 0 when no user is cached. Otherwise it parses user_level, falling back to 0 when the
     * value is missing or not an integer, and stores the result in the static userLevel as well as
     * returning it.
     */
    public static int getUserLevel() {
        int level = 0;
        XulDataNode user_info = ProviderCacheManager.loadPersistentXulDataNode("user_info");
        if (user_info != null) {
            String userLevel1 = user_info.getChildNodeValue("user_level");
            try {
                userLevel = Integer.valueOf(userLevel1);
            } catch (Exception e) {
                userLevel = 0;
            }
            level = userLevel;
        }
        return level;
    }
}
