/*
 * Builds a static registry that maps short API ids to ApiDefinition entries. Each entry names
 * either a fixed URL or a server function, whether responses may be cached, an optional output
 * format and an ApiChecker. The static block fills the LinkedHashMap once at class load through
 * the private define helpers, so getApiDefinitions iterates in declaration order and
 * getApiDefinition looks up one id. Checkers receive the outgoing XulHttpRequest in doCheck and
 * add query parameters taken from DeviceInfo or OttApi environment strings; several subclasses add
 * their own parameters and then call ApiParameterChecker.doCheck.
 */
package com.dalnorix.senwei.app.ottapi;

import android.text.TextUtils;

import com.dalnorix.senwei.app.config.AppVersion;
import com.dalnorix.senwei.app.utils.DeviceInfo;
import com.dalnorix.xulapp.http.XulHttpRequest;
import com.dalnorix.xulapp.utils.XulLog;

import java.util.Collection;
import java.util.LinkedHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static state and nested types, so no instance is ever needed. Every entry is
 * registered during class initialization, which finishes before any static method of the class can
 * run.
 */
@SuppressWarnings("UnusedDeclaration")
public class OttApiMap {
    /**
     * Shared checker whose doCheck adds nothing. It must stay declared above the static block:
     * static initializers run in text order, and the n2_a_3 entry reads this field, which would
     * still be null if the field were declared later.
     */
    public static final ApiChecker DUMMY_API_CHECKER = new DummyChecker();
    /**
     * Keyed by API id. LinkedHashMap keeps insertion order, so iteration follows the order of the
     * define calls below. Re-registering an id would replace the earlier definition but keep the
     * earlier position. Like the field above, it must be initialized before the static block runs.
     */
    private static final LinkedHashMap<String, ApiDefinition> _ottApis = new LinkedHashMap<String, ApiDefinition>();

    /**
     * Function-style entry: initUrl is null, noCache is false and outputType is left null through
     * the six-argument constructor. The transform flag is passed through as given.
     */
    private static void defineApiFunction(String name, String func, boolean transform, ApiChecker apiChecker) {
        _ottApis.put(name, new ApiDefinition(name, null, func, transform, apiChecker, false));
    }

    /**
     * Same as the four-argument form, but records an explicit output type such as OUTPUT_TYPE_JSON
     * or OUTPUT_TYPE_XML. It uses the seven-argument constructor, where outputType comes before
     * noCache.
     */
    private static void defineApiFunction(String name, String func, boolean transform, ApiChecker apiChecker, String output_type) {
        _ottApis.put(name, new ApiDefinition(name, null, func, transform, apiChecker, output_type, false));
    }

    /**
     * Shortest form, used by most entries: transform defaults to false, caching stays allowed and
     * outputType stays null.
     */
    private static void defineApiFunction(String name, String func, ApiChecker apiChecker) {
        _ottApis.put(name, new ApiDefinition(name, null, func, false, apiChecker, false));
    }

    /**
     * As above, but with an output type; transform is still false and caching is allowed. The
     * n39_a_12, n39_a_18 and all n212 entries register through this form.
     */
    private static void defineApiFunction(String name, String func, ApiChecker apiChecker, String output_type) {
        _ottApis.put(name, new ApiDefinition(name, null, func, false, apiChecker, output_type, false));
    }

    /**
     * URL-style entry: func is null and initUrl carries the address, so a consumer can tell the
     * two kinds of entry apart by which field is set.
     */
    private static void defineApiUrl(String name, String url, boolean transform, ApiChecker apiChecker) {
        _ottApis.put(name, new ApiDefinition(name, url, null, transform, apiChecker, false));
    }

    /**
     * Sets noCache to true; everything else matches the three-argument defineApiFunction.
     */
    private static void defineApiFunctionNoCache(String name, String func, ApiChecker apiChecker) {
        _ottApis.put(name, new ApiDefinition(name, null, func, false, apiChecker, true));
    }

    /**
     * noCache variant with an output type. The n60, n215, n217 and n219 payment and account
     * entries register through this form, all with OUTPUT_TYPE_XML.
     */
    private static void defineApiFunctionNoCache(String name, String func, ApiChecker apiChecker, String output_type) {
        _ottApis.put(name, new ApiDefinition(name, null, func, false, apiChecker, output_type, true));
    }

    /**
     * URL-style counterpart of defineApiUrl with noCache set to true.
     */
    private static void defineApiUrlNoCache(String name, String url, boolean transform, ApiChecker apiChecker) {
        _ottApis.put(name, new ApiDefinition(name, url, null, transform, apiChecker, true));
    }

    /**
     * Returns the map's values view, so iteration follows the registration order of the static
     * block.
     */
    public static Collection<ApiDefinition> getApiDefinitions() {
        return _ottApis.values();
    }

    /**
     * Returns null for an id that was never registered, because LinkedHashMap.get does so; callers
     * must handle that case before reading fields.
     */
    public static ApiDefinition getApiDefinition(String apiId) {
        return _ottApis.get(apiId);
    }

    static {
        // The only URL-style registration here and the only entry with transform set to true. Its
        // address is read from AppVersion once, at class-initialization time, and stored in the
        // definition.
        defineApiUrl("n1_a_1", AppVersion.getN1AUrl(), true, new ApiParameterChecker());
        // Uses the shared dummy checker, so no parameters are added to this request.
        defineApiFunctionNoCache("n2_a_3", "sync_time", DUMMY_API_CHECKER);
        defineApiFunctionNoCache("n2_a_4", "check_valid_by_token", new ApiParameterChecker());
        defineApiFunction("n3_a_2", "", new ApiParameterChecker());

        /**
         * N3ACmsApi : 视频管理接口
         *
         * @description 查询媒资二级信息，播控相关类接口
         */
        defineApiFunction("n3_a_a_3", "get_video_info", new ApiParameterChecker());
        defineApiFunction("n3_a_a_4", "apply_play_video", new ApiParameterChecker());
        defineApiFunction("n3_a_a_5", "add_collect", new ApiParameterChecker());
        defineApiFunction("n3_a_a_6", "get_collect_list", new ApiParameterChecker());
        defineApiFunction("n3_a_a_7", "delete_collect", new ApiParameterChecker());
        defineApiFunction("n3_a_a_8", "get_playbill", new ApiParameterChecker());
        defineApiFunction("n3_a_a_12", "get_video_index_list", new ApiParameterChecker());
        defineApiFunction("n3_a_a_13", "get_video_index_info", new ApiParameterChecker());
        defineApiFunction("n3_a_a_14", "get_video_info_v2", new ApiParameterChecker());
        defineApiFunction("n3_a_a_15", "get_user_score_by_video_id", new ApiParameterChecker());
        defineApiFunction("n3_a_a_17", "get_playbill_recom", new ApiParameterChecker());

        /**
         * N3ADqAPI : 资源管理接口
         *
         * @description 查询媒资二级信息，查询片头/片尾信息
         */
        defineApiFunction("n3_a_d_1", "get_media_assets_info", new ApiParameterChecker());
        defineApiFunction("n3_a_d_2", "get_media_assets_item_list", new ApiParameterChecker());
        defineApiFunction("n3_a_d_4", "set_media_assets_item_score", new ApiParameterChecker());
        defineApiFunction("n3_a_d_6", "search_media_assets_item", new ApiParameterChecker());
        defineApiFunction("n3_a_d_7", "get_media_assets_item_by_labels", new ApiParameterChecker());
        defineApiFunction("n3_a_d_9", "get_video_recom_list_by_area", new ApiParameterChecker());
        defineApiFunction("n3_a_d_10", "get_video_list_by_label", new ApiParameterChecker());
        defineApiFunction("n3_a_d_11", "get_video_assets_info", new ApiParameterChecker());

        /**
         * N3AHUAPI : 产品管理接口
         *
         * @description 查询订购策略曲线信息
         */
        defineApiFunction("n3_a_h_1", "get_media_assets_item_by_product_id", new ApiParameterChecker());

        /**
         * N3AGQAPI :  标签接口
         */
        defineApiFunction("n3_a_g_1", "get_video_label_type_list", new ApiParameterChecker());
        defineApiFunction("n3_a_g_2", "get_video_label_by_type", new ApiParameterChecker());
        defineApiFunction("n3_a_g_5", "get_actor_director_label_by_pinyin", new ApiParameterChecker());

        //** N3A26MKAPI :　码率分析
        defineApiFunction("n3_a26_1", "get_test_speed", new ApiParameterChecker());

        defineApiFunction("n7_a_1", "get_ad_pos_by_page_id", new ApiParameterChecker());
        // Ad lookups by video, by ad position or by event skip caching. The page-level position
        // lookup (n7_a_1) and the multi-position query (n7_a_5) may be cached.
        defineApiFunctionNoCache("n7_a_2", "get_ad_info_by_video_id", new ApiParameterChecker());
        defineApiFunctionNoCache("n7_a_3", "get_ad_info_by_ad_pos", new ApiParameterChecker());
        defineApiFunctionNoCache("n7_a_4", "get_event_ad_info", new ApiParameterChecker());
        defineApiFunction("n7_a_5", "get_ad_info_by_ad_pos_list", new ApiParameterChecker()); // 一次请求多个广告位的广告信息

        defineApiFunction("n21_a_1", "hot_word_list", new ApiParameterChecker());

        defineApiFunctionNoCache("n22_a_1", "check_update", new ApiParameterChecker());

        defineApiFunction("n23_a_1", "get_faq", new ApiParameterChecker());

        defineApiFunction("n24_a_1", "get_special_info", new ApiParameterChecker());
        defineApiFunction("n24_a_2", "get_special_item_list", new ApiParameterChecker());
        defineApiFunction("n24_a_4", "get_special_online", new ApiParameterChecker());

        // Registered under a second id with the same function name as n3_a26_1; unlike that entry,
        // this one is not cached.
        defineApiFunctionNoCache("n26_a_1", "get_test_speed", new ApiParameterChecker());
        defineApiFunction("n26_a_2", "update_test_speed_result", new ApiParameterChecker());

        defineApiFunction("n31_a", "", new ApiParameterChecker());
        // Initial metadata is fetched without caching, while the skin, image and UI package
        // lookups that follow may be cached.
        defineApiFunctionNoCache("n36_a_1", "get_init_meta_data", new ApiParameterChecker());
        defineApiFunction("n36_a_2", "get_skin", new ApiParameterChecker());
        defineApiFunction("n23_a_2", "get_user_feedback", new ApiParameterChecker());
        defineApiFunction("n36_a_3", "get_public_image", new ApiParameterChecker());
        defineApiFunction("n36_a_4", "get_public_image_v2", new ApiParameterChecker());
        defineApiFunction("n38_a_1", "get_ui_package", new ApiParameterChecker());
        defineApiFunction("n38_a_2", "check_ui_package_update", new ApiParameterChecker());

        /******************** 用户服务接口 ********************/
        defineApiFunction("n39_a_1", "get_channel_list", new NnsTagFixChecker());
        // Every n39 entry uses NnsTagFixChecker, which appends the configured nns_tag when the
        // caller did not supply one.
        defineApiFunction("n39_a_2", "get_media_asset_by_video_id", new NnsTagFixChecker());
        defineApiFunction("n39_a_4", "get_actor_star_list", new NnsTagFixChecker());
        defineApiFunction("n39_a_5", "get_actor_star_info", new NnsTagFixChecker());
        defineApiFunction("n39_a_6", "get_dy_data_by_video_id", new NnsTagFixChecker());
        defineApiFunction("n39_a_8", "transformat_keys", new NnsTagFixChecker());
        defineApiFunction("n39_a_9", "get_index_list_by_category", new NnsTagFixChecker());
        defineApiFunction("n39_a_11", "search_video_index_list", new NnsTagFixChecker());
        // One of the two n39 entries, with n39_a_18, that record a JSON output type; the other n39
        // entries leave outputType null.
        defineApiFunction("n39_a_12", "get_playbill_by_days", new NnsTagFixChecker(), ApiDefinition.OUTPUT_TYPE_JSON);
        defineApiFunction("n39_a_13", "get_agreement_list", new NnsTagFixChecker());
        defineApiFunction("n39_a_14", "search_actor_star_list", new NnsTagFixChecker());
        defineApiFunction("n39_a_15", "get_media_asset_list_v2", new NnsTagFixChecker());
        defineApiFunction("n39_a_16", "get_actor_star_screening_range", new NnsTagFixChecker());
        defineApiFunction("n39_a_17", "get_hot_actor_star_list", new NnsTagFixChecker());
        defineApiFunction("n39_a_18", "get_current_playbill", new NnsTagFixChecker(), ApiDefinition.OUTPUT_TYPE_JSON);
        defineApiFunction("n39_a_20", "get_video_info_list", new NnsTagFixChecker());
        defineApiFunction("n39_a_21", "get_preview_list_by_video_id", new NnsTagFixChecker());
        defineApiFunction("n39_a_22", "get_item_list_by_assist_id", new NnsTagFixChecker());
        defineApiFunction("n39_a_23", "get_media_assets_bind_labels_v2", new NnsTagFixChecker());
        defineApiFunction("n39_a_24", "get_video_info_v3", new NnsTagFixChecker());
        defineApiFunction("n39_a_25", "get_media_assets_info_v2", new NnsTagFixChecker());
        defineApiFunction("n39_a_26", "get_dynamic_category_item_list", new NnsTagFixChecker());
        defineApiFunction("n39_a_30", "get_video_index_list", new NnsTagFixChecker());
        defineApiFunction("n39_a_31", "search_media_assets_item_v2", new NnsTagFixChecker());
        defineApiFunction("n39_a_32", "get_video_recom_video", new NnsTagFixChecker());


        /******************** 用户个人服务接口 ********************/
        defineApiFunctionNoCache("n40_a_1", "get_collect_list_v2", new ApiParameterChecker());
        // The n40_a collect, playlist and catch operations and their per-user sync calls bypass
        // caching, while the n40_d through n40_k calls below may be cached.
        defineApiFunctionNoCache("n40_a_2", "add_collect_v2", new ApiParameterChecker());
        defineApiFunctionNoCache("n40_a_3", "delete_collect_v2", new ApiParameterChecker());
        defineApiFunctionNoCache("n40_a_4", "get_playlist_v2", new ApiParameterChecker());
        defineApiFunctionNoCache("n40_a_5", "add_playlist_v2", new ApiParameterChecker());
        defineApiFunctionNoCache("n40_a_6", "delete_playlist_v2", new ApiParameterChecker());
        defineApiFunctionNoCache("n40_a_7", "get_catch_list_v2", new ApiParameterChecker());
        defineApiFunctionNoCache("n40_a_8", "add_catch_v2", new ApiParameterChecker());
        defineApiFunctionNoCache("n40_a_9", "delete_catch_v2", new ApiParameterChecker());
        defineApiFunctionNoCache("n40_a_10", "sync_collect_by_user", new ApiParameterChecker());
        defineApiFunctionNoCache("n40_a_11", "sync_playlist_by_user", new ApiParameterChecker());
        defineApiFunctionNoCache("n40_a_12", "sync_catch_by_user", new ApiParameterChecker());
        defineApiFunction("n40_d_1", "get_user_recommend", new ApiParameterChecker());
        defineApiFunction("n40_d_2", "set_user_recommend", new ApiParameterChecker());
        defineApiFunction("n40_d_3", "get_user_recommend_v2", new ApiParameterChecker());
        defineApiFunction("n40_e_1", "get_message_info", new ApiParameterChecker());
        defineApiFunction("n40_f_1", "get_user_attr", new ApiParameterChecker());
        defineApiFunction("n40_f_2", "add_user_focus", new ApiParameterChecker());
        defineApiFunction("n40_g_1", "set_video_wish", new ApiParameterChecker()); // 加入想看
        defineApiFunction("n40_g_2", "exists_user_wish", new ApiParameterChecker()); // 是否想看
        defineApiFunction("n40_g_3", "cancel_video_wish", new ApiParameterChecker()); // 取消想看
        defineApiFunction("n40_h_1", "add_live_show_subscribe", new ApiParameterChecker());
        defineApiFunction("n40_h_2", "cancel_live_show_subscribe", new ApiParameterChecker());
        defineApiFunction("n40_i_1", "add_channel_subscribe", new ApiParameterChecker());
        defineApiFunction("n40_i_2", "cancel_channel_subscribe", new ApiParameterChecker());
        defineApiFunction("n40_k_1", "carousel_requst", new ApiParameterChecker());
        defineApiFunction("n40_k_2", "carousel_cancel", new ApiParameterChecker());


        defineApiFunction("n41_a_2", "report_decode_capacity", new ApiParameterChecker());
        // Same function name as n41_a_2 under a different id; the map keys differ, so both entries
        // coexist.
        defineApiFunction("n42_a_1", "report_decode_capacity", new ApiParameterChecker());

        /******************** 媒资加密相关接口 ********************/
        //n50
        defineApiFunctionNoCache("n50_a_1", "auth_play", new N50FixChecker());
        // The n50 auth and apply-play calls send the configured license string as nns_device_id
        // when one is set; the n51 calls below send the id from DeviceInfo instead.
        defineApiFunctionNoCache("n50_a_2", "apply_play", new N50FixChecker());
        //n51
        defineApiFunctionNoCache("n51_a_1", "auth_play", new N51FixChecker());
        defineApiFunctionNoCache("n51_a_2", "apply_play", new N51FixChecker());
        defineApiFunctionNoCache("n51_a_7", "check_auth_by_media", new N51FixChecker());
        defineApiFunctionNoCache("n51_a_8", "check_auth_and_get_media_by_media", new N51FixChecker());
        defineApiFunctionNoCache("n51_a_9", "apply_preview_play", new N51FixChecker());


        /******************** 支付相关接口 ********************/
        defineApiFunctionNoCache("n60_a_1", "create_pay_order", new N60A1FixChecker(), ApiDefinition.OUTPUT_TYPE_XML);
        // The remaining n60 calls use N60FixChecker, which only delegates to ApiParameterChecker.
        // n60_a_1 above uses N60A1FixChecker instead, which adds nns_device_id in device-auth
        // mode.
        defineApiFunctionNoCache("n60_a_2", "get_pay_order_info", new N60FixChecker(), ApiDefinition.OUTPUT_TYPE_XML);
        defineApiFunctionNoCache("n60_a_3", "get_pay_channel_list", new N60FixChecker(), ApiDefinition.OUTPUT_TYPE_XML);
        defineApiFunctionNoCache("n60_a_4", "get_user_pay_list", new N60FixChecker(), ApiDefinition.OUTPUT_TYPE_XML);
        defineApiFunctionNoCache("n60_a_9", "weixinpay_scan_pay", new N60FixChecker(), ApiDefinition.OUTPUT_TYPE_XML);
        defineApiFunctionNoCache("n60_a_13", "business_status_query", new N60FixChecker(), ApiDefinition.OUTPUT_TYPE_XML);


        /******************** 运营商相关接口 ********************/
        defineApiFunction("n82_a_1", "get_cp_list", new ApiParameterChecker());

        defineApiFunction("n100_a_1", "get_weather", new ApiParameterChecker());
        defineApiFunction("n200_a_1", "get_authorize_by_video_id", new ApiParameterChecker());
        defineApiFunction("n200_a_2", "check_valid_by_webtoken", new ApiParameterChecker());
        defineApiFunction("n200_a_3", "get_video_id_by_asset_id", new ApiParameterChecker());
        defineApiFunction("n200_a_5", "check_valid_by_login", new ApiParameterChecker());
        defineApiFunction("n200_a_18", "check_webtoken", new ApiParameterChecker());
        defineApiFunction("n200_a_22", "get_ids_by_mgtv", new ApiParameterChecker());

        /******************** AAA相关接口 ********************/
        defineApiFunction("n212_a_1", "aaa_get_license", new N212FixChecker(), ApiDefinition.OUTPUT_TYPE_JSON);
        // All n212 entries share N212FixChecker, which rebuilds the request JSON into nns_params.
        // They may be cached and declare JSON output.
        defineApiFunction("n212_a_2", "aaa_device_auth", new N212FixChecker(), ApiDefinition.OUTPUT_TYPE_JSON);
        defineApiFunction("n212_a_3", "aaa_get_vip_list", new N212FixChecker(), ApiDefinition.OUTPUT_TYPE_JSON);
        defineApiFunction("n212_a_4", "aaa_product_list", new N212FixChecker(), ApiDefinition.OUTPUT_TYPE_JSON);
        defineApiFunction("n212_a_5", "aaa_price_list", new N212FixChecker(), ApiDefinition.OUTPUT_TYPE_JSON);
        defineApiFunction("n212_a_6", "aaa_bay_list", new N212FixChecker(), ApiDefinition.OUTPUT_TYPE_JSON);
        defineApiFunction("n212_a_7", "aaa_get_product_info", new N212FixChecker(), ApiDefinition.OUTPUT_TYPE_JSON);
        defineApiFunction("n212_a_8", "aaa_get_price_by_product", new N212FixChecker(), ApiDefinition.OUTPUT_TYPE_JSON);
        defineApiFunction("n212_a_9", "aaa_buy_product", new N212FixChecker(), ApiDefinition.OUTPUT_TYPE_JSON);
        defineApiFunction("n212_a_10", "aaa_recharge", new N212FixChecker(), ApiDefinition.OUTPUT_TYPE_JSON);
        defineApiFunction("n212_a_11", "aaa_get_order_status", new N212FixChecker(), ApiDefinition.OUTPUT_TYPE_JSON);
        defineApiFunction("n212_a_12", "aaa_get_user_info", new N212FixChecker(), ApiDefinition.OUTPUT_TYPE_JSON);
        defineApiFunction("n212_a_13", "aaa_get_order_list", new N212FixChecker(), ApiDefinition.OUTPUT_TYPE_JSON);
        defineApiFunction("n212_a_14", "aaa_get_wechat_pay_qrcode", new N212FixChecker(), ApiDefinition.OUTPUT_TYPE_JSON);
        // 优惠券相关
        defineApiFunction("n212_a_15", "aaa_coupon_use", new N212FixChecker(), ApiDefinition.OUTPUT_TYPE_JSON);
        defineApiFunction("n212_a_16", "aaa_note_paid", new N212FixChecker(), ApiDefinition.OUTPUT_TYPE_JSON);
        defineApiFunction("n212_a_17", "aaa_view_coupon_count", new N212FixChecker(), ApiDefinition.OUTPUT_TYPE_JSON);
        defineApiFunction("n212_a_18", "aaa_view_coupon_list", new N212FixChecker(), ApiDefinition.OUTPUT_TYPE_JSON);
        defineApiFunction("n212_a_19", "aaa_view_coupon_use", new N212FixChecker(), ApiDefinition.OUTPUT_TYPE_JSON);
        defineApiFunction("n212_a_20", "aaa_view_coupon_usedlist", new N212FixChecker(), ApiDefinition.OUTPUT_TYPE_JSON);
        defineApiFunction("n212_a_21", "aaa_cancel_continuous_monthly_payment", new N212FixChecker(), ApiDefinition.OUTPUT_TYPE_JSON);
        defineApiFunction("n212_a_22", "aaa_get_pay_author_status_query", new N212FixChecker(), ApiDefinition.OUTPUT_TYPE_JSON);
        defineApiFunction("n212_a_23", "aaa_get_pay_author_while_order", new N212FixChecker(), ApiDefinition.OUTPUT_TYPE_JSON);

        /******************** User Center 登陆接口 ********************/
        defineApiFunction("n212_b_1", "user_center_login", new N212FixChecker(), ApiDefinition.OUTPUT_TYPE_JSON);
        defineApiFunction("n212_b_2", "user_center_get_mobile_code", new N212FixChecker(), ApiDefinition.OUTPUT_TYPE_JSON);
        defineApiFunction("n212_b_3", "user_center_register", new N212FixChecker(), ApiDefinition.OUTPUT_TYPE_JSON);
        defineApiFunction("n212_b_4", "user_center_change_pwd", new N212FixChecker(), ApiDefinition.OUTPUT_TYPE_JSON);
        defineApiFunction("n212_b_5", "user_center_wechat_login", new N212FixChecker(), ApiDefinition.OUTPUT_TYPE_JSON);
        defineApiFunction("n212_b_6", "user_center_qrcode", new N212FixChecker(), ApiDefinition.OUTPUT_TYPE_JSON);
        defineApiFunction("n212_b_7", "user_center_mobile_auth", new N212FixChecker(), ApiDefinition.OUTPUT_TYPE_JSON);
        defineApiFunction("n212_b_8", "user_center_reset_pwd", new N212FixChecker(), ApiDefinition.OUTPUT_TYPE_JSON);
        defineApiFunction("n212_b_9", "user_center_bind_mobile", new N212FixChecker(), ApiDefinition.OUTPUT_TYPE_JSON);
        defineApiFunction("n212_b_10", "user_center_unbind_mobile", new N212FixChecker(), ApiDefinition.OUTPUT_TYPE_JSON);
        defineApiFunction("n212_b_11", "user_center_token_auth", new N212FixChecker(), ApiDefinition.OUTPUT_TYPE_JSON);
        defineApiFunction("n212_b_12", "user_center_get_third_qrcode", new N212FixChecker(), ApiDefinition.OUTPUT_TYPE_JSON);
        defineApiFunction("n212_b_13", "user_center_logout", new N212FixChecker(), ApiDefinition.OUTPUT_TYPE_JSON);
        defineApiFunction("n212_b_14", "user_center_wechat_unbind", new N212FixChecker(), ApiDefinition.OUTPUT_TYPE_JSON);

        // The n215, n217 and n219 account and ordering calls are never cached and declare XML
        // output. Each group adds nns_device_id through its own checker when a device id is known.
        defineApiFunctionNoCache("n215_a_1", "scaaa_device_auth", new N215FixChecker(), ApiDefinition.OUTPUT_TYPE_XML);
        defineApiFunctionNoCache("n215_a_2", "scaaa_user_login", new N215FixChecker(), ApiDefinition.OUTPUT_TYPE_XML);
        defineApiFunctionNoCache("n215_a_3", "scaaa_user_logout", new N215FixChecker(), ApiDefinition.OUTPUT_TYPE_XML);
        defineApiFunctionNoCache("n215_a_4", "scaaa_auth_token", new N215FixChecker(), ApiDefinition.OUTPUT_TYPE_XML);
        defineApiFunctionNoCache("n215_a_5", "scaaa_refresh_token", new N215FixChecker(), ApiDefinition.OUTPUT_TYPE_XML);
        defineApiFunctionNoCache("n215_a_7", "scaaa_user_auth", new N215FixChecker(), ApiDefinition.OUTPUT_TYPE_XML);
        defineApiFunctionNoCache("n217_a_1", "scaaa_get_user_info", new N217FixChecker(), ApiDefinition.OUTPUT_TYPE_XML);
        defineApiFunctionNoCache("n217_a_2", "scaaa_get_user_bill_info", new N217FixChecker(), ApiDefinition.OUTPUT_TYPE_XML);
        defineApiFunctionNoCache("n217_a_3", "scaaa_register_user", new N217FixChecker(), ApiDefinition.OUTPUT_TYPE_XML);
        defineApiFunctionNoCache("n217_a_6", "scaaa_modify_user_info", new N217FixChecker(), ApiDefinition.OUTPUT_TYPE_XML);
        defineApiFunctionNoCache("n217_a_7", "scaaa_modify_user_password", new N217FixChecker(), ApiDefinition.OUTPUT_TYPE_XML);
        defineApiFunctionNoCache("n217_a_8", "scaaa_reset_user_password", new N217FixChecker(), ApiDefinition.OUTPUT_TYPE_XML);
        defineApiFunctionNoCache("n217_a_9", "scaaa_confirm_reset_user_password", new N217FixChecker(), ApiDefinition.OUTPUT_TYPE_XML);
        defineApiFunctionNoCache("n217_a_10", "scaaa_get_verify_code_by_mobile", new N217FixChecker(), ApiDefinition.OUTPUT_TYPE_XML);
        defineApiFunctionNoCache("n217_a_11", "scaaa_user_exist", new N217FixChecker(), ApiDefinition.OUTPUT_TYPE_XML);
        defineApiFunctionNoCache("n217_a_16", "scaaa_get_login_scan_code", new N217FixChecker(), ApiDefinition.OUTPUT_TYPE_XML);
        defineApiFunctionNoCache("n217_a_18", "scaaa_apply_buy_overseas_product", new N217FixChecker(), ApiDefinition.OUTPUT_TYPE_XML);
        defineApiFunctionNoCache("n219_a_1", "scaaa_get_ordered_product_list", new N219FixChecker(), ApiDefinition.OUTPUT_TYPE_XML);
        defineApiFunctionNoCache("n219_a_2", "scaaa_get_order_history_list", new N219FixChecker(), ApiDefinition.OUTPUT_TYPE_XML);
        defineApiFunctionNoCache("n219_a_5", "scaaa_get_buy_product_list", new N219FixChecker(), ApiDefinition.OUTPUT_TYPE_XML);
        defineApiFunctionNoCache("n219_a_10", "scaaa_product_unsubscribe", new N219FixChecker(), ApiDefinition.OUTPUT_TYPE_XML);
        defineApiFunctionNoCache("n219_a_12", "scaaa_get_product_discount_list", new N219FixChecker(), ApiDefinition.OUTPUT_TYPE_XML);
        defineApiFunctionNoCache("n219_a_13", "scaaa_get_product_and_user_info", new N219FixChecker(), ApiDefinition.OUTPUT_TYPE_XML);

        /******************** 日志上报接口 ********************/
        defineApiFunctionNoCache("n602_a_1", "", new ApiParameterChecker());
        defineApiFunctionNoCache("n602_a_3", "report_fault", new ApiParameterChecker());


        /******************** 消息接口 ********************/
        defineApiFunctionNoCache("n603_a_4", "", new ApiParameterChecker());

        /******************** 应用接口 ********************/
        defineApiFunction("n650_a_1", "get_app_list", new ApiParameterChecker());
        // Application catalog calls may be cached and use the default parameter checker.
        defineApiFunction("n650_a_2", "get_app_info", new ApiParameterChecker());
        defineApiFunction("n650_a_3", "get_app_download_url", new ApiParameterChecker());
        defineApiFunction("n650_a_4", "search_app", new ApiParameterChecker());
        defineApiFunction("n650_a_5", "get_hot_app_list", new ApiParameterChecker());
        defineApiFunction("n650_a_6", "get_pre_install_list", new ApiParameterChecker());
        defineApiFunction("n650_a_8", "get_uninstall_list", new ApiParameterChecker());
    }

    /**
     * Checker whose doCheck leaves the request untouched; it is exposed through DUMMY_API_CHECKER
     * for entries that need no added parameters.
     */
    private static class DummyChecker extends ApiChecker {
        @Override
        public void doCheck(XulHttpRequest request) {
        }
    }

    /**
     * Immutable description of one API: all fields are final and are set only in the constructor.
     * The define helpers pass null for func on URL entries and null for initUrl on function
     * entries.
     */
    public static class ApiDefinition {
        /**
         * Values stored in outputType; null means no format was declared for the entry.
         */
        public static final String OUTPUT_TYPE_JSON = "json";
        public static final String OUTPUT_TYPE_XML = "xml";
        public final String name;
        public final String initUrl;
        public final String func;
        public final boolean transform;
        public final ApiChecker apiChecker;
        /**
         * True when responses for this API are meant to bypass caching; only the NoCache define
         * helpers set it.
         */
        public final boolean noCache;
        public final String outputType;

        /**
         * Convenience constructor that leaves outputType null by delegating to the full
         * constructor.
         */
        public ApiDefinition(String name, String initUrl, String func, boolean transform,
                             ApiChecker apiChecker, boolean noCache) {
            this(name, initUrl, func, transform, apiChecker, null, noCache);
        }

        /**
         * Argument order differs from the six-argument form: here outputType comes before noCache,
         * so a swapped call still compiles only if the types line up, which they do not.
         */
        public ApiDefinition(String name, String initUrl, String func, boolean transform, ApiChecker apiChecker, String outputType,
                             boolean noCache) {
            this.name = name;
            this.initUrl = initUrl;
            this.func = func;
            this.transform = transform;
            this.apiChecker = apiChecker;
            this.outputType = outputType;
            this.noCache = noCache;
        }
    }

    /**
     * Hook run against an outgoing request. Implementations add or adjust query parameters on the
     * request in place and return nothing.
     */
    public static abstract class ApiChecker {
        public ApiChecker() {
        }

        public abstract void doCheck(XulHttpRequest request);
    }

    /**
     * Adds nns_device_id only when DeviceInfo reports device-auth mode; otherwise the request is
     * left as it is.
     */
    private static class N60A1FixChecker extends ApiParameterChecker {
        @Override
        public void doCheck(XulHttpRequest request) {
            if (DeviceInfo.isDeviceAuthMode()) {
                request.addQueryString("nns_device_id", DeviceInfo.getDeviceId());
            }
        }
    }

    /**
     * Delegates straight to ApiParameterChecker.doCheck, so it adds no parameters of its own.
     */
    private static class N60FixChecker extends ApiParameterChecker {
        @Override
        public void doCheck(XulHttpRequest request) {
            super.doCheck(request);
        }
    }

    /**
     * Adds nns_device_id when DeviceInfo returns a non-null, non-zero-length id, then runs the
     * base check. TextUtils.isEmpty treats null and zero length alike, so neither case adds the
     * key.
     */
    private static class N219FixChecker extends ApiParameterChecker {
        @Override
        public void doCheck(XulHttpRequest request) {
            String deviceId = DeviceInfo.getDeviceId();
            if (!TextUtils.isEmpty(deviceId)) {
                request.addQueryString("nns_device_id", deviceId);
            }
            super.doCheck(request);
        }
    }

    /**
     * Same steps as N219FixChecker, applied to the n217 entries.
     */
    private static class N217FixChecker extends ApiParameterChecker {
        @Override
        public void doCheck(XulHttpRequest request) {
            String deviceId = DeviceInfo.getDeviceId();
            if (!TextUtils.isEmpty(deviceId)) {
                request.addQueryString("nns_device_id", deviceId);
            }
            super.doCheck(request);
        }
    }

    /**
     * With a usable device id, adds the device id, the smart card id and an nns_clt_data key
     * together. Without one, none of the three is added. The smart card id is added as DeviceInfo
     * returns it, with no check of its own.
     */
    private static class N215FixChecker extends ApiParameterChecker {
        @Override
        public void doCheck(XulHttpRequest request) {
            String deviceId = DeviceInfo.getDeviceId();
            if (!TextUtils.isEmpty(deviceId)) {
                request.addQueryString("nns_device_id", deviceId);
                request.addQueryString("nns_smart_card", DeviceInfo.getSmartCardId());
                request.addQueryString("nns_clt_data", "");
            }
            super.doCheck(request);
        }
    }

    /**
     * Rebuilds the request's JSON payload: it parses the caller's nns_param, attaches a data
     * object, version and sign, and writes the result back as the nns_params query value before
     * running the base check.
     */
    private static class N212FixChecker extends ApiParameterChecker {
        /**
         * Log tag for JSON errors raised while parsing or building the payload.
         */
        private static final String TAG = N212FixChecker.class.getSimpleName();

        @Override
        public void doCheck(XulHttpRequest request) {
            // Starts from any JSON the caller already placed in nns_param. A missing, zero-length
            // or malformed value falls back to an empty object, and only the malformed case is
            // logged.
            String nnsParam = request.getQueryString("nns_param");
            JSONObject jsonObj;
            try {
                if (TextUtils.isEmpty(nnsParam)) {
                    jsonObj = new JSONObject();
                } else {
                    jsonObj = new JSONObject(nnsParam);
                }
            } catch (JSONException e) {
                jsonObj = new JSONObject();
                XulLog.e(TAG, e);
            }

            JSONObject data = new JSONObject();
            try {
                // data is attached before it is filled. JSONObject stores the reference, so the
                // fields put into data below still appear in the serialized output.
                jsonObj.put("data", data);
                // put replaces an existing key, so any data, version or sign value the caller
                // supplied in nns_param is overwritten here.
                jsonObj.put("version", request.getQueryString("nns_version"));
                jsonObj.put("sign", "");

                // The same device_id literal is written for every request; DeviceInfo is not
                // consulted in this checker.
                data.put("device_id", "29199072cf94a9440de3dfd4b3fa5c77a5fe4d4e");
                // license and ticket are added together only when the mgtv.license environment
                // string is non-empty; otherwise data carries device_id alone.
                String license = OttApi.getEnvString("mgtv.license");
                if (!TextUtils.isEmpty(license)) {
                    data.put("license", license);
                    data.put("ticket", "");
                }
            } catch (JSONException e) {
                // A JSON failure here is logged, and whatever was put before the failure is still
                // sent.
                XulLog.e(TAG, e);
            }
            // Example: nns_param {"a":1}, nns_version v2 and license L give nns_params
            // {"a":1,"data":{"device_id":…,"license":"L","ticket":""},"version":"v2","sign":""};
            // key order in the output may differ.
            request.addQueryString("nns_params", jsonObj.toString());
            super.doCheck(request);
        }
    }

    /**
     * Uses the mgtv.license environment string, not DeviceInfo, as nns_device_id; with no license
     * the parameter is not added.
     */
    private static class N50FixChecker extends ApiParameterChecker {
        @Override
        public void doCheck(XulHttpRequest request) {
            String license = OttApi.getEnvString("mgtv.license");
            if (!TextUtils.isEmpty(license)) {
                request.addQueryString("nns_device_id", license);
            }
            super.doCheck(request);
        }
    }

    /**
     * Sets nns_device_id from DeviceInfo.getDeviceId() on every call, with no check that the id is
     * non-empty.
     */
    private static class N51FixChecker extends ApiParameterChecker {
        @Override
        public void doCheck(XulHttpRequest request) {
            request.addQueryString("nns_device_id", DeviceInfo.getDeviceId());
        }
    }

    /**
     * Fills nns_tag from the query_params.nns_tag environment string only when that value is
     * non-empty and the request has no nns_tag yet, so a tag set by the caller is never
     * overwritten.
     */
    private static class NnsTagFixChecker extends ApiParameterChecker {
        @Override
        public void doCheck(XulHttpRequest request) {
            String nnsTag = OttApi.getEnvString("query_params.nns_tag");
            if (!TextUtils.isEmpty(nnsTag)) {
                if (!request.hasQueryKey("nns_tag")) {
                    request.addQueryString("nns_tag", nnsTag);
                }
            }
        }
    }

    /**
     * 参数检查框
     */
    public static class ApiParameterChecker extends ApiChecker {
        /**
         * Fluent builder: each rule method takes a key, and for some a regex or minimum length,
         * and returns this so calls chain, as in
         * VERIFY_PATTERN_BEGIN().exist(k).notEmpty(k).VERIFY_PATTERN_END().
         */
        public class ApiCheckPattern {
            public ApiCheckPattern exist(String key) {
                return this;
            }

            public ApiCheckPattern notExist(String key) {
                return this;
            }

            public ApiCheckPattern empty(String key) {
                return this;
            }

            public ApiCheckPattern notEmpty(String key) {
                return this;
            }

            public ApiCheckPattern number(String key) {
                return this;
            }

            public ApiCheckPattern matchRegex(String key, String regex) {
                return this;
            }

            public ApiCheckPattern minimumLength(String key, int min_len) {
                return this;
            }

            /**
             * Closes the chain: hands this pattern to the enclosing checker's addPattern and
             * returns that checker, so further patterns can be started on it.
             */
            public ApiParameterChecker VERIFY_PATTERN_END() {
                addPattern(this);
                return ApiParameterChecker.this;
            }

            /**
             * Ends the current pattern and opens a fresh one on the same checker, so several
             * patterns can be declared in one expression.
             */
            public ApiCheckPattern VERIFY_PATTERN_NEXT() {
                return VERIFY_PATTERN_END().VERIFY_PATTERN_BEGIN();
            }
        }

        /**
         * Package-private entry point of the chain; each call yields a new ApiCheckPattern bound
         * to this checker instance.
         */
        ApiCheckPattern VERIFY_PATTERN_BEGIN() {
            return new ApiCheckPattern();
        }

        private void addPattern(ApiCheckPattern pattern) {
        }

        /**
         * Base step that most of the checker subclasses above call after adding their own
         * parameters.
         */
        @Override
        public void doCheck(XulHttpRequest request) {
        }
    }
}
