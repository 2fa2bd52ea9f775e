package com.dalnorix.senwei.app.utils;

import java.util.ArrayList;

public class SCAAAStateMaps {
    public static ArrayList<StateInfo> stateInfos = new ArrayList<StateInfo>();

    public static class TextUtils {
        public static boolean isEmpty(String str) {
            if (str == null || "".equals(str))
                return true;
            return false;
        }
    }

    //鉴权状态码解释映射关系
    static {

        stateInfos.add(new StateInfo("300000", "*", AppStringHelper.getStringById(1290), ""));

        stateInfos.add(new StateInfo("300100", "300101", AppStringHelper.getStringById(1291), ""));
        stateInfos.add(new StateInfo("300100", "300102", AppStringHelper.getStringById(1292), ""));
        stateInfos.add(new StateInfo("300100", "300103", AppStringHelper.getStringById(1293), ""));
        stateInfos.add(new StateInfo("300100", "300104", AppStringHelper.getStringById(1294), ""));
        stateInfos.add(new StateInfo("300100", "300105", AppStringHelper.getStringById(1295), ""));
        stateInfos.add(new StateInfo("300100", "300107", AppStringHelper.getStringById(1296), ""));

        stateInfos.add(new StateInfo("300200", "300201", AppStringHelper.getStringById(1297), ""));
        stateInfos.add(new StateInfo("300200", "300202", AppStringHelper.getStringById(1298), ""));
        stateInfos.add(new StateInfo("300200", "300203", AppStringHelper.getStringById(1299), ""));
        stateInfos.add(new StateInfo("300200", "300204", AppStringHelper.getStringById(1300), ""));

        stateInfos.add(new StateInfo("300300", "300301", AppStringHelper.getStringById(1301), AppStringHelper.getStringById(1306)));
        stateInfos.add(new StateInfo("300300", "300302", AppStringHelper.getStringById(1302), AppStringHelper.getStringById(1306)));
        stateInfos.add(new StateInfo("300300", "300303", AppStringHelper.getStringById(1303), AppStringHelper.getStringById(1306)));
        stateInfos.add(new StateInfo("300300", "300304", AppStringHelper.getStringById(1304), AppStringHelper.getStringById(1306)));
        stateInfos.add(new StateInfo("300300", "300305", AppStringHelper.getStringById(1305), AppStringHelper.getStringById(1306)));
        stateInfos.add(new StateInfo("300400", "300401", AppStringHelper.getStringById(1307), ""));
        stateInfos.add(new StateInfo("300400", "300402", AppStringHelper.getStringById(1308), ""));
        stateInfos.add(new StateInfo("300400", "300403", AppStringHelper.getStringById(1309), ""));
        stateInfos.add(new StateInfo("300400", "300404", AppStringHelper.getStringById(1310), ""));

        stateInfos.add(new StateInfo("300500", "300501", AppStringHelper.getStringById(1311), ""));
        stateInfos.add(new StateInfo("300500", "300502", AppStringHelper.getStringById(1312), ""));
        stateInfos.add(new StateInfo("300500", "300503", AppStringHelper.getStringById(1313), ""));
        stateInfos.add(new StateInfo("300500", "300504", AppStringHelper.getStringById(1314), ""));
        stateInfos.add(new StateInfo("300500", "300505", AppStringHelper.getStringById(1315), ""));
        stateInfos.add(new StateInfo("300500", "300506", AppStringHelper.getStringById(1316), ""));

        stateInfos.add(new StateInfo("300600", "300601", AppStringHelper.getStringById(1317), ""));
        stateInfos.add(new StateInfo("300600", "300602", AppStringHelper.getStringById(1318), ""));
        stateInfos.add(new StateInfo("300600", "300603", AppStringHelper.getStringById(1319), ""));

        stateInfos.add(new StateInfo("300700", "300701", AppStringHelper.getStringById(1320), ""));
        stateInfos.add(new StateInfo("300700", "300702", AppStringHelper.getStringById(1321), ""));
        stateInfos.add(new StateInfo("300700", "300703", AppStringHelper.getStringById(1322), ""));
        stateInfos.add(new StateInfo("300700", "300704", AppStringHelper.getStringById(1323), ""));
        stateInfos.add(new StateInfo("300700", "300705", AppStringHelper.getStringById(1324), ""));

        stateInfos.add(new StateInfo("*", "300801", AppStringHelper.getStringById(1325), ""));
        stateInfos.add(new StateInfo("*", "300802", AppStringHelper.getStringById(1326), ""));
        stateInfos.add(new StateInfo("*", "300803", AppStringHelper.getStringById(1327), ""));
        stateInfos.add(new StateInfo("*", "300804", AppStringHelper.getStringById(1328), ""));
        stateInfos.add(new StateInfo("*", "300805", AppStringHelper.getStringById(1329), ""));
        stateInfos.add(new StateInfo("*", "300806", AppStringHelper.getStringById(1330), ""));
        stateInfos.add(new StateInfo("*", "300807", AppStringHelper.getStringById(1331), ""));
        stateInfos.add(new StateInfo("*", "300808", AppStringHelper.getStringById(1332), ""));
        stateInfos.add(new StateInfo("*", "300809", AppStringHelper.getStringById(1333), ""));
        stateInfos.add(new StateInfo("*", "300810", AppStringHelper.getStringById(1334), ""));
        stateInfos.add(new StateInfo("*", "300811", AppStringHelper.getStringById(1335), ""));

        stateInfos.add(new StateInfo("*", "300901", AppStringHelper.getStringById(1336), ""));
        stateInfos.add(new StateInfo("*", "300902", AppStringHelper.getStringById(1337), ""));
        stateInfos.add(new StateInfo("*", "300903", AppStringHelper.getStringById(1338), ""));
        stateInfos.add(new StateInfo("*", "300904", AppStringHelper.getStringById(1339), ""));
        stateInfos.add(new StateInfo("*", "300905", AppStringHelper.getStringById(1340), ""));
        stateInfos.add(new StateInfo("*", "300906", AppStringHelper.getStringById(1341), ""));
        stateInfos.add(new StateInfo("*", "300907", AppStringHelper.getStringById(1342), ""));
        stateInfos.add(new StateInfo("*", "300908", AppStringHelper.getStringById(1343), ""));
    }

    public static String getErrorInfo(String state, String subState) {
        if (TextUtils.isEmpty(state) || TextUtils.isEmpty(subState)) {
            return "";
        }
        StateInfo stateInfo = getStateInfo(state, subState);
        String tips = getNoticeInfo(stateInfo);
        if (TextUtils.isEmpty(tips)) {
            tips = AppStringHelper.getStringById(1344);
        }
        return tips;
    }

    private static String getNoticeInfo(StateInfo stateInfo) {
        if (stateInfo == null) {
            return "";
        }
        return TextUtils.isEmpty(stateInfo.noticeInfo) ? stateInfo.reason : stateInfo.noticeInfo;
    }

    private static StateInfo getStateInfo(String state, String subState) {
        StateInfo stateInfo = new StateInfo(state, subState, "", "");
        for (StateInfo info : stateInfos) {
            if (info.equals(stateInfo)) {
                stateInfo = info;
                return stateInfo;
            }
        }
        stateInfo = null;
        return stateInfo;
    }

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
