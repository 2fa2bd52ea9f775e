/*
 * Maps a pair of authentication status codes, a main state and a sub state, to a message for the
 * user. A static table of StateInfo entries is filled once, when the class is initialized.
 * getErrorInfo builds a probe StateInfo and scans the table in insertion order for the first entry
 * that matches under the wildcard-aware equals. It returns that entry's notice text if it has one,
 * otherwise its reason. A null or empty code yields an empty string, while a pair with no match
 * falls back to a generic unknown-info message.
 */
package com.dalnorix.senwei.app.utils;

import java.util.ArrayList;

public class SCAAAStateMaps {
    /**
     * Public and mutable, so anything added later also takes part in lookups. Because the scan
     * stops at the first match, entry order decides which text wins when wildcard entries overlap.
     */
    public static ArrayList<StateInfo> stateInfos = new ArrayList<StateInfo>();

    /**
     * Null-or-empty check used by this class; a string of spaces counts as non-empty, so it is
     * treated as a real code and simply fails to match.
     */
    public static class TextUtils {
        public static boolean isEmpty(String str) {
            if (str == null || "".equals(str))
                return true;
            return false;
        }
    }

    //鉴权状态码解释映射关系
    static {

        // Every string is resolved through getStringById once, during class initialization, so the
        // table keeps the text that was current at that moment. The "*" sub state makes this entry
        // match state 300000 with any sub state, e.g. ("300000", "123") returns the login-success
        // text.
        stateInfos.add(new StateInfo("300000", "*", AppStringHelper.getStringById(AppStringHelper.SCAAASTATEMAPS_LOGINSUC), ""));

        // Entries in a group share one main state and differ by sub state, so both codes must
        // match. For example ("300100", "300102") finds the token-expired text, while ("300200",
        // "300102") finds nothing.
        stateInfos.add(new StateInfo("300100", "300101", AppStringHelper.getStringById(AppStringHelper.SCAAASTATEMAPS_CHANGEPASSWORDTOTOKENEXPIRED), ""));
        stateInfos.add(new StateInfo("300100", "300102", AppStringHelper.getStringById(AppStringHelper.SCAAASTATEMAPS_TOKENEXPIRED), ""));
        stateInfos.add(new StateInfo("300100", "300103", AppStringHelper.getStringById(AppStringHelper.SCAAASTATEMAPS_LOGINONOTHERDEVICE), ""));
        stateInfos.add(new StateInfo("300100", "300104", AppStringHelper.getStringById(AppStringHelper.SCAAASTATEMAPS_WRONGTOKEN), ""));
        stateInfos.add(new StateInfo("300100", "300105", AppStringHelper.getStringById(AppStringHelper.SCAAASTATEMAPS_NOTOKEN), ""));
        stateInfos.add(new StateInfo("300100", "300107", AppStringHelper.getStringById(AppStringHelper.SCAAASTATEMAPS_TOKENTOUCHREFRESHTIME), ""));

        stateInfos.add(new StateInfo("300200", "300201", AppStringHelper.getStringById(AppStringHelper.SCAAASTATEMAPS_NOUSERID), ""));
        stateInfos.add(new StateInfo("300200", "300202", AppStringHelper.getStringById(AppStringHelper.SCAAASTATEMAPS_USERISFORBID), ""));
        stateInfos.add(new StateInfo("300200", "300203", AppStringHelper.getStringById(AppStringHelper.SCAAASTATEMAPS_USERPASSWORDERROR), ""));
        stateInfos.add(new StateInfo("300200", "300204", AppStringHelper.getStringById(AppStringHelper.SCAAASTATEMAPS_LOCKEDUSER), ""));

        // These device entries are the only ones with a non-empty notice text. getNoticeInfo
        // therefore returns the shared CONNECTWITHBUS text for all five instead of their
        // individual reasons.
        stateInfos.add(new StateInfo("300300", "300301", AppStringHelper.getStringById(AppStringHelper.SCAAASTATEMAPS_DEVICENOTFOUND), AppStringHelper.getStringById(AppStringHelper.SCAAASTATEMAPS_CONNECTWITHBUS)));
        stateInfos.add(new StateInfo("300300", "300302", AppStringHelper.getStringById(AppStringHelper.SCAAASTATEMAPS_DEVICEISFORBID), AppStringHelper.getStringById(AppStringHelper.SCAAASTATEMAPS_CONNECTWITHBUS)));
        stateInfos.add(new StateInfo("300300", "300303", AppStringHelper.getStringById(AppStringHelper.SCAAASTATEMAPS_MACERROR), AppStringHelper.getStringById(AppStringHelper.SCAAASTATEMAPS_CONNECTWITHBUS)));
        stateInfos.add(new StateInfo("300300", "300304", AppStringHelper.getStringById(AppStringHelper.SCAAASTATEMAPS_DEVIVEUSERERROR), AppStringHelper.getStringById(AppStringHelper.SCAAASTATEMAPS_CONNECTWITHBUS)));
        stateInfos.add(new StateInfo("300300", "300305", AppStringHelper.getStringById(AppStringHelper.SCAAASTATEMAPS_DEVICEISLOCKED), AppStringHelper.getStringById(AppStringHelper.SCAAASTATEMAPS_CONNECTWITHBUS)));
        stateInfos.add(new StateInfo("300400", "300401", AppStringHelper.getStringById(AppStringHelper.SCAAASTATEMAPS_IPISFORBID), ""));
        stateInfos.add(new StateInfo("300400", "300402", AppStringHelper.getStringById(AppStringHelper.SCAAASTATEMAPS_DEVICEIDISFORBID), ""));
        stateInfos.add(new StateInfo("300400", "300403", AppStringHelper.getStringById(AppStringHelper.SCAAASTATEMAPS_DEVICEMACISFORBID), ""));
        stateInfos.add(new StateInfo("300400", "300404", AppStringHelper.getStringById(AppStringHelper.SCAAASTATEMAPS_USERISLOCKED), ""));

        stateInfos.add(new StateInfo("300500", "300501", AppStringHelper.getStringById(AppStringHelper.SCAAASTATEMAPS_SYSTEMERROR), ""));
        stateInfos.add(new StateInfo("300500", "300502", AppStringHelper.getStringById(AppStringHelper.SCAAASTATEMAPS_PARAMSISFORBIDEMPTY), ""));
        stateInfos.add(new StateInfo("300500", "300503", AppStringHelper.getStringById(AppStringHelper.SCAAASTATEMAPS_VERSIONNUMNOTEXIST), ""));
        stateInfos.add(new StateInfo("300500", "300504", AppStringHelper.getStringById(AppStringHelper.SCAAASTATEMAPS_PUSHRULEWRONG), ""));
        stateInfos.add(new StateInfo("300500", "300505", AppStringHelper.getStringById(AppStringHelper.SCAAASTATEMAPS_TOKENRULEWRONG), ""));
        stateInfos.add(new StateInfo("300500", "300506", AppStringHelper.getStringById(AppStringHelper.SCAAASTATEMAPS_AUTHRULEWRONG), ""));

        stateInfos.add(new StateInfo("300600", "300601", AppStringHelper.getStringById(AppStringHelper.SCAAASTATEMAPS_MOVIENOTEXIST), ""));
        stateInfos.add(new StateInfo("300600", "300602", AppStringHelper.getStringById(AppStringHelper.SCAAASTATEMAPS_MOVIENOTONLINE), ""));
        stateInfos.add(new StateInfo("300600", "300603", AppStringHelper.getStringById(AppStringHelper.SCAAASTATEMAPS_MOVIEISNOTCHECKED), ""));

        stateInfos.add(new StateInfo("300700", "300701", AppStringHelper.getStringById(AppStringHelper.SCAAASTATEMAPS_NOTUSEFULPRODUCT), ""));
        stateInfos.add(new StateInfo("300700", "300702", AppStringHelper.getStringById(AppStringHelper.SCAAASTATEMAPS_PRODUCTISNOTEXIST), ""));
        stateInfos.add(new StateInfo("300700", "300703", AppStringHelper.getStringById(AppStringHelper.SCAAASTATEMAPS_NOTCONCLUDETHEMOVIES), ""));
        stateInfos.add(new StateInfo("300700", "300704", AppStringHelper.getStringById(AppStringHelper.SCAAASTATEMAPS_BUSNUMNOTBINDPRODUCTS), ""));
        stateInfos.add(new StateInfo("300700", "300705", AppStringHelper.getStringById(AppStringHelper.SCAAASTATEMAPS_USERNOTBUYTHEPRODUCT), ""));

        // A "*" main state matches on the sub state alone, so ("300800", "300801") and ("999999",
        // "300801") both return the same recharge-card text.
        stateInfos.add(new StateInfo("*", "300801", AppStringHelper.getStringById(AppStringHelper.SCAAASTATEMAPS_RECHARGEABLECARD), ""));
        stateInfos.add(new StateInfo("*", "300802", AppStringHelper.getStringById(AppStringHelper.SCAAASTATEMAPS_RECHARGEABLECARDSNWRONG), ""));
        stateInfos.add(new StateInfo("*", "300803", AppStringHelper.getStringById(AppStringHelper.SCAAASTATEMAPS_RECHARGEABLECARDCANTUSE), ""));
        stateInfos.add(new StateInfo("*", "300804", AppStringHelper.getStringById(AppStringHelper.SCAAASTATEMAPS_RECHARGEABLECARDOUTOFDATE), ""));
        stateInfos.add(new StateInfo("*", "300805", AppStringHelper.getStringById(AppStringHelper.SCAAASTATEMAPS_RECHARGEABLECARDNOTBINDPRODUCT), ""));
        stateInfos.add(new StateInfo("*", "300806", AppStringHelper.getStringById(AppStringHelper.SCAAASTATEMAPS_RECHARGEABLECARDUSETIMEOUT), ""));
        stateInfos.add(new StateInfo("*", "300807", AppStringHelper.getStringById(AppStringHelper.SCAAASTATEMAPS_RECHARGEABLECARDGETAUTHFAILED), ""));
        stateInfos.add(new StateInfo("*", "300808", AppStringHelper.getStringById(AppStringHelper.SCAAASTATEMAPS_RECHARGEABLECARD_CHARGESUC), ""));
        stateInfos.add(new StateInfo("*", "300809", AppStringHelper.getStringById(AppStringHelper.SCAAASTATEMAPS_USERNOTRECHARGEABLECARDUSERECORD), ""));
        stateInfos.add(new StateInfo("*", "300810", AppStringHelper.getStringById(AppStringHelper.SCAAASTATEMAPS_RECHARGEABLECARDISLOCKED), ""));
        stateInfos.add(new StateInfo("*", "300811", AppStringHelper.getStringById(AppStringHelper.SCAAASTATEMAPS_RECHARGEABLECARDISUSED), ""));

        stateInfos.add(new StateInfo("*", "300901", AppStringHelper.getStringById(AppStringHelper.SCAAASTATEMAPS_RECHARGEABLECARDNOTPECIERECORD), ""));
        stateInfos.add(new StateInfo("*", "300902", AppStringHelper.getStringById(AppStringHelper.SCAAASTATEMAPS_RECHARGEABLECARDNOTTYPERECORD), ""));
        stateInfos.add(new StateInfo("*", "300903", AppStringHelper.getStringById(AppStringHelper.SCAAASTATEMAPS_WECHATLOGINPARAMERROR), ""));
        stateInfos.add(new StateInfo("*", "300904", AppStringHelper.getStringById(AppStringHelper.SCAAASTATEMAPS_NOTHISREGISTTYPE), ""));
        stateInfos.add(new StateInfo("*", "300905", AppStringHelper.getStringById(AppStringHelper.SCAAASTATEMAPS_WECHATSERVERERROR), ""));
        stateInfos.add(new StateInfo("*", "300906", AppStringHelper.getStringById(AppStringHelper.SCAAASTATEMAPS_CREATEAAAUSERFAILED), ""));
        stateInfos.add(new StateInfo("*", "300907", AppStringHelper.getStringById(AppStringHelper.SCAAASTATEMAPS_CREATEWECHATUSERFAILED), ""));
        stateInfos.add(new StateInfo("*", "300908", AppStringHelper.getStringById(AppStringHelper.SCAAASTATEMAPS_CHANGEWECHATUSERFAILED), ""));
    }

    /**
     * Trace: ("300100", "300199") passes the empty check and matches no entry, so getNoticeInfo
     * turns the null into "" and the unknown-info text is returned. By contrast ("", "300102")
     * returns "" before any lookup, so callers get no message at all for a missing code.
     */
    public static String getErrorInfo(String state, String subState) {
        if (TextUtils.isEmpty(state) || TextUtils.isEmpty(subState)) {
            return "";
        }
        StateInfo stateInfo = getStateInfo(state, subState);
        String tips = getNoticeInfo(stateInfo);
        if (TextUtils.isEmpty(tips)) {
            tips = AppStringHelper.getStringById(AppStringHelper.SCAAASTATEMAPS_UNKOWNINFO);
        }
        return tips;
    }

    /**
     * Prefers the notice text and falls back to the reason only when the notice is null or empty;
     * a missing entry gives "", which getErrorInfo replaces with the unknown-info text.
     */
    private static String getNoticeInfo(StateInfo stateInfo) {
        if (stateInfo == null) {
            return "";
        }
        return TextUtils.isEmpty(stateInfo.noticeInfo) ? stateInfo.reason : stateInfo.noticeInfo;
    }

    /**
     * The probe carries empty texts because equals compares only state and subState. A "*" passed
     * in by a caller also acts as a wildcard, since equals checks both sides the same way.
     */
    private static StateInfo getStateInfo(String state, String subState) {
        StateInfo stateInfo = new StateInfo(state, subState, "", "");
        for (StateInfo info : stateInfos) {
            if (info.equals(stateInfo)) {
                return info;
            }
        }
        return null;
    }

    /**
     * One table row: state and subState are the lookup key, reason is the main text.
     */
    public static class StateInfo {
        public String state;
        public String subState;
        public String reason;
        public String noticeInfo;//更新提示语

        public StateInfo(String state, String subState, String reason, String noticeInfo) {
            this.state = state;
            this.subState = subState;
            this.reason = reason;
            this.noticeInfo = noticeInfo;
        }

        @Override
        public boolean equals(Object stateInfo) {
            if (this == stateInfo) return true;
            if (stateInfo == null || getClass() != stateInfo.getClass()) return false;
            StateInfo _stateInfo = (StateInfo) stateInfo;
            // A "*" state on either object means only the sub states are compared. Otherwise, a
            // "*" sub state on either object means only the states are compared; otherwise both
            // must be equal. For ("300000", "*") against ("300000", "300104"), neither state is
            // "*", the "*" sub state selects the second branch, and "300000" equals "300000", so
            // they match. The receiver's state and subState must be non-null or this throws.
            return (("*".equals(state) || "*".equals(_stateInfo.state))) ? (subState.equals(_stateInfo.subState)) : (("*".equals(subState) || "*".equals(_stateInfo.subState)) ? (state.equals(_stateInfo.state)) : (state.equals(_stateInfo.state) && subState.equals(_stateInfo.subState)));
        }

        @Override
        public String toString() {
            return "StateInfo{" +
                    "state='" + state + '\'' +
                    ", subState='" + subState + '\'' +
                    ", reason='" + reason + '\'' +
                    ", noticeInfo='" + noticeInfo + '\'' +
                    '}';
        }
    }
}
