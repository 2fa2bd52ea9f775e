/*
 * Base for report records: each node is itself a JSON object holding common device fields plus its
 * type and event type. reportData writes the node into a cache domain shared by all nodes. Device
 * values are read once into statics when the class loads, while report time and network status are
 * refreshed at report time. Also at report time, the subclass's own instance fields are copied in
 * by reflection under their FieldMapping name or Java name, so subclasses only declare and fill
 * fields. setCacheDomain must be called, as DataReportService does, before reportData can store
 * anything.
 */
package com.dalnorix.senwei.app.report.datanode;

import android.os.Build;

import com.dalnorix.senwei.app.App;
import com.dalnorix.senwei.app.config.AppVersion;
import com.dalnorix.senwei.app.report.FieldMapping;
import com.dalnorix.senwei.app.utils.DateTools;
import com.dalnorix.senwei.app.utils.DeviceInfo;
import com.dalnorix.senwei.app.utils.NetTools;
import com.dalnorix.xulapp.cache.XulCacheDomain;
import com.dalnorix.xulapp.utils.XulLog;
import com.dalnorix.xulapp.utils.XulTime;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseDataNode extends JSONObject {
    /**
     * This is an instance field built from getClass, so log lines carry the concrete subclass
     * name.
     */
    final protected String TAG = getClass().getSimpleName();

    /**
     * 事件类型域定义
     */
    public static final String PUB_FIELD_EVENT_TYPE = "event_type"; // 事件类型

    public static final String PUB_FIELD_REPORT_TIME = "report_time";
    public static final String PUB_FIELD_DEVICE_ID = "device_id";
    public static final String PUB_FIELD_DEVICE_SERIAL_NUMBER = "device_serial_number";
    public static final String PUB_FIELD_MAC = "mac";
    public static final String PUB_FIELD_NETWORK_STATUS = "network_status";
    public static final String PUB_FIELD_APK_VERSION = "apk_version";
    public static final String PUB_FIELD_TYPE = "type";
    public static final String PUB_FIELD_SYSTEM_VERSION = "system_version";
    public static final String PUB_FIELD_MODEL = "model";
    public static final String PUB_FIELD_LICENCE = "licence";

    // 常量字段
    protected static String deviceId = DeviceInfo.getDeviceId();
    protected static String deviceSerialNumber = DeviceInfo.getDeviceId();
    protected static String mac = DeviceInfo.getMac();
    protected static String apkVersion = AppVersion.getVersion();
    protected static String systemVersion = Build.VERSION.RELEASE;
    protected static String model = Build.DEVICE;
    protected static String licence = "";
    // 变化字段
    protected static String networkStatus;
    /**
     * Shared by every node and null until the first report. A node built later starts with the
     * previous report's time until its own reportData refreshes it.
     */
    protected static String reportTime;
    private String eventType;
    private String type;

    /**
     * Shared store for all nodes, set by DataReportService.onCreate and null before that.
     */
    protected static XulCacheDomain cacheDomain;

    public BaseDataNode(String type, String eventType) {
        this.setType(type);
        this.setEventType(eventType);

        addPublicData();
    }

    // 上报时刷新的字段
    private void updateVariableField() {
        // Overwrites the shared statics and this node's copies, so the stored record carries the
        // time and network state of the moment it was reported.
        reportTime = DateTools.getUtcTime(XulTime.currentTimeMillis());
        // Sends 2 for Wi-Fi and 1 for anything else, stored as a string.
        networkStatus = String.valueOf(NetTools.isWifi(App.getAppContext()) ? 2 : 1);

        try {
            put(PUB_FIELD_REPORT_TIME, reportTime);
			put(PUB_FIELD_NETWORK_STATUS, networkStatus);
        } catch (JSONException e) {
            XulLog.w(TAG, "Add variable public field failed.");
        }
    }

    // 构造时添加的字段
    private void addPublicData() {
        try {
            // Before the first report these statics are null, and org.json's put with a null value
            // removes the key. A node built before any report therefore lacks these two keys until
            // updateVariableField adds them.
            put(PUB_FIELD_REPORT_TIME, reportTime);
            put(PUB_FIELD_DEVICE_ID, deviceId);
            put(PUB_FIELD_DEVICE_SERIAL_NUMBER, deviceSerialNumber);
            put(PUB_FIELD_MAC, mac);
            put(PUB_FIELD_NETWORK_STATUS, networkStatus);
            put(PUB_FIELD_DEVICE_ID, deviceId);
            put(PUB_FIELD_APK_VERSION, apkVersion);
            put(PUB_FIELD_SYSTEM_VERSION, systemVersion);
            put(PUB_FIELD_MODEL, model);
            put(PUB_FIELD_LICENCE, licence);
        } catch (JSONException e) {
            XulLog.w(TAG, "Add public field failed.");
        }
    }

    /**
     * 根据annotation添加一些定制字段
     */
    protected void addCustomField() {
        // Walks from the concrete class up through its superclasses and stops on reaching
        // BaseDataNode. Only subclass fields are added, never this class's own type and event
        // fields. Example: in ErrorDataNode, code and reason have no annotation, so they are
        // stored under those names.
        for(Class curClass = getClass(); BaseDataNode.class != curClass && BaseDataNode.class.isAssignableFrom(curClass);
            curClass = curClass.getSuperclass()) {
            Field[] fields = curClass.getDeclaredFields();
            if(fields == null)
                break;

            for (Field field : fields) {
                try {
                    // Statics such as constants are skipped. Every other field is made accessible
                    // so that private and package-private fields can be read.
                    if (!Modifier.isStatic(field.getModifiers())) {
                        FieldMapping fieldMapping = field.getAnnotation(FieldMapping.class);
                        String fieldName = fieldMapping == null ? field.getName() : fieldMapping.name();
                        field.setAccessible(true);
                        // A null field value removes the key instead of storing it, per org.json.
                        put(fieldName, field.get(this));
                    }
                } catch (Exception e) {
                    // A failing field is logged and skipped, and the remaining fields are still
                    // added.
                    XulLog.w(TAG, "Add field failed.");
                }
            }
        }
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
        try {
            // Keeps the JSON key in step with the field whenever the type changes.
            put(PUB_FIELD_TYPE, type);
        } catch (JSONException e) {
            XulLog.w(TAG, "Add type field failed.");
        }
    }

    public String getEventType() {
        return eventType;
    }

    public void setEventType(String eventType) {
        this.eventType = eventType;
        try {
            // 事件类型放入公共域
            put(PUB_FIELD_EVENT_TYPE, eventType);
        } catch (JSONException e) {
            XulLog.w(TAG, "Add event type field failed.");
        }
    }

    public static XulCacheDomain getCacheDomain() {
        return cacheDomain;
    }

    public static void setCacheDomain(XulCacheDomain cacheDomain) {
        // Static, so every node of every subclass shares this domain.
        BaseDataNode.cacheDomain = cacheDomain;
    }

    /**
     * Field mapping waits until here because subclass fields are set only after this class's
     * constructor returns; reading them in the constructor would see default values.
     */
    public void reportData() {
        try {
            updateVariableField();
            addCustomField();
            // The nanoTime key normally gives each report its own cache entry instead of replacing
            // an earlier one. Any failure, such as no domain being set yet, is logged and the
            // record is dropped.
            cacheDomain.put(Long.toString(System.nanoTime()), this);
        } catch (Exception e) {
            XulLog.e(TAG, e);
        }
    }
}
