/*
 * Assembles a network speed-test report as a JSON object and stores it in a cache domain.
 * Construction resolves the user id, parses the speed-test data node into a speed_log object and
 * copies the shared identity values into the object's own keys. reportData then adds network_type
 * and any fields declared by subclasses, and puts the object under a nanoTime key. setCacheDomain
 * must be called before reportData.
 */
package com.dalnorix.senwei.app.report.datanode;

import android.os.Build;

import com.dalnorix.senwei.app.config.AppVersion;
import com.dalnorix.senwei.app.ottapi.OttApiRequestCompensator;
import com.dalnorix.senwei.app.report.FieldMapping;
import com.dalnorix.senwei.app.utils.DeviceInfo;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xulapp.cache.XulCacheDomain;
import com.dalnorix.xulapp.utils.XulLog;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SpeedTestDataNode extends JSONObject {

    protected final String TAG = getClass().getSimpleName();

    public final static String PUB_FIELD_USER_ID = "user_id";
    public final static String PUB_FIELD_DEVICE_ID = "device_id";
    public final static String PUB_FIELD_MAC = "mac";
    public final static String PUB_FIELD_APK_VERSION = "apk_version";
    public final static String PUB_FIELD_SYSTEM_VERSION = "system_version";
    public final static String PUB_FIELD_SYSTEM_NAME = "system_name";
    public final static String PUB_FIELD_REGION = "region_code";
    public final static String PUB_FIELD_SP_ID = "sp_id";
    public final static String PUB_FIELD_NETWORK_TYPE = "network_type";
    public final static String PUB_FIELD_SERVER_TIME = "server_time";
    public final static String PUB_FIELD_SPEED_LOG = "speed_log";
    public final static String PUB_FIELD_IP = "ip";
    private static String spId = "sztw";
    protected static String deviceId;
    protected static String mac;
    protected static String userId;
    protected static String apkVersion;
    protected static String systemVersion;
    protected static String networkType;
    protected static String ip;
    private static long serverTime;
    private String eventType;
    private String type;
    /**
     * Static and overwritten by every constructor call, but addPublicData copies the reference
     * into the instance's speed_log key right after, so earlier instances keep their own result.
     */
    static private JSONObject ping = null;

    static {
        deviceId = DeviceInfo.getDeviceId();
        mac = DeviceInfo.getMac();
        apkVersion = AppVersion.getVersion();
        systemVersion = Build.VERSION.RELEASE;
    }

    /**
     * Order matters: buildRealData must set userId and the parse must set ping before
     * addPublicData copies both into this object.
     */
    public SpeedTestDataNode(XulDataNode dataNode) {
        buildRealData();
        ping = PingInfoHelper.parseSpeedTestResult(dataNode);
        addPublicData();
    }

    private void buildRealData() {
        LinkedHashMap<String, String> dat = OttApiRequestCompensator.getCommonData();
        // Falls back to the default user id when the common data map is null or has no nns_user_id
        // entry.
        userId = DeviceInfo.getDefaultUserId();
        if (dat != null) {
            userId = dat.containsKey("nns_user_id") ? dat.get("nns_user_id") : DeviceInfo.getDefaultUserId();
        }
    }


    private void updateVariableField() {
        networkType = "";
        try {
            put(PUB_FIELD_NETWORK_TYPE, networkType);
        } catch (JSONException e) {
            XulLog.w(TAG, "Add variable public field failed.");
        }
    }

    private void addPublicData() {
        try {
            // org.json drops a key whose value is null, so a null static such as mac leaves that
            // key out. A JSONException stops the remaining puts but keeps the keys already added.
            put(PUB_FIELD_USER_ID, userId);
            put(PUB_FIELD_DEVICE_ID, deviceId);
            put(PUB_FIELD_MAC, mac);
            put(PUB_FIELD_APK_VERSION, apkVersion);
            put(PUB_FIELD_SYSTEM_VERSION, systemVersion);
            put(PUB_FIELD_SYSTEM_NAME, "Android");
            put(PUB_FIELD_REGION, "");
            put(PUB_FIELD_SP_ID, spId);
            put(PUB_FIELD_SPEED_LOG,ping);
        } catch (JSONException e) {
            XulLog.w(TAG, "Add public field failed.");
        }
    }

    protected void addCustomField() {
        Class curClass = this.getClass();
        // Walks from the runtime class up toward SpeedTestDataNode and stops before it, so only
        // subclass fields are added; for a plain SpeedTestDataNode the body never runs. Subclass
        // fields are put first, so a superclass field with the same key overwrites them.
        while (SpeedTestDataNode.class != curClass && SpeedTestDataNode.class.isAssignableFrom(curClass)) {
            Field[] fields = curClass.getDeclaredFields();
            if (fields == null)
                break;
            for (Field field : fields) {
                try {
                    if (!Modifier.isStatic(field.getModifiers())) {
                        FieldMapping f = field.getAnnotation(FieldMapping.class);
                        String key;
                        if (f == null) {
                            key = field.getName();
                        } else {
                            key = f.name();
                        }
                        // Needed to read non-public subclass fields by reflection. A failure on
                        // one field is logged and the loop moves on to the next.
                        field.setAccessible(true);
                        put(key, field.get(this));
                    }
                } catch (Exception e) {
                    XulLog.w(TAG, "Add field failed.");
                }
            }
            curClass = curClass.getSuperclass();
        }
    }

    public static XulCacheDomain getCacheDomain() {
        return cacheDomain;
    }

    public static void setCacheDomain(XulCacheDomain cacheDomain) {
        SpeedTestDataNode.cacheDomain = cacheDomain;
    }

    protected static XulCacheDomain cacheDomain;

    /**
     * Each call resets network_type to an empty string and puts the subclass fields again, so a
     * second call stores the same object under a new key.
     */
    public void reportData() {
        try {
            updateVariableField();
            addCustomField();
            // The key is System.nanoTime as a decimal string. If setCacheDomain was never called,
            // cacheDomain is null, the put throws, the catch only logs it and nothing is stored.
            cacheDomain.put(Long.toString(System.nanoTime()), this);
            XulLog.d(TAG, this.toString());
        } catch (Exception e) {
            XulLog.e(TAG, e);
        }
    }

    public static final class PingInfoHelper {
        /**
         * 解析speed test数据
         */
        public static JSONObject parseSpeedTestResult(XulDataNode res) {
            // Only the first "speed" child is looked up, and the loop then follows getNext from
            // it. If there is no such child, action_list is an empty array.
            XulDataNode speedNode = res.getChildNode("speed");
            JSONObject speedLog = new JSONObject();
            try {
                String tSid = getSessionId();
                speedLog.put("t_sid",tSid);
                JSONArray actionList = new JSONArray();
                while (null != speedNode){
                    String url = speedNode.getAttributeValue("url");
                    String type = speedNode.getAttributeValue("type");
                    String kbsp = speedNode.getAttributeValue("kbsp");
                    String ping = speedNode.getAttributeValue("ping");
                    String traceroute = speedNode.getAttributeValue("traceroute");
                    // If the ping text is null, it is parsed as empty text, so both values are "-1".
                    String delayTime = getDelayTime(ping == null ? "" : ping);
                    String packetLossRate = getPacketLossRate(ping == null ? "" : ping);
                    //每个网址的测试数据item
                    JSONObject item = new JSONObject();
                    item.put("url",url);
                    item.put("content_type",type);
                    item.put("download_speed",kbsp);
                    item.put("delay_time",delayTime);
                    item.put("packet_loss_rate",packetLossRate);

                    //log type
                    JSONObject log = new JSONObject();
                    // The raw ping and traceroute text are kept as detail; when an attribute is
                    // null, org.json omits the detail key and leaves an empty object.
                    log.put("ping",new JSONObject().put("detail",ping));
                    log.put("trace",new JSONObject().put("detail",traceroute));
                    //log
                    item.put("log",log);
                    //添加到actionlist
                    actionList.put(item);
                    speedNode = speedNode.getNext();
                }
                speedLog.put("action_list",actionList);
            } catch (JSONException e) {
                //ignore
            }
            return speedLog;
        }

        /**
         * 随机的sid
         */
        private static String getSessionId(){
            String sessionId = UUID.randomUUID().toString();
            return sessionId;
        }

        /**
         * 解析pingdata
         */
        private static String getDelayTime(String pingData){
            // Example: "64 bytes: icmp_seq=1 ttl=57 time=12.3 ms" matches "time=12.3 ms", and
            // stripping time, ms, = and spaces leaves "12.3".
            Pattern re = Pattern.compile("time=[0-9]\\d*(.)?([0-9]\\d*)?(\\s)?ms",Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);
            Matcher m = re.matcher(pingData);
            ArrayList<String> delays = new ArrayList<>();
            while (m.find()){
                String delayTime = m.group(0).trim();
                delayTime = delayTime.replace("time","").replace("ms","").replace("=","").replace(" ","");
                delays.add(delayTime);
            }
            // Only the first reply's time is reported; with no match the result is "-1".
            return delays.size() > 0?delays.get(0):"-1";
        }

        /**
         * 解析丢包率
         */
        private static String getPacketLossRate(String pingData){
            // Example: "4 packets transmitted, 4 received, 0% packet loss" matches "0% packet
            // loss", which becomes "0%" with the percent sign kept.
            Pattern re = Pattern.compile("\\d{0,9}%\\spacket\\sloss",Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);
            Matcher m = re.matcher(pingData);
            ArrayList<String> losts = new ArrayList<>();
            while (m.find()){
                String lost = m.group(0).trim();
                lost = lost.replace("packet","").replace("loss","").replace(" ","");
                losts.add(lost);
            }
            return losts.size() > 0?losts.get(0):"-1";
        }
    }
}
