/*
 * Maps integer text ids to language keys of the form "#lang/group/name" and turns an id into
 * display text on request. init fills one static HashMap by calling addStringRes once per pairing.
 * getStringById later reads that map, passes the key it finds with an empty second argument to
 * App.xulQueryLang, and returns the result. The map starts empty, so init has to run before the
 * first lookup; until then every id fails with IllegalArgumentException. Every id is
 * STRING_RESOURCE_ID_BASE plus a fixed offset, and the declared constants fill 1001 to 1401
 * without gaps, plus 1500 to 1509, 1520 to 1529 and 1940 to 1941.
 */
package com.dalnorix.senwei.app.utils;

import com.dalnorix.senwei.app.App;

import java.util.HashMap;

/**
 * Holds only static members, so the whole process shares one id-to-key table. No constructor is
 * declared, and an instance made through the default one would have no state of its own. Callers
 * pass the public int constants below to getStringById, so the constant values and the
 * registrations in init must stay in step.
 */
public class AppStringHelper {

    /**
     * Every id is this base plus an offset, so offset 12 gives 1012. The base is a private static
     * final int set from a literal, which makes it and each "base + n" id a compile-time constant.
     * The compiler folds the sums and copies them into every class that reads them. If an offset
     * or the base changes, callers must be rebuilt; otherwise they keep passing the old number
     * while init registers the new one, and the lookup throws or finds another entry.
     */
    private final static int STRING_RESOURCE_ID_BASE = 1000;

    /**
     * Holds id-to-key pairs, with the id boxed to Integer. Only addStringRes writes to it and only
     * getStringById reads it. It is a plain HashMap with no locking, and the class adds no
     * publication step, so init should finish before any thread reads through getStringById. A
     * second put for an id already present replaces that id's key.
     */
    private static HashMap<Integer, String> langStringMap = new HashMap<Integer, String>();

    /**
     * Registers every id-to-key pairing the class knows about. Nothing clears the map first, so a
     * second call puts the same literal keys again and leaves the size and contents unchanged. The
     * calls can name constants declared further down because those are compile-time constants.
     * Registration order does not affect lookups, except where one id is put twice, in which case
     * the later put wins.
     */
    public static void init() {
        // 主页面
        addStringRes(ID_MIAN_WEEKDAY_SUN, "#lang/main/sunday");// 周日
        // The seven weekday ids in this run are consecutive, from 1001 for Sunday on the line
        // above to 1007 for Saturday. With a 0-based day index that counts Sunday as 0,
        // ID_MIAN_WEEKDAY_SUN + 3 gives 1004, the Wednesday id. The HashMap is keyed by id, so the
        // order of these lines does not matter.
        addStringRes(ID_MIAN_WEEKDAY_MON, "#lang/main/monday");// 周一
        addStringRes(ID_MIAN_WEEKDAY_TUE, "#lang/main/tuesday");// 周二
        addStringRes(ID_MIAN_WEEKDAY_WED, "#lang/main/wednesday");// 周三
        addStringRes(ID_MIAN_WEEKDAY_THU, "#lang/main/thursday");// 周四
        addStringRes(ID_MIAN_WEEKDAY_FRI, "#lang/main/friday");// 周五
        addStringRes(ID_MIAN_WEEKDAY_SAT, "#lang/main/saturday");// 周六
        // ID_MIAN_INTELLIGENTVERSION (1008) and ID_MIAN_SIMPLIFIEDVERSION (1009) use keys under
        // the main group. The ids 1164 and 1165, registered further down, use keys with the same
        // last names under userinteractive. The two pairs are therefore looked up separately and
        // can yield different text.
        addStringRes(ID_MIAN_INTELLIGENTVERSION, "#lang/main/intelligentVersion");// 智能版
        addStringRes(ID_MIAN_SIMPLIFIEDVERSION, "#lang/main/simplifiedVersion");// 简洁版
        addStringRes(ID_MIAN_SURETOPLAY, "#lang/main/suretoPlay");// 确认播放
        // These five ids are 1397 to 1401 and are declared near the end of the class, yet they are
        // registered here among 1008 to 1012. Each put is addressed by id alone, so grouping a
        // registration with its screen instead of in numeric order is harmless.
        addStringRes(ID_MIAN_INTERNALTESTVERSION, "#lang/main/internalTestVersion");// 内测版
        addStringRes(ID_MIAN_TESTVERSION, "#lang/main/testVersion");// 测试版
        addStringRes(ID_MIAN_FORMALPLATFORM, "#lang/main/formalPlatform");// 正式环境
        addStringRes(ID_MIAN_TESTPLATFORM, "#lang/main/testPlatform");// 测试环境
        addStringRes(ID_MIAN_DEVELOPMENTPLATFORM, "#lang/main/developmentPlatform");// 开发环境
        addStringRes(ID_MIAN_RINTRITECLOUDAUDIO, "#lang/main/rintRiteCloudAudio");// 云音频
        addStringRes(ID_MIAN_SETTING, "#lang/main/setting");// 设置
        // 搜索界面
        addStringRes(ID_SEARCH_SEARCHRANKINGS, "#lang/search/searchRankings");// 排行
        // Search ids occupy 1013 to 1018. The next offset, 19, is not free because 1019 already
        // belongs to ID_MEDIA_DETAIL_TITLE. A new search text must take a number that no constant
        // in this class uses yet.
        addStringRes(ID_SEARCH_NINELATTICE, "#lang/search/nineLattice");// 九宫格
        addStringRes(ID_SEARCH_FULLKEYBOARD, "#lang/search/fullKeyboard");// 全键盘
        addStringRes(ID_SEARCH_ITEMSEARCHPROMPT, "#lang/search/itemSearchPrompt");// 请输入您要搜索的内容
        // ID_SEARCH_ITEMERRORPROMPT (1017) has its own key, itemErrorPrompt, separate from the
        // itemSearchPrompt key of 1016 on the line above. Each id resolves only through its own
        // key, whatever the two texts hold.
        addStringRes(ID_SEARCH_ITEMERRORPROMPT, "#lang/search/itemErrorPrompt");// 请输入您要搜索的内容
        addStringRes(ID_SEARCH_SEARCHRESULT, "#lang/search/searchResult");// 搜索结果
        // 详情页面
        addStringRes(ID_MEDIA_DETAIL_TITLE, "#lang/detail/title");// 标题
        // Detail-page ids run from 1019 to 1040. The two error texts at the end of this block are
        // 1940 and 1941, far outside that run, so the numbers here do not follow the order of the
        // screen.
        addStringRes(ID_MEDIA_DETAIL_ITEMCOUNTRY, "#lang/detail/itemCountry");// 国家
        addStringRes(ID_MEDIA_DETAIL_ITEMKIND, "#lang/detail/itemKind");// 类型
        // ID_MEDIA_DETAIL_ITEMPLAYCOUNT is 1022. The keys for 1020 to 1024 all start with "item"
        // under the detail group, and that prefix is part of the key passed on.
        addStringRes(ID_MEDIA_DETAIL_ITEMPLAYCOUNT, "#lang/detail/itemPlayCount");// 播放量
        // getStringById takes no arguments to insert into text. Where the text for 1023 or 1024
        // needs a count or a length, it comes back exactly as App.xulQueryLang returns it, and the
        // caller must join in any number.
        addStringRes(ID_MEDIA_DETAIL_ITEMLENGTHANDEPISODECOUNT, "#lang/detail/itemLengthAndEpisodeCount");// 第223集全
        addStringRes(ID_MEDIA_DETAIL_ITEMLENGTHANDEPISODEMINUTE,"#lang/detail/itemLengthAndEpisodeMinute");// 120分钟  12集
        addStringRes(ID_MEDIA_DETAIL_DIRECTOR, "#lang/detail/director");// 导演
        addStringRes(ID_MEDIA_DETAIL_ACTOR, "#lang/detail/actor");// 演员
        addStringRes(ID_MEDIA_DETAIL_BRIEFINTRODUCTION, "#lang/detail/briefIntroduction");// 简介
        addStringRes(ID_MEDIA_DETAIL_PLAY, "#lang/detail/play"); // 播放
        addStringRes(ID_MEDIA_DETAIL_BUY, "#lang/detail/buy"); // 购买
        // The key here ends in choiceEpisod, which is not the constant's wording. The string goes
        // to App.xulQueryLang unchanged, so it must be kept exactly as written. Renaming the
        // constant does not touch the key, while editing the key text alone changes which entry is
        // looked up.
        addStringRes(ID_MEDIA_DETAIL_CHOICEEPISODE, "#lang/detail/choiceEpisod");// 选集
        addStringRes(ID_MEDIA_DETAIL_ASSOCIATIONRECOMMECDATION, "#lang/detail/associationRecommendation");// 关联推荐
        addStringRes(ID_MEDIA_DETAIL_COLLECTION, "#lang/detail/collection");// 收藏
        addStringRes(ID_MEDIA_DETAIL_PREVIOUSPAGE, "#lang/detail/previousPage");// 上页
        // ID_MEDIA_DETAIL_EPISODE_NUM (1034) and ID_MEDIA_DETAIL_EPISODE_UNIT (1035) map to
        // episodeCount and episodecountitem. These keys differ only in case and suffix, and the id
        // alone picks the key, so check which id a new caller passes.
        addStringRes(ID_MEDIA_DETAIL_EPISODE_NUM, "#lang/detail/episodeCount");// 集数
        addStringRes(ID_MEDIA_DETAIL_EPISODE_UNIT, "#lang/detail/episodecountitem");// 集
        // If the text for 1036 contains a page-number placeholder, it comes back unfilled because
        // getStringById does no formatting. To show page 3, the caller has to format the returned
        // text with 3 itself, for example through String.format.
        addStringRes(ID_MEDIA_DETAIL_ITEMEPISODEPAGECOUNT, "#lang/detail/itemepisodePageCount");// 第%d页
        addStringRes(ID_MEDIA_DETAIL_NEXTPAGE, "#lang/detail/nextPage");// 下页
        addStringRes(ID_MEDIA_DETAIL_COLLECT_SUCCESS, "#lang/detail/collectionSuccess");// 已收藏
        addStringRes(ID_MEDIA_DETAIL_CANCEL_COLLECT, "#lang/detail/cancelCollection");// 取消收藏
        addStringRes(ID_MEDIA_DETAIL_ALREADY_COLLECT, "#lang/detail/alreadyCollect");// 该影片已收藏！
        // The two collection error ids registered here are 1940 and 1941. Offsets 940 and 941 must
        // stay reserved for them. If a new constant reused either number, both constants would
        // share one map entry, and whichever registration runs later would decide the key.
        addStringRes(ID_MEDIA_DETAIL_CANCEL_COLLECT_ERROR, "#lang/detail/cancelCollectError");// 取消收藏失败！
        addStringRes(ID_MEDIA_DETAIL_COLLECT_ERROR, "#lang/detail/CollectionError");// 收藏失败！
        // 影片列表
        addStringRes(ID_VIDEOLIST_SEARCH, "#lang/videolist/search");// 搜索
        // Video list ids are 1041 to 1046 and start directly after the last in-range detail id,
        // 1040. The detail block therefore cannot grow in place without renumbering.
        addStringRes(ID_VIDEOLIST_CURRENTMEDIAITEM, "#lang/videolist/currentMediaItem");// 正在播
        addStringRes(ID_VIDEOLIST_MEDIASELECTIONPROMPTITEM, "#lang/videolist/mediaSelectionPromptItem");// 在1/12秒点击
        addStringRes(ID_VIDEOLIST_EMPTYITEM, "#lang/videolist/emptyItem");// 暂无热点
        addStringRes(ID_VIDEOLIST_FILTER, "#lang/videolist/filter");// 筛选
        addStringRes(ID_VIDEOLIST_ORDEREDITEM, "#lang/videolist/orderedItem");// 订阅
        // 播放历史
        addStringRes(ID_HISTORY_TITLE, "#lang/history/tile");// 播放历史
        // History ids are 1047 to 1057. The title key registered on the line above ends in "tile",
        // not "title". Lookup uses the key string exactly, so that text is found under that name
        // whatever the constant says.
        addStringRes(ID_HISTORY_PLAYRECORD, "#lang/history/playRecord");// 播放记录
        addStringRes(ID_HISTORY_EMPTYPLAYRECORD, "#lang/history/emptyPlayRecord");// 当前没有播放记录
        addStringRes(ID_HISTORY_EMPTYHINTCONTENT, "#lang/history/emptyHintContent");// 如果想看视频，去搜搜搜...
        // ID_HISTORY_COLLECTION (1051) is a different id from ID_MEDIA_DETAIL_COLLECTION (1032)
        // and uses a history-group key. The two screens therefore resolve their collection labels
        // independently.
        addStringRes(ID_HISTORY_COLLECTION, "#lang/history/collection");// 收藏
        addStringRes(ID_HISTORY_COLLECTIONEMPTYTIP, "#lang/history/collectionEmptyTip");// 前没有收藏内容
        addStringRes(ID_HISTORY_GOTOCLLCTION, "#lang/history/goToCllection");// 去收藏
        addStringRes(ID_HISTORY_DELETERECORD, "#lang/history/deleteRecord");// 删除记录
        addStringRes(ID_HISTORY_DELETEALL, "#lang/history/deleteAll");// 删除全部
        addStringRes(ID_HISTORY_CLEARALLTIP, "#lang/history/clearAllTip");// 清空历史记录
        addStringRes(ID_HISTORY_SURETOCLEAR, "#lang/history/sureToClear");// 确认要清空历史记录吗？
        // 用户中心
        addStringRes(ID_USERCENTER_TITLE, "#lang/usercenter/title");// 用户中心
        // User center ids run from 1058, on the line above, to 1101 and are registered in numeric
        // order down to ID_USERCENTER_PHONENUMBER. The ten lines after that come from a second run
        // at 1520 to 1529.
        addStringRes(ID_USERCENTER_PRODUCTTOK, "#lang/usercenter/productok");// 产品已开通
        // ID_USERCENTER_BILL is 1060. The bill columns registered lower down, 1087 to 1090, are
        // separate ids with keys of their own.
        addStringRes(ID_USERCENTER_BILL, "#lang/usercenter/bill");// 账单查询
        addStringRes(ID_USERCENTER_PURCHASE, "#lang/usercenter/purchase");// 我要订购
        addStringRes(ID_USERCENTER_CHANGEPHONENUM, "#lang/usercenter/changePhoneNumber");// 更换机顶盒绑定手机
        addStringRes(ID_USERCENTER_EXITLOGIN, "#lang/usercenter/exitLogin");// 切换账号退出登录
        addStringRes(ID_USERCENTER_PRODUCTORDER, "#lang/usercenter/productOrder");// 请选择订购产品
        addStringRes(ID_USERCENTER_EMPTYTIP, "#lang/usercenter/emptyTip");// 如果您已在其他机顶盒开通会员，请到该机顶盒内查询绑定手机号。
        addStringRes(ID_USERCENTER_SELECTPAYMENTMETHOD, "#lang/usercenter/selectPaymentMethod");// 选择支付方式
        addStringRes(ID_USERCENTER_ORDERLISENCE, "#lang/usercenter/orderLisence");// 用户订购使用许可协议
        addStringRes(ID_USERCENTER_PRODUCTPRICE, "#lang/usercenter/productPrice");// 产品价格
        addStringRes(ID_USERCENTER_VIPPROMPTTIP, "#lang/usercenter/vipPromptTip");// 开通/续费样式成功后30分钟内打开APP生效
        // ID_USERCENTER_QRCODEPAYMENT (1070) and ID_LOGIN_QRCODECOMPLETELOGIN (1133) use different
        // keys in different groups, so the payment and login scan prompts are looked up
        // separately.
        addStringRes(ID_USERCENTER_QRCODEPAYMENT, "#lang/usercenter/qrCodePayment");// 请使用手机微信扫一扫
        addStringRes(ID_USERCENTER_PAYING, "#lang/usercenter/paying");// 订单状态更新中，请稍后…
        addStringRes(ID_USERCENTER_PAYMENTSUCCESS, "#lang/usercenter/paymentSuccess");// 支付成功，30分钟后生效
        addStringRes(ID_USERCENTER_PRODUCTDETAIL, "#lang/usercenter/productDetail");// 产品详情：
        addStringRes(ID_USERCENTER_SERVICE, "#lang/usercenter/service");// 客服电话：
        addStringRes(ID_USERCENTER_UNDERLINE, "#lang/usercenter/underline");// 下划线
        addStringRes(ID_USERCENTER_PAYMENTFAILED, "#lang/usercenter/paymentFailed");// 支付失败，取消支付
        addStringRes(ID_USERCENTER_CHECKNETWORKANDSUFFICIENT, "#lang/usercenter/checkNetworkAndSufficient");// 检查您的网络和账号余额
        addStringRes(ID_USERCENTER_ALREADYREADORDERLISENCE, "#lang/usercenter/alreadyReadOrderLisence");// 我已阅读并且同意上述《用户业务使用许可协议》中规定的条款和条件
        // ID_USERCENTER_SURE (1079) uses the usercenter/sure key, and init assigns the same key to
        // ID_ACTION_CONFIRM (1234) near the global group. Because both ids pass the same key, a
        // change to that key's entry shows under both. To split them, give one of the ids its own
        // key.
        addStringRes(ID_USERCENTER_SURE, "#lang/usercenter/sure");// 确认
        addStringRes(ID_USERCENTER_CANCEL, "#lang/usercenter/cancel");// 取消
        addStringRes(ID_USERCENTER_FEEDBACK, "#lang/usercenter/feedback");// 一毛钱疑难杂症点我反馈
        addStringRes(ID_USERCENTER_PRESSOKTOSURE, "#lang/usercenter/pressOkToSure");// 按OK确认
        addStringRes(ID_USERCENTER_COMMITE, "#lang/usercenter/commite");// 提交反馈
        addStringRes(ID_USERCENTER_BACK, "#lang/usercenter/back");// 返回资费说明
        addStringRes(ID_USERCENTER_COMMONPROBLEM, "#lang/usercenter/commonProblem");// 常见问题汇总
        // ID_USERCENTER_EMPTYPAYMENT (1086) and ID_USERCENTER_EMPTYORDERPRODUCT (1091) are two
        // empty-list texts with separate keys, so each list can show its own message.
        addStringRes(ID_USERCENTER_EMPTYPAYMENT, "#lang/usercenter/emptyPayment");// 当前没有可订购的产品
        addStringRes(ID_USERCENTER_PAYDATE, "#lang/usercenter/payDate");// 账单日期
        addStringRes(ID_USERCENTER_BUSINESSNAME, "#lang/usercenter/businessName");// 商家名称
        addStringRes(ID_USERCENTER_AMOUNT, "#lang/usercenter/amount");// 金额
        addStringRes(ID_USERCENTER_PAYMETHOD, "#lang/usercenter/payMethod");// 支付方式
        addStringRes(ID_USERCENTER_EMPTYORDERPRODUCT, "#lang/usercenter/emptyOrderProduct");// 当前没有已订购的产品
        addStringRes(ID_USERCENTER_PRODUCTNAME, "#lang/usercenter/productName");// 产品名称
        addStringRes(ID_USERCENTER_ORDERTIME, "#lang/usercenter/orderTime");// 订购时间
        // The order table columns 1093 to 1096 sit directly before the renew and unsubscribe
        // actions at 1097 and 1098. There is no free number between them, so a new column needs an
        // id from outside this run.
        addStringRes(ID_USERCENTER_DUETIME, "#lang/usercenter/dueTime");// 到期时间
        addStringRes(ID_USERCENTER_STATE, "#lang/usercenter/state");// 状态
        addStringRes(ID_USERCENTER_HANDLE, "#lang/usercenter/handle");// 操作
        addStringRes(ID_USERCENTER_RENEWSUBSCRIPTION, "#lang/usercenter/renewSubscription");// 续订
        addStringRes(ID_USERCENTER_UNSUBSCRIPTION, "#lang/usercenter/unsubscription");// 退订
        addStringRes(ID_USERCENTER_UNSUBSCRIPTIONSUCCESS, "#lang/usercenter/unsubscriptionSuccess");// 退订成功
        addStringRes(ID_USERCENTER_UNSUBSCRIPTIONFAILED, "#lang/usercenter/unsubscriptionFailed");// 退订失败
        addStringRes(ID_USERCENTER_PHONENUMBER, "#lang/usercenter/phoneNumber");// 机顶盒已绑定手机
        // These ten registrations carry ids 1520 to 1529, which are declared just after the user
        // center block. They are put in a different order from their numbers: ID_USERCENTER_DOLLAR
        // is 1525 but goes in second. Every put is addressed by id alone, so this is fine.
        addStringRes(ID_USERCENTER_YUAN, "#lang/usercenter/yuan");
        addStringRes(ID_USERCENTER_DOLLAR, "#lang/usercenter/dollar");
        addStringRes(ID_USERCENTER_MONTH, "#lang/usercenter/month");
        addStringRes(ID_USERCENTER_YEAR, "#lang/usercenter/year");
        addStringRes(ID_USERCENTER_DAY, "#lang/usercenter/day");
        addStringRes(ID_USERCENTER_ONEMONTH, "#lang/usercenter/onemonth");
        addStringRes(ID_USERCENTER_CHOOSEPRODUCT, "#lang/usercenter/chooseproduct");
        // ID_USERCENTER_WEIXINPAY (1527) looks up the key ending wechat_pay, and
        // ID_USERCENTER_FOEVER (1529) the key ending forever. Only these lines link each constant
        // to its key name, so a search for one name will not turn up the other.
        addStringRes(ID_USERCENTER_WEIXINPAY, "#lang/usercenter/wechat_pay");
        addStringRes(ID_USERCENTER_ALIPAY, "#lang/usercenter/alipay");
        addStringRes(ID_USERCENTER_FOEVER, "#lang/usercenter/forever");

        // 登录
        addStringRes(ID_LOGIN_COMFIRM, "#lang/login/comfirm");// 确认
        // Login ids start at 1102, right after 1101, and run to 1111 on the passwordNotEnough
        // line. The registration after that jumps to 1120 because 1112 to 1119 belong to the group
        // registered further down.
        addStringRes(ID_LOGIN_NOTIFYPASSWORDERROR, "#lang/login/notifyPasswordError");// 输入密码错误！
        addStringRes(ID_LOGIN_REGISTFAILED, "#lang/login/registFailed");// 注册失败
        addStringRes(ID_LOGIN_REGISTSUCCESS, "#lang/login/registSuccese");// 注册成功
        addStringRes(ID_LOGIN_LOGINFAILEDREASON, "#lang/login/loginFailedReason");// 登录失败，请输入正确的用户名与密码
        addStringRes(ID_LOGIN_REGISTFAILEDREASON, "#lang/login/registFailedReason");// 注册失败，该号码已经由注册
        addStringRes(ID_LOGIN_RESETPASSWORDFAILED, "#lang/login/resetPasswordFailed");// 重置密码失败
        addStringRes(ID_LOGIN_RESETPASSWORDFAILEDREASON, "#lang/login/resetPasswordFailedReason");// 重置密码失败，请稍后重试
        addStringRes(ID_LOGIN_RESETPASSWORDSUCCESS, "#lang/login/resetPasswordSuccess");// 重置密码成功
        // 1111 ends the first login run, and ID_LOGIN_LOGINMETHOD on the next line is 1120. Do not
        // take 1112 for a new id, because ID_LOGIN_INPUT_PHONE_NUM_ERROR already holds it.
        addStringRes(ID_LOGIN_PASSWORD_NOTENOUGH, "#lang/login/passwordNotEnough"); // 登录密码位数不足，请重新输入
        addStringRes(ID_LOGIN_LOGINMETHOD, "#lang/login/loginMethod");// 密码登录方式
        addStringRes(ID_LOGIN_REGIST, "#lang/login/regist");// 快速注册
        addStringRes(ID_LOGIN_LOGIN, "#lang/login/login");// 登录
        addStringRes(ID_LOGIN_LOGINBYPHONE, "#lang/login/loginByPhone");// 手机短信登录管理
        // 1124 and 1125 are the phone and password prompts. ID_GLOBAL_SOFTWARE_ENTERPHONE (1230)
        // uses its own key under the global group, so the two phone prompts are looked up apart.
        addStringRes(ID_LOGIN_ENTERPHONENUMBER, "#lang/login/enterPhoneNumber");// 请输入手机号码
        addStringRes(ID_LOGIN_ENTERPASSWORD, "#lang/login/enterPassword");// 请输入密码
        addStringRes(ID_LOGIN_MISSINGPASSWORD, "#lang/login/missingPassword");// 忘记密码？
        addStringRes(ID_LOGIN_PHONEREGIST, "#lang/login/phoneRegist");// 手机快速注册
        addStringRes(ID_LOGIN_SENDCHECKNUMBER, "#lang/login/sendCheckNumber");// 发送验证码
        addStringRes(ID_LOGIN_ENTERCHECKNUMBER, "#lang/login/enterCheckNumber");// 请输入手机验证码
        addStringRes(ID_LOGIN_SETPASSWORD, "#lang/login/setPassword");// 请设置密码
        addStringRes(ID_LOGIN_REGISTBUTTON, "#lang/login/registButton");// 注册
        // ID_LOGIN_WECHATLOGIN is 1132, and its key's last name, weChatLogin, has a capital C. The
        // key is passed on with that case kept.
        addStringRes(ID_LOGIN_WECHATLOGIN, "#lang/login/weChatLogin");// 微信登录
        addStringRes(ID_LOGIN_QRCODECOMPLETELOGIN, "#lang/login/qrCodeCompleteLogin");// 请使用手机微信扫一扫完成登录
        addStringRes(ID_LOGIN_SPANNEDLABEL, "#lang/login/spannedLabel");// 点击登录即视为同意
        addStringRes(ID_LOGIN_RETRIEVEPASSWORD, "#lang/login/retrievePassword");// 找回密码
        addStringRes(ID_LOGIN_RESETPASSWORD, "#lang/login/resetPassword");// 重置密码
        addStringRes(ID_LOGIN_CHECKNEWPASSWORD, "#lang/login/checkNewPassword");// 请设置新登录密码
        // ID_LOGIN_GETCHECKNUMBER is 1138, the highest login id. ID_SETTING_TITLE takes 1139 right
        // after it.
        addStringRes(ID_LOGIN_GETCHECKNUMBER, "#lang/login/getCheckNumber");// 获取短信验证码
        // TODO 待整理
        addStringRes(ID_LOGIN_INPUT_PHONE_NUM_ERROR, "#lang/login/passwordWrong");// 密码错误！
        // This run holds ids 1112 to 1119 and is registered after the 1120 to 1138 run above. The
        // line before this one ties ID_LOGIN_INPUT_PHONE_NUM_ERROR to the passwordWrong key under
        // login, so that id yields whatever that key holds.
        addStringRes(ID_LOGIN_INPUT_VERIFY_CODE_ERROR, "#lang/login/checkNumberError");// 输入的验证码错误！
        addStringRes(ID_LOGIN_LOGIN_SUCCESS_NOTICE, "#lang/login/loginSuccess");// 登录成功
        addStringRes(ID_LOGIN_REQUEST_VERIFY_CODE_SUCCESS, "#lang/login/getCheckNumberSuccess");// 发送成功
        addStringRes(ID_LOGIN_REQUEST_VERIFY_CODE_FAILED, "#lang/login/getCheckNumberFailed");// 获取短信验证码失败
        addStringRes(ID_LOGIN_ACTION_RESEND_VERIFY_CODE, "#lang/login/resend");// 重新发送
        addStringRes(ID_LOGIN_NOTIFY_LEFT_TIME, "#lang/login/resendTime");// 剩余的时间
        addStringRes(ID_LOGIN_LOGIN_FAILED_NOTICE, "#lang/login/loginFailed");// 登录失败
        // From here to the end of the group, each line repeats one of the eight registrations just
        // above with the same id and key. HashMap.put replaces each stored key with an equal
        // string, so the map still has eight entries for these ids and lookups do not change. This
        // second run executes last, so it overwrites any edit made to a key in the first run only.
        // Both copies must change together.
        addStringRes(ID_LOGIN_INPUT_PHONE_NUM_ERROR, "#lang/login/passwordWrong");// 密码错误！
        addStringRes(ID_LOGIN_INPUT_VERIFY_CODE_ERROR, "#lang/login/checkNumberError");// 输入的验证码错误！
        addStringRes(ID_LOGIN_LOGIN_SUCCESS_NOTICE, "#lang/login/loginSuccess");// 登录成功
        addStringRes(ID_LOGIN_REQUEST_VERIFY_CODE_SUCCESS, "#lang/login/getCheckNumberSuccess");// 发送成功
        addStringRes(ID_LOGIN_REQUEST_VERIFY_CODE_FAILED, "#lang/login/getCheckNumberFailed");// 获取短信验证码失败
        addStringRes(ID_LOGIN_ACTION_RESEND_VERIFY_CODE, "#lang/login/resend");// 重新发送
        addStringRes(ID_LOGIN_NOTIFY_LEFT_TIME, "#lang/login/resendTime");// 剩余的时间
        addStringRes(ID_LOGIN_LOGIN_FAILED_NOTICE, "#lang/login/loginFailed");// 登录失败
        // 设置
        addStringRes(ID_SETTING_TITLE, "#lang/setting/title");// 设置
        // Setting ids are 1139 to 1158, plus 1159 for the Highdefinition line. Every other last
        // name in this group is all lower case, but Highdefinition keeps its capital H when passed
        // on.
        addStringRes(ID_SETTING_SETTINGDESC, "#lang/setting/settingdesc");// 界面设置
        addStringRes(ID_SETTING_OPTIMIZE, "#lang/setting/optimize");// 系统优化
        addStringRes(ID_SETTING_SYSTEMKEEP, "#lang/setting/systemkeep");// 系统保活
        // 1143 is the network speed label. The speed test texts at 1151 to 1153 are separate ids,
        // registered further down in this group.
        addStringRes(ID_SETTING_NETWORKSPEED, "#lang/setting/networkspeed");// 本地网络测速
        addStringRes(ID_SETTING_CHANGESKIN, "#lang/setting/changeskin");// 更换皮肤
        addStringRes(ID_SETTING_SKINDESC, "#lang/setting/skindesc");// 系统皮肤
        addStringRes(ID_SETTING_CHANGE_SKIN_SUCCESS, "#lang/setting/changeSkinSuccess");// 更换皮肤成功
        addStringRes(ID_SETTING_INFORMATION, "#lang/setting/information");// 信息推送
        addStringRes(ID_SETTING_SYSTEMSETTING, "#lang/setting/systemsetting");// 系统设置
        addStringRes(ID_SETTING_WECHATDESC, "#lang/setting/wechatdesc");// 微信提配
        // ID_SETTING_HIGHDEFINITION is 1159, while its neighbours here are 1149 and 1150. The
        // number order of this group therefore differs from both its registration order and its
        // declaration order.
        addStringRes(ID_SETTING_HIGHDEFINITION, "#lang/setting/Highdefinition");// 高清设置
        addStringRes(ID_SETTING_OKCLICK, "#lang/setting/okclick");// 按确定键立即开启
        addStringRes(ID_SETTING_STARTSPEED, "#lang/setting/startspeed");// 开启测速
        addStringRes(ID_SETTING_SPEEDDESC, "#lang/setting/speeddesc");// 系统测速
        // 1153 uses the key last name speedding exactly as written, since the lookup passes the
        // string on untouched.
        addStringRes(ID_SETTING_SPEEDING, "#lang/setting/speedding");// 正在检测网络速度中
        addStringRes(ID_SETTING_STOPOPTIMIZE, "#lang/setting/stopoptimize");// 停止优化 系统优化中 剩余时间
        addStringRes(ID_SETTING_PRODUCTTYPE, "#lang/setting/producttype");// 产品类型
        addStringRes(ID_SETTING_OPERATIONSYS, "#lang/setting/operationsys");// 操作系统
        addStringRes(ID_SETTING_SOFTWARE, "#lang/setting/software");// 软件
        addStringRes(ID_SETTING_SERIALNUM, "#lang/setting/serialnum");// 串号
        // 升级提醒
        addStringRes(ID_UPGRADE_UPDATING, "#lang/upgrade/updating");// 正在更新
        addStringRes(ID_UPGRADE_UPDATENEXT, "#lang/upgrade/updateNext");// 下次更新
        addStringRes(ID_UPGRADE_UPDATENOW, "#lang/upgrade/updateNow");// 立即更新
        // 1163 is the last upgrade id. The lookup takes no argument, so any version number shown
        // after this text must be added by the caller.
        addStringRes(ID_UPGRADE_VERSIONUPDATE, "#lang/upgrade/versionUpdate");// 发现新版本：
        // 选择播放模式对话框
        addStringRes(ID_USERINTERACTIVE_INTELLIGENTVERSION, "#lang/userinteractive/intelligentVersion");// 智能版
        // Only 1164 and 1165 use the userinteractive group. Their keys share last names with the
        // main-group pair at 1008 and 1009, but they are separate entries.
        addStringRes(ID_USERINTERACTIVE_SIMPLIFIEDVERSION, "#lang/userinteractive/simplifiedVersion");// 简洁版
        // 等待提示对话框
        addStringRes(ID_NOTICEWAIT_IFORWARD, "#lang/noticewait/forward");// 正在前进
        // 回播播放器
        addStringRes(ID_PLAYBACK_PLAYBACK, "#lang/playback/playBack");// 回播
        // 软件加载提示对话框
        addStringRes(ID_SOFTWAREINSTALLATION_LOCALAPP, "#lang/softwareinstall/localApp");// 本地应用
        // The software install ids 1168 and 1169 use a key group named softwareinstall, which is
        // shorter than the constant prefix. The constant prefix plays no part in the lookup.
        addStringRes(ID_SOFTWAREINSTALLATION_UDISKINSTALLATION, "#lang/softwareinstall/uDiskInstallation");// U盘安装
        // 开机错误提示
        addStringRes(ID_SPLASHERROR_RETRY, "#lang/splasherror/retry");// 重试
        // Boot error ids are 1170 to 1172. The third key ends in nteworkSetting and, like every
        // key here, is passed on unchanged, so its entry is found only under that exact spelling.
        addStringRes(ID_SPLASHERROR_COMPUTERINFO, "#lang/splasherror/computerInfo");// 开机信息
        addStringRes(ID_SPLASHERROR_NETWORKSETTING, "#lang/splasherror/nteworkSetting");// 联网设置
        // 行为日志提示语
        addStringRes(ID_BEHAVIOR_MONDAY, "#lang/Behavior/monday");// 星期一
        // The Behavior weekday ids run from Monday at 1173 to Sunday at 1179. This run is
        // Monday-first, unlike the Sunday-first runs at 1001 and 1214, so ID_BEHAVIOR_MONDAY + 6
        // is 1179, ID_BEHAVIOR_SUNDAY. The group name in these keys starts with a capital B, and
        // the key is passed on with that case.
        addStringRes(ID_BEHAVIOR_TUESDAY, "#lang/Behavior/tuesday");// 星期二
        addStringRes(ID_BEHAVIOR_WEDNESDAY, "#lang/Behavior/wednesday");// 星期三
        addStringRes(ID_BEHAVIOR_THURSDAY, "#lang/Behavior/thursday");// 星期四
        addStringRes(ID_BEHAVIOR_FRIDAY, "#lang/Behavior/friday");// 星期五
        addStringRes(ID_BEHAVIOR_SATURDAY, "#lang/Behavior/saturday");// 星期六
        addStringRes(ID_BEHAVIOR_SUNDAY, "#lang/Behavior/sunday");// 星期日
        // Ids 1180 to 1187 are registered from here through the MAC address line, in the same
        // order as their numbers.
        addStringRes(ID_BEHAVIOR_BACK_KEY_NOTICE, "#lang/Behavior/pressBackToCancle"); // 是否确认取消购买？
        addStringRes(ID_BEHAVIOR_BUY_PRODUCT_NOTICE, "#lang/Behavior/pressOkToAccess"); // 是否订购选中的产品？
        addStringRes(ID_BEHAVIOR_PREVIEW_COMPLETE_NOTICE, "#lang/Behavior/buyAndGoOnPlaying"); // 试看完毕，请订购之后继续播放
        addStringRes(ID_BEHAVIOR_ACTION_BUY, "#lang/Behavior/toBuy"); // 立即购买
        // ID_BEHAVIOR_UNIT_YUAN (1184) looks up Behavior/RMB, while ID_USERCENTER_YUAN (1520)
        // looks up usercenter/yuan. These are two separate keys and can be changed independently.
        addStringRes(ID_BEHAVIOR_UNIT_YUAN, "#lang/Behavior/RMB"); // 元
        addStringRes(ID_BEHAVIOR_SYSTEM_INNER_ERROR, "#lang/Behavior/systemInnerError"); // 系统错误，请稍后重试
        addStringRes(ID_BEHAVIOR_PURCHASE_DATA_ERROR, "#lang/Behavior/paymentDataException"); // 购买数据异常
        // 1187 uses the last name MACAddress, written in capitals. ID_ABOUT_MAC (1504) uses a
        // separate page_about key, so the two MAC labels are looked up apart.
        addStringRes(ID_BEHAVIOR_MAC_ADDR, "#lang/Behavior/MACAddress"); // Mac地址

        // Feedback ids 1188 and 1189 follow the MAC address id 1187 without a gap.
        addStringRes(ID_BEHAVIOR_FEEDBACK_FOR_THANKS, "#lang/Behavior/feedbackSubmitted"); // 提交成功，谢谢反馈

        addStringRes(ID_BEHAVIOR_FEEDBACK_FOR_SELECT, "#lang/Behavior/problemToReflect"); // 选择要反馈的问题

        // The five network-quality ids are 1190 to 1194. They are registered STD before HD, while
        // the numbers are HD 1191 and STD 1192. Because put is keyed by id, swapping these lines
        // would change nothing, but swapping the two constant values would swap the texts callers
        // get.
        addStringRes(ID_BEHAVIOR_NOTICE_NET_FOR_VIDEO_QUALITY, "#lang/Behavior/suitableToWatch");
        addStringRes(ID_BEHAVIOR_NOTICE_NET_FOR_STD_QUALITY, "#lang/Behavior/SDVideo");
        addStringRes(ID_BEHAVIOR_NOTICE_NET_FOR_HD_QUALITY, "#lang/Behavior/HDVideo");
        addStringRes(ID_BEHAVIOR_NOTICE_NET_FOR_LOW_QUALITY, "#lang/Behavior/networkSpeedIsLow");
        addStringRes(ID_BEHAVIOR_NOTICE_NET_CURRENT_SPEED, "#lang/Behavior/downloadSpeed");

        // Ids 1195 to 1199 are registered from here. Only these lines connect them to their keys,
        // such as date, noBroadcast and bookedDialog, so search by the key to trace a text.
        addStringRes(ID_BEHAVIOR_PLAYBACK_DATE_FORMAT, "#lang/Behavior/date");
        addStringRes(ID_BEHAVIOR_PLAYBACK_NOT_PLAYING_TIME, "#lang/Behavior/noBroadcast");
        addStringRes(ID_BEHAVIOR_PRODUCTED_BOOKED_NOTICE, "#lang/Behavior/bookedDialog");
        addStringRes(ID_BEHAVIOR_ORDER_DATA_EXCEPTION, "#lang/Behavior/orderDataException"); // 数据异常
        addStringRes(ID_BEHAVIOR_ORDER_NO_PURCHASE_CHANNEL, "#lang/Behavior/noPaymentMethod"); // 当前没有可订购的支付方式。

        // Ids 1200 to 1204 use lower-case key names under Behavior, such as appname for
        // ID_BEHAVIOR_SETTING_APP_NAME. The lookup depends only on the key string.
        addStringRes(ID_BEHAVIOR_SETTING_APP_NAME, "#lang/Behavior/appname");
        addStringRes(ID_BEHAVIOR_SETTING_NET_CABLE_CONNECTED, "#lang/Behavior/networksuccess");
        addStringRes(ID_BEHAVIOR_SETTING_NET_CABLE_DISCONNECTED, "#lang/Behavior/networkfail");
        // 1203 uses the ifoptimization key, and 1204 on the next line uses systemoptimized. These
        // are two separate entries for the question and the result.
        addStringRes(ID_BEHAVIOR_SETTING_OPTIMIZATION_CONFIRM, "#lang/Behavior/ifoptimization");
        addStringRes(ID_BEHAVIOR_SETTING_OPTIMIZATION_FINISHED, "#lang/Behavior/systemoptimized");

        // 1205 to 1207 end this part of the Behavior group. The subscription and day texts at 1208
        // to 1212 come next.
        addStringRes(ID_BEHAVIOR_LOCALE_PLAYER, "#lang/Behavior/localplayer");
        addStringRes(ID_BEHAVIOR_NOTICE_NETWORK_CONNECTED, "#lang/Behavior/networkconnected");
        addStringRes(ID_BEHAVIOR_NOTICE_NETWORK_DISCONNECTED, "#lang/Behavior/networkdisconnected");

        // TODO: LIVE NEW TEXT
        addStringRes(ID_BEHAVIOR_ORDER_NOTICE_UNSUBSCRIBE, "#lang/Behavior/Unsubscribe");
        // The line above registers 1208, and this run continues to 1212, the last Behavior id.
        // After it, 1213 belongs to ID_EXIT_LIVE_PLAYER.
        addStringRes(ID_BEHAVIOR_ORDER_NOTICE_UNSUBSCRIBE_FAILED, "#lang/Behavior/Unsubscribefail");
        addStringRes(ID_BEHAVIOR_USER_CENTER_PHONE_NUM, "#lang/Behavior/phonenumb");
        addStringRes(ID_BEHAVIOR_DAY_TODAY, "#lang/Behavior/today");
        addStringRes(ID_BEHAVIOR_DAY_YESTERDAY, "#lang/Behavior/yesterday");

        // 确认
        addStringRes(ID_ACTION_CONFIRM, "#lang/usercenter/sure");
        // 登录--软件安装
        addStringRes(ID_GLOBAL_SOFTWARE_INSTALLING, "#lang/global/install");
        // The global ids are 1221 to 1233. ID_ACTION_CONFIRM (1234), registered just above this
        // group, shares the usercenter/sure key with ID_USERCENTER_SURE. ID_GLOBAL_SOFTWARE_SURE
        // (1223) uses the separate global/sure key.
        addStringRes(ID_GLOBAL_SOFTWARE_EXITAPP, "#lang/global/exitapp");
        addStringRes(ID_GLOBAL_SOFTWARE_SURE, "#lang/global/sure");
        addStringRes(ID_GLOBAL_SOFTWARE_CANCEL, "#lang/global/cancel");
        // If the text for ID_GLOBAL_SOFTWARE_FORMALPHONE (1225) holds a slot for a phone number,
        // the caller must fill it, because getStringById returns the text without arguments.
        addStringRes(ID_GLOBAL_SOFTWARE_FORMALPHONE, "#lang/global/formalphone");
        addStringRes(ID_GLOBAL_SOFTWARE_NEWPHONE, "#lang/global/newphone");
        // 1227 and 1228 are the global get-code and enter-code texts. The login group has its own
        // sendCheckNumber and enterCheckNumber keys at 1128 and 1129.
        addStringRes(ID_GLOBAL_SOFTWARE_VERIFICATIONCODE, "#lang/global/verificationcode");
        addStringRes(ID_GLOBAL_SOFTWARE_ENTERVERIFICATIONCODE, "#lang/global/enterverificationcode");
        addStringRes(ID_GLOBAL_SOFTWARE_PAYTIPS, "#lang/global/paytips");
        addStringRes(ID_GLOBAL_SOFTWARE_ENTERPHONE, "#lang/global/enterphone");
        addStringRes(ID_GLOBAL_SOFTWARE_NODATA, "#lang/global/nodata");
        // 1232 and 1233 use the exitappsure and exit keys, which are separate from the live
        // player's exittips key at 1213.
        addStringRes(ID_GLOBAL_SOFTWARE_EXITAPPSURE, "#lang/global/exitappsure");
        addStringRes(ID_GLOBAL_SOFTWARE_EXIT, "#lang/global/exit");
        // ID_EXIT_LIVE_PLAYER is 1213. Its number comes before the global ids, though it is
        // registered after them, and its key is under the live group.
        addStringRes(ID_EXIT_LIVE_PLAYER, "#lang/live/exittips");
        // The live weekday ids run Sunday-first, from 1214 for ID_WEEKDAY_ZHOURI to 1220 for
        // ID_WEEKDAY_ZHOULIU, so ID_WEEKDAY_ZHOURI + 6 gives 1220. Their keys are under the live
        // group and are separate from the main and Behavior weekday keys.
        addStringRes(ID_WEEKDAY_ZHOURI, "#lang/live/zhouri");
        addStringRes(ID_WEEKDAY_ZHOUYI, "#lang/live/zhouyi");
        addStringRes(ID_WEEKDAY_ZHOUER, "#lang/live/zhouer");
        addStringRes(ID_WEEKDAY_ZHOUSAN, "#lang/live/zhousan");
        addStringRes(ID_WEEKDAY_ZHOUSI, "#lang/live/zhousi");
        addStringRes(ID_WEEKDAY_ZHOUWU, "#lang/live/zhouwu");
        addStringRes(ID_WEEKDAY_ZHOULIU, "#lang/live/zhouliu");
        // Exception ids 1235 to 1271 are registered in numeric order. The last part of each key
        // repeats the constant name exactly, so EXCEPTION_AUTH_FAILED looks up
        // #lang/exception/EXCEPTION_AUTH_FAILED. A new exception entry that follows this pattern
        // keeps the constant and its key easy to match.
        addStringRes(EXCEPTION_AUTH_FAILED, "#lang/exception/EXCEPTION_AUTH_FAILED");
        addStringRes(EXCEPTION_AUTH_PARAMS_ERROR, "#lang/exception/EXCEPTION_AUTH_PARAMS_ERROR");
        addStringRes(EXCEPTION_GET_WECHAT_QRCODE_ERROR, "#lang/exception/EXCEPTION_GET_WECHAT_QRCODE_ERROR");
        // Ids 1238 through 1247 cover failures on the detail page. Each has its own key, so
        // callers can tell the failures apart by id.
        addStringRes(EXCEPTION_CONNECT_SERVER_ERROR, "#lang/exception/EXCEPTION_CONNECT_SERVER_ERROR");
        addStringRes(EXCEPTION_DETAIL_MEDIA_ID_ERROR, "#lang/exception/EXCEPTION_DETAIL_MEDIA_ID_ERROR");
        addStringRes(EXCEPTION_DETAIL_MEDIA_INFO_ERROR, "#lang/exception/EXCEPTION_DETAIL_MEDIA_INFO_ERROR");
        addStringRes(EXCEPTION_DETAIL_MEDIA_CP_ID_ERROR, "#lang/exception/EXCEPTION_DETAIL_MEDIA_CP_ID_ERROR");
        addStringRes(EXCEPTION_DETAIL_MEDIA_COLLECT_QUERY_ERROR, "#lang/exception/EXCEPTION_DETAIL_MEDIA_COLLECT_QUERY_ERROR");
        addStringRes(EXCEPTION_DETAIL_MEDIA_COLLECT_INSERT_ERROR, "#lang/exception/EXCEPTION_DETAIL_MEDIA_COLLECT_INSERT_ERROR");
        addStringRes(EXCEPTION_DETAIL_MEDIA_COLLECT_DELETE_ERROR, "#lang/exception/EXCEPTION_DETAIL_MEDIA_COLLECT_DELETE_ERROR");
        addStringRes(EXCEPTION_DETAIL_MEDIA_INDEX_ERROR, "#lang/exception/EXCEPTION_DETAIL_MEDIA_INDEX_ERROR");
        addStringRes(EXCEPTION_DETAIL_MEDIA_AUTH_ERROR, "#lang/exception/EXCEPTION_DETAIL_MEDIA_AUTH_ERROR");
        addStringRes(EXCEPTION_DETAIL_MEDIA_PLAY_LIST_ERROR,"#lang/exception/EXCEPTION_DETAIL_MEDIA_PLAY_LIST_ERROR");
        addStringRes(EXCEPTION_SPECIAL_ID_ERROR, "#lang/exception/EXCEPTION_SPECIAL_ID_ERROR");
        addStringRes(EXCEPTION_SPECIAL_ONLINE_ERROR, "#lang/exception/EXCEPTION_SPECIAL_ONLINE_ERROR");
        addStringRes(EXCEPTION_SPECIAL_ITEM_LIST_ERROR, "#lang/exception/EXCEPTION_SPECIAL_ITEM_LIST_ERROR");
        addStringRes(EXCEPTION_INTERFACE_ACCESS_ERROR, "#lang/exception/EXCEPTION_INTERFACE_ACCESS_ERROR");
        addStringRes(EXCEPTION_VIDEO_UNKNOWN, "#lang/exception/EXCEPTION_VIDEO_UNKNOWN");
        addStringRes(EXCEPTION_VIDEO_URL_EMPTY, "#lang/exception/EXCEPTION_VIDEO_URL_EMPTY");
        addStringRes(EXCEPTION_GET_URL_FAILED, "#lang/exception/EXCEPTION_GET_URL_FAILED");
        addStringRes(EXCEPTION_CMS_ERROR, "#lang/exception/EXCEPTION_CMS_ERROR");
        addStringRes(EXCEPTION_FILM_OFFLINE, "#lang/exception/EXCEPTION_FILM_OFFLINE");
        addStringRes(EXCEPTION_PRODUCT_LIST_EMPTY, "#lang/exception/EXCEPTION_PRODUCT_LIST_EMPTY");
        addStringRes(EXCEPTION_PLAY_AUTH_FAILED, "#lang/exception/EXCEPTION_PLAY_AUTH_FAILED");
        addStringRes(EXCEPTION_NO_CATEGORY, "#lang/exception/EXCEPTION_NO_CATEGORY");
        addStringRes(EXCEPTION_NET_OPTIMIZE_ERROR, "#lang/exception/EXCEPTION_NET_OPTIMIZE_ERROR");
        addStringRes(EXCEPTION_GET_ASSET_ERROR, "#lang/exception/EXCEPTION_GET_ASSET_ERROR");
        addStringRes(EXCEPTION_GET_CHANNEL_ERROR, "#lang/exception/EXCEPTION_GET_CHANNEL_ERROR");
        addStringRes(EXCEPTION_ACCOUNT_INVALID, "#lang/exception/EXCEPTION_ACCOUNT_INVALID");
        addStringRes(EXCEPTION_GET_VIDEO_LIST_ERROR, "#lang/exception/EXCEPTION_GET_VIDEO_LIST_ERROR");
        addStringRes(EXCEPTION_GET_MORE_VIDEO_ERROR, "#lang/exception/EXCEPTION_GET_MORE_VIDEO_ERROR");
        addStringRes(EXCEPTION_GET_PLAY_BILL_ERROR, "#lang/exception/EXCEPTION_GET_PLAY_BILL_ERROR");
        addStringRes(EXCEPTION_GET_PLAYBILL_RECOM_ERROR, "#lang/exception/EXCEPTION_GET_PLAYBILL_RECOM_ERROR");
        addStringRes(EXCEPTION_GET_VOD_RECOM_ERROR, "#lang/exception/EXCEPTION_GET_VOD_RECOM_ERROR");
        addStringRes(EXCEPTION_SEARCH_ERROR, "#lang/exception/EXCEPTION_SEARCH_ERROR");
        addStringRes(EXCEPTION_HOT_WORD_ERROR, "#lang/exception/EXCEPTION_HOT_WORD_ERROR");
        // The last exception id is 1271, and the dialog ids that follow start at 1272.
        addStringRes(EXCEPTION_PLAYER_BUFFER_TIMEOUT, "#lang/exception/EXCEPTION_PLAYER_BUFFER_TIMEOUT");

        // The three user-offline dialog ids, 1272 to 1274, use the xuluserofflinedialog group. The
        // group part of each key is all lower case and the last name is camel case; both are sent
        // on as written.
        addStringRes(XULUSEROFFLINEDIALOG_DEARUSER, "#lang/xuluserofflinedialog/dearUser");
        addStringRes(XULUSEROFFLINEDIALOG_RELOGIN, "#lang/xuluserofflinedialog/relogin");
        addStringRes(XULUSEROFFLINEDIALOG_OFFLINEBEAR, "#lang/xuluserofflinedialog/offlineBear");

        // The overseas purchase dialog ids are 1275 to 1277, one key each under
        // xuloverseaspurchasedialog.
        addStringRes(XULOVERSEASPURCHASEDIALOG_WRONGPHONENUM, "#lang/xuloverseaspurchasedialog/wrongPhoneNum");
        addStringRes(XULOVERSEASPURCHASEDIALOG_PREORDERSUCCESS, "#lang/xuloverseaspurchasedialog/preorderSuccess");
        addStringRes(XULOVERSEASPURCHASEDIALOG_PREORDERFAILED, "#lang/xuloverseaspurchasedialog/preorderFailed");

        // The device-offline ids are 1278 and 1279. The last name dearUser also appears under
        // xuluserofflinedialog at 1272, but the group part of the key keeps the two entries apart.
        addStringRes(XULDEVICEOFFLINEDIALOG_DEARUSER, "#lang/xuldeviceofflinedialog/dearUser");
        addStringRes(XULDEVICEOFFLINEDIALOG_RESTART, "#lang/xuldeviceofflinedialog/restart");

        // The change-phone ids run from 1280 to 1288 in order. The seconds text at 1288 is
        // returned as looked up, with no count inserted by this class.
        addStringRes(XULCHANGEPHONEDIALOG_PHONENUMCHANGESUC, "#lang/xulchangephonedialog/phoneNumChangeSuc");
        addStringRes(XULCHANGEPHONEDIALOG_PHONENUMCHANGEFAILED, "#lang/xulchangephonedialog/phoneNumChangeFailed");
        addStringRes(XULCHANGEPHONEDIALOG_ENTERERRORNEWPHONENUM, "#lang/xulchangephonedialog/EnterErrorNewPhoneNum");
        addStringRes(XULCHANGEPHONEDIALOG_CHECKNUMSEND, "#lang/xulchangephonedialog/checkNumSend");
        addStringRes(XULCHANGEPHONEDIALOG_CHECKNUMSENDFAILED, "#lang/xulchangephonedialog/checkNumSendFailed");
        // 1285 is the change-phone resend key. The login group's resend key at 1117 is a separate
        // entry.
        addStringRes(XULCHANGEPHONEDIALOG_RESEND, "#lang/xulchangephonedialog/resend");
        addStringRes(XULCHANGEPHONEDIALOG_ENTERERROROLDPHONENUM, "#lang/xulchangephonedialog/EnterErrorOldPhoneNum");
        addStringRes(XULCHANGEPHONEDIALOG_NOCHECKNUM, "#lang/xulchangephonedialog/noCheckNum");
        addStringRes(XULCHANGEPHONEDIALOG_SECONDS, "#lang/xulchangephonedialog/seconds");

        // 1289 is the only loading text. It sits between the dialogs ending at 1288 and the
        // state-map run starting at 1290.
        addStringRes(MYPROGRESSDIALOG_LOADING, "#lang/myprogressdialog/loading");

        // The scaaastatemaps run covers 1290 to 1344 in numeric order. Most last names follow the
        // constant in camel case, but a few do not, and the lookup uses only the key text.
        addStringRes(SCAAASTATEMAPS_LOGINSUC, "#lang/scaaastatemaps/loginSuc");
        addStringRes(SCAAASTATEMAPS_CHANGEPASSWORDTOTOKENEXPIRED, "#lang/scaaastatemaps/changePasswordToTokenExpired");
        addStringRes(SCAAASTATEMAPS_TOKENEXPIRED, "#lang/scaaastatemaps/tokenExpired");
        addStringRes(SCAAASTATEMAPS_LOGINONOTHERDEVICE, "#lang/scaaastatemaps/loginOnOtherDevice");
        // SCAAASTATEMAPS_WRONGTOKEN (1294) maps to the key ending worngToken, so search for that
        // spelling to find its entry.
        addStringRes(SCAAASTATEMAPS_WRONGTOKEN, "#lang/scaaastatemaps/worngToken");
        addStringRes(SCAAASTATEMAPS_NOTOKEN, "#lang/scaaastatemaps/noToken");
        addStringRes(SCAAASTATEMAPS_TOKENTOUCHREFRESHTIME, "#lang/scaaastatemaps/tokenTouchRefreshTime");
        // getStringById throws for any number that is not registered. A caller that computes one
        // of these ids from some other value must land inside 1290 to 1344, or the lookup fails.
        addStringRes(SCAAASTATEMAPS_NOUSERID, "#lang/scaaastatemaps/noUserId");
        addStringRes(SCAAASTATEMAPS_USERISFORBID, "#lang/scaaastatemaps/userIsForbid");
        addStringRes(SCAAASTATEMAPS_USERPASSWORDERROR, "#lang/scaaastatemaps/userPasswordError");
        addStringRes(SCAAASTATEMAPS_LOCKEDUSER, "#lang/scaaastatemaps/lockedUser");
        addStringRes(SCAAASTATEMAPS_DEVICENOTFOUND, "#lang/scaaastatemaps/deviceNotFound");
        addStringRes(SCAAASTATEMAPS_DEVICEISFORBID, "#lang/scaaastatemaps/deviceIsForbid");
        addStringRes(SCAAASTATEMAPS_MACERROR, "#lang/scaaastatemaps/macError");
        addStringRes(SCAAASTATEMAPS_DEVIVEUSERERROR, "#lang/scaaastatemaps/deviceUserError");
        addStringRes(SCAAASTATEMAPS_DEVICEISLOCKED, "#lang/scaaastatemaps/deviceIsLocked");
        addStringRes(SCAAASTATEMAPS_CONNECTWITHBUS, "#lang/scaaastatemaps/connectWithBus");
        addStringRes(SCAAASTATEMAPS_IPISFORBID, "#lang/scaaastatemaps/ipIsForbid");
        addStringRes(SCAAASTATEMAPS_DEVICEIDISFORBID, "#lang/scaaastatemaps/deviceIdIsForbid");
        addStringRes(SCAAASTATEMAPS_DEVICEMACISFORBID, "#lang/scaaastatemaps/deviceMacIsForbid");
        addStringRes(SCAAASTATEMAPS_USERISLOCKED, "#lang/scaaastatemaps/userIsLocked");
        // SCAAASTATEMAPS_SYSTEMERROR (1311) maps to syetemError, and SCAAASTATEMAPS_PUSHRULEWRONG
        // (1314), three lines down, maps to pushRuleFailed. In both cases the key text, not the
        // constant name, decides the entry.
        addStringRes(SCAAASTATEMAPS_SYSTEMERROR, "#lang/scaaastatemaps/syetemError");
        addStringRes(SCAAASTATEMAPS_PARAMSISFORBIDEMPTY, "#lang/scaaastatemaps/paramsIsForbidEmpty");
        addStringRes(SCAAASTATEMAPS_VERSIONNUMNOTEXIST, "#lang/scaaastatemaps/versionNumNotExist");
        addStringRes(SCAAASTATEMAPS_PUSHRULEWRONG, "#lang/scaaastatemaps/pushRuleFailed");
        addStringRes(SCAAASTATEMAPS_TOKENRULEWRONG, "#lang/scaaastatemaps/tokenRuleWrong");
        addStringRes(SCAAASTATEMAPS_AUTHRULEWRONG, "#lang/scaaastatemaps/authRuleWrong");
        addStringRes(SCAAASTATEMAPS_MOVIENOTEXIST, "#lang/scaaastatemaps/movieNotExist");
        addStringRes(SCAAASTATEMAPS_MOVIENOTONLINE, "#lang/scaaastatemaps/movieNotOnline");
        addStringRes(SCAAASTATEMAPS_MOVIEISNOTCHECKED, "#lang/scaaastatemaps/movieIsNotChecked");
        addStringRes(SCAAASTATEMAPS_NOTUSEFULPRODUCT, "#lang/scaaastatemaps/notUsefulProduct");
        // SCAAASTATEMAPS_PRODUCTISNOTEXIST (1321) uses the key ending productsIsNotExist, which
        // has an s that the constant lacks.
        addStringRes(SCAAASTATEMAPS_PRODUCTISNOTEXIST, "#lang/scaaastatemaps/productsIsNotExist");
        addStringRes(SCAAASTATEMAPS_NOTCONCLUDETHEMOVIES, "#lang/scaaastatemaps/notConcludeTheMovies");
        addStringRes(SCAAASTATEMAPS_BUSNUMNOTBINDPRODUCTS, "#lang/scaaastatemaps/busNumNotBindProducts");
        addStringRes(SCAAASTATEMAPS_USERNOTBUYTHEPRODUCT, "#lang/scaaastatemaps/userNotBuyTheProduct");
        // Ids 1325 to 1337 all belong to the card texts. 1333 and 1336 use different keys,
        // userNotRechargeableCardUseRecord and rechargeableCardNotPecieRecord, so they can carry
        // different text.
        addStringRes(SCAAASTATEMAPS_RECHARGEABLECARD, "#lang/scaaastatemaps/rechargeableCard");
        addStringRes(SCAAASTATEMAPS_RECHARGEABLECARDSNWRONG, "#lang/scaaastatemaps/rechargeableCardSNWrong");
        addStringRes(SCAAASTATEMAPS_RECHARGEABLECARDCANTUSE, "#lang/scaaastatemaps/rechargeableCardCantUse");
        addStringRes(SCAAASTATEMAPS_RECHARGEABLECARDOUTOFDATE, "#lang/scaaastatemaps/rechargeableCardOutOfDate");
        addStringRes(SCAAASTATEMAPS_RECHARGEABLECARDNOTBINDPRODUCT, "#lang/scaaastatemaps/rechargeableCardNotBindProduct");
        addStringRes(SCAAASTATEMAPS_RECHARGEABLECARDUSETIMEOUT, "#lang/scaaastatemaps/rechargeableCarduseTimeOut");
        addStringRes(SCAAASTATEMAPS_RECHARGEABLECARDGETAUTHFAILED, "#lang/scaaastatemaps/rechargeableCardGetAuthFailed");
        addStringRes(SCAAASTATEMAPS_RECHARGEABLECARD_CHARGESUC, "#lang/scaaastatemaps/rechargeableCardChargeSuc");
        addStringRes(SCAAASTATEMAPS_USERNOTRECHARGEABLECARDUSERECORD, "#lang/scaaastatemaps/userNotRechargeableCardUseRecord");
        addStringRes(SCAAASTATEMAPS_RECHARGEABLECARDISLOCKED, "#lang/scaaastatemaps/rechargeableCardIsLocked");
        addStringRes(SCAAASTATEMAPS_RECHARGEABLECARDISUSED, "#lang/scaaastatemaps/rechargeableCardIsUsed");
        addStringRes(SCAAASTATEMAPS_RECHARGEABLECARDNOTPECIERECORD, "#lang/scaaastatemaps/rechargeableCardNotPecieRecord");
        addStringRes(SCAAASTATEMAPS_RECHARGEABLECARDNOTTYPERECORD, "#lang/scaaastatemaps/rechargeableCardNotTypeRecord");
        // 1338 to 1343 are the account login and creation texts. 1341 keeps the upper-case AAA in
        // its key, createAAAUserFailed.
        addStringRes(SCAAASTATEMAPS_WECHATLOGINPARAMERROR, "#lang/scaaastatemaps/wechatLoginParamError");
        addStringRes(SCAAASTATEMAPS_NOTHISREGISTTYPE, "#lang/scaaastatemaps/noThisRegistType");
        addStringRes(SCAAASTATEMAPS_WECHATSERVERERROR, "#lang/scaaastatemaps/wechatServerError");
        addStringRes(SCAAASTATEMAPS_CREATEAAAUSERFAILED, "#lang/scaaastatemaps/createAAAUserFailed");
        addStringRes(SCAAASTATEMAPS_CREATEWECHATUSERFAILED, "#lang/scaaastatemaps/createWechatUserFailed");
        // 1343 looks up changeWechaUserFailed, and 1344 on the next line, the last of the run,
        // looks up unkownInfo.
        addStringRes(SCAAASTATEMAPS_CHANGEWECHATUSERFAILED, "#lang/scaaastatemaps/changeWechaUserFailed");
        addStringRes(SCAAASTATEMAPS_UNKOWNINFO, "#lang/scaaastatemaps/unkownInfo");

        // The auth provider ids are 1345 to 1347. The third uses the key checkSuccess, although
        // its constant ends in CHECKSUCCEED.
        addStringRes(AUTHPROVIDER_CHECKING, "#lang/authprovider/checking");
        addStringRes(AUTHPROVIDER_CHECKERROR, "#lang/authprovider/checkError");
        addStringRes(AUTHPROVIDER_CHECKSUCCEED, "#lang/authprovider/checkSuccess");

        // 1348 is the only id in the playerseekbarrender group.
        addStringRes(PLAYERSEEKBARRENDER_LIVING, "#lang/playerseekbarrender/living");

        // The user info provider ids are 1349 to 1351. resetPasswordFailed also exists under the
        // login group for 1108, and the group part keeps the two keys apart.
        addStringRes(USERINFOPROVIDER_RESETPASSWORDFAILED, "#lang/userinfoprovider/resetPasswordFailed");
        addStringRes(USERINFOPROVIDER_SENDCHECKNUMFAILED, "#lang/userinfoprovider/sendCheckNumFailed");
        addStringRes(USERINFOPROVIDER_CHANGEPHONENUMFAILED, "#lang/userinfoprovider/changePhoneNumFailed");

        // 1352 is the only search provider text.
        addStringRes(SEARCHPROVIDER_GETCPIMAGELISTFAILED, "#lang/searchprovider/getCPImageListFailed");

        // The purchase provider ids are 1353 to 1372. Registration follows number order until near
        // the end, where the QR code failure at 1372 is put before the preorder and price entries
        // at 1370 and 1371.
        addStringRes(PURCHASEPROVIDER_UNORDERPRODUCTFAILED, "#lang/purchaseprovider/unorderProductFailed");
        addStringRes(PURCHASEPROVIDER_GETORDEREDIMAGELISTFAILED, "#lang/purchaseprovider/getOrderedImageListFailed");
        addStringRes(PURCHASEPROVIDER_GETCANBEORDEREDLISTFAILED, "#lang/purchaseprovider/getCanBeOrderedListFailed");
        addStringRes(PURCHASEPROVIDER_PARSECANBEORDEREDLISTFAILED, "#lang/purchaseprovider/parseCanBeOrderedListFailed");
        addStringRes(PURCHASEPROVIDER_GETPAYMENTFAILED, "#lang/purchaseprovider/getPaymentFailed");
        addStringRes(PURCHASEPROVIDER_PARSEPAYMENTDATAFAILED, "#lang/purchaseprovider/parsePaymentDataFailed");
        addStringRes(PURCHASEPROVIDER_GETUSERACOUNTLISTFAILED, "#lang/purchaseprovider/getUserAcountListFailed");
        // The list errors come in fetch and parse pairs: 1355 and 1356, 1357 and 1358, 1359 and
        // 1360, and 1361 and 1362. Each step of a failure therefore has its own text.
        addStringRes(PURCHASEPROVIDER_PARSEUSERACOUNTLISTFAILED, "#lang/purchaseprovider/parseUserAcountListFailed");
        addStringRes(PURCHASEPROVIDER_GETORDEREDLISTFAILED, "#lang/purchaseprovider/getOrderedListFailed");
        addStringRes(PURCHASEPROVIDER_PARSEORDEREDLISTFAILED, "#lang/purchaseprovider/parseOrderedListFailed");
        // The four status words at 1363 to 1366 use separate keys. Nothing in this class maps a
        // status value to an id, so the caller must choose which of the four to pass.
        addStringRes(PURCHASEPROVIDER_USING, "#lang/purchaseprovider/using");
        addStringRes(PURCHASEPROVIDER_INEFFECTIVE, "#lang/purchaseprovider/ineffective");
        addStringRes(PURCHASEPROVIDER_EXPIRED, "#lang/purchaseprovider/expired");
        addStringRes(PURCHASEPROVIDER_LOCKED, "#lang/purchaseprovider/locked");
        addStringRes(PURCHASEPROVIDER_CREATEORDERLISTFAILED, "#lang/purchaseprovider/createOrderListFailed");
        addStringRes(PURCHASEPROVIDER_PARSEORDERLISTFAILED, "#lang/purchaseprovider/parseOrderListFailed");
        addStringRes(PURCHASEPROVIDER_QUERYPAYRESULTFAILED, "#lang/purchaseprovider/queryPayResultFailed");
        addStringRes(PURCHASEPROVIDER_GETWECHATPAYMENTQRCODEFAILED,"#lang/purchaseprovider/getWechatPaymentQrcodeFailed");
        addStringRes(PURCHASEPROVIDER_PREORDERFAILED, "#lang/purchaseprovider/preorderFailed");
        // 1371 is the price label. It is the second-last id of this group by number but is
        // registered last.
        addStringRes(PURCHASEPROVIDER_PRICE, "#lang/purchaseprovider/price");

        // 1373 and 1374 are single-entry groups, one under drmplayer and one under upgradehelper.
        addStringRes(DRMPLAYER_REPORTDRMERROR, "#lang/drmplayer/reportDrmError");

        addStringRes(UPGRADEHELPER_APKDOWNLOADERROR, "#lang/upgradehelper/apkDownloadError");

        // The vod player controller ids are 1375 to 1380. The last names aspectRatio, imageQuality
        // and auto recur under playbackplayercontroller and liveplayercontroller, but each group
        // prefix makes a distinct key, so the three players can show different texts.
        addStringRes(VODPLAYERCONTROLLER_BACK, "#lang/vodplayercontroller/back");
        addStringRes(VODPLAYERCONTROLLER_AUTOCONTINUE, "#lang/vodplayercontroller/autoContinue");
        // 1377 is the vod auto text. The same word is 1385 and 1395 under the other player groups.
        addStringRes(VODPLAYERCONTROLLER_AUTO, "#lang/vodplayercontroller/auto");
        addStringRes(VODPLAYERCONTROLLER_BACKTOPLAY, "#lang/vodplayercontroller/backToPlay");
        addStringRes(VODPLAYERCONTROLLER_ASPECTRATIO, "#lang/vodplayercontroller/aspectRatio");
        addStringRes(VODPLAYERCONTROLLER_IMAGEQUALITY, "#lang/vodplayercontroller/imageQuality");

        // The playback player controller ids are 1381 to 1385, registered in number order.
        addStringRes(PLAYBACKPLAYERCONTROLLER_ASPECTRATIO, "#lang/playbackplayercontroller/aspectRatio");
        addStringRes(PLAYBACKPLAYERCONTROLLER_IMAGEQUALITY, "#lang/playbackplayercontroller/imageQuality");
        addStringRes(PLAYBACKPLAYERCONTROLLER_DEAR, "#lang/playbackplayercontroller/dear");
        // 1384 is returned exactly as looked up. Any countdown number it shows is part of that
        // text or is added by the caller, not by getStringById.
        addStringRes(PLAYBACKPLAYERCONTROLLER_PLAYCOMPLETETONEXT, "#lang/playbackplayercontroller/playCompleteToNext");
        addStringRes(PLAYBACKPLAYERCONTROLLER_AUTO, "#lang/playbackplayercontroller/auto");

        // The live player controller ids are 1386 to 1395.
        addStringRes(LIVEPLAYERCONTROLLER_BACKTOLIVE, "#lang/liveplayercontroller/backToLive");
        addStringRes(LIVEPLAYERCONTROLLER_BUYTOWATCH, "#lang/liveplayercontroller/buyToWatch");
        addStringRes(LIVEPLAYERCONTROLLER_MINUTS, "#lang/liveplayercontroller/minuts");
        // 1388 and 1389 are two minute-unit texts with separate keys, minuts and min.
        addStringRes(LIVEPLAYERCONTROLLER_MIN, "#lang/liveplayercontroller/min");
        addStringRes(LIVEPLAYERCONTROLLER_SECONDS, "#lang/liveplayercontroller/seconds");
        // LIVEPLAYERCONTROLLER_PLAYING (1391) maps to the key ending palying, and the string is
        // passed on as written.
        addStringRes(LIVEPLAYERCONTROLLER_PLAYING, "#lang/liveplayercontroller/palying");
        addStringRes(LIVEPLAYERCONTROLLER_ASPECTRATIO, "#lang/liveplayercontroller/aspectRatio");
        addStringRes(LIVEPLAYERCONTROLLER_IMAGEQUALITY, "#lang/liveplayercontroller/imageQuality");
        // LIVEPLAYERCONTROLLER_COMMOMUSE (1394) maps to consequenceUse, a last name that does not
        // follow the constant's. Only this line links the two.
        addStringRes(LIVEPLAYERCONTROLLER_COMMOMUSE, "#lang/liveplayercontroller/consequenceUse");
        addStringRes(LIVEPLAYERCONTROLLER_AUTO, "#lang/liveplayercontroller/auto");

        // 1396 ends the player texts. The ids 1397 to 1401 were already registered with the main
        // group at the top of init.
        addStringRes(BASEPLAYERCONTROLLER_FULLSCREEN, "#lang/baseplayercontroller/fullScreen");
        // ID_VOD_PURCHASE_TIP (1500) uses a Behavior key but is numbered with the about-page ids
        // 1501 to 1509, not with the Behavior run that ends at 1212.
        addStringRes(ID_VOD_PURCHASE_TIP, "#lang/Behavior/pressOkTovod"); // 按订购选中的产品
        // The about-page ids are 1501 to 1509. Their last names use underscores, such as
        // current_ver and software_version, and the exact key text is what gets looked up.
        addStringRes(ID_ABOUT_CURRENT_VER, "#lang/page_about/current_ver");
        addStringRes(ID_ABOUT_SOFTWARE_VER, "#lang/page_about/software_version");
        // 1503 and 1504 are the operator and MAC labels of the about page. This MAC key is
        // separate from ID_BEHAVIOR_MAC_ADDR (1187).
        addStringRes(ID_ABOUT_OPERATOR, "#lang/page_about/operator");
        addStringRes(ID_ABOUT_MAC, "#lang/page_about/mac");
        addStringRes(ID_ABOUT_IP, "#lang/page_about/ip");
        addStringRes(ID_ABOUT_COMPANY, "#lang/page_about/company");
        // 1507 to 1509 finish the about page. The last two keys end in _value and are fetched like
        // any other text, with no data inserted by this class.
        addStringRes(ID_ABOUT_ADDRESS, "#lang/page_about/address");
        addStringRes(ID_ABOUT_COMPANY_VALUE, "#lang/page_about/company_value");
        addStringRes(ID_ABOUT_ADDRESS_VALUE, "#lang/page_about/address_value");
    }

    /**
     * Wraps HashMap.put. The int id is boxed to Integer on the way in. A second call with an id
     * already present replaces its key and drops the old one without notice, so two constants that
     * share a value end up with whichever registration runs later. resKey is not checked, and
     * getStringById later passes on whatever string is stored here.
     */
    private static void addStringRes(Integer id, String resKey) {
        langStringMap.put(id, resKey);
    }

    /**
     * The first run of ids starts at 1000 + 1 = 1001. The weekday constants go in order from
     * Sunday to Saturday, 1001 to 1007, matching the registrations at the top of init.
     */
    public static final int ID_MIAN_WEEKDAY_SUN = STRING_RESOURCE_ID_BASE + 1;// 周日
    public static final int ID_MIAN_WEEKDAY_MON = STRING_RESOURCE_ID_BASE + 2;// 周一
    public static final int ID_MIAN_WEEKDAY_TUE = STRING_RESOURCE_ID_BASE + 3;// 周二
    public static final int ID_MIAN_WEEKDAY_WED = STRING_RESOURCE_ID_BASE + 4;// 周三
    public static final int ID_MIAN_WEEKDAY_THU = STRING_RESOURCE_ID_BASE + 5;// 周四
    public static final int ID_MIAN_WEEKDAY_FRI = STRING_RESOURCE_ID_BASE + 6;// 周五
    public static final int ID_MIAN_WEEKDAY_SAT = STRING_RESOURCE_ID_BASE + 7;// 周六
    /**
     * 1008 to 1012 end the main group here. The remaining main ids, 1397 to 1401, are declared
     * near the end of the class.
     */
    public static final int ID_MIAN_INTELLIGENTVERSION = STRING_RESOURCE_ID_BASE + 8;// 智能版
    public static final int ID_MIAN_SIMPLIFIEDVERSION = STRING_RESOURCE_ID_BASE + 9;// 简洁版
    public static final int ID_MIAN_SURETOPLAY = STRING_RESOURCE_ID_BASE + 10;// 确认播放
    public static final int ID_MIAN_RINTRITECLOUDAUDIO = STRING_RESOURCE_ID_BASE + 11;// 云音频
    public static final int ID_MIAN_SETTING = STRING_RESOURCE_ID_BASE + 12;// 设置
    /**
     * Search ids are 1013 to 1018, and 1019 starts the detail page, so there is no spare number
     * between the two groups.
     */
    public static final int ID_SEARCH_SEARCHRANKINGS = STRING_RESOURCE_ID_BASE + 13;// 排行
    public static final int ID_SEARCH_NINELATTICE = STRING_RESOURCE_ID_BASE + 14;// 九宫格
    public static final int ID_SEARCH_FULLKEYBOARD = STRING_RESOURCE_ID_BASE + 15;// 全键盘
    public static final int ID_SEARCH_ITEMSEARCHPROMPT = STRING_RESOURCE_ID_BASE + 16;// 请输入您要搜索的内容
    public static final int ID_SEARCH_ITEMERRORPROMPT = STRING_RESOURCE_ID_BASE + 17;// 请输入您要搜索的内容
    public static final int ID_SEARCH_SEARCHRESULT = STRING_RESOURCE_ID_BASE + 18;// 搜索结果
    // 详情页面
    public static final int ID_MEDIA_DETAIL_TITLE = STRING_RESOURCE_ID_BASE + 19;// 标题
    /**
     * Detail ids continue upward from 1020, after the title at 1019 on the line above.
     */
    public static final int ID_MEDIA_DETAIL_ITEMCOUNTRY = STRING_RESOURCE_ID_BASE + 20;// 国家
    public static final int ID_MEDIA_DETAIL_ITEMKIND = STRING_RESOURCE_ID_BASE + 21;// 类型
    public static final int ID_MEDIA_DETAIL_ITEMPLAYCOUNT = STRING_RESOURCE_ID_BASE + 22;// 播放量
    public static final int ID_MEDIA_DETAIL_ITEMLENGTHANDEPISODECOUNT = STRING_RESOURCE_ID_BASE + 23;// 第223集全
    public static final int ID_MEDIA_DETAIL_ITEMLENGTHANDEPISODEMINUTE = STRING_RESOURCE_ID_BASE + 24;// 120分钟  12集
    public static final int ID_MEDIA_DETAIL_DIRECTOR = STRING_RESOURCE_ID_BASE + 25;// 导演
    public static final int ID_MEDIA_DETAIL_ACTOR = STRING_RESOURCE_ID_BASE + 26;// 演员
    public static final int ID_MEDIA_DETAIL_BRIEFINTRODUCTION = STRING_RESOURCE_ID_BASE + 27;// 简介
    public static final int ID_MEDIA_DETAIL_PLAY = STRING_RESOURCE_ID_BASE + 28;// 播放
    public static final int ID_MEDIA_DETAIL_BUY = STRING_RESOURCE_ID_BASE + 29;// 购买
    public static final int ID_MEDIA_DETAIL_CHOICEEPISODE = STRING_RESOURCE_ID_BASE + 30;// 选集
    public static final int ID_MEDIA_DETAIL_ASSOCIATIONRECOMMECDATION = STRING_RESOURCE_ID_BASE + 31;// 关联推荐
    public static final int ID_MEDIA_DETAIL_COLLECTION = STRING_RESOURCE_ID_BASE + 32;// 收藏
    public static final int ID_MEDIA_DETAIL_PREVIOUSPAGE = STRING_RESOURCE_ID_BASE + 33; // 上一页
    public static final int ID_MEDIA_DETAIL_EPISODE_NUM = STRING_RESOURCE_ID_BASE + 34;// 集数
    public static final int ID_MEDIA_DETAIL_EPISODE_UNIT = STRING_RESOURCE_ID_BASE + 35;// 集
    public static final int ID_MEDIA_DETAIL_ITEMEPISODEPAGECOUNT = STRING_RESOURCE_ID_BASE + 36;// 第%d页
    public static final int ID_MEDIA_DETAIL_NEXTPAGE = STRING_RESOURCE_ID_BASE + 37;// 下页
    public static final int ID_MEDIA_DETAIL_COLLECT_SUCCESS = STRING_RESOURCE_ID_BASE + 38;// 已收藏
    public static final int ID_MEDIA_DETAIL_CANCEL_COLLECT = STRING_RESOURCE_ID_BASE + 39;// 取消收藏
    public static final int ID_MEDIA_DETAIL_ALREADY_COLLECT = STRING_RESOURCE_ID_BASE + 40;// 该影片已收藏！
    /**
     * 1000 + 940 = 1940, and the next line is 1941. These two sit apart from every other id. The
     * numbers 1402 to 1499, 1510 to 1519 and 1530 to 1939 are not used by any constant in this
     * class.
     */
    public static final int ID_MEDIA_DETAIL_CANCEL_COLLECT_ERROR = STRING_RESOURCE_ID_BASE + 940;// 取消收藏失败！
    public static final int ID_MEDIA_DETAIL_COLLECT_ERROR = STRING_RESOURCE_ID_BASE + 941;// 收藏失败！
    // 影片列表
    public static final int ID_VIDEOLIST_SEARCH = STRING_RESOURCE_ID_BASE + 41;// 搜索
    /**
     * The video list run is 1041 to 1046 and starts one after 1040, the last detail id inside the
     * main range.
     */
    public static final int ID_VIDEOLIST_CURRENTMEDIAITEM = STRING_RESOURCE_ID_BASE + 42;// 正在播
    public static final int ID_VIDEOLIST_MEDIASELECTIONPROMPTITEM = STRING_RESOURCE_ID_BASE + 43;// 在1/12秒点击
    public static final int ID_VIDEOLIST_EMPTYITEM = STRING_RESOURCE_ID_BASE + 44;// 暂无热点
    public static final int ID_VIDEOLIST_FILTER = STRING_RESOURCE_ID_BASE + 45;// 筛选
    public static final int ID_VIDEOLIST_ORDEREDITEM = STRING_RESOURCE_ID_BASE + 46;// 订阅
    // 历史播放
    public static final int ID_HISTORY_TITLE = STRING_RESOURCE_ID_BASE + 47;// 播放历史
    /**
     * The history run is 1047 to 1057, with ID_HISTORY_TITLE above at 1047.
     */
    public static final int ID_HISTORY_PLAYRECORD = STRING_RESOURCE_ID_BASE + 48;// 播放记录
    public static final int ID_HISTORY_EMPTYPLAYRECORD = STRING_RESOURCE_ID_BASE + 49;// 当前没有播放记录
    public static final int ID_HISTORY_EMPTYHINTCONTENT = STRING_RESOURCE_ID_BASE + 50;// 如果想看视频，去搜搜搜...
    public static final int ID_HISTORY_COLLECTION = STRING_RESOURCE_ID_BASE + 51;// 收藏
    public static final int ID_HISTORY_COLLECTIONEMPTYTIP = STRING_RESOURCE_ID_BASE + 52;// 前没有收藏内容
    public static final int ID_HISTORY_GOTOCLLCTION = STRING_RESOURCE_ID_BASE + 53;// 去收藏
    public static final int ID_HISTORY_DELETERECORD = STRING_RESOURCE_ID_BASE + 54;// 删除记录
    public static final int ID_HISTORY_DELETEALL = STRING_RESOURCE_ID_BASE + 55;// 删除全部
    public static final int ID_HISTORY_CLEARALLTIP = STRING_RESOURCE_ID_BASE + 56;// 清空历史记录
    public static final int ID_HISTORY_SURETOCLEAR = STRING_RESOURCE_ID_BASE + 57;// 确认要清空历史记录吗？
    // 用户中心
    public static final int ID_USERCENTER_TITLE = STRING_RESOURCE_ID_BASE + 58;// 用户中心
    /**
     * User center ids run without a gap from 1058, the title above, to 1101.
     */
    public static final int ID_USERCENTER_PRODUCTTOK = STRING_RESOURCE_ID_BASE + 59;// 产品已开通
    public static final int ID_USERCENTER_BILL = STRING_RESOURCE_ID_BASE + 60;// 账单查询
    public static final int ID_USERCENTER_PURCHASE = STRING_RESOURCE_ID_BASE + 61;// 我要定购
    public static final int ID_USERCENTER_CHANGEPHONENUM = STRING_RESOURCE_ID_BASE + 62;// 更换机顶盒绑定手机
    public static final int ID_USERCENTER_EXITLOGIN = STRING_RESOURCE_ID_BASE + 63;// 切换账号退出登录
    public static final int ID_USERCENTER_PRODUCTORDER = STRING_RESOURCE_ID_BASE + 64;// 请选择订购产品
    public static final int ID_USERCENTER_EMPTYTIP = STRING_RESOURCE_ID_BASE + 65;// 如果您已在其他机顶盒开通会员，请到该机顶盒内查询绑定手机号。
    public static final int ID_USERCENTER_SELECTPAYMENTMETHOD = STRING_RESOURCE_ID_BASE + 66;// 选择支付方式
    public static final int ID_USERCENTER_ORDERLISENCE = STRING_RESOURCE_ID_BASE + 67;// 用户订购使用许可协议
    public static final int ID_USERCENTER_PRODUCTPRICE = STRING_RESOURCE_ID_BASE + 68;// 产品价格
    public static final int ID_USERCENTER_VIPPROMPTTIP = STRING_RESOURCE_ID_BASE + 69;// 开通/续费样式成功后30分钟内打开APP生效
    public static final int ID_USERCENTER_QRCODEPAYMENT = STRING_RESOURCE_ID_BASE + 70;// 请使用手机微信扫一扫
    public static final int ID_USERCENTER_PAYING = STRING_RESOURCE_ID_BASE + 71;// 订单状态更新中，请稍后…
    public static final int ID_USERCENTER_PAYMENTSUCCESS = STRING_RESOURCE_ID_BASE + 72;// 支付成功，30分钟后生效
    public static final int ID_USERCENTER_PRODUCTDETAIL = STRING_RESOURCE_ID_BASE + 73;// 产品详情：
    public static final int ID_USERCENTER_SERVICE = STRING_RESOURCE_ID_BASE + 74;// 客服电话：
    public static final int ID_USERCENTER_UNDERLINE = STRING_RESOURCE_ID_BASE + 75;// 下划线
    public static final int ID_USERCENTER_PAYMENTFAILED = STRING_RESOURCE_ID_BASE + 76;// 支付失败，取消支付
    public static final int ID_USERCENTER_CHECKNETWORKANDSUFFICIENT = STRING_RESOURCE_ID_BASE + 77;// 检查您的网络和账号余额
    public static final int ID_USERCENTER_ALREADYREADORDERLISENCE = STRING_RESOURCE_ID_BASE + 78;// 我已阅读并且同意上述《用户业务使用许可协议》中规定的条款和条件
    public static final int ID_USERCENTER_SURE = STRING_RESOURCE_ID_BASE + 79;// 确认
    public static final int ID_USERCENTER_CANCEL = STRING_RESOURCE_ID_BASE + 80;// 取消
    public static final int ID_USERCENTER_FEEDBACK = STRING_RESOURCE_ID_BASE + 81;// 一毛钱疑难杂症点我反馈
    public static final int ID_USERCENTER_PRESSOKTOSURE = STRING_RESOURCE_ID_BASE + 82;// 按OK确认
    public static final int ID_USERCENTER_COMMITE = STRING_RESOURCE_ID_BASE + 83; // 提交反馈
    public static final int ID_USERCENTER_BACK = STRING_RESOURCE_ID_BASE + 84; // 按返回键返回
    public static final int ID_USERCENTER_COMMONPROBLEM = STRING_RESOURCE_ID_BASE + 85;// 常见问题汇总
    public static final int ID_USERCENTER_EMPTYPAYMENT = STRING_RESOURCE_ID_BASE + 86;// 当前没有可订购的产品
    public static final int ID_USERCENTER_PAYDATE = STRING_RESOURCE_ID_BASE + 87;// 账单日期
    public static final int ID_USERCENTER_BUSINESSNAME = STRING_RESOURCE_ID_BASE + 88;// 商家名称
    public static final int ID_USERCENTER_AMOUNT = STRING_RESOURCE_ID_BASE + 89;// 金额
    public static final int ID_USERCENTER_PAYMETHOD = STRING_RESOURCE_ID_BASE + 90;// 支付方式
    public static final int ID_USERCENTER_EMPTYORDERPRODUCT = STRING_RESOURCE_ID_BASE + 91;// 当前没有已订购的产品
    public static final int ID_USERCENTER_PRODUCTNAME = STRING_RESOURCE_ID_BASE + 92;// 产品名称
    public static final int ID_USERCENTER_ORDERTIME = STRING_RESOURCE_ID_BASE + 93;// 订购时间
    public static final int ID_USERCENTER_DUETIME = STRING_RESOURCE_ID_BASE + 94;// 到期时间
    public static final int ID_USERCENTER_STATE = STRING_RESOURCE_ID_BASE + 95;// 状态
    public static final int ID_USERCENTER_HANDLE = STRING_RESOURCE_ID_BASE + 96;// 操作
    public static final int ID_USERCENTER_RENEWSUBSCRIPTION = STRING_RESOURCE_ID_BASE + 97;// 续订
    public static final int ID_USERCENTER_UNSUBSCRIPTION = STRING_RESOURCE_ID_BASE + 98;// 退订
    public static final int ID_USERCENTER_UNSUBSCRIPTIONSUCCESS = STRING_RESOURCE_ID_BASE + 99;// 退订成功
    public static final int ID_USERCENTER_UNSUBSCRIPTIONFAILED = STRING_RESOURCE_ID_BASE + 100;// 退订失败
    public static final int ID_USERCENTER_PHONENUMBER = STRING_RESOURCE_ID_BASE + 101;// 机顶盒已绑定手机
    /**
     * 1000 + 520 = 1520 starts a second user center run that ends at 1529. These constants are
     * declared in number order, but init registers them in a different order, with DOLLAR at 1525
     * going second.
     */
    public static final int ID_USERCENTER_YUAN = STRING_RESOURCE_ID_BASE + 520;
    public static final int ID_USERCENTER_MONTH = STRING_RESOURCE_ID_BASE + 521;
    public static final int ID_USERCENTER_YEAR = STRING_RESOURCE_ID_BASE + 522;
    public static final int ID_USERCENTER_DAY = STRING_RESOURCE_ID_BASE + 523;
    public static final int ID_USERCENTER_ONEMONTH = STRING_RESOURCE_ID_BASE + 524;
    public static final int ID_USERCENTER_DOLLAR = STRING_RESOURCE_ID_BASE + 525;
    public static final int ID_USERCENTER_CHOOSEPRODUCT = STRING_RESOURCE_ID_BASE + 526;
    public static final int ID_USERCENTER_WEIXINPAY = STRING_RESOURCE_ID_BASE + 527;
    public static final int ID_USERCENTER_ALIPAY = STRING_RESOURCE_ID_BASE + 528;
    public static final int ID_USERCENTER_FOEVER = STRING_RESOURCE_ID_BASE + 529;

    // 登录
    public static final int ID_LOGIN_COMFIRM = STRING_RESOURCE_ID_BASE + 102;// 确认
    /**
     * Login ids resume at 1102, the confirm id above, right after the user center's 1101.
     */
    public static final int ID_LOGIN_NOTIFYPASSWORDERROR = STRING_RESOURCE_ID_BASE + 103;// 输入密码错误！
    public static final int ID_LOGIN_REGISTFAILED = STRING_RESOURCE_ID_BASE + 104;// 注册失败
    public static final int ID_LOGIN_REGISTSUCCESS = STRING_RESOURCE_ID_BASE + 105;// 注册成功
    public static final int ID_LOGIN_LOGINFAILEDREASON = STRING_RESOURCE_ID_BASE + 106;// 登录失败，请输入正确的用户名与密码
    public static final int ID_LOGIN_REGISTFAILEDREASON = STRING_RESOURCE_ID_BASE + 107;// 注册失败，该号码已经由注册
    public static final int ID_LOGIN_RESETPASSWORDFAILED = STRING_RESOURCE_ID_BASE + 108;// 重置密码失败
    public static final int ID_LOGIN_RESETPASSWORDFAILEDREASON = STRING_RESOURCE_ID_BASE + 109;// 重置密码失败，请稍后重试
    public static final int ID_LOGIN_RESETPASSWORDSUCCESS = STRING_RESOURCE_ID_BASE + 110;// 重置密码成功
    /**
     * This line is 1111 and the next is 1120. The ids 1112 to 1119 are declared after
     * ID_LOGIN_GETCHECKNUMBER.
     */
    public static final int ID_LOGIN_PASSWORD_NOTENOUGH = STRING_RESOURCE_ID_BASE + 111;// 登录密码位数不足
    public static final int ID_LOGIN_LOGINMETHOD = STRING_RESOURCE_ID_BASE + 120;// 密码登录方式
    public static final int ID_LOGIN_REGIST = STRING_RESOURCE_ID_BASE + 121;// 快速注册
    public static final int ID_LOGIN_LOGIN = STRING_RESOURCE_ID_BASE + 122;// 登录
    public static final int ID_LOGIN_LOGINBYPHONE = STRING_RESOURCE_ID_BASE + 123;// 手机短信登录管理
    public static final int ID_LOGIN_ENTERPHONENUMBER = STRING_RESOURCE_ID_BASE + 124;// 请输入手机号码
    public static final int ID_LOGIN_ENTERPASSWORD = STRING_RESOURCE_ID_BASE + 125;// 请输入密码
    public static final int ID_LOGIN_MISSINGPASSWORD = STRING_RESOURCE_ID_BASE + 126;// 忘记密码？
    public static final int ID_LOGIN_PHONEREGIST = STRING_RESOURCE_ID_BASE + 127;// 手机快速注册
    public static final int ID_LOGIN_SENDCHECKNUMBER = STRING_RESOURCE_ID_BASE + 128;// 发送验证码
    public static final int ID_LOGIN_ENTERCHECKNUMBER = STRING_RESOURCE_ID_BASE + 129;// 请输入手机验证码
    public static final int ID_LOGIN_SETPASSWORD = STRING_RESOURCE_ID_BASE + 130;// 请设置密码
    public static final int ID_LOGIN_REGISTBUTTON = STRING_RESOURCE_ID_BASE + 131;// 注册
    public static final int ID_LOGIN_WECHATLOGIN = STRING_RESOURCE_ID_BASE + 132;// 微信登录
    public static final int ID_LOGIN_QRCODECOMPLETELOGIN = STRING_RESOURCE_ID_BASE + 133;// 请使用手机微信扫一扫完成登录
    public static final int ID_LOGIN_SPANNEDLABEL = STRING_RESOURCE_ID_BASE + 134;// 点击登录即视为同意
    public static final int ID_LOGIN_RETRIEVEPASSWORD = STRING_RESOURCE_ID_BASE + 135;// 找回密码
    public static final int ID_LOGIN_RESETPASSWORD = STRING_RESOURCE_ID_BASE + 136;// 重置密码
    public static final int ID_LOGIN_CHECKNEWPASSWORD = STRING_RESOURCE_ID_BASE + 137;// 请设置新登录密码
    public static final int ID_LOGIN_GETCHECKNUMBER = STRING_RESOURCE_ID_BASE + 138; // 获取短信验证码
    /**
     * 1000 + 112 = 1112 starts filling the gap between 1111 and 1120 left by the first login run.
     * The next seven constants take 1113 to 1119.
     */
    public static final int ID_LOGIN_INPUT_PHONE_NUM_ERROR = STRING_RESOURCE_ID_BASE + 112;
    public static final int ID_LOGIN_INPUT_VERIFY_CODE_ERROR = STRING_RESOURCE_ID_BASE + 113;// 输入的验证码错误！
    public static final int ID_LOGIN_LOGIN_SUCCESS_NOTICE = STRING_RESOURCE_ID_BASE + 114;// 登录成功！
    public static final int ID_LOGIN_REQUEST_VERIFY_CODE_SUCCESS = STRING_RESOURCE_ID_BASE + 115;// 发送成功
    public static final int ID_LOGIN_REQUEST_VERIFY_CODE_FAILED = STRING_RESOURCE_ID_BASE + 116;// 获取短信验证码失败
    public static final int ID_LOGIN_ACTION_RESEND_VERIFY_CODE = STRING_RESOURCE_ID_BASE + 117;// 重新发送
    public static final int ID_LOGIN_NOTIFY_LEFT_TIME = STRING_RESOURCE_ID_BASE + 118;// 剩余的时间
    public static final int ID_LOGIN_LOGIN_FAILED_NOTICE = STRING_RESOURCE_ID_BASE + 119;// 登录失败
    // 设置
    public static final int ID_SETTING_TITLE = STRING_RESOURCE_ID_BASE + 139;// 设置
    /**
     * Setting ids go upward from 1140, after the title at 1139.
     */
    public static final int ID_SETTING_SETTINGDESC = STRING_RESOURCE_ID_BASE + 140;// 界面设置
    public static final int ID_SETTING_OPTIMIZE = STRING_RESOURCE_ID_BASE + 141;// 系统优化
    public static final int ID_SETTING_SYSTEMKEEP = STRING_RESOURCE_ID_BASE + 142;// 系统保活
    public static final int ID_SETTING_NETWORKSPEED = STRING_RESOURCE_ID_BASE + 143;// 本地网络测速
    public static final int ID_SETTING_CHANGESKIN = STRING_RESOURCE_ID_BASE + 144;// 更换皮肤
    public static final int ID_SETTING_SKINDESC = STRING_RESOURCE_ID_BASE + 145;// 系统皮肤
    public static final int ID_SETTING_CHANGE_SKIN_SUCCESS = STRING_RESOURCE_ID_BASE + 146;// 更换皮肤成功
    public static final int ID_SETTING_INFORMATION = STRING_RESOURCE_ID_BASE + 147;// 信息推送
    public static final int ID_SETTING_SYSTEMSETTING = STRING_RESOURCE_ID_BASE + 148;// 系统设置
    public static final int ID_SETTING_WECHATDESC = STRING_RESOURCE_ID_BASE + 149;// 微信提配
    /**
     * 1000 + 159 = 1159, the highest setting number, even though it is declared before 1150 to
     * 1158.
     */
    public static final int ID_SETTING_HIGHDEFINITION = STRING_RESOURCE_ID_BASE + 159;// 高清设置
    public static final int ID_SETTING_OKCLICK = STRING_RESOURCE_ID_BASE + 150;// 按确定键立即开启
    public static final int ID_SETTING_STARTSPEED = STRING_RESOURCE_ID_BASE + 151;// 开启测速
    public static final int ID_SETTING_SPEEDDESC = STRING_RESOURCE_ID_BASE + 152;// 系统测速
    public static final int ID_SETTING_SPEEDING = STRING_RESOURCE_ID_BASE + 153;// 正在检测网络速度中
    public static final int ID_SETTING_STOPOPTIMIZE = STRING_RESOURCE_ID_BASE + 154;// 停止优化 系统优化中 剩余时间
    public static final int ID_SETTING_PRODUCTTYPE = STRING_RESOURCE_ID_BASE + 155;// 产品类型
    public static final int ID_SETTING_OPERATIONSYS = STRING_RESOURCE_ID_BASE + 156;// 操作系统
    public static final int ID_SETTING_SOFTWARE = STRING_RESOURCE_ID_BASE + 157;// 软件
    public static final int ID_SETTING_SERIALNUM = STRING_RESOURCE_ID_BASE + 158;// 串号
    // 应用升级提醒
    public static final int ID_UPGRADE_UPDATING = STRING_RESOURCE_ID_BASE + 160;// 正在更新
    /**
     * The upgrade run is 1160 to 1163. After it the ids step by one through 1172 for the small
     * dialog groups.
     */
    public static final int ID_UPGRADE_UPDATENEXT = STRING_RESOURCE_ID_BASE + 161;// 下次更新
    public static final int ID_UPGRADE_UPDATENOW = STRING_RESOURCE_ID_BASE + 162;// 立即更新
    public static final int ID_UPGRADE_VERSIONUPDATE = STRING_RESOURCE_ID_BASE + 163;// 发现新版本：
    // 选择播放模式对话框
    public static final int ID_USERINTERACTIVE_INTELLIGENTVERSION = STRING_RESOURCE_ID_BASE + 164;// 智能版
    public static final int ID_USERINTERACTIVE_SIMPLIFIEDVERSION = STRING_RESOURCE_ID_BASE + 165;// 简洁版
    // 等待提示对话框
    public static final int ID_NOTICEWAIT_IFORWARD = STRING_RESOURCE_ID_BASE + 166;// 正在前进
    // 回播播放器
    public static final int ID_PLAYBACK_PLAYBACK = STRING_RESOURCE_ID_BASE + 167;// 回播
    // 软件加载提示对话框
    public static final int ID_SOFTWAREINSTALLATION_LOCALAPP = STRING_RESOURCE_ID_BASE + 168;// 本地应用
    public static final int ID_SOFTWAREINSTALLATION_UDISKINSTALLATION = STRING_RESOURCE_ID_BASE + 169;// U盘安装
    // 开机错误提示
    public static final int ID_SPLASHERROR_RETRY = STRING_RESOURCE_ID_BASE + 170;// 重试
    public static final int ID_SPLASHERROR_COMPUTERINFO = STRING_RESOURCE_ID_BASE + 171;// 开机信息
    public static final int ID_SPLASHERROR_NETWORKSETTING = STRING_RESOURCE_ID_BASE + 172;// 联网设置
    // 行为日志提示语
    public static final int ID_BEHAVIOR_MONDAY = STRING_RESOURCE_ID_BASE + 173;// 星期一
    /**
     * The Behavior run starts at 1173 with Monday on the line above. 1000 + 179 = 1179 is Sunday,
     * so this run is Monday-first.
     */
    public static final int ID_BEHAVIOR_TUESDAY = STRING_RESOURCE_ID_BASE + 174;// 星期二
    public static final int ID_BEHAVIOR_WEDNESDAY = STRING_RESOURCE_ID_BASE + 175;// 星期三
    public static final int ID_BEHAVIOR_THURSDAY = STRING_RESOURCE_ID_BASE + 176;// 星期四
    public static final int ID_BEHAVIOR_FRIDAY = STRING_RESOURCE_ID_BASE + 177;// 星期五
    public static final int ID_BEHAVIOR_SATURDAY = STRING_RESOURCE_ID_BASE + 178;// 星期六
    public static final int ID_BEHAVIOR_SUNDAY = STRING_RESOURCE_ID_BASE + 179;// 星期日
    public static final int ID_BEHAVIOR_BACK_KEY_NOTICE = STRING_RESOURCE_ID_BASE + 180; // 是否确认取消购买？
    public static final int ID_BEHAVIOR_BUY_PRODUCT_NOTICE = STRING_RESOURCE_ID_BASE + 181; // 是否订购选中的产品？
    public static final int ID_BEHAVIOR_PREVIEW_COMPLETE_NOTICE = STRING_RESOURCE_ID_BASE + 182; // 试看完毕，请订购之后继续播放
    public static final int ID_BEHAVIOR_ACTION_BUY = STRING_RESOURCE_ID_BASE + 183; // 立即购买
    public static final int ID_BEHAVIOR_UNIT_YUAN = STRING_RESOURCE_ID_BASE + 184; // 元
    public static final int ID_BEHAVIOR_SYSTEM_INNER_ERROR = STRING_RESOURCE_ID_BASE + 185; // 系统错误，请稍后重试
    public static final int ID_BEHAVIOR_PURCHASE_DATA_ERROR = STRING_RESOURCE_ID_BASE + 186; // 购买数据异常
    public static final int ID_BEHAVIOR_MAC_ADDR = STRING_RESOURCE_ID_BASE + 187; // MAC 地址
    public static final int ID_BEHAVIOR_FEEDBACK_FOR_THANKS = STRING_RESOURCE_ID_BASE + 188; // 提交成功，谢谢反馈
    public static final int ID_BEHAVIOR_FEEDBACK_FOR_SELECT = STRING_RESOURCE_ID_BASE + 189; // 选择要反馈的问题
    /**
     * 1190 to 1194 are the network speed texts. HD is 1191 and STD is 1192, the reverse of the
     * order in which init registers them.
     */
    public static final int ID_BEHAVIOR_NOTICE_NET_FOR_VIDEO_QUALITY = STRING_RESOURCE_ID_BASE + 190; // 适合做什么视频
    public static final int ID_BEHAVIOR_NOTICE_NET_FOR_HD_QUALITY = STRING_RESOURCE_ID_BASE + 191; // 高清
    public static final int ID_BEHAVIOR_NOTICE_NET_FOR_STD_QUALITY = STRING_RESOURCE_ID_BASE + 192; // 标清
    public static final int ID_BEHAVIOR_NOTICE_NET_FOR_LOW_QUALITY = STRING_RESOURCE_ID_BASE + 193; // 网速低
    public static final int ID_BEHAVIOR_NOTICE_NET_CURRENT_SPEED = STRING_RESOURCE_ID_BASE + 194; // 当前下载速度

    /**
     * getStringById returns the text for 1195 without filling any placeholder, so the caller must
     * supply the month and day values.
     */
    public static final int ID_BEHAVIOR_PLAYBACK_DATE_FORMAT = STRING_RESOURCE_ID_BASE + 195; // %d月%d日
    public static final int ID_BEHAVIOR_PLAYBACK_NOT_PLAYING_TIME = STRING_RESOURCE_ID_BASE + 196; // 也不在设置的预约播放时间下，确
    public static final int ID_BEHAVIOR_PRODUCTED_BOOKED_NOTICE = STRING_RESOURCE_ID_BASE + 197; // 该电视剧已预约
    public static final int ID_BEHAVIOR_ORDER_DATA_EXCEPTION = STRING_RESOURCE_ID_BASE + 198; // 数据异常
    public static final int ID_BEHAVIOR_ORDER_NO_PURCHASE_CHANNEL = STRING_RESOURCE_ID_BASE + 199; // 当前没有可订购的支付方式。

    /**
     * 1200 to 1205 are the setting and player-switch texts. The switching results follow at 1206
     * and 1207.
     */
    public static final int ID_BEHAVIOR_SETTING_APP_NAME = STRING_RESOURCE_ID_BASE + 200; // 应用分机 -- 系统优化 -- 系统保活 -- 信息推送 网络测速
    public static final int ID_BEHAVIOR_SETTING_NET_CABLE_CONNECTED = STRING_RESOURCE_ID_BASE + 201; // 网线检测连接成功
    public static final int ID_BEHAVIOR_SETTING_NET_CABLE_DISCONNECTED = STRING_RESOURCE_ID_BASE + 202; // 网线检测连接失败
    public static final int ID_BEHAVIOR_SETTING_OPTIMIZATION_CONFIRM = STRING_RESOURCE_ID_BASE + 203; // 是否进行系统优化
    public static final int ID_BEHAVIOR_SETTING_OPTIMIZATION_FINISHED = STRING_RESOURCE_ID_BASE + 204; // 系统优化完成
    public static final int ID_BEHAVIOR_LOCALE_PLAYER = STRING_RESOURCE_ID_BASE + 205; // 是否开始切换视频播放器

    public static final int ID_BEHAVIOR_NOTICE_NETWORK_CONNECTED = STRING_RESOURCE_ID_BASE + 206; // 切换网络线路成功
    public static final int ID_BEHAVIOR_NOTICE_NETWORK_DISCONNECTED = STRING_RESOURCE_ID_BASE + 207; // 切换网络线路失败

    //TODO: LIVE ADD TEXT
    public static final int ID_BEHAVIOR_ORDER_NOTICE_UNSUBSCRIBE = STRING_RESOURCE_ID_BASE + 208; // 退订选择的直播
    /**
     * 1208 to 1212 end the Behavior run. 1213 is used by ID_EXIT_LIVE_PLAYER, which is declared
     * further down.
     */
    public static final int ID_BEHAVIOR_ORDER_NOTICE_UNSUBSCRIBE_FAILED = STRING_RESOURCE_ID_BASE + 209; // 退订失败
    public static final int ID_BEHAVIOR_USER_CENTER_PHONE_NUM = STRING_RESOURCE_ID_BASE + 210; // 机顶盒已绑定手机
    public static final int ID_BEHAVIOR_DAY_TODAY = STRING_RESOURCE_ID_BASE + 211; // 今天
    public static final int ID_BEHAVIOR_DAY_YESTERDAY = STRING_RESOURCE_ID_BASE + 212; // 昨天

    // 软件安装管理
    public static final int ID_ACTION_CONFIRM = STRING_RESOURCE_ID_BASE + 234;// 确认
    /**
     * ID_ACTION_CONFIRM, just above, is 1000 + 234 = 1234, one past ID_GLOBAL_SOFTWARE_EXIT at
     * 1233, although it is declared first. The global ids here run from 1221 to 1233.
     */
    public static final int ID_GLOBAL_SOFTWARE_INSTALLING = STRING_RESOURCE_ID_BASE + 221;// 安装
    public static final int ID_GLOBAL_SOFTWARE_EXITAPP = STRING_RESOURCE_ID_BASE + 222;// 提示信息
    public static final int ID_GLOBAL_SOFTWARE_SURE = STRING_RESOURCE_ID_BASE + 223;// 确定
    public static final int ID_GLOBAL_SOFTWARE_CANCEL = STRING_RESOURCE_ID_BASE + 224;// 取消
    public static final int ID_GLOBAL_SOFTWARE_FORMALPHONE = STRING_RESOURCE_ID_BASE + 225;// 已认证手机 %s
    public static final int ID_GLOBAL_SOFTWARE_NEWPHONE = STRING_RESOURCE_ID_BASE + 226;// 绑定新手机
    public static final int ID_GLOBAL_SOFTWARE_VERIFICATIONCODE = STRING_RESOURCE_ID_BASE + 227;// 获取验证码
    public static final int ID_GLOBAL_SOFTWARE_ENTERVERIFICATIONCODE = STRING_RESOURCE_ID_BASE + 228;// 输入验证码
    public static final int ID_GLOBAL_SOFTWARE_PAYTIPS = STRING_RESOURCE_ID_BASE + 229;// 请使用手机      扫一扫
    public static final int ID_GLOBAL_SOFTWARE_ENTERPHONE = STRING_RESOURCE_ID_BASE + 230;// 新手机号
    public static final int ID_GLOBAL_SOFTWARE_NODATA = STRING_RESOURCE_ID_BASE + 231;// 没有下级菜单
    public static final int ID_GLOBAL_SOFTWARE_EXITAPPSURE = STRING_RESOURCE_ID_BASE + 232;// 软件退出安装界面需要对消息进行一层确认
    public static final int ID_GLOBAL_SOFTWARE_EXIT = STRING_RESOURCE_ID_BASE + 233;// 退出
    /**
     * 1213 fills the slot between the Behavior run ending at 1212 and the live weekday run
     * starting at 1214.
     */
    public static final int ID_EXIT_LIVE_PLAYER = STRING_RESOURCE_ID_BASE + 213;// 你是否确定退出当前频道直播并进行其他处理
    /**
     * This Sunday-first run covers 1214 to 1220. With a 0-based index that counts Sunday as 0,
     * ID_WEEKDAY_ZHOURI + 4 gives 1218.
     */
    public static final int ID_WEEKDAY_ZHOURI = STRING_RESOURCE_ID_BASE + 214;// 周日
    public static final int ID_WEEKDAY_ZHOUYI = STRING_RESOURCE_ID_BASE + 215;// 周一
    public static final int ID_WEEKDAY_ZHOUER = STRING_RESOURCE_ID_BASE + 216;// 周二
    public static final int ID_WEEKDAY_ZHOUSAN = STRING_RESOURCE_ID_BASE + 217;// 周三
    public static final int ID_WEEKDAY_ZHOUSI = STRING_RESOURCE_ID_BASE + 218;// 周四
    public static final int ID_WEEKDAY_ZHOUWU = STRING_RESOURCE_ID_BASE + 219;// 周五
    public static final int ID_WEEKDAY_ZHOULIU = STRING_RESOURCE_ID_BASE + 220;// 周六
    /**
     * The exception ids are declared in one unbroken run, and in init each name is repeated as the
     * last part of its key. A new exception entry that uses the same text in both places keeps
     * them in step.
     */
    public static final int EXCEPTION_AUTH_FAILED = STRING_RESOURCE_ID_BASE + 235;//鉴权失败EXCEPTION_AUTH_FAILED=1235
    public static final int EXCEPTION_AUTH_PARAMS_ERROR = STRING_RESOURCE_ID_BASE + 236;//鉴权失败参数错误EXCEPTION_AUTH_PARAMS_ERROR=1236
    public static final int EXCEPTION_GET_WECHAT_QRCODE_ERROR = STRING_RESOURCE_ID_BASE + 237;//生成微信二维码失败EXCEPTION_GET_WECHAT_QRCODE_ERROR=1237
    public static final int EXCEPTION_CONNECT_SERVER_ERROR = STRING_RESOURCE_ID_BASE + 238;//连接微信服务失败EXCEPTION_CONNECT_SERVER_ERROR=1238
    public static final int EXCEPTION_DETAIL_MEDIA_ID_ERROR = STRING_RESOURCE_ID_BASE + 239;//媒资ID错误EXCEPTION_DETAIL_MEDIA_ID_ERROR=1239
    public static final int EXCEPTION_DETAIL_MEDIA_INFO_ERROR = STRING_RESOURCE_ID_BASE + 240;//获取详情失败EXCEPTION_DETAIL_MEDIA_INFO_ERROR=1240
    public static final int EXCEPTION_DETAIL_MEDIA_CP_ID_ERROR = STRING_RESOURCE_ID_BASE + 241;//CP ID错误EXCEPTION_DETAIL_MEDIA_CP_ID_ERROR=1241
    public static final int EXCEPTION_DETAIL_MEDIA_COLLECT_QUERY_ERROR = STRING_RESOURCE_ID_BASE + 242;//查询收藏失败EXCEPTION_DETAIL_MEDIA_COLLECT_QUERY_ERROR=1242
    public static final int EXCEPTION_DETAIL_MEDIA_COLLECT_INSERT_ERROR = STRING_RESOURCE_ID_BASE + 243;//插入收藏失败EXCEPTION_DETAIL_MEDIA_COLLECT_INSERT_ERROR=1243
    public static final int EXCEPTION_DETAIL_MEDIA_COLLECT_DELETE_ERROR = STRING_RESOURCE_ID_BASE + 244;//取消收藏失败EXCEPTION_DETAIL_MEDIA_COLLECT_DELETE_ERROR=1244
    public static final int EXCEPTION_DETAIL_MEDIA_INDEX_ERROR = STRING_RESOURCE_ID_BASE + 245;//剧头或索引ID错误EXCEPTION_DETAIL_MEDIA_INDEX_ERROR=1245
    public static final int EXCEPTION_DETAIL_MEDIA_AUTH_ERROR = STRING_RESOURCE_ID_BASE + 246;//详情鉴权失败EXCEPTION_DETAIL_MEDIA_AUTH_ERROR=1246
    public static final int EXCEPTION_DETAIL_MEDIA_PLAY_LIST_ERROR = STRING_RESOURCE_ID_BASE + 247;//获取播放列表失败EXCEPTION_DETAIL_MEDIA_PLAY_LIST_ERROR="1247
    public static final int EXCEPTION_SPECIAL_ID_ERROR = STRING_RESOURCE_ID_BASE + 248;//专题ID错误EXCEPTION_SPECIAL_ID_ERROR=1248
    public static final int EXCEPTION_SPECIAL_ONLINE_ERROR = STRING_RESOURCE_ID_BASE + 249;//专题上线时间错误EXCEPTION_SPECIAL_ONLINE_ERROR=1249
    public static final int EXCEPTION_SPECIAL_ITEM_LIST_ERROR = STRING_RESOURCE_ID_BASE + 250;//无影片列表EXCEPTION_SPECIAL_ITEM_LIST_ERROR=1250
    public static final int EXCEPTION_INTERFACE_ACCESS_ERROR = STRING_RESOURCE_ID_BASE + 251;//接口访问失败EXCEPTION_INTERFACE_ACCESS_ERROR=1251
    public static final int EXCEPTION_VIDEO_UNKNOWN = STRING_RESOURCE_ID_BASE + 252;//影片内容为空EXCEPTION_VIDEO_UNKNOWN=1252
    public static final int EXCEPTION_VIDEO_URL_EMPTY = STRING_RESOURCE_ID_BASE + 253;//播放路径为空EXCEPTION_VIDEO_URL_EMPTY=1253
    public static final int EXCEPTION_GET_URL_FAILED = STRING_RESOURCE_ID_BASE + 254;//播放路径获取失败EXCEPTION_GET_URL_FAILED=1254
    public static final int EXCEPTION_CMS_ERROR = STRING_RESOURCE_ID_BASE + 255;//资源入库失败EXCEPTION_CMS_ERROR=1255
    public static final int EXCEPTION_FILM_OFFLINE = STRING_RESOURCE_ID_BASE + 256;//影片未上线EXCEPTION_FILM_OFFLINE=1256EXCEPTION_FILM_OFFLINE=1256
    public static final int EXCEPTION_PRODUCT_LIST_EMPTY = STRING_RESOURCE_ID_BASE + 257;//无产品EXCEPTION_PRODUCT_LIST_EMPTY=1257
    public static final int EXCEPTION_PLAY_AUTH_FAILED = STRING_RESOURCE_ID_BASE + 258;//获取播放权限失败EXCEPTION_PLAY_AUTH_FAILED=1258
    public static final int EXCEPTION_NO_CATEGORY = STRING_RESOURCE_ID_BASE + 259;//无分类数据EXCEPTION_NO_CATEGORY=1259
    public static final int EXCEPTION_NET_OPTIMIZE_ERROR = STRING_RESOURCE_ID_BASE + 260;// 网络优化错误EXCEPTION_NET_OPTIMIZE_ERROR=1260
    public static final int EXCEPTION_GET_ASSET_ERROR = STRING_RESOURCE_ID_BASE + 261;//获取媒资信息错误EXCEPTION_GET_ASSET_ERROR=1261
    public static final int EXCEPTION_GET_CHANNEL_ERROR = STRING_RESOURCE_ID_BASE + 262;//获取频道信息错误EXCEPTION_GET_CHANNEL_ERROR=1262
    public static final int EXCEPTION_ACCOUNT_INVALID = STRING_RESOURCE_ID_BASE + 263;//账号异常EXCEPTION_ACCOUNT_INVALID=1263
    public static final int EXCEPTION_GET_VIDEO_LIST_ERROR = STRING_RESOURCE_ID_BASE + 264;//获取影片列表错误EXCEPTION_GET_VIDEO_LIST_ERROR=1264
    public static final int EXCEPTION_GET_MORE_VIDEO_ERROR = STRING_RESOURCE_ID_BASE + 265;//获取影片列表更多数据错误EXCEPTION_GET_MORE_VIDEO_ERROR=1265
    public static final int EXCEPTION_GET_PLAY_BILL_ERROR = STRING_RESOURCE_ID_BASE + 266;//获取节目单错误EXCEPTION_GET_PLAY_BILL_ERROR=1266
    public static final int EXCEPTION_GET_PLAYBILL_RECOM_ERROR = STRING_RESOURCE_ID_BASE + 267;//获取回播关联推荐错误EXCEPTION_GET_PLAYBILL_RECOM_ERROR=1267
    public static final int EXCEPTION_GET_VOD_RECOM_ERROR = STRING_RESOURCE_ID_BASE + 268;//获取点播关联推荐错误EXCEPTION_GET_VOD_RECOM_ERROR=1268
    public static final int EXCEPTION_SEARCH_ERROR = STRING_RESOURCE_ID_BASE + 269;//搜索失败EXCEPTION_SEARCH_ERROR=1269
    public static final int EXCEPTION_HOT_WORD_ERROR = STRING_RESOURCE_ID_BASE + 270;//获取热词错误EXCEPTION_HOT_WORD_ERROR=1270
    public static final int EXCEPTION_PLAYER_BUFFER_TIMEOUT = STRING_RESOURCE_ID_BASE + 271;//播放器缓冲超时提示EXCEPTION_PLAYER_BUFFER_TIMEOUT=1271;

    /**
     * The dialog ids continue directly after the exception run, with no unused number between the
     * groups.
     */
    public static final int XULUSEROFFLINEDIALOG_DEARUSER = STRING_RESOURCE_ID_BASE + 272;//亲爱的用户：XULUSEROFFLINEDIALOG_DEARUSER=1272
    public static final int XULUSEROFFLINEDIALOG_RELOGIN = STRING_RESOURCE_ID_BASE + 273;//请重新登录XULUSEROFFLINEDIALOG_RELOGIN=1273
    public static final int XULUSEROFFLINEDIALOG_OFFLINEBEAR = STRING_RESOURCE_ID_BASE + 274;//您的账号在另一台设备上登录，您被迫下线。如有疑问，点击帮助向我们反馈XULUSEROFFLINEDIALOG_OFFLINEBEAR=1274

    public static final int XULOVERSEASPURCHASEDIALOG_WRONGPHONENUM = STRING_RESOURCE_ID_BASE + 275;//手机号码格式不正确XULOVERSEASPURCHASEDIALOG_WRONGPHONENUM=1275
    public static final int XULOVERSEASPURCHASEDIALOG_PREORDERSUCCESS = STRING_RESOURCE_ID_BASE + 276;//退定银行卡预订成功，等待开户XULOVERSEASPURCHASEDIALOG_PREORDERSUCCESS=1276

    public static final int XULOVERSEASPURCHASEDIALOG_PREORDERFAILED = STRING_RESOURCE_ID_BASE + 277;//退定银行卡预订失败XULOVERSEASPURCHASEDIALOG_PREORDERFAILED=1277
    public static final int XULDEVICEOFFLINEDIALOG_DEARUSER = STRING_RESOURCE_ID_BASE + 278;//尊敬的用户XULDEVICEOFFLINEDIALOG_DEARUSER=1278
    public static final int XULDEVICEOFFLINEDIALOG_RESTART = STRING_RESOURCE_ID_BASE + 279;//设备激活异常，请重启盒子或重新升级盒子XULDEVICEOFFLINEDIALOG_RESTART=1279

    public static final int XULCHANGEPHONEDIALOG_PHONENUMCHANGESUC = STRING_RESOURCE_ID_BASE + 280;//手机号更换成功，请重新登录XULCHANGEPHONEDIALOG_PHONENUMCHANGESUC=1280
    public static final int XULCHANGEPHONEDIALOG_PHONENUMCHANGEFAILED = STRING_RESOURCE_ID_BASE + 281;//手机号更换失败XULCHANGEPHONEDIALOG_PHONENUMCHANGEFAILED=1281
    public static final int XULCHANGEPHONEDIALOG_ENTERERRORNEWPHONENUM = STRING_RESOURCE_ID_BASE + 282;//新手机号码输入错误XULCHANGEPHONEDIALOG_ENTERERRORNEWPHONENUM=1282

    public static final int XULCHANGEPHONEDIALOG_CHECKNUMSEND = STRING_RESOURCE_ID_BASE + 283;//验证码已发送XULCHANGEPHONEDIALOG_CHECKNUMSEND=1283
    public static final int XULCHANGEPHONEDIALOG_CHECKNUMSENDFAILED = STRING_RESOURCE_ID_BASE + 284;//验证码发送失败XULCHANGEPHONEDIALOG_CHECKNUMSENDFAILED=1284
    public static final int XULCHANGEPHONEDIALOG_RESEND = STRING_RESOURCE_ID_BASE + 285;//重新发送XULCHANGEPHONEDIALOG_RESEND=1285
    public static final int XULCHANGEPHONEDIALOG_ENTERERROROLDPHONENUM = STRING_RESOURCE_ID_BASE + 286;//已认证的手机号码有误XULCHANGEPHONEDIALOG_ENTERERROROLDPHONENUM=1286
    public static final int XULCHANGEPHONEDIALOG_NOCHECKNUM = STRING_RESOURCE_ID_BASE + 287;//验证码为空XULCHANGEPHONEDIALOG_NOCHECKNUM=1287
    public static final int XULCHANGEPHONEDIALOG_SECONDS = STRING_RESOURCE_ID_BASE + 288;//s后可重新发送XULCHANGEPHONEDIALOG_SECONDS=1288
    public static final int MYPROGRESSDIALOG_LOADING = STRING_RESOURCE_ID_BASE + 289;//加载中...MYPROGRESSDIALOG_LOADING=1289

    /**
     * This block is fifty-five consecutive ids, from 1290 through 1344, matching the
     * scaaastatemaps registrations in init one for one.
     */
    public static final int SCAAASTATEMAPS_LOGINSUC = STRING_RESOURCE_ID_BASE + 290;//登录成功SCAAASTATEMAPS_LOGINSUC=1290
    public static final int SCAAASTATEMAPS_CHANGEPASSWORDTOTOKENEXPIRED = STRING_RESOURCE_ID_BASE + 291;//您已成功修改密码，请重新登录SCAAASTATEMAPS_CHANGEPASSWORDTOTOKENEXPIRED=1291
    public static final int SCAAASTATEMAPS_TOKENEXPIRED = STRING_RESOURCE_ID_BASE + 292;//你已离线,请重新登录。(token过期)SCAAASTATEMAPS_TOKENEXPIRED=1292
    public static final int SCAAASTATEMAPS_LOGINONOTHERDEVICE = STRING_RESOURCE_ID_BASE + 293;//你的账号在其他机器上登录,你已离线SCAAASTATEMAPS_LOGINONOTHERDEVICE=1293

    public static final int SCAAASTATEMAPS_WRONGTOKEN = STRING_RESOURCE_ID_BASE + 294;//您登录的账号异常SCAAASTATEMAPS_WRONGTOKEN=1294
    public static final int SCAAASTATEMAPS_NOTOKEN = STRING_RESOURCE_ID_BASE + 295;//您未登录SCAAASTATEMAPS_NOTOKEN=1295
    public static final int SCAAASTATEMAPS_TOKENTOUCHREFRESHTIME = STRING_RESOURCE_ID_BASE + 296;//您登录的账号即将过期,为不影响使用,请登录SCAAASTATEMAPS_TOKENTOUCHREFRESHTIME=1296
    public static final int SCAAASTATEMAPS_NOUSERID = STRING_RESOURCE_ID_BASE + 297;//未找到相应的用户SCAAASTATEMAPS_NOUSERID=1297

    public static final int SCAAASTATEMAPS_USERISFORBID = STRING_RESOURCE_ID_BASE + 298;//用户因异常情况被禁用,暂时不可登录SCAAASTATEMAPS_USERISFORBID=1298
    public static final int SCAAASTATEMAPS_USERPASSWORDERROR = STRING_RESOURCE_ID_BASE + 299;//账号确认失败,请检查账号密码等重新登录SCAAASTATEMAPS_USERPASSWORDERROR=1299
    public static final int SCAAASTATEMAPS_LOCKEDUSER = STRING_RESOURCE_ID_BASE + 300;//账号已被锁定,请联系管理员SCAAASTATEMAPS_LOCKEDUSER=1300

    public static final int SCAAASTATEMAPS_DEVICENOTFOUND = STRING_RESOURCE_ID_BASE + 301;//您的机顶盒信息异常SCAAASTATEMAPS_DEVICENOTFOUND=1301
    public static final int SCAAASTATEMAPS_DEVICEISFORBID = STRING_RESOURCE_ID_BASE + 302;//您的设备异常被禁用,暂不可登录SCAAASTATEMAPS_DEVICEISFORBID=1302
    public static final int SCAAASTATEMAPS_MACERROR = STRING_RESOURCE_ID_BASE + 303;//您的机顶盒异常SCAAASTATEMAPS_MACERROR=1303
    public static final int SCAAASTATEMAPS_DEVIVEUSERERROR = STRING_RESOURCE_ID_BASE + 304;//机顶盒对应的用户异常,请联系管理员SCAAASTATEMAPS_DEVIVEUSERERROR=1304;
    public static final int SCAAASTATEMAPS_DEVICEISLOCKED = STRING_RESOURCE_ID_BASE + 305;//您的机顶盒已锁定,暂不可登录SCAAASTATEMAPS_DEVICEISLOCKED=1305
    public static final int SCAAASTATEMAPS_CONNECTWITHBUS = STRING_RESOURCE_ID_BASE + 306;//您的系统异常,请联系管理员SCAAASTATEMAPS_CONNECTWITHBUS=1306;
    public static final int SCAAASTATEMAPS_IPISFORBID = STRING_RESOURCE_ID_BASE + 307;//服务器IP被禁SCAAASTATEMAPS_IPISFORBID=1307
    public static final int SCAAASTATEMAPS_DEVICEIDISFORBID = STRING_RESOURCE_ID_BASE + 308;//机顶盒信息异常SCAAASTATEMAPS_DEVICEIDISFORBID=1308
    public static final int SCAAASTATEMAPS_DEVICEMACISFORBID = STRING_RESOURCE_ID_BASE + 309;//机顶盒被封禁SCAAASTATEMAPS_DEVICEMACISFORBID=1309

    public static final int SCAAASTATEMAPS_USERISLOCKED = STRING_RESOURCE_ID_BASE + 310;//账号封禁,请联系管理员SCAAASTATEMAPS_USERISLOCKED=1310
    public static final int SCAAASTATEMAPS_SYSTEMERROR = STRING_RESOURCE_ID_BASE + 311;//系统异常,请联系管理监SCAAASTATEMAPS_SYSTEMERROR=1311
    public static final int SCAAASTATEMAPS_PARAMSISFORBIDEMPTY = STRING_RESOURCE_ID_BASE + 312;//内部参数异常,请联系管理员SCAAASTATEMAPS_PARAMSISFORBIDEMPTY=1312
    public static final int SCAAASTATEMAPS_VERSIONNUMNOTEXIST = STRING_RESOURCE_ID_BASE + 313;//软件版本号不存在SCAAASTATEMAPS_VERSIONNUMNOTEXIST=1313
    public static final int SCAAASTATEMAPS_PUSHRULEWRONG = STRING_RESOURCE_ID_BASE + 314;//推送规则失败SCAAASTATEMAPS_PUSHRULEWRONG=1314
    public static final int SCAAASTATEMAPS_TOKENRULEWRONG = STRING_RESOURCE_ID_BASE + 315;//Token规则错误SCAAASTATEMAPS_TOKENRULEWRONG=1315
    public static final int SCAAASTATEMAPS_AUTHRULEWRONG = STRING_RESOURCE_ID_BASE + 316;//鉴权失败SCAAASTATEMAPS_AUTHRULEWRONG=1316

    public static final int SCAAASTATEMAPS_MOVIENOTEXIST = STRING_RESOURCE_ID_BASE + 317;//该影片不存在SCAAASTATEMAPS_MOVIENOTEXIST=1317
    public static final int SCAAASTATEMAPS_MOVIENOTONLINE = STRING_RESOURCE_ID_BASE + 318;//该影片未上线SCAAASTATEMAPS_MOVIENOTONLINE=1318
    public static final int SCAAASTATEMAPS_MOVIEISNOTCHECKED = STRING_RESOURCE_ID_BASE + 319;//该影片为待审核，或审核未通过SCAAASTATEMAPS_MOVIEISNOTCHECKED=1319
    public static final int SCAAASTATEMAPS_NOTUSEFULPRODUCT = STRING_RESOURCE_ID_BASE + 320;//无可用产品SCAAASTATEMAPS_NOTUSEFULPRODUCT=1320
    public static final int SCAAASTATEMAPS_PRODUCTISNOTEXIST = STRING_RESOURCE_ID_BASE + 321;//产品不存在SCAAASTATEMAPS_PRODUCTISNOTEXIST=1321
    public static final int SCAAASTATEMAPS_NOTCONCLUDETHEMOVIES = STRING_RESOURCE_ID_BASE + 322;//该产品未包含任何影片,请联系管理员SCAAASTATEMAPS_NOTCONCLUDETHEMOVIES=1322;

    public static final int SCAAASTATEMAPS_BUSNUMNOTBINDPRODUCTS = STRING_RESOURCE_ID_BASE + 323;//机顶盒未绑定产品,请购买后观看SCAAASTATEMAPS_BUSNUMNOTBINDPRODUCTS=1323
    public static final int SCAAASTATEMAPS_USERNOTBUYTHEPRODUCT = STRING_RESOURCE_ID_BASE + 324;//您未购买该产品SCAAASTATEMAPS_USERNOTBUYTHEPRODUCT=1324
    public static final int SCAAASTATEMAPS_RECHARGEABLECARD = STRING_RESOURCE_ID_BASE + 325;//这是一张充值卡，不能用于播放SCAAASTATEMAPS_RECHARGEABLECARD=1325
    public static final int SCAAASTATEMAPS_RECHARGEABLECARDSNWRONG = STRING_RESOURCE_ID_BASE + 326;//充值卡序列号错误SCAAASTATEMAPS_RECHARGEABLECARDSNWRONG=1326
    public static final int SCAAASTATEMAPS_RECHARGEABLECARDCANTUSE = STRING_RESOURCE_ID_BASE + 327;//充值卡不能用于该影片SCAAASTATEMAPS_RECHARGEABLECARDCANTUSE=1327
    public static final int SCAAASTATEMAPS_RECHARGEABLECARDOUTOFDATE = STRING_RESOURCE_ID_BASE + 328;//充值卡已过期SCAAASTATEMAPS_RECHARGEABLECARDOUTOFDATE=1328
    public static final int SCAAASTATEMAPS_RECHARGEABLECARDNOTBINDPRODUCT = STRING_RESOURCE_ID_BASE + 329;//充值卡未绑定产品SCAAASTATEMAPS_RECHARGEABLECARDNOTBINDPRODUCT=1329
    public static final int SCAAASTATEMAPS_RECHARGEABLECARDUSETIMEOUT = STRING_RESOURCE_ID_BASE + 330;//充值卡服务时长已到SCAAASTATEMAPS_RECHARGEABLECARDUSETIMEOUT=1330
    public static final int SCAAASTATEMAPS_RECHARGEABLECARDGETAUTHFAILED = STRING_RESOURCE_ID_BASE + 331;//充值卡获取播放权限失败SCAAASTATEMAPS_RECHARGEABLECARDGETAUTHFAILED=1331

    public static final int SCAAASTATEMAPS_RECHARGEABLECARD_CHARGESUC = STRING_RESOURCE_ID_BASE + 332;//充值卡充值成功SCAAASTATEMAPS_RECHARGEABLECARD_CHARGESUC=1332
    public static final int SCAAASTATEMAPS_USERNOTRECHARGEABLECARDUSERECORD = STRING_RESOURCE_ID_BASE + 333;//充值卡用户充值记录不存在SCAAASTATEMAPS_USERNOTRECHARGEABLECARDUSERECORD=1333
    public static final int SCAAASTATEMAPS_RECHARGEABLECARDISLOCKED = STRING_RESOURCE_ID_BASE + 334;//充值卡已被锁定SCAAASTATEMAPS_RECHARGEABLECARDISLOCKED=1334
    public static final int SCAAASTATEMAPS_RECHARGEABLECARDISUSED = STRING_RESOURCE_ID_BASE + 335;//充值卡已使用SCAAASTATEMAPS_RECHARGEABLECARDISUSED=1335
    public static final int SCAAASTATEMAPS_RECHARGEABLECARDNOTPECIERECORD = STRING_RESOURCE_ID_BASE + 336;//充值卡用户充值记录不存在SCAAASTATEMAPS_RECHARGEABLECARDNOTPECIERECORD=1336
    public static final int SCAAASTATEMAPS_RECHARGEABLECARDNOTTYPERECORD = STRING_RESOURCE_ID_BASE + 337;//充值卡用户充值记录不存在(根据类型)SCAAASTATEMAPS_RECHARGEABLECARDNOTTYPERECORD=1337
    public static final int SCAAASTATEMAPS_WECHATLOGINPARAMERROR = STRING_RESOURCE_ID_BASE + 338;//微信登录参数有误SCAAASTATEMAPS_WECHATLOGINPARAMERROR=1338
    public static final int SCAAASTATEMAPS_NOTHISREGISTTYPE = STRING_RESOURCE_ID_BASE + 339;//不存在该注册类型SCAAASTATEMAPS_NOTHISREGISTTYPE=1339
    public static final int SCAAASTATEMAPS_WECHATSERVERERROR = STRING_RESOURCE_ID_BASE + 340;//无法连接微信服务SCAAASTATEMAPS_WECHATSERVERERROR=1340

    public static final int SCAAASTATEMAPS_CREATEAAAUSERFAILED = STRING_RESOURCE_ID_BASE + 341;//创建AAA用户失败SCAAASTATEMAPS_CREATEAAAUSERFAILED=1341
    public static final int SCAAASTATEMAPS_CREATEWECHATUSERFAILED = STRING_RESOURCE_ID_BASE + 342;//创建AAA用户失败,请检查微信id/unionid是否重复SCAAASTATEMAPS_CREATEWECHATUSERFAILED=1342
    public static final int SCAAASTATEMAPS_CHANGEWECHATUSERFAILED = STRING_RESOURCE_ID_BASE + 343;//更新AAA用户失败SCAAASTATEMAPS_CHANGEWECHATUSERFAILED=1343
    public static final int SCAAASTATEMAPS_UNKOWNINFO = STRING_RESOURCE_ID_BASE + 344;//未知错误SCAAASTATEMAPS_UNKOWNINFO=1344
    /**
     * The provider and player texts continue the same unbroken sequence up to 1396.
     */
    public static final int AUTHPROVIDER_CHECKING = STRING_RESOURCE_ID_BASE + 345;//正在检测AUTHPROVIDER_CHECKING=1345
    public static final int AUTHPROVIDER_CHECKERROR = STRING_RESOURCE_ID_BASE + 346;//鉴权失败AUTHPROVIDER_CHECKERROR=1346
    public static final int AUTHPROVIDER_CHECKSUCCEED = STRING_RESOURCE_ID_BASE + 347;//检测通过AUTHPROVIDER_CHECKSUCCEED=1347
    public static final int PLAYERSEEKBARRENDER_LIVING = STRING_RESOURCE_ID_BASE + 348;//直播PLAYERSEEKBARRENDER_LIVING=1348

    public static final int USERINFOPROVIDER_RESETPASSWORDFAILED = STRING_RESOURCE_ID_BASE + 349;//重置密码失败USERINFOPROVIDER_RESETPASSWORDFAILED=1349
    public static final int USERINFOPROVIDER_SENDCHECKNUMFAILED = STRING_RESOURCE_ID_BASE + 350;//发送验证码失败USERINFOPROVIDER_SENDCHECKNUMFAILED=1350
    public static final int USERINFOPROVIDER_CHANGEPHONENUMFAILED = STRING_RESOURCE_ID_BASE + 351;//更新手机号失败USERINFOPROVIDER_CHANGEPHONENUMFAILED=1351

    public static final int SEARCHPROVIDER_GETCPIMAGELISTFAILED = STRING_RESOURCE_ID_BASE + 352;//获取CP图片列表失败SEARCHPROVIDER_GETCPIMAGELISTFAILED=1352

    /**
     * The purchase provider ids from 1353 to 1372 are declared in number order, while init
     * registers 1372 before 1370 and 1371.
     */
    public static final int PURCHASEPROVIDER_UNORDERPRODUCTFAILED = STRING_RESOURCE_ID_BASE + 353;//无可订购产品PURCHASEPROVIDER_UNORDERPRODUCTFAILED=1353
    public static final int PURCHASEPROVIDER_GETORDEREDIMAGELISTFAILED = STRING_RESOURCE_ID_BASE + 354;//获取订购图片列表失败PURCHASEPROVIDER_GETORDEREDIMAGELISTFAILED=1354
    public static final int PURCHASEPROVIDER_GETCANBEORDEREDLISTFAILED = STRING_RESOURCE_ID_BASE + 355;//获取可订购列表失败PURCHASEPROVIDER_GETCANBEORDEREDLISTFAILED=1355
    public static final int PURCHASEPROVIDER_PARSECANBEORDEREDLISTFAILED = STRING_RESOURCE_ID_BASE + 356;//解析可订购列表失败PURCHASEPROVIDER_PARSECANBEORDEREDLISTFAILED=1356


    public static final int PURCHASEPROVIDER_GETPAYMENTFAILED = STRING_RESOURCE_ID_BASE + 357;//获取支付列表失败PURCHASEPROVIDER_GETPAYMENTFAILED=1357
    public static final int PURCHASEPROVIDER_PARSEPAYMENTDATAFAILED = STRING_RESOURCE_ID_BASE + 358;//解析支付列表失败PURCHASEPROVIDER_PARSEPAYMENTDATAFAILED=1358
    public static final int PURCHASEPROVIDER_GETUSERACOUNTLISTFAILED = STRING_RESOURCE_ID_BASE + 359;//获取用户账户失败PURCHASEPROVIDER_GETUSERACOUNTLISTFAILED=1359
    public static final int PURCHASEPROVIDER_PARSEUSERACOUNTLISTFAILED = STRING_RESOURCE_ID_BASE + 360;//解析用户账号列表失败PURCHASEPROVIDER_PARSEUSERACOUNTLISTFAILED=1360
    public static final int PURCHASEPROVIDER_GETORDEREDLISTFAILED = STRING_RESOURCE_ID_BASE + 361;//获取订购列表失败PURCHASEPROVIDER_GETORDEREDLISTFAILED=1361
    public static final int PURCHASEPROVIDER_PARSEORDEREDLISTFAILED = STRING_RESOURCE_ID_BASE + 362;//解析订购列表失败PURCHASEPROVIDER_PARSEORDEREDLISTFAILED=1362
    public static final int PURCHASEPROVIDER_USING = STRING_RESOURCE_ID_BASE + 363;//使用中PURCHASEPROVIDER_USING=1363
    public static final int PURCHASEPROVIDER_INEFFECTIVE = STRING_RESOURCE_ID_BASE + 364;//未生效PURCHASEPROVIDER_INEFFECTIVE=1364
    public static final int PURCHASEPROVIDER_EXPIRED = STRING_RESOURCE_ID_BASE + 365;//已过期PURCHASEPROVIDER_EXPIRED=1365
    public static final int PURCHASEPROVIDER_LOCKED = STRING_RESOURCE_ID_BASE + 366;//已锁定PURCHASEPROVIDER_LOCKED=1366
    public static final int PURCHASEPROVIDER_CREATEORDERLISTFAILED = STRING_RESOURCE_ID_BASE + 367;//获取订单列表失败PURCHASEPROVIDER_CREATEORDERLISTFAILED=1367
    public static final int PURCHASEPROVIDER_PARSEORDERLISTFAILED = STRING_RESOURCE_ID_BASE + 368;//解析订单列表失败PURCHASEPROVIDER_PARSEORDERLISTFAILED=1368

    public static final int PURCHASEPROVIDER_QUERYPAYRESULTFAILED = STRING_RESOURCE_ID_BASE + 369;//查询支付结果失败PURCHASEPROVIDER_QUERYPAYRESULTFAILED=1369
    public static final int PURCHASEPROVIDER_PREORDERFAILED = STRING_RESOURCE_ID_BASE + 370;//预订购失败PURCHASEPROVIDER_PREORDERFAILED=1370
    public static final int PURCHASEPROVIDER_PRICE = STRING_RESOURCE_ID_BASE + 371;//价格PURCHASEPROVIDER_PRICE=1371

    public static final int PURCHASEPROVIDER_GETWECHATPAYMENTQRCODEFAILED = STRING_RESOURCE_ID_BASE + 372;//获取微信支付二维码失败PURCHASEPROVIDER_GETWECHATPAYMENTQRCODEFAILED=1372

    public static final int DRMPLAYER_REPORTDRMERROR = STRING_RESOURCE_ID_BASE + 373;//错误信息上报至服务器DRMPLAYER_REPORTDRMERROR=1373

    public static final int UPGRADEHELPER_APKDOWNLOADERROR = STRING_RESOURCE_ID_BASE + 374;//apk下载失败UPGRADEHELPER_APKDOWNLOADERROR=1374

    /**
     * The vod, playback and live controllers each get their own numbers even where the words
     * match. The aspect ratio text, for example, is 1379, 1381 and 1392 in the three groups.
     */
    public static final int VODPLAYERCONTROLLER_BACK = STRING_RESOURCE_ID_BASE + 375;//返回VODPLAYERCONTROLLER_BACK=1375
    public static final int VODPLAYERCONTROLLER_AUTOCONTINUE = STRING_RESOURCE_ID_BASE + 376;//自动续播VODPLAYERCONTROLLER_AUTOCONTINUE=1376
    public static final int VODPLAYERCONTROLLER_AUTO = STRING_RESOURCE_ID_BASE + 377;//自动VODPLAYERCONTROLLER_AUTO=1377
    public static final int VODPLAYERCONTROLLER_BACKTOPLAY = STRING_RESOURCE_ID_BASE + 378;//返回播放VODPLAYERCONTROLLER_BACKTOPLAY=1378
    public static final int VODPLAYERCONTROLLER_ASPECTRATIO = STRING_RESOURCE_ID_BASE + 379;//宽高比VODPLAYERCONTROLLER_ASPECTRATIO=1379
    public static final int VODPLAYERCONTROLLER_IMAGEQUALITY = STRING_RESOURCE_ID_BASE + 380;//画质VODPLAYERCONTROLLER_IMAGEQUALITY=1380

    public static final int PLAYBACKPLAYERCONTROLLER_ASPECTRATIO = STRING_RESOURCE_ID_BASE + 381;//宽高比PLAYBACKPLAYERCONTROLLER_ASPECTRATIO=1381
    public static final int PLAYBACKPLAYERCONTROLLER_IMAGEQUALITY = STRING_RESOURCE_ID_BASE + 382;//画质PLAYBACKPLAYERCONTROLLER_IMAGEQUALITY=1382
    public static final int PLAYBACKPLAYERCONTROLLER_DEAR = STRING_RESOURCE_ID_BASE + 383;//亲爱的PLAYBACKPLAYERCONTROLLER_DEAR=1383
    public static final int PLAYBACKPLAYERCONTROLLER_PLAYCOMPLETETONEXT = STRING_RESOURCE_ID_BASE + 384;//播放完成 3 秒后跳转到下一集，请选择PLAYBACKPLAYERCONTROLLER_PLAYCOMPLETETONEXT=1384
    public static final int PLAYBACKPLAYERCONTROLLER_AUTO = STRING_RESOURCE_ID_BASE + 385;//自动PLAYBACKPLAYERCONTROLLER_AUTO=1385

    public static final int LIVEPLAYERCONTROLLER_BACKTOLIVE = STRING_RESOURCE_ID_BASE + 386;//返回直播LIVEPLAYERCONTROLLER_BACKTOLIVE=1386
    public static final int LIVEPLAYERCONTROLLER_BUYTOWATCH = STRING_RESOURCE_ID_BASE + 387;//赶快订购，直接观看LIVEPLAYERCONTROLLER_BUYTOWATCH=1387
    public static final int LIVEPLAYERCONTROLLER_MINUTS = STRING_RESOURCE_ID_BASE + 388;//分LIVEPLAYERCONTROLLER_MINUTS=1388
    public static final int LIVEPLAYERCONTROLLER_MIN = STRING_RESOURCE_ID_BASE + 389;//mLIVEPLAYERCONTROLLER_MIN=1389
    public static final int LIVEPLAYERCONTROLLER_SECONDS = STRING_RESOURCE_ID_BASE + 390;//s后回到播放界面LIVEPLAYERCONTROLLER_SECONDS=1390
    public static final int LIVEPLAYERCONTROLLER_PLAYING = STRING_RESOURCE_ID_BASE + 391;//正在播放LIVEPLAYERCONTROLLER_PLAYING=1391
    public static final int LIVEPLAYERCONTROLLER_ASPECTRATIO = STRING_RESOURCE_ID_BASE + 392;//宽高比LIVEPLAYERCONTROLLER_ASPECTRATIO=1392
    public static final int LIVEPLAYERCONTROLLER_IMAGEQUALITY = STRING_RESOURCE_ID_BASE + 393;//画质LIVEPLAYERCONTROLLER_IMAGEQUALITY=1393
    public static final int LIVEPLAYERCONTROLLER_COMMOMUSE = STRING_RESOURCE_ID_BASE + 394;//常用LIVEPLAYERCONTROLLER_COMMOMUSE=1394
    public static final int LIVEPLAYERCONTROLLER_AUTO = STRING_RESOURCE_ID_BASE + 395;//自动LIVEPLAYERCONTROLLER_AUTO=1395

    public static final int BASEPLAYERCONTROLLER_FULLSCREEN = STRING_RESOURCE_ID_BASE + 396;//全屏观看BASEPLAYERCONTROLLER_FULLSCREEN=1396

    /**
     * 1000 + 397 = 1397 through 1401 close the contiguous range that began at 1001. init registers
     * these with the main group at the top rather than here.
     */
    public static final int ID_MIAN_INTERNALTESTVERSION = STRING_RESOURCE_ID_BASE + 397; // 内测版
    public static final int ID_MIAN_TESTVERSION = STRING_RESOURCE_ID_BASE + 398; // 测试版
    public static final int ID_MIAN_FORMALPLATFORM = STRING_RESOURCE_ID_BASE + 399; // 正式环境
    public static final int ID_MIAN_TESTPLATFORM = STRING_RESOURCE_ID_BASE + 400; // 测试环境
    public static final int ID_MIAN_DEVELOPMENTPLATFORM = STRING_RESOURCE_ID_BASE + 401; // 开发环境
    /**
     * 1000 + 500 = 1500, and the about-page ids follow at 1501 to 1509. No constant here uses 1510
     * to 1519, and the user center run resumes at 1520.
     */
    public static final int ID_VOD_PURCHASE_TIP = STRING_RESOURCE_ID_BASE + 500; // 按订购选中的产品
    public static final int ID_ABOUT_CURRENT_VER = STRING_RESOURCE_ID_BASE + 501; // 当前版本
    public static final int ID_ABOUT_SOFTWARE_VER = STRING_RESOURCE_ID_BASE + 502; // 软件版本
    public static final int ID_ABOUT_OPERATOR = STRING_RESOURCE_ID_BASE + 503; // 运营商
    public static final int ID_ABOUT_MAC = STRING_RESOURCE_ID_BASE + 504; // MAC
    public static final int ID_ABOUT_IP = STRING_RESOURCE_ID_BASE + 505; // IP
    public static final int ID_ABOUT_COMPANY = STRING_RESOURCE_ID_BASE + 506; // 公司：
    public static final int ID_ABOUT_ADDRESS = STRING_RESOURCE_ID_BASE + 507; // 地址：
    public static final int ID_ABOUT_COMPANY_VALUE = STRING_RESOURCE_ID_BASE + 508; // 公司值
    public static final int ID_ABOUT_ADDRESS_VALUE = STRING_RESOURCE_ID_BASE + 509; // 地址值
    /**
     * Resolves an id to text in two steps: it finds the id's key in langStringMap, then passes
     * that key and an empty string to App.xulQueryLang and returns the result. For
     * ID_MIAN_SETTING, 1012 finds "#lang/main/setting", which is handed on. Nothing is cached, so
     * each call asks App.xulQueryLang again. Because the method is static final, a subclass cannot
     * declare a static method that hides it.
     */
    public static final String getStringById(int id) {
        // The int is boxed to Integer for containsKey, and Integer equality is by value, so any
        // int equal to a registered id matches. Before init runs the map is empty, so this check
        // fails for every id.
        if (!langStringMap.containsKey(id)) {
            // An unregistered id, such as 5 or 1450, stops here with an IllegalArgumentException
            // whose message includes the number, for example "The key 5 not exist !!!". Without
            // this check, get would return null and pass a null key on to App.xulQueryLang.
            throw new IllegalArgumentException("The key " + id + " not exist !!!");
        }
        // The stored key is never null for a registered id, because init stores only string
        // literals. The second argument is always the empty string, and the result of
        // App.xulQueryLang is returned without any check or change.
        return App.xulQueryLang(langStringMap.get(id), "");
    }
}
