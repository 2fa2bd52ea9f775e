/*
 * Registers a data provider that answers three query actions on a media id: a purchase or
 * authorization check, a play URL request and a preview play URL request. Each action parses the
 * media id (and, for the check, a category id) with DataModelUtils, then builds an API HTTP
 * request whose extra query parameters depend on the video type: "vod", "live" or "playback". The
 * response body is parsed into a data node tree and copied into a new "result" node for the
 * caller. The play and preview actions may rewrite ".ts" to ".m3u8" in the returned URL, as four
 * static switches direct, and the preview action records live channels in the shared
 * LivePreviewContext singleton. Any other action falls through to TestProvider.
 */
package com.dalnorix.senwei.app.provider;

import android.text.TextUtils;

import com.dalnorix.senwei.app.config.AppFunction;
import com.dalnorix.senwei.app.helper.preview.LivePreviewContext;
import com.dalnorix.senwei.app.helper.preview.LivePreviewDayMode;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulUtils;
import com.dalnorix.xulapp.http.XulHttpRequest;
import com.dalnorix.xulapp.http.XulHttpResponse;
import com.dalnorix.xulapp.http.XulHttpStack;
import com.dalnorix.xulapp.model.XulClauseInfo;
import com.dalnorix.xulapp.model.XulDataCallback;
import com.dalnorix.xulapp.model.XulDataException;
import com.dalnorix.xulapp.model.XulDataOperation;
import com.dalnorix.xulapp.model.XulDataService;
import com.dalnorix.xulapp.model.XulDataServiceContext;
import com.dalnorix.xulapp.model.utils.XulHttpDataOperation;
import com.dalnorix.xulapp.model.utils.XulPullCollectionException;
import com.dalnorix.xulapp.utils.XulLog;
import com.dalnorix.xulapp.utils.XulTime;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Provider bound to TARGET_NAME; each query picks its behaviour from the DK_ACTION condition, and
 * the query builders hold no per-instance state beyond what the clause supplies.
 */
public class PlayAuthProvider extends TestProvider {
    /**
     * Key under which register() publishes this provider to XulDataService.
     */
    public static final String TARGET_NAME = DP_MEDIA_PLAY_AUTH;
    /**
     * Per-type switches for turning ".ts" play URLs into ".m3u8". All four default to false, so
     * URLs pass through unchanged unless some caller sets them. They are read when a response is
     * built, not when the operation is created, so a change affects requests already in flight.
     */
    public static boolean FUNCTION_ENABLE_LIVE_M3U8 = false;
    public static boolean FUNCTION_ENABLE_TSTV_M3U8 = false;
    public static boolean FUNCTION_ENABLE_PLAYBACK_M3U8 = false;
    public static boolean FUNCTION_ENABLE_VOD_M3U8 = false;

    /**
     * Registers a single shared instance, so every matching query runs through the same provider
     * object.
     */
    public static void register() {
        XulDataService.registerDataProvider(TARGET_NAME, 1, new PlayAuthProvider());
    }

    /**
     * Dispatches on the action condition in a fixed order: auth, then apply-play, then
     * apply-preview-play. A clause with no action condition fails at once with XulDataException,
     * and an unmatched action goes to the parent provider.
     */
    @Override
    public XulDataOperation execQueryClause(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo) throws XulDataException {
        XulClauseInfo.Conditions condition = clauseInfo.getCondition(DK_ACTION);
        if (condition == null) {
            throw new XulDataException("action is required");
        }
        if (condition.test(DKV_ACT_AUTH_PLAY)) {
            return authPlay(ctx, clauseInfo);
        } else if (condition.test(DKV_ACT_APPLY_PLAY)) {
            return appyPlay(ctx, clauseInfo);
        } else if (condition.test(DKV_ACT_APPLY_PREVIEW_PLAY)) {
            return appyPreviewPlay(ctx, clauseInfo);
        }
        return super.execQueryClause(ctx, clauseInfo);
    }

    /**
     * Builds the purchase or authorization check. An empty media id returns null and no request is
     * made. Parsing waits until exec runs, and the reply goes to the callback from the HTTP
     * handler, not as a return value.
     */
    private XulDataOperation authPlay(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo) {
        final String mediaId = clauseInfo.getConditionValue(DK_MEDIA_ID);
        final String categoryId = clauseInfo.getConditionValue(DK_CATEGORY_ID);
        if (TextUtils.isEmpty(mediaId)) {
            return null;
        }
        return new XulDataOperation() {
            @Override
            public boolean exec(XulDataCallback callback) throws XulDataException {
                // The category id is parsed even when it is absent. Its asset and category fields
                // are sent as query values.
                final DataModelUtils.MediaId mediaIdInfo = DataModelUtils.parseMediaId(mediaId);
                DataModelUtils.CategoryId categoryIdInfo = DataModelUtils.parseCategoryId(categoryId);
                final XulDataService.Clause clause = clauseInfo.getClause();

                // The common query for every video type is the video id, its numeric type id, and
                // the asset and category ids.
                XulHttpStack.XulHttpTask task = PlayAuthProvider.this.createApiHttpTask(ctx, "n51_a_7")
                        .addQuery("nns_video_id", mediaIdInfo.videoId)
                        .addQuery("nns_video_type", mediaIdInfo.videoTypeId())
                        .addQuery("nns_media_assets_id", categoryIdInfo.assetId)
                        .addQuery("nns_category_id", categoryIdInfo.categoryId);
                // Only vod sends the episode index from the media id's sub-index.
                if ("vod".equals(mediaIdInfo.videoType)) {
                    task.addQuery("nns_video_index", mediaIdInfo.subIndex);
                } else if ("live".equals(mediaIdInfo.videoType)) {
                    // For live, a non-empty offset condition means a time-shifted start. Without
                    // it, no day or begin parameters are sent.
                    String liveOffsetTime = clauseInfo.getConditionValue(DK_LIVE_OFFSET);
                    if (!TextUtils.isEmpty(liveOffsetTime)) {
                        // The offset is read as seconds. Text that does not parse becomes -1,
                        // which formats as one second before the epoch.
                        long begin = XulUtils.tryParseLong(liveOffsetTime, -1L);
                        SimpleDateFormat date = new SimpleDateFormat("yyyyMMdd");
                        SimpleDateFormat time = new SimpleDateFormat("HHmmss");
                        date.setTimeZone(XulTime.getTimeZone());
                        time.setTimeZone(XulTime.getTimeZone());
                        // Seconds are turned into milliseconds for Date. For example, an offset of
                        // 90 gives 90000 ms. Both formatters use XulTime's zone, so day and begin
                        // agree with each other.
                        Date beginDate = new Date(begin * 1000);
                        task.addQuery("nns_day", date.format(beginDate));
                        task.addQuery("nns_begin", time.format(beginDate));
                    }
                } else if ("playback".equals(mediaIdInfo.videoType)) {//回看
                    // The playback sub-index must be "begin,end" in seconds. For example,
                    // "100,160" sends nns_time_len 60. A sub-index with no comma throws when index
                    // 1 is read, and the catch sends the request without any time parameters.
                    try {
                        String[] timeRange = mediaIdInfo.subIndex.split(",");
                        long begin = XulUtils.tryParseLong(timeRange[0], -1L);
                        long end = XulUtils.tryParseLong(timeRange[1], -1L);

                        SimpleDateFormat date = new SimpleDateFormat("yyyyMMdd");
                        SimpleDateFormat time = new SimpleDateFormat("HHmmss");
                        date.setTimeZone(XulTime.getTimeZone());
                        time.setTimeZone(XulTime.getTimeZone());

                        Date beginDate = new Date(begin * 1000);

                        task.addQuery("nns_day", date.format(beginDate));
                        task.addQuery("nns_begin", time.format(beginDate));
                        task.addQuery("nns_time_len", String.valueOf(end - begin));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // The handler is the only path by which this operation reports to the callback.
                task.get(new XulHttpStack.XulHttpResponseHandler() {
                    @Override
                    public int onResult(XulHttpStack.XulHttpTask task, XulHttpRequest request, XulHttpResponse response) {
                        // A non-200 status or an empty body returns without calling deliverResult
                        // or deliverError.
                        if (response.code != 200 || response.data == null) {
                            return 0;
                        }
                        try {
                            // The reply's state and reason attributes are copied as "state" and
                            // "reason", the buy_information text as "buy_info", and the
                            // product_list node is attached as-is when present.
                            XulDataNode info = XulDataNode.obtainDataNode("result");
                            XulDataNode result = XulDataNode.build(response.data);
                            String state = result.getAttributeValue("state");
                            String reason = result.getAttributeValue("reason");
                            info.appendChild("state", state);
                            info.appendChild("reason", reason);

                            XulDataNode productList = result.getChildNode("product_list");
                            String buyInfo = result.getChildNodeValue("buy_information");
                            info.appendChild("buy_info", buyInfo);
                            if (productList != null) {
                                info.appendChild(productList);
                            }
                            ctx.deliverResult(callback, clause, info);
                        } catch (Exception e) {
                            XulLog.e(PlayAuthProvider.this.TAG, e);
                            clause.setError(-1, "");
                            ctx.deliverError(callback, clause);
                        }

                        return 0;
                    }
                });
                return true;
            }
        };
    }

    /**
     * Builds the play URL request on the "n51_a_8" API. An empty media id returns null. The media
     * id is parsed once, here, and createHttpTask checks that result for null. The M3U8_ENABLE
     * condition can veto every URL rewrite.
     */
    private XulDataOperation appyPlay(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo) {
        final String mediaId = clauseInfo.getConditionValue(DK_MEDIA_ID);
        final String m3U8Enable = clauseInfo.getConditionValue("M3U8_ENABLE");
        final String resolution = clauseInfo.getConditionValue(DK_RESOLUTION);
        if (TextUtils.isEmpty(mediaId)) {
            return null;
        }
        final DataModelUtils.MediaId mediaIdInfo = DataModelUtils.parseMediaId(mediaId);
        return new XulHttpDataOperation(ctx, clauseInfo) {
            @Override
            protected XulDataNode buildResult(InputStream data) throws XulPullCollectionException {
                try {
                    XulDataNode info = XulDataNode.obtainDataNode("result");
                    XulDataNode result = XulDataNode.build(data);
                    String state = result.getAttributeValue("state");
                    String reason = result.getAttributeValue("reason");

                    info.appendChild("code", state);
                    info.appendChild("info", reason);
                    try {
                        // A reply without a video/index/media path throws here. The inner catch
                        // then returns info holding only code and info.
                        XulDataNode mediaNode = result.getChildNode("video", "index", "media");
                        String playUrl = mediaNode.getAttributeValue("url");

                        // Only the literal "false" blocks rewriting. A null or any other value
                        // lets the per-type switch decide.
                        if (!"false".equals(m3U8Enable)) {
                            if ("vod".equals(mediaIdInfo.videoType)) {
                                if (FUNCTION_ENABLE_VOD_M3U8) {
                                    playUrl = replaceTs2M3u8(playUrl);
                                }
                            } else if ("live".equals(mediaIdInfo.videoType)) {
                                // A live request with an offset is time-shifted playback and uses
                                // the TSTV switch. Without an offset it uses the LIVE switch.
                                String liveOffsetTime = clauseInfo.getConditionValue(DK_LIVE_OFFSET);
                                if (!TextUtils.isEmpty(liveOffsetTime)) {
                                    if (FUNCTION_ENABLE_TSTV_M3U8) {
                                        playUrl = replaceTs2M3u8(playUrl);
                                    }
                                } else {
                                    if (FUNCTION_ENABLE_LIVE_M3U8) {
                                        playUrl = replaceTs2M3u8(playUrl);
                                    }
                                }
                            } else if ("playback".equals(mediaIdInfo.videoType)) {
                                if (FUNCTION_ENABLE_PLAYBACK_M3U8) {
                                    playUrl = replaceTs2M3u8(playUrl);
                                }
                            }
                        }

                        info.appendChild("videoId", mediaIdInfo.videoId);
                        info.appendChild("videoType", mediaIdInfo.videoType);

                        XulDataNode argList = result.getChildNode("arg_list");
                        // DRM fields are copied only when the app-wide DRM flag is on and arg_list
                        // exists. If either DRM child is missing, the exception skips url and
                        // every later field.
                        if (AppFunction.FUNCTION_ENABLE_DRM && argList != null) {
                            XulDataNode drmFlag = argList.getChildNode("drm_flag");
                            XulDataNode drmEncryptSolution = argList.getChildNode("drm_encrypt_solution");
                            info.appendChild("drmFlag", drmFlag.getValue());
                            info.appendChild("drmEncryptSolution", drmEncryptSolution.getValue());
                        }
                        if (argList != null) {
                            // The server's is_support_preview value is normalised: "1" becomes
                            // "true", and anything else, including a missing value, becomes
                            // "false".
                            info.appendChild("preview", "1".equals(argList.getChildNodeValue("is_support_preview")) ?
                                    String.valueOf(Boolean.TRUE) :
                                    String.valueOf(Boolean.FALSE));
                            info.appendChild("preview_seconds", argList.getChildNodeValue("preview_time"));
                        }
                        // The URL is added after any ".ts" to ".m3u8" rewrite above.
                        info.appendChild("url", playUrl);

                        XulDataNode videoDataNode = result.getChildNode("video");
                        if (videoDataNode != null) {
                            info.appendChild("cp_id", videoDataNode.getAttributeValue("cp_id"));
                            XulLog.d(PlayAuthProvider.this.TAG, "cp_id--->" + info.getChildNodeValue("cp_id"));
                        }

                        XulDataNode productList = result.getChildNode("product_list");
                        String buyInfo = result.getChildNodeValue("buy_information");
                        info.appendChild("buy_info", buyInfo);

                        if (productList != null) {
                            info.appendChild(productList);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    return info;
                } catch (Exception e) {
                    XulLog.e(PlayAuthProvider.this.TAG, e);
                }
                return null;
            }

            // A media id that parsed to null marks the clause with error -1 and returns no task,
            // so no request is sent.
            @Override
            protected XulHttpStack.XulHttpTask createHttpTask() {
                final XulDataService.Clause clause = clauseInfo.getClause();
                if (mediaIdInfo == null) {
                    clause.setError(-1, "");
                    return null;
                }
                XulHttpStack.XulHttpTask task = PlayAuthProvider.this.createApiHttpTask(ctx, "n51_a_8")
                        .addQuery("nns_video_id", mediaIdInfo.videoId)
                        .addQuery("nns_video_type", mediaIdInfo.videoTypeId());
                // vod and live always get the resolution parameters. Playback gets them only if
                // its time range parsed without an exception.
                if ("vod".equals(mediaIdInfo.videoType)) {
                    task.addQuery("nns_video_index", mediaIdInfo.subIndex);
                    addResolution(task);
                } else if ("live".equals(mediaIdInfo.videoType)) {
                    String liveOffsetTime = clauseInfo.getConditionValue(DK_LIVE_OFFSET);
                    if (!TextUtils.isEmpty(liveOffsetTime)) {
                        long begin = XulUtils.tryParseLong(liveOffsetTime, -1L);
                        SimpleDateFormat date = new SimpleDateFormat("yyyyMMdd");
                        SimpleDateFormat time = new SimpleDateFormat("HHmmss");
                        date.setTimeZone(XulTime.getTimeZone());
                        time.setTimeZone(XulTime.getTimeZone());
                        Date beginDate = new Date(begin * 1000);
                        task.addQuery("nns_day", date.format(beginDate));
                        task.addQuery("nns_begin", time.format(beginDate));
                    }
                    addResolution(task);
                } else if ("playback".equals(mediaIdInfo.videoType)) {//回看
                    try {
                        String[] timeRange = mediaIdInfo.subIndex.split(",");
                        long begin = XulUtils.tryParseLong(timeRange[0], -1L);
                        long end = XulUtils.tryParseLong(timeRange[1], -1L);

                        SimpleDateFormat date = new SimpleDateFormat("yyyyMMdd");
                        SimpleDateFormat time = new SimpleDateFormat("HHmmss");
                        date.setTimeZone(XulTime.getTimeZone());
                        time.setTimeZone(XulTime.getTimeZone());

                        Date beginDate = new Date(begin * 1000);

                        task.addQuery("nns_day", date.format(beginDate));
                        task.addQuery("nns_begin", time.format(beginDate));
                        task.addQuery("nns_time_len", String.valueOf(end - begin));
                        addResolution(task);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return task;
            }

            // A resolution of "auto" asks for nns_is_allow_ncl=1 and no fixed quality. Any other
            // non-empty value is sent as nns_quality, and null or empty adds nothing.
            private void addResolution(XulHttpStack.XulHttpTask task) {
                if ("auto".equals(resolution)) {
                    task.addQuery("nns_is_allow_ncl", "1");
                } else if (!TextUtils.isEmpty(resolution)) {
                    task.addQuery("nns_quality", resolution);
                }
            }
        };
    }

    /**
     * Builds the preview play request on the "n51_a_9" API. It follows the same steps as the play
     * request, but with no M3U8_ENABLE veto, no preview flag or buy_info in the result, and a
     * per-channel free-preview rule for live video.
     */
    private XulDataOperation appyPreviewPlay(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo) {
        final String mediaId = clauseInfo.getConditionValue(DK_MEDIA_ID);
        final String resolution = clauseInfo.getConditionValue(DK_RESOLUTION);
        if (TextUtils.isEmpty(mediaId)) {
            return null;
        }
        final DataModelUtils.MediaId mediaIdInfo = DataModelUtils.parseMediaId(mediaId);
        return new XulHttpDataOperation(ctx, clauseInfo) {
            @Override
            protected XulDataNode buildResult(InputStream data) throws XulPullCollectionException {
                try {
                    XulDataNode info = XulDataNode.obtainDataNode("result");
                    XulDataNode result = XulDataNode.build(data);
                    String state = result.getAttributeValue("state");
                    String reason = result.getAttributeValue("reason");

                    try {
                        XulDataNode mediaNode = result.getChildNode("video", "index", "media");
                        String playUrl = mediaNode.getAttributeValue("url");

                        if ("vod".equals(mediaIdInfo.videoType)) {
                            if (FUNCTION_ENABLE_VOD_M3U8) {
                                playUrl = replaceTs2M3u8(playUrl);
                            }
                        } else if ("live".equals(mediaIdInfo.videoType)) {
                            String liveOffsetTime = clauseInfo.getConditionValue(DK_LIVE_OFFSET);
                            if (!TextUtils.isEmpty(liveOffsetTime)) {
                                if (FUNCTION_ENABLE_TSTV_M3U8) {
                                    playUrl = replaceTs2M3u8(playUrl);
                                }
                            } else {
                                if (FUNCTION_ENABLE_LIVE_M3U8) {
                                    playUrl = replaceTs2M3u8(playUrl);
                                }
                            }

                            // The preview context is a process-wide singleton. A day-based mode is
                            // installed the first time none is set, and later calls keep whatever
                            // mode is already there.
                            LivePreviewContext previewContext = LivePreviewContext.getInstance();
                            if (previewContext.getMode() == null) {
                                previewContext.setMode(new LivePreviewDayMode());
                            }

                            // The rule applies only when the server grants access ("0"). On the
                            // first grant for a channel, the channel is recorded and "0" stands.
                            // Once the context reports the channel as already previewed, the code
                            // becomes "1". For example, channel A returns "0" the first time and
                            // "1" on a later request.
                            if ("0".equals(state)) {
                                if (previewContext.isPreviewedChannel(mediaId)) {
                                    //没有免费试播次数
                                    state = "1";
                                } else {
                                    //有免费试播次数
                                    previewContext.addPreviewChannel(mediaId);
                                }
                            }
                        } else if ("playback".equals(mediaIdInfo.videoType)) {
                            if (FUNCTION_ENABLE_PLAYBACK_M3U8) {
                                playUrl = replaceTs2M3u8(playUrl);
                            }
                        }

                        info.appendChild("code", state);
                        info.appendChild("info", reason);

                        info.appendChild("videoId", mediaIdInfo.videoId);
                        info.appendChild("videoType", mediaIdInfo.videoType);

                        // This branch reads arg_list without a null check. When DRM is on and
                        // arg_list or a DRM child is missing, the exception skips url and later
                        // fields.
                        if (AppFunction.FUNCTION_ENABLE_DRM) {
                            XulDataNode argList = result.getChildNode("arg_list");
                            XulDataNode drmFlag = argList.getChildNode("drm_flag");
                            XulDataNode drmEncryptSolution = argList.getChildNode("drm_encrypt_solution");
                            info.appendChild("drmFlag", drmFlag.getValue());
                            info.appendChild("drmEncryptSolution", drmEncryptSolution.getValue());
                        }
                        info.appendChild("url", playUrl);

                        XulDataNode videoDataNode = result.getChildNode("video");
                        if (videoDataNode != null) {
                            info.appendChild("cp_id", videoDataNode.getAttributeValue("cp_id"));
                            XulLog.d(PlayAuthProvider.this.TAG, "cp_id--->" + info.getChildNodeValue("cp_id"));
                        }

                        XulDataNode productList = result.getChildNode("product_list");
                        if (productList != null) {
                            info.appendChild(productList);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    return info;
                } catch (Exception e) {
                    XulLog.e(PlayAuthProvider.this.TAG, e);
                }
                return null;
            }

            @Override
            protected XulHttpStack.XulHttpTask createHttpTask() {
                final XulDataService.Clause clause = clauseInfo.getClause();
                if (mediaIdInfo == null) {
                    clause.setError(-1, "");
                    return null;
                }

                // The free preview length comes from a persisted string in seconds. A missing or
                // non-numeric value throws NumberFormatException and leaves it at 0.
                long freePlayTime = 0;
                try {
                    freePlayTime = Long.valueOf(ProviderCacheManager.loadPersistentString("free_play_time_second"));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }

                // Every preview request sends nns_preview=1, the stored free time and nns_tag=26,
                // plus the same per-type parameters as the play request.
                XulHttpStack.XulHttpTask task = PlayAuthProvider.this.createApiHttpTask(ctx, "n51_a_9")
                        .addQuery("nns_video_id", mediaIdInfo.videoId)
                        .addQuery("nns_video_type", mediaIdInfo.videoTypeId())
                        .addQuery("nns_preview", "1")
                        .addQuery("nns_preview_time", "" + freePlayTime)
                        .addQuery("nns_tag", "26");
                // Here too, only vod and live add resolution. Playback sends no resolution
                // parameters.
                if ("vod".equals(mediaIdInfo.videoType)) {
                    task.addQuery("nns_video_index", mediaIdInfo.subIndex);
                    addResolution(task);
                } else if ("live".equals(mediaIdInfo.videoType)) {
                    String liveOffsetTime = clauseInfo.getConditionValue(DK_LIVE_OFFSET);
                    if (!TextUtils.isEmpty(liveOffsetTime)) {
                        long begin = XulUtils.tryParseLong(liveOffsetTime, -1L);
                        SimpleDateFormat date = new SimpleDateFormat("yyyyMMdd");
                        SimpleDateFormat time = new SimpleDateFormat("HHmmss");
                        date.setTimeZone(XulTime.getTimeZone());
                        time.setTimeZone(XulTime.getTimeZone());
                        Date beginDate = new Date(begin * 1000);
                        task.addQuery("nns_day", date.format(beginDate));
                        task.addQuery("nns_begin", time.format(beginDate));
                    }
                    addResolution(task);
                } else if ("playback".equals(mediaIdInfo.videoType)) {//回看
                    try {
                        String[] timeRange = mediaIdInfo.subIndex.split(",");
                        long begin = XulUtils.tryParseLong(timeRange[0], -1L);
                        long end = XulUtils.tryParseLong(timeRange[1], -1L);

                        SimpleDateFormat date = new SimpleDateFormat("yyyyMMdd");
                        SimpleDateFormat time = new SimpleDateFormat("HHmmss");
                        date.setTimeZone(XulTime.getTimeZone());
                        time.setTimeZone(XulTime.getTimeZone());

                        Date beginDate = new Date(begin * 1000);

                        task.addQuery("nns_day", date.format(beginDate));
                        task.addQuery("nns_begin", time.format(beginDate));
                        task.addQuery("nns_time_len", String.valueOf(end - begin));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return task;
            }

            // Same resolution rule as the play request: "auto" enables nns_is_allow_ncl, any other
            // non-empty value becomes nns_quality.
            private void addResolution(XulHttpStack.XulHttpTask task) {
                if ("auto".equals(resolution)) {
                    task.addQuery("nns_is_allow_ncl", "1");
                } else if (!TextUtils.isEmpty(resolution)) {
                    task.addQuery("nns_quality", resolution);
                }
            }
        };
    }

    /**
     * String.replace swaps every ".ts" in the URL, not just a trailing one. For example, "a.ts"
     * becomes "a.m3u8", and "/x.tsv/a.ts" becomes "/x.m3u8v/a.m3u8". A null or empty URL is
     * returned unchanged.
     */
    private String replaceTs2M3u8(String src) {
        if (!TextUtils.isEmpty(src)) {
            return src.replace(".ts", ".m3u8");
        }
        return src;
    }
}
