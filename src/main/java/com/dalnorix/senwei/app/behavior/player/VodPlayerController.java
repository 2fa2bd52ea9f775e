/*
 * Runs on-demand playback for one title and its episodes. init reads the ids from the bundle, then
 * fetches media info; that callback loads the paged episode index, fills the title and splash, and
 * calls doPlay. doPlay first resolves pre-roll ads and plays them in a loop in ad mode until a
 * delayed message switches to the real episode. The two-argument doPlay then requests play
 * authorization and opens the returned URL. _mediaId is the id being played and is shared by every
 * step. It lets late authorization results be dropped, picks the history record and drives
 * playlist, menu and title highlighting. Subscribed message handlers update the episode map,
 * focus, history marks and next-episode chaining. The periodic timer event drives the clock,
 * loading indicator, ad countdown, first-frame detection and network speed. On the first frame,
 * continuePlayLogic may resume from a saved breakpoint.
 */
package com.dalnorix.senwei.app.behavior.player;

import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Pair;

import com.dalnorix.senwei.app.CommonMessage;
import com.dalnorix.senwei.app.R;
import com.dalnorix.senwei.app.helper.MediaQualityHelper;
import com.dalnorix.senwei.app.helper.PlayerAdInfoHelper;
import com.dalnorix.senwei.app.player.XulMediaPlayer;
import com.dalnorix.senwei.app.provider.DataModelUtils;
import com.dalnorix.senwei.app.provider.TestProvider;
import com.dalnorix.senwei.app.utils.AppStringHelper;
import com.dalnorix.senwei.app.utils.GeneralUtils;
import com.dalnorix.xul.Prop.XulPropNameCache;
import com.dalnorix.xul.Wrapper.XulGroupAreaWrapper;
import com.dalnorix.xul.Wrapper.XulMassiveAreaWrapper;
import com.dalnorix.xul.Wrapper.XulSliderAreaWrapper;
import com.dalnorix.xul.XulArea;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulPage;
import com.dalnorix.xul.XulUtils;
import com.dalnorix.xul.XulView;
import com.dalnorix.xulapp.behavior.XulUiBehavior;
import com.dalnorix.xulapp.message.XulMessageCenter;
import com.dalnorix.xulapp.message.XulSubscriber;
import com.dalnorix.xulapp.model.XulDataCallback;
import com.dalnorix.xulapp.model.XulDataService;
import com.dalnorix.xulapp.model.XulPullDataCollection;
import com.dalnorix.xulapp.utils.XulLog;
import com.dalnorix.xulapp.utils.XulTime;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

public class VodPlayerController extends BasePlayerController {

    //region 定义与常量区
    private static final String TAG = VodPlayerController.class.getSimpleName();

    public static final String CONTINUE = "continue";
    public static final String CATEGORY_MASSIVE_ID = "category";

    /**
     * Chinese default for the exit hint; initString overwrites it with the app string resource
     * each time init runs.
     */
    private static String EXIT_TIP = "再按一次\"返回键\"退出点播";

    /**
     * Shared by every instance and returned by getUiComponents. Each entry pairs a component name
     * used with getUiComponent, such as "PlayList" or "TipExitRecommend", with a layout id in the
     * same VOD layout file.
     */
    private static PlayerController.UiComponentInfo[] defaultUiComponents;

    /**
     * Margin in seconds at both ends of the media. A position counts as resumable only if it is
     * more than this far from the start and from the end; see isInProtectTime.
     */
    private static final int CONTINUE_PLAY_LIMIT = 10;
    //endregion

    private String _oldMediaID = "";
    /**
     * Id currently being played. During ad mode it holds the built ad id, because the two-argument
     * doPlay assigns whatever id it plays.
     */
    String _mediaId = "";
    /**
     * Episode id to return to after the ads. startToPlayAdVideo sets it, and onAdPlayCompleted and
     * showErrorDialog in ad mode read it.
     */
    private String realMediaId;
    /**
     * Zero-based episode position parsed from the sub index of _mediaId by initVideoIdx; it
     * decides whether the exit screen offers a next button.
     */
    int _mediaIdx = 0;
    String _categoryId = "";
    String _media_assets_id = "";

    XulDataNode _mediaInfo;
    XulDataNode _authInfo;
    /**
     * The "playlist" child of the media-index result. getMediaInfoByID walks it as groups of
     * episodes, so it must be set before syncResolution runs.
     */
    XulDataNode _playlistInfo;

    private long _lastSpeedUpdate;
    /**
     * Baseline received-bytes reading taken at construction, so the first speed sample covers the
     * time since the controller was built.
     */
    private long preRxBytes = getNetworkRxBytes();
    /**
     * Maps each episode media id to its flattened position and data node. syncDataToLocal adds
     * entries page by page, and lookups for subtitles, focus and next-episode search read it.
     */
    HashMap<String, VideoItem> _playlist = new HashMap<>();

    /**
     * Set by the two-argument doPlay. The breakpoint tip is shown at most once per doPlay that
     * passed true: ad plays and resolution switches pass false.
     */
    private boolean showContinueTip = true;

    static {
        // The order here only builds the array; components are found later by their first string,
        // not by position.
        defaultUiComponents = new PlayerController.UiComponentInfo[]{
                new PlayerController.UiComponentInfo("TitleFrame", "vod-title-frame", "xul_layouts/player/media_player_vod_ui.xml"),
                new PlayerController.UiComponentInfo("ControlBar", "vod-control-bar", "xul_layouts/player/media_player_vod_ui.xml"),
                new PlayerController.UiComponentInfo("Menu", "vod-menu", "xul_layouts/player/media_player_vod_ui.xml"),
                new PlayerController.UiComponentInfo("PlayList", "vod-playlist", "xul_layouts/player/media_player_vod_ui.xml"),
                new UiComponentInfo("TipFrameA", "vod-splash", "xul_layouts/player/media_player_vod_ui.xml"),
                new UiComponentInfo("TipFrameB", "vod-common-tip", "xul_layouts/player/media_player_vod_ui.xml"),
                new PlayerController.UiComponentInfo("TipFrameD", "first_come_tip", "xul_layouts/player/media_player_vod_ui.xml"),
                new PlayerController.UiComponentInfo("pauseAD", "vod-pause-ad", "xul_layouts/player/media_player_vod_ui.xml"),
                new PlayerController.UiComponentInfo("videoAdLeftTime", "vod-video-ad-lefttime", "xul_layouts/player/media_player_vod_ui.xml"),
                new PlayerController.UiComponentInfo("videoLoading", "loading_tip", "xul_layouts/player/media_player_vod_ui.xml"),
                new UiComponentInfo("TipExitRecommend", "vod-exit", "xul_layouts/player/media_player_vod_ui.xml"),
        };
    }

    public VodPlayerController(Player mp) {
        super(mp);
    }

    @Override
    public PlayerController.UiComponentInfo[] getUiComponents() {
        return defaultUiComponents;
    }

    /**
     * Replaces the hard-coded exit hint with the localized resource string; it is called from
     * init, so a value read before init is the Chinese default.
     */
    private static void initString() {
        EXIT_TIP = AppStringHelper.getStringById(AppStringHelper.VODPLAYERCONTROLLER_BACK);
    }

    //region 界面初始化区
    private void initVideoIdx() {
        // Integer.parseInt throws NumberFormatException if the sub index is not a decimal integer,
        // so _mediaId must carry a numeric sub index here.
        DataModelUtils.MediaId parseMediaId = DataModelUtils.parseMediaId(_mediaId);
        _mediaIdx = Integer.parseInt(parseMediaId.subIndex);

        if (_playlist != null) {
            final XulView nextBtn = _mp.getUiComponent("TipExitRecommend").findItemById("button_others");
            if (nextBtn != null) {
                // The next button shows only when a later position exists. With 5 playlist
                // entries, index 3 gives 3 + 1 < 5 and shows it; index 4 hides it. A single-entry
                // playlist always hides it.
                if (_playlist.size() > 1 && _mediaIdx + 1 < _playlist.size()) {
                    nextBtn.setStyle("display", "block");
                } else {
                    nextBtn.setStyle("display", "none");
                }
                nextBtn.resetRender();
            }
        }
    }

    public void init(Bundle behaviorParameters) {
        // currentMediaId is assigned before _mediaId is read from the bundle, so at this point it
        // takes the field's previous value ("" on first use).
        currentMediaId = _mediaId;
        currentPlayerType = "vod";

        super.init(behaviorParameters);
        // Registration is what makes the @XulSubscriber methods below receive timer, playlist,
        // record and ad-completion messages; destroy undoes it.
        XulMessageCenter.getDefault().register(this);
        initString();

        _mediaId = behaviorParameters.getString("mediaId");
        _categoryId = behaviorParameters.getString("categoryId");
        _media_assets_id = behaviorParameters.getString("media_asset_id");
        XulLog.i(TAG, "mediaId=" + _mediaId + " _categoryId=" + _categoryId + " _media_assets_id=" + _media_assets_id);

        // Both requests start here: initRequest begins playback and initExitRecommend fills the
        // exit screen's recommendations independently.
        initRequest();
        initExitRecommend();
    }

    public void destroy() {
        super.destroy();
        // Unregistering after the base teardown stops late timer or data messages from reaching a
        // destroyed controller.
        XulMessageCenter.getDefault().unregister(this);
    }

    private void initRequest() {
        // The splash (TipFrameA) is shown before any data arrives; syncPreLoadingView hides it
        // again once checkFirstFrame sees playback progress.
        _mp.getUiSwitcher().showTipA(true);

        XulDataService xulDataService = getDataService();

        xulDataService.query(TestProvider.DP_MEDIAINFO)
                .where(TestProvider.DK_MEDIA_ID).is(_mediaId)
                .pull(new XulDataCallback() {
                    @Override
                    public void onResult(XulDataService.Clause clause, int errorCode, XulDataNode data) {
                        // The callback fills _mediaInfo first because sycnVideoIndex,
                        // syncMediaTitle and syncPreLoadingView all read name or cp_id from it. A
                        // null result would fail in those calls.
                        _mediaInfo = data;

                        sycnVideoIndex();
                        syncMediaTitle();
                        syncPreLoadingView(true);

                        // The menu opens on the resolution category so that syncResolution, which
                        // returns early for any other category, rebuilds the quality list once the
                        // index arrives.
                        _menuCategoryId = "resolution";

                        doPlay(_mediaId);

                        super.onResult(clause, errorCode, data);
                    }
                });

    }

    private int videoAdDuration;
    /**
     * Page size passed to the media-index query, which loads the episode list in groups of this
     * many.
     */
    private final int MEDIA_INDEX_PAGE_SIZE = 8;
    /**
     * Holds the cancelable returned by xulSyncMassiveData for the episode list; it is replaced on
     * each index load.
     */
    private XulUiBehavior.XulCancelable pageDataSyncOp = null;

    // 广告播放
    private int curPlayingAdIndex;
    /**
     * Pre-roll ads for the current play, each pairing ad metadata (whose aliveTime sets the ad
     * duration) with the ad video id.
     */
    private ArrayList<Pair<DataModelUtils.PlayerAdId, String>> videoAdList = new ArrayList<>();
    private boolean isAdMode = false;
    /**
     * Play position seen on the first tick after opening a stream; 0 means not yet seen. It is
     * reset before each open so checkFirstFrame fires again.
     */
    private Long NEW_PLAYING_FIRST_FRAME = 0L;

    private void initAdInfo(final String mediaId, String categoryId) {
        // The previous pause-ad image is cleared before the check so a stale picture from another
        // title cannot show while the new result is pending.
        XulView imgView = getAdImgView();
        if (imgView != null) {
            imgView.setAttr("img.0", "");
            imgView.resetRender();
        }

        PlayerAdInfoHelper checker = new PlayerAdInfoHelper(getDataService());
        // An empty pre-roll list is routed to onError, so both "no ads" and a failed check end in
        // doPlay(mediaId, true). That plays the episode directly with the continue tip allowed.
        checker.startCheckAdByVideoId(mediaId, categoryId, new PlayerAdInfoHelper.OnCheckAdFinishCallBack() {

            @Override
            public void onPreAdResult(ArrayList<Pair<DataModelUtils.PlayerAdId, String>> adInfoList) {
                videoAdList.clear();
                videoAdList.addAll(adInfoList);
                if (videoAdList.isEmpty()) {
                    onError();
                } else {
                    startToPlayAdVideo(mediaId);
                }
            }

            @Override
            public void onPauseResult(String imgUrl) {
                XulView imgView = getAdImgView();
                if (imgView != null) {
                    imgView.setAttr("img.0", imgUrl);
                    imgView.resetRender();
                }
            }

            @Override
            public void onError() {
                // Playing the episode directly after an ad-check error keeps the ad service from
                // blocking playback.
                doPlay(mediaId, true);
            }
        });
    }

    @Override
    public boolean onError(XulMediaPlayer xmp, int what, String info) {
        showLoading(false);
        // In ad mode a player error skips to the next ad (wrapping around) instead of letting the
        // base class show an error.
        if (isAdMode) {
            playNextVideoAd();
            return true;
        }

        return super.onError(xmp, what, info);
    }

    private void startToPlayAdVideo(String realMediaId) {
        // The empty case is only a guard: initAdInfo calls this only with a non-empty list. The ad
        // loop starts at index 0 of the list.
        if (videoAdList.isEmpty()) {
            onAdPlayCompleted(realMediaId);
        } else {
            curPlayingAdIndex = 0;
            Pair<DataModelUtils.PlayerAdId, String> playerIdStringPair = videoAdList.get(curPlayingAdIndex);
            DataModelUtils.PlayerAdId playerAdId = playerIdStringPair.first;
            String adVideoId = playerIdStringPair.second;
            String mediaId = DataModelUtils.buildMediaId(adVideoId, "ad");
            // isAdMode is set before doPlay so that the authorization callback skips
            // processCMSCode for the ad, and so addHistory and getCurrentMediaId treat this play
            // as an ad.
            isAdMode = true;
            doPlay(mediaId, false);
            this.realMediaId = realMediaId;
            // A non-numeric aliveTime falls back to 15 seconds. The value is both the countdown
            // start and the length of the delayed completion message.
            videoAdDuration = GeneralUtils.isNumeric(playerAdId.aliveTime) ? Integer.parseInt(playerAdId.aliveTime) : 15;
            // The completion message fires one second after the ad duration, for example 16000 ms
            // for a 15-second ad. It carries the real episode id for onAdPlayCompleted, whatever
            // number of ads actually played.
            _mp.buildMessage().setTag(R.id.MEDIA_PLAYER_MESSAGE_PLAY_AD_VIDEO_COMPLETE).setDelay(1000 * (videoAdDuration + 1)).setData(realMediaId).post();
        }
    }

    @XulSubscriber(tag = R.id.MEDIA_PLAYER_MESSAGE_PLAY_AD_VIDEO_COMPLETE)
    private void onAdPlayCompleted(final String realMediaId) {
        // The isAdMode guard makes this idempotent: a later delayed message, or the error path in
        // showErrorDialog, does nothing once the episode has started.
        if (isAdMode) {
            isAdMode = false;
            XulMediaPlayer mediaPlayer = getMediaPlayer();
            mediaPlayer.stop();
            _mp.getUiSwitcher().showVideoAdLeftTime(false);
            doPlay(realMediaId, true);
        }
    }

    private void playNextVideoAd() {
        // Advances through the ads and wraps. With 3 ads, index 2 goes to 3, which is reset to 0,
        // so ads loop until the delayed completion message ends ad mode.
        curPlayingAdIndex++;
        if (curPlayingAdIndex >= videoAdList.size()) {
            curPlayingAdIndex = 0;
        }
        Pair<DataModelUtils.PlayerAdId, String> playerIdStringPair = videoAdList.get(curPlayingAdIndex);
        String adVideoId = playerIdStringPair.second;
        String mediaId = DataModelUtils.buildMediaId(adVideoId, "ad");
        doPlay(mediaId, false);
    }

    /**
     * -100 means the countdown is not running; checkFirstFrame sets it to 0 on the first ad frame.
     */
    int videoAdPlayedTime = -100;

    private void refreshVideoLeftTime() {
        // Outside ad mode, or before the first ad frame, the counter is forced back to the -100
        // sentinel so the next ad starts fresh.
        if (!isAdMode || videoAdPlayedTime == -100) {
            videoAdPlayedTime = -100;
            return;
        }
        videoAdPlayedTime++;
        // The tick count is halved, so the label drops one second per two timer events. With a
        // 15-second ad, 10 ticks give 15 - 5 = 10 seconds. The clamp keeps the display at 1 once
        // the result would reach 0 or go negative.
        int timeLeft = videoAdDuration - (videoAdPlayedTime / 2);
        timeLeft = timeLeft <= 1 ? 1 : timeLeft;
        XulView lefttimeLabel = getAdVideoLeftView();
        lefttimeLabel.setAttr("text", String.format("广告剩余时间%02d秒", timeLeft));
        lefttimeLabel.resetRender();
    }

    private String createContinueTip(String _mediaId) {
        // Builds the breakpoint tip from the localized prefix, the series name and the episode
        // label of _mediaId. A missing name or playlist entry just leaves that part empty.
        String videoName = _mediaInfo.getChildNodeValue("name");
        String videoIdx = "";
        VideoItem item = _playlist.get(_mediaId);
        if (item != null) {
            videoIdx = assembleIndex(item.info.getAttributeValue("index"));
        }
        String content;
        StringBuilder builder = new StringBuilder();
        builder.append(AppStringHelper.getStringById(AppStringHelper.VODPLAYERCONTROLLER_AUTOCONTINUE));
        builder.append(TextUtils.isEmpty(videoName) ? "" : videoName);
        builder.append(TextUtils.isEmpty(videoIdx) ? "" : videoIdx);
        builder.append("，按“");
        // The highlighted key name is wrapped as CDATA markup; setCommonTip passes the text
        // through Html.fromHtml and toString, so only the characters reach the label.
        builder.append("<![CDATA[<font color=\"#ffa800\">返回</font>]]>");
        builder.append("”键从头播放");
        content = builder.toString();
        return content;
    }

    private void initExitRecommend() {
        XulLog.d(TAG, "获取推荐影片");
        // Uses only the video id and category id parts of the parsed ids, plus the asset id, so
        // recommendations are per title rather than per episode.
        final DataModelUtils.MediaId parseMediaId = DataModelUtils.parseMediaId(_mediaId);
        final DataModelUtils.CategoryId parseCategoryId = DataModelUtils.parseCategoryId(_categoryId);

        final String fMediaID = parseMediaId.videoId;
        final String fCategoryID = parseCategoryId.categoryId;

        getDataService().query(TestProvider.DP_RECOMMENDATION)
                .where(TestProvider.DK_MEDIAASSET_ID).is(_media_assets_id)
                .where(TestProvider.DK_MEDIA_ID).is(fMediaID)
                .where(TestProvider.DK_CATEGORY_ID).is(fCategoryID)
                .exec(new XulDataCallback() {
                    @Override
                    public void onResult(XulDataService.Clause clause, int code, XulDataNode data) {
                        initTipExitView(data);
                    }
                });
    }

    private void initTipExitView(XulDataNode data) {
        if (data != null) {
            XulMassiveAreaWrapper massiveWrapper = _getAndResetMassiveList("TipExitRecommend", "recommend_massive");
            if (massiveWrapper != null) {
                XulDataNode child = data.getFirstChild();
                // At most four recommendations are added, in data order, stopping early when the
                // result has fewer children.
                for (int i = 0; child != null && i < 4; child = child.getNext(), i++) {
                    massiveWrapper.addItem(child);
                }
                massiveWrapper.syncContentView();
            }
        }
    }

    private void syncPreLoadingView(boolean visible) {
        _mp.getUiSwitcher().showTipA(visible);

        // Both the splash visibility and the loading spinner's rotate_ani class follow the flag;
        // resetRender runs only when the class actually changed.
        XulArea component = (XulArea) _mp.getUiComponent("TipFrameA");
        XulPage page = component.getOwnerPage();
        XulView loading_img_view = page.findItemById(component, "loading_img_view");
        if (visible) {
            // addClass returns whether the class set changed, which avoids re-rendering an already
            // spinning icon.
            if (loading_img_view.addClass("rotate_ani")) {
                loading_img_view.resetRender();
            }
            XulView tipFrame = page.findItemById(component, "video_name");
            String name = _mediaInfo.getChildNodeValue("name");
            VideoItem item = _playlist.get(_mediaId);
            if (item != null) {
                XulDataNode info = item.info;
                name += assembleIndex(info.getAttributeValue("index"));
            } else {
                DataModelUtils.MediaId parseMediaId = DataModelUtils.parseMediaId(_mediaId);
                String subIndex = parseMediaId.subIndex;
                try {
                    // Without a playlist entry the zero-based sub index is shown one-based, so sub
                    // index "0" is labelled "第1集". A non-numeric index just leaves the name
                    // without an episode label.
                    name += assembleIndex(Integer.toString(Integer.parseInt(subIndex) + 1));
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
            tipFrame.setAttr(XulPropNameCache.TagId.TEXT, name);
            tipFrame.resetRender();
        } else {
            if (loading_img_view.removeClass("rotate_ani")) {
                loading_img_view.resetRender();
            }
        }
    }

    public HashMap<String, VideoItem> getPlaylist() {
        return _playlist;
    }

    private void addHistory(boolean isPlayCompleted) {
        // Nothing is saved for pushed-in playback or for ads; ads would otherwise overwrite the
        // episode's breakpoint with an ad position.
        if (isAirPush || isAdMode) {
            return;
        }

        if (_authInfo != null && _mediaId != null) {
            // Positions are converted from milliseconds to whole seconds, matching the
            // seconds-based window in isInProtectTime and the seekTo(offset * 1000) used on
            // resume.
            long offset = getCurrentPlayPos() / 1000;
            long endTime = getMediaEndTime() / 1000;

            // A finished episode is stored with offset 0 so it restarts from the top. An
            // unfinished one is stored only inside the resumable window, so positions near either
            // end are not saved at all.
            if (isPlayCompleted) {
                XulLog.d("allen", "播放完成，存0，endTime = " + endTime);
                saveHistory(0, endTime);
            } else if (isInProtectTime(offset)) {
                XulLog.d("allen", "在保护时间内，存pos" + offset + " endTime=" + endTime);
                saveHistory(offset, endTime);
            }
        } else {
            XulLog.e(TAG, "_authInfo is null or _mediaId is null");
        }
    }

    private boolean isInProtectTime(long offset) {
        long endTime = getMediaEndTime() / 1000;
        // With a 600-second media: an offset of 5 fails the start margin, 300 passes, and 595
        // fails because 605 is not below 600.
        return offset > CONTINUE_PLAY_LIMIT && (offset + CONTINUE_PLAY_LIMIT) < endTime;
    }

    private void saveHistory(long offset, long endTime) {
        // 保存此条播放记录（播放断点、头尾信息）
        _mediaInfo.getChildNode("id").setValue(_mediaId);
        _mediaInfo.appendChild("category").setValue(_categoryId);
        XulLog.i(TAG, "saveHistory _categoryId=" + _categoryId);
        // The record carries the breakpoint offset, end time and current clarity, plus the cp_id
        // from the last authorization, so _authInfo must be non-null; addHistory checks this.
        getDataService().insert(TestProvider.DP_USER_PRIVATE_DATA)
                .where(TestProvider.DK_TYPE).is(TestProvider.DKV_TYPE_HISTORY)
                .where("id").is(getCurrentMediaId())
                .set(TestProvider.DK_BREAK_POINT, "", String.valueOf(offset), String.valueOf(endTime), videoClarity)
                .set("cp_info", _authInfo.getChildNodeValue("cp_id"), "")
                .value(_mediaInfo)
                .exec(null);
    }
    //endregion

    @Override
    public boolean doAction(final XulView view, final String action, String type,
                            String command, Object userData) {
        // Click commands that need no bound data are handled first; the later click commands read
        // the first binding node of the clicked view.
        if ("click".equals(action)) {
            if ("TogglePlay".equals(command)) {
                _mp.getUiSwitcher().togglePlayPause();
                //是否显示图片广告
                _mp.getUiSwitcher().showAdImg(_mp.isPaused());
                return true;
            } else if ("switchCategory_quality".equals(command)) {
                switchCategory("resolution");
                return true;
            } else if ("switchCategory_ratio".equals(command)) {
                switchCategory("aspectRatio");
                return true;
            } else if ("exitButtonClick".equals(command)) {
                _mp.destroy();
                return true;
            } else if ("nextVideoClick".equals(command)) {
                // If no later episode exists, getNextVideoID returns "" and that empty id is what
                // gets assigned and played. History for the old episode is saved before _mediaId
                // changes so it is keyed correctly.
                final String nextMediaID = getNextVideoID();
                addHistory(false);
                _mediaId = nextMediaID;

                syncResolution();

                _mp.getUiSwitcher().showTipExit(false);

                doPlay(nextMediaID);
                syncPreLoadingView(true);
                syncMediaSubTitle(nextMediaID);
                syncEpisodeSelection();
                return true;
            }


            // Every other click command requires the view to have binding data, because its id
            // field drives the action.
            final XulDataNode itemData = view.getBindingData().get(0);
            final String itemDataId = itemData.getChildNodeValue("id");

            if ("PlayVideo".equals(command)) {
                // Clicking the episode already playing does nothing except consume the click.
                if (!_mediaId.equals(itemDataId)) {
                    addHistory(false);
                    _mediaId = itemDataId;

                    syncResolution();

                    _mp.getUiSwitcher().showPlayList(false);
                    _mp.getUiSwitcher().showTipExit(false);

                    doPlay(itemDataId);
                    syncPreLoadingView(true);
                    syncMediaSubTitle(itemDataId);
                    syncEpisodeSelection();
                }
                return true;
            } else if ("recommendItemClick".equals(command)) {
                // A recommended title restarts from initRequest, which refetches media info and
                // the episode index for the new id.
                if (_mediaId.equals(itemDataId)) {
                    return true;
                }
                addHistory(false);
                _mediaId = itemDataId;
                _mp.getUiSwitcher().showTipExit(false);
                // There is no return after initRequest, so control falls through the checks below
                // and ends in super.doAction.
                initRequest();
            }


            if ("SwitchCategory".equals(command)) {
                switchCategory(itemDataId);
                return true;
            } else if ("SwitchSubItem".equals(command)) {
                switchSubItem(itemDataId);
                return true;
            }
        } else if ("focus".equals(action)) {
            if ("feedback_btn_focus".equals(command) || "Toggle_btn_Focus".equals(command)) {
                setAllUnchecked();
                return true;
            } else if ("video_index_focus".equals(command)) {
                syncIndexTitle(view);
            }
        }
        // These sync commands are handled for any action, not only clicks or focus; every other
        // command goes to the base class.
        if ("SyncPlaybillSelection".equals(command)) {
            syncEpisodeSelection();
        } else if ("SyncMenuCategoryFocus".equals(command)) {
            syncMenuCategorySelection();
        } else if ("SyncMenuSubItemFocus".equals(command)) {
            syncMenuSubItemsSelection();
        } else {
            return super.doAction(view, action, type, command, userData);
        }

        return true;
    }

    private void setAllUnchecked() {
        // Clears every checked radio in the menu's sub-item group when focus moves to the feedback
        // or play toggle buttons.
        XulArea xulArea = (XulArea) _mp.getUiComponent("Menu");
        final XulView controlSubItemRadio = xulArea.getOwnerPage().findItemById("control_subItem_radio");

        final XulGroupAreaWrapper subItemRadio = XulGroupAreaWrapper.fromXulView(controlSubItemRadio);
        subItemRadio.setAllUnchecked();
    }

    private void switchCategory(String categoryId) {
        // Choosing the category that is already open does nothing. Unknown ids leave
        // _menuCategoryId unchanged but still refresh the category highlight.
        if (!_menuCategoryId.equals(categoryId)) {
            if ("resolution".equals(categoryId)) {
                _menuCategoryId = "resolution";
                syncResolution();
            } else if ("aspectRatio".equals(categoryId)) {
                _menuCategoryId = "aspectRatio";
                syncAspectRatio();
            }
            syncMenuCategorySelection();
        }
    }

    private void switchSubItem(String subItemId) {

        // A resolution change saves the current position first, then reopens the same id. The
        // history is tagged with the old clarity because videoClarity is updated afterwards.
        if (_menuCategoryId.equals("resolution")) {
            if (videoClarity.equals(subItemId)) {
                return;
            }

            addHistory(false);
            videoClarity = subItemId;

            // Passing false skips the pre-roll ads and the continue tip. On the first frame,
            // continuePlayLogic may still seek to the saved breakpoint.
            doPlay(_mediaId, false);
        } else if (_menuCategoryId.equals("aspectRatio")) {
            if (_mp.getAspectRatio().equals(subItemId)) {
                return;
            }

            _mp.setAspectRatio(subItemId);
        }

        syncMenuSubItemsSelection();
    }

    @Override
    public void doPlay(String mediaId) {
        // Public entry for starting an episode: every call goes through the pre-roll ad check,
        // which then reaches the two-argument doPlay.
        initAdInfo(mediaId, _categoryId);
    }

    private void doPlay(final String mediaId, boolean needShowContinueTip) {
        // Events are fired and the player is stopped before the asynchronous authorization, so the
        // old stream ends even if the new request fails.
        fireEventPrePlay(mediaId, "vod");
        PlayerEventCollector playerEventCollector = getPlayerEventCollector();
        if (playerEventCollector != null) {
            getPlayerEventCollector().setDataNeeded(_media_assets_id, _categoryId);
        }
        final XulMediaPlayer mediaPlayer = getMediaPlayer();
        mediaPlayer.stop();

        // The tip flag and the current id are set before the request, so later UI actions and the
        // stale-result check see the new id.
        showContinueTip = needShowContinueTip;
        _mediaId = mediaId;
        // initVideoIdx parses the subIndex from _mediaId, so it runs once that is the id to play.
        initVideoIdx();

        // The running flag is cleared until the new stream opens; onComplete and toggleLoadingView
        // both branch on it.
        _mp.setMediaRunning(false);

        XulDataService xulDataService = getDataService();
        xulDataService.query(TestProvider.DP_MEDIA_PLAY_AUTH)
                .where(TestProvider.DK_ACTION).is(TestProvider.DKV_ACT_APPLY_PLAY)
                .where(TestProvider.DK_MEDIA_ID).is(mediaId)
                .where(TestProvider.DK_RESOLUTION).is(videoClarity)
                .exec(new XulDataCallback() {
                    @Override
                    public void onResult(XulDataService.Clause clause, int errorCode, XulDataNode data) {
                        // 只处理当前媒体的鉴权结果
                        if (_mediaId.equals(mediaId)) {
                            _authInfo = data;
                            String code = _authInfo.getChildNodeValue("code");

                            // Ads skip processCMSCode. For episodes, a true return means that call
                            // handled the code itself, so only the loading view is cleared and no
                            // stream is opened.
                            if (isAdMode || !processCMSCode(_mediaId, code, _authInfo)) {
                                String url = _authInfo.getChildNodeValue("url");
                                _mp.setProgress(0);
                                if (TextUtils.isEmpty(url)) {
                                    // An authorization without a URL ends in the error dialog, or
                                    // in ad mode skips straight to the real episode through
                                    // showErrorDialog.
                                    showErrorDialog("10031905");
                                } else {
                                    showLoading(false);
                                    checkChannelChanged();
                                    // Resetting the first-frame marker before opening makes
                                    // checkFirstFrame run once more for this stream, which starts
                                    // the ad countdown or the breakpoint resume.
                                    NEW_PLAYING_FIRST_FRAME = 0L;
                                    mediaPlayer.open(_mp.makePlayUrl(url, _authInfo));
                                    mediaPlayer.play();

                                    XulLog.d(TAG, "start to play!");
                                    fireEventPostPlay(url);
                                }

                            } else {
                                showLoading(false);
                            }
                        }
                    }

                    @Override
                    public void onError(XulDataService.Clause clause, int errorCode) {
                        // Request failures are also ignored when the user has already moved to
                        // another id.
                        if (_mediaId.equals(mediaId)) {
                            showErrorDialog("10031903");
                        }
                    }
                });
    }

    private void checkChannelChanged() {
        // Recommendations reload only when the video id part changes, so moving between episodes
        // of one title keeps them. The first play only records the id.
        if (!TextUtils.isEmpty(_oldMediaID) && !TextUtils.isEmpty(_mediaId)) {
            DataModelUtils.MediaId oldMediaId = DataModelUtils.parseMediaId(_oldMediaID);
            DataModelUtils.MediaId newMediaId = DataModelUtils.parseMediaId(_mediaId);
            if (!oldMediaId.videoId.equals(newMediaId.videoId)) {
                initExitRecommend();
            }
        }
        _oldMediaID = _mediaId;
    }

    private void showErrorDialog(String s) {
        showLoading(false);
        // In ad mode an error ends the ads and starts the real episode instead of showing the
        // dialog.
        if (isAdMode) {
            onAdPlayCompleted(realMediaId);
        } else {
            _mp.showErrorDialog(s);
        }
    }

    @Override
    protected String getCurrentMediaId() {
        // Ads report an empty id. Before media info arrives, the id is rebuilt from video id and
        // type without the episode index; afterwards the full episode id is used.
        if (isAdMode) {
            return "";
        } else {
            if (_mediaInfo == null) {
                DataModelUtils.MediaId mediaId = DataModelUtils.parseMediaId(_mediaId);
                return DataModelUtils.buildMediaId(mediaId.videoId, mediaId.videoType);
            } else {
                return _mediaId;
            }
        }
    }

    private void checkFirstFrame() {
        // Runs on each timer tick but acts once per opened stream: the first tick with a position
        // above zero hides the splash and starts the ad countdown or breakpoint handling.
        if (NEW_PLAYING_FIRST_FRAME == 0 && getCurrentPlayPos() > 0) {
            NEW_PLAYING_FIRST_FRAME = getCurrentPlayPos();
            syncPreLoadingView(false);
            if (isAdMode) {
                // Only a stopped countdown (the negative sentinel) is started, so a repeated first
                // frame within the same ad does not restart it.
                if (videoAdPlayedTime < 0) {
                    videoAdPlayedTime = 0;
                }
                _mp.getUiSwitcher().showVideoAdLeftTime(true);
            } else {
                // Resume logic runs only for real episodes, after the first frame, so the seek
                // happens once the stream is actually playing.
                continuePlayLogic();
            }
        }
    }

    @Override
    public boolean onPrepared(XulMediaPlayer xmp) {
        super.onPrepared(xmp);
        XulLog.d("allen", "播放器准备完成");
        return true;
    }

    private XulView getPlayListView() {

        XulArea playlist = (XulArea) _mp.getUiComponent("PlayList");
        return playlist.getOwnerPage().findItemById(playlist, "playlist");
    }

    private XulView getPlayListSlider() {
        XulArea playlist = (XulArea) _mp.getUiComponent("PlayList");
        return playlist.getOwnerPage().findItemById(playlist, "playlist-slider");
    }

    private XulView getAdImgView() {
        //获取图片广告区
        XulArea imgAdFrame = (XulArea) _mp.getUiComponent("pauseAD");
        return imgAdFrame.getOwnerPage().findItemById(imgAdFrame, "id_pause_image_item");
    }

    private XulView getAdVideoLeftView() {
        //获取视频广告剩余时间区
        XulArea videoAdFrame = (XulArea) _mp.getUiComponent("videoAdLeftTime");
        return videoAdFrame.getOwnerPage().findItemById(videoAdFrame, "id_video_left_time");
    }

    private String assembleIndex(String str) {
        // Formats an episode number as "第N集", for example "5" becomes "第5集". Empty or null input
        // gives "" so callers can append the result unconditionally.
        return TextUtils.isEmpty(str) ? "" : "第" + str + "集";
    }

    private void sycnVideoIndex() {
        XulDataService xulDataService = getDataService();
        // The index query needs cp_id from _mediaInfo, so it can only run after the media-info
        // callback has filled that field.
        xulDataService.query(TestProvider.DP_MEDIA_INDEX)
                .where(TestProvider.DK_MEDIA_ID).is(_mediaId)
                .where(TestProvider.DK_CP_ID).is(_mediaInfo.getChildNodeValue("cp_id"))
                .where(TestProvider.DK_MEDIA_GROUP_PAGE_SIZE).is(MEDIA_INDEX_PAGE_SIZE)
                .pull(new XulDataCallback() {
                    @Override
                    public void onResult(XulDataService.Clause clause, int errorCode, XulDataNode data) {
                        // A missing playlist shows the error dialog and marks the clause with
                        // error 1 before returning, so no list is built.
                        if (data == null || data.getChildNode("playlist") == null) {
                            showErrorDialog("10031003");
                            clause.setError(1);
                            return;
                        }

                        _playlistInfo = data.getChildNode("playlist");
                        if (_playlistInfo == null) {
                            return;
                        }

                        syncResolution();

                        XulSliderAreaWrapper sliderWrapper = XulSliderAreaWrapper.fromXulView(getPlayListSlider());
                        sliderWrapper.scrollTo(0, false);
                        final XulMassiveAreaWrapper massiveWrapper = XulMassiveAreaWrapper.fromXulView(getPlayListView());
                        // The slider is scrolled to the top and the old items and dynamic focus
                        // are cleared before the new data is synced in.
                        massiveWrapper.clear();
                        clearResultDynamicFocus();

                        // The sync is driven from the pull collection of this clause with the
                        // parsed playlist node and a count of 40; the returned handle is kept in
                        // pageDataSyncOp.
                        pageDataSyncOp = _mp.xulSyncMassiveData(null, getPlayListView(), (XulPullDataCollection) clause.dataOperation(), _playlistInfo, 40);
                    }

                    @Override
                    public void onError(XulDataService.Clause clause, int errorCode) {
                        super.onError(clause, errorCode);
                    }
                });
    }

    private void clearResultDynamicFocus() {
        // Drops remembered focus on both the playlist and its slider so focus does not return to
        // an item from the previous list.
        XulArea menuListView = (XulArea) getPlayListView();
        if (menuListView != null) {
            menuListView.setDynamicFocus(null);
        }
        XulArea menuListSliderView = (XulArea) getPlayListSlider();
        if (menuListSliderView != null) {
            menuListSliderView.setDynamicFocus(null);
        }
    }

    private XulView textIndicator = null;

    private void syncIndexTitle(XulView view) {
        // The indicator view is looked up once and cached in textIndicator.
        if (textIndicator == null) {
            XulArea xulArea = (XulArea) _mp.getUiComponent("PlayList");
            textIndicator = xulArea.getOwnerPage().findItemById(xulArea, "text_indicator");
        }
        XulDataNode groupItem = view.getBindingData().get(0);
        if (groupItem != null) {
            // The label comes from the parent group node's "text" attribute; an empty value leaves
            // the previous label in place.
            String text = groupItem.getParent().getAttributeValue("text");
            if (!TextUtils.isEmpty(text)) {
                textIndicator.setAttr("text", text);
                textIndicator.resetRender();
            }
        }
    }

    private void syncResolution() {
        // Rebuilds the quality list only while the resolution category is open, and it needs the
        // current episode's entry in _playlistInfo.
        if (_menuCategoryId.equals("resolution")) {
            XulMassiveAreaWrapper massiveWrapper = _getAndResetMassiveList("Menu", "subItems");

            XulDataNode mediaInfo = getMediaInfoByID();
            if (mediaInfo != null) {
                String tempRes = mediaInfo.getChildNodeValue("resolution");
                if (!TextUtils.isEmpty(tempRes)) {
                    // The entry's resolution field is a comma list. With videoClarity "" and
                    // "hd,sd", i = 0 picks "hd" at idx 0 and i = 1 leaves it, because "hd" is now
                    // contained in the list.
                    String[] tempResArray = tempRes.split(",");
                    int idx = 0;
                    for (int i = 0; i < tempResArray.length; i++) {

                        XulDataNode setting = XulDataNode.obtainDataNode("resolution");
                        if (videoClarity.isEmpty()) {
                            videoClarity = tempResArray[i];
                            idx = i;
                        } else if (!tempRes.contains(videoClarity)) {
                            videoClarity = tempResArray[i];
                            idx = i;
                        }

                        setting.appendChild("id", tempResArray[i]);
                        if ("auto".equals(tempResArray[i])) {
                            setting.appendChild("name", AppStringHelper.getStringById(AppStringHelper.VODPLAYERCONTROLLER_AUTO));
                        } else {
                            setting.appendChild("name", MediaQualityHelper.getQualityName(tempResArray[i]));
                        }
                        massiveWrapper.addItem(setting);
                    }

                    massiveWrapper.syncContentView();

                    final int finalSelectItemIndex = idx;
                    // Focus placement is deferred through makeChildVisible so the item view exists
                    // before it becomes the dynamic focus.
                    syncMenuSubItemDynamicFocus(massiveWrapper, finalSelectItemIndex);
                }
            }
        }
    }

    private XulDataNode getMediaInfoByID() {
        // Walks groups and then episodes in _playlistInfo and returns the first node whose id
        // equals _mediaId, or null when none matches.
        XulDataNode cursor = _playlistInfo.getFirstChild();
        while (cursor != null) {
            XulDataNode child = cursor.getFirstChild();
            while (child != null) {
                if (_mediaId.equals(child.getChildNodeValue("id"))) {
                    return child;
                }
                child = child.getNext();
            }
            cursor = cursor.getNext();
        }

        return null;
    }

    @XulSubscriber(tag = CommonMessage.EVENT_PLAYER_VOD_PLAYLIST_SHOW)
    private void syncPlayListFocus(Object evt) {
        // Runs when the playlist is shown; it focuses the current episode and resets the exit
        // list's scroll and focus.
        syncPlayListFocus(_mediaId);
        clearExitDynamicFocus();
    }

    private void syncPlayListFocus(String mediaId) {
        final XulView playList = getPlayListView();
        final XulMassiveAreaWrapper playerListMassive = XulMassiveAreaWrapper.fromXulView(playList);

        // Without a playlist entry for the id, nothing is focused and curVideoIdx keeps its
        // previous value.
        VideoItem item = _playlist.get(mediaId);
        if (item != null) {
            curVideoIdx = item.idx;
            XulArea slider = playList.findParentByType("slider");
            // The item is first scrolled into view, and the callback runs once its view is
            // available, so getItemView can return it.
            playerListMassive.makeChildVisible(slider, curVideoIdx, false, new Runnable() {
                @Override
                public void run() {
                    XulView itemView = playerListMassive.getItemView(curVideoIdx);
                    if (itemView != null) {
                        slider.setDynamicFocus(itemView);
                        XulView component = itemView.findParentByType("component");
                        // Real focus is requested only when the item lies inside a component that
                        // does not already hold focus; otherwise only the slider's dynamic focus
                        // is set.
                        if (component == null || component.hasFocus()) {
                            return;
                        }
                        itemView.getRootLayout().requestFocus(itemView);
                    }
                }
            });
        }
    }

    private void clearExitDynamicFocus() {
        // Resets the exit-recommendation list to its first item and forgets its remembered focus.
        XulMassiveAreaWrapper exitMassiveWrapper = _getMassiveList("TipExitRecommend", "recommend_massive");
        XulArea massiveList = exitMassiveWrapper.getAsArea();
        XulArea slider = massiveList.findParentByType("slider");
        XulSliderAreaWrapper.fromXulView(slider).scrollTo(0, false);
        massiveList.setDynamicFocus(null);
    }

    /**
     * Flattened playlist position of the current episode, updated by syncPlayListFocus(String) and
     * reused by syncPlaylistFocus.
     */
    private int curVideoIdx = 0;

    @XulSubscriber(tag = CommonMessage.EVENT_PLAYER_VOD_EXIT_SHOW)
    private void syncExitFocus(Object evt) {
        XulArea component = (XulArea) _mp.getUiComponent("TipExitRecommend");
        XulPage page = component.getOwnerPage();
        // When the exit screen is shown, focus goes to its exit button if the layout has one.
        XulView btnexit = page.findItemById(component, "button_exit");

        if (btnexit != null) {
            btnexit.getRootLayout().requestFocus(btnexit);
        }
    }

    @XulSubscriber(tag = R.id.RES_MQ_MSG_SYNC_TIP_PLAYLIST_FOCUS)
    private void syncPlaylistFocus(Object evt) {
        // Unlike syncPlayListFocus(String), this reuses the stored curVideoIdx and always requests
        // real focus on the item.
        final XulView playList = getPlayListView();
        final XulMassiveAreaWrapper playerListMassive = XulMassiveAreaWrapper.fromXulView(playList);

        XulArea slider = playList.findParentByType("slider");
        playerListMassive.makeChildVisible(slider, curVideoIdx, false, new Runnable() {
            @Override
            public void run() {
                XulView itemView = playerListMassive.getItemView(curVideoIdx);
                if (itemView != null) {
                    slider.setDynamicFocus(itemView);
                    itemView.getRootLayout().requestFocus(itemView);
                }
            }
        });
    }

    private void syncEpisodeSelection() {
        XulArea scroller = (XulArea) getPlayListView();
        // Visits every episode view and sets the history and checked classes from the bound data.
        scroller.eachView(new XulArea.XulViewIterator() {
            @Override
            public boolean onXulView(int idx, XulView view) {
                XulDataNode itemData = view.getBindingData().get(0);
                String id = itemData.getChildNodeValue("id");
                String playState = itemData.getAttributeValue("play_state");
                //添加"历史"标识
                if (!TextUtils.isEmpty(playState) && playState.equals("played")) {
                    view.addClass("playlist-item-history");
                } else if (view.hasClass("playlist-item-history")) {
                    view.removeClass("playlist-item-history");
                }

                // The current episode is marked checked and its text cleared; the other views get
                // their text restored from the "data" attribute.
                if (id.equals(_mediaId)) {
                    view.addClass("playlist-item-checked");
                    view.setAttr("text", "");
                } else {
                    if (view.hasClass("playlist-item-checked")) {
                        view.removeClass("playlist-item-checked");
                    }
                    view.setAttr("text", view.getAttrString("data"));
                }
                view.resetRender();
                return super.onXulView(idx, view);
            }
        });
    }

    @XulSubscriber(tag = CommonMessage.EVENT_PLAYER_VOD_DATA_SYNC_LOCAL)
    private void syncDataToLocal(XulDataNode data) {
        // Each page of episode data appends to _playlist. Positions continue from the current
        // size, so the stored idx values follow load order across pages.
        if (_playlist == null) {
            _playlist = new HashMap<String, VideoItem>();
        }
        if (data != null) {
            XulDataNode group = data.getFirstChild();
            int idx = _playlist.size();
            while (group != null) {
                XulDataNode child = group.getFirstChild();
                while (child != null) {
                    String id = child.getChildNodeValue("id");
                    // A duplicate id replaces the earlier entry while idx still advances, so
                    // positions follow the order of nodes received.
                    _playlist.put(id, new VideoItem(idx, child));
                    idx++;
                    child = child.getNext();
                }
                group = group.getNext();
            }
        }

        // After each page, focus, subtitle and the next-button state are refreshed, since the
        // current episode may only now be present.
        syncPlayListFocus(_mediaId);
        syncMediaSubTitle(_mediaId);
        initVideoIdx();
    }

    private static class VideoItem {
        /**
         * Position of the episode in the flattened playlist, used as the item index for scrolling
         * and focus.
         */
        public final int idx;
        public final XulDataNode info;

        public VideoItem(int idx, XulDataNode info) {
            this.idx = idx;
            this.info = info;
        }
    }

    //region 同步显示状态
    private void syncMediaTitle() {
        // The series title comes from the "name" child of _mediaInfo, so this needs the media-info
        // result.
        String mediaTitle = _mediaInfo.getChildNodeValue("name");

        XulArea titleFrame = (XulArea) _mp.getUiComponent("TitleFrame");
        XulPage page = titleFrame.getOwnerPage();
        XulView xulView = page.findItemById(titleFrame, "media-title");

        xulView.setAttr(XulPropNameCache.TagId.TEXT, mediaTitle);
        xulView.resetRender();
    }

    private void syncMediaSubTitle(String mediaId) {
        XulArea titleFrame = (XulArea) _mp.getUiComponent("TitleFrame");
        XulPage page = titleFrame.getOwnerPage();
        XulView xulView = page.findItemById(titleFrame, "media-sub-title");

        // The subtitle is updated only for ids present in _playlist; otherwise the old subtitle
        // stays.
        VideoItem item = _playlist.get(mediaId);
        if (item != null) {
            String mediaSubTitle;
            mediaSubTitle = assembleIndex(item.info.getAttributeValue("index"));
            xulView.setAttr(XulPropNameCache.TagId.TEXT, mediaSubTitle);
            xulView.resetRender();
        }
    }

    private void syncMenuCategorySelection() {
        XulArea menuFrame = (XulArea) _mp.getUiComponent("Menu");
        XulArea menuCategoryView = (XulArea) menuFrame.getOwnerPage().findItemById(menuFrame, "category");

        // Marks the category whose id equals _menuCategoryId and unmarks the rest, re-rendering
        // only views whose class changed.
        menuCategoryView.eachView(new XulArea.XulViewIterator() {
            @Override
            public boolean onXulView(int idx, XulView view) {
                XulDataNode itemData = view.getBindingData().get(0);
                String itemId = itemData.getChildNodeValue("id");

                if (itemId.equals(_menuCategoryId)) {
                    if (view.addClass("menu-category-item_checked")) {
                        view.resetRender();
                    }
                } else {
                    if (view.removeClass("menu-category-item_checked")) {
                        view.resetRender();
                    }
                }

                return super.onXulView(idx, view);
            }
        });
    }

    @XulSubscriber(tag = CommonMessage.EVENT_PLAYER_UPDATE_TIMER)
    private void updateClock(Object evt) {
        // The first calls only look up the clock label; once it is found, the text is formatted at
        // most once per whole second and rendered only when it differs.
        if (_clockLabel != null) {
            long now = XulTime.currentTimeMillis();
            // Comparing whole seconds skips formatting on ticks that fall within the same second.
            if (now / 1000 != _clockDate.getTime() / 1000) {
                _clockDate.setTime(now);
                _clockDateFormat.setTimeZone(XulTime.getTimeZone());
                String curTimeStr = _clockDateFormat.format(_clockDate);

                String clockTimeStr = _clockLabel.getAttrString(XulPropNameCache.TagId.TEXT);
                if (!clockTimeStr.equals(curTimeStr)) {
                    _clockLabel.setAttr(XulPropNameCache.TagId.TEXT, curTimeStr);
                    _clockLabel.resetRender();
                }
            }
        } else {
            XulArea xulArea = (XulArea) _mp.getUiComponent("TitleFrame");
            XulPage page = xulArea.getOwnerPage();
            _clockLabel = page.findItemById(xulArea, "vod-time");
        }
        // Loading view, ad countdown and first-frame detection all run off this timer, even while
        // the clock label is still being looked up.
        toggleLoadingView();
        refreshVideoLeftTime();
        checkFirstFrame();
    }
    //endregion

    //监听用户记录变化来更新选集的播放状态
    @XulSubscriber(tag = CommonMessage.EVENT_RECORD_CHANGE)
    private void handleRecordChange(Object object) {

        XulLog.d(TAG, "记录改变 object:" + object);
        Object[] param = null;
        try {
            // Expects an Object[]; any other payload fails the cast, is logged, and leaves param
            // null so the method returns.
            param = ((Object[]) object);
        } catch (Exception e) {
            e.printStackTrace();
        }
        XulLog.d(TAG, "param:" + param);
        if (param == null || param.length <= 0) {
            return;
        }
        String type = String.valueOf(param[0]);
        XulLog.d(TAG, "type:" + type);

        // A playlist record change needs a data node at position 2. Episode marks are refreshed
        // only when its id equals the video id of the current media; cast failures are caught and
        // logged.
        if (TestProvider.DKV_TYPE_PLAYLIST.equals(type) && param.length > 2) {
            //单集播放
            try {
                String videoId = ((XulDataNode) param[2]).getAttributeValue("id");
                //是当前视频
                if (DataModelUtils.parseMediaId(_mediaId).videoId.equals(videoId)) {
                    XulLog.d(TAG, "DKV_TYPE_PLAYLIST update");
                    updateNumberEpisode();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


    }

    private void updateNumberEpisode() {

        final XulDataService xulDataService = getDataService();
        // Looks up the playlist-type user record for the current id and cp_id from _authInfo, so
        // this needs a prior authorization result.
        xulDataService.query(TestProvider.DP_USER_PRIVATE_DATA)
                .where(TestProvider.DK_TYPE).is(TestProvider.DKV_TYPE_PLAYLIST)
                .where("id").is(_mediaId)
                .where("cp_id").is(_authInfo.getChildNodeValue("cp_id"))
                .exec(new XulDataCallback() {
                    @Override
                    public void onResult(XulDataService.Clause historyClause, int errorCode, XulDataNode historyData) {
                        XulLog.d(TAG, "historyData:" + historyData);
                        if (historyData != null) {

                            // Only the newest entry of the history result is used, taken as the
                            // last child and read through its "idx" value.
                            XulDataNode lastSubIndexNode = historyData.getLastChild();
                            XulView numberEpisode = getPlayListView();
                            //历史记录里最新集的idx
                            String lastHistoryIdx = lastSubIndexNode.getChildNodeValue("idx");
                            if (numberEpisode != null) {
                                XulMassiveAreaWrapper numberEpisodeWrapper = XulMassiveAreaWrapper.fromXulView(numberEpisode);
                                XulDataNode itemData;
                                XulView itemView;
                                int videoIndex;
                                int itemNum = numberEpisodeWrapper.itemNum();
                                for (int i = 0 ; i < itemNum; i++) {
                                    itemData = numberEpisodeWrapper.getItem(i);
                                    itemView = numberEpisodeWrapper.getItemView(i);
                                    //由于数据层数据idx是从0开始，而且真实idx是从1开始
                                    videoIndex = XulUtils.tryParseInt(itemData.getAttribute(
                                            "index").getValue()) - 1;
                                    //查找到对应集数
                                    if (Integer.toString(videoIndex).equals(lastHistoryIdx)) {
                                        //首次该集数已播放，修改UI
                                        if (itemData != null && "noPlay".equals(itemData.
                                                getAttributeValue("play_state"))) {
                                            // Only "noPlay" is promoted to "played", so items with
                                            // other states keep them while still getting the
                                            // history class.
                                            itemData.setAttribute("play_state", "played");
                                        }
                                        if (itemView != null) {
                                            if (!itemView.hasClass("playlist-item-history")) {
                                                itemView.addClass("playlist-item-history");
                                            }
                                            itemView.resetRender();
                                        }
                                        // The loop stops at the first item whose one-based "index"
                                        // minus 1 equals the history idx; for example index "3"
                                        // matches idx "2".
                                        break;
                                    }
                                }

                            }
                        }
                    }

                    @Override
                    public void onError(XulDataService.Clause historyClause, int errorCode) {
                        XulLog.d(TAG, "updateNumberEpisode onError historyClause:" + historyClause +
                                " code:" + errorCode);
                    }
                });
    }

    private void syncMenuSubItemsSelection() {
        XulArea menuFrame = (XulArea) _mp.getUiComponent("Menu");
        XulArea menuSubItemsView = (XulArea) menuFrame.getOwnerPage().findItemById(menuFrame, "subItems");

        menuSubItemsView.eachView(new XulArea.XulViewIterator() {
            @Override
            public boolean onXulView(int idx, XulView view) {
                XulDataNode itemData = view.getBindingData().get(0);
                String itemId = itemData.getChildNodeValue("id");

                // In resolution mode the checked item also updates the quality button text through
                // syncCurResolution; in aspect-ratio mode the match is against the current ratio.
                if (_menuCategoryId.equals("resolution")) {
                    if (itemId.equals(videoClarity)) {
                        if (view.addClass("menu-sub-item_checked")) {
                            view.resetRender();
                        }
                        syncCurResolution(itemData);
                    } else {
                        if (view.removeClass("menu-sub-item_checked")) {
                            view.resetRender();
                        }
                    }
                } else if (_menuCategoryId.equals("aspectRatio")) {
                    if (itemId.equals(_mp.getAspectRatio())) {
                        if (view.addClass("menu-sub-item_checked")) {
                            view.resetRender();
                        }
                    } else {
                        if (view.removeClass("menu-sub-item_checked")) {
                            view.resetRender();
                        }
                    }
                }

                return super.onXulView(idx, view);
            }
        });
    }

    @XulSubscriber(tag = R.id.RES_MQ_MSG_PLAY_NEXT_VIDEO)
    public void playNextMedia(Object anEvent) {

        // The same message is reused for ads: in ad mode it advances to the next ad, otherwise to
        // the next episode by sub index.
        if (isAdMode) {
            playNextVideoAd();
        } else {
            VideoItem nextItem = getNextVideoItem();
            if (nextItem != null) {
                XulDataNode child = nextItem.info;
                if (child != null) {
                    String mediaId = child.getChildNodeValue("id");

                    _mediaId = mediaId;
                    syncResolution();

                    doPlay(mediaId);
                    syncPreLoadingView(true);
                    syncMediaSubTitle(mediaId);
                    syncPlayListFocus(mediaId);
                    syncEpisodeSelection();
                    return;
                }
            }
            // When no next episode is found, a playlist-finished message is posted instead of
            // starting playback.
            _mp.buildMessage().setTag(CommonMessage.EVENT_PLAYER_PLAYLIST_FINISHED).post();
        }
    }

    private VideoItem getNextVideoItem() {
        return _playlist.get(getNextVideoID());
    }

    private String getNextVideoID() {
        String nextMediaID;
        DataModelUtils.MediaId curmediaId = DataModelUtils.parseMediaId(_mediaId);

        // Scans sub indices from current + 1 up to the playlist size and returns the first id
        // present. With sub index "2" and five entries it tries 3 and 4; if neither exists it
        // returns "".
        int nextIdx = XulUtils.tryParseInt(curmediaId.subIndex) + 1;
        for (; nextIdx < _playlist.size(); nextIdx++) {
            nextMediaID = DataModelUtils.buildMediaId(curmediaId.videoId, curmediaId.videoType, Integer.toString(nextIdx));
            if (_playlist.get(nextMediaID) != null) {
                return nextMediaID;
            }
        }

        return "";
    }

    @XulSubscriber(tag = CommonMessage.EVENT_PLAYER_UPDATE_TIMER)
    public void calculateNetSpeed(Object anEvent) {
        if (_mp == null || _mp.getUiSwitcher() == null) {
            return;
        }

        // Samples at most once per second. The byte difference covers the whole time since the
        // last sample, which can be longer than one second.
        if (XulUtils.timestamp() - _lastSpeedUpdate > 1000) {
            long curRxBytes = getNetworkRxBytes();
            long curSpeed = curRxBytes - preRxBytes;
            preRxBytes = curRxBytes;
            // 下载速度保留整数位

            String speedStr;
            // curSpeed / 1024 is integer division before the + 0.5, so the floor just returns that
            // quotient. For example, 3000 bytes gives 2 and the text "2.0KB/S".
            double tempSpeed = Math.floor(curSpeed / 1024 + 0.5);

            if (tempSpeed < 0) {
                tempSpeed = 0;
            }

            speedStr = tempSpeed + "KB/S";

            _lastSpeedUpdate = XulUtils.timestamp();

            // Values above 1024 KB switch to megabytes with two decimals, so 2048 becomes
            // "2.00MB/S"; a negative difference was already clamped to 0.
            if (tempSpeed > 1024) {
                tempSpeed = tempSpeed / 1024;
                DecimalFormat df = new DecimalFormat("#.00");
                speedStr = df.format(tempSpeed) + "MB/S";
            }

            // The text goes to the splash and the buffering view only while each is visible.
            if (_mp.getUiSwitcher()._tipAVisible) {
                syncPreLoadingSpeedView(speedStr);
            }

            if (_mp.getUiSwitcher()._videoLoadingVisible) {
                syncLoadingSpeedView(speedStr);
            }
        }
    }

    @Override
    public PlayerControlBarAdapter createControlBarAdapter() {
        if (_controlBarAdapter != null) {
            return _controlBarAdapter;
        }

        // Built once and cached, so later calls return the same adapter.
        _controlBarAdapter = new BasePlayerControlBarAdapter(_mp) {

            long _lastProgress;

            @Override
            public void setProgressTips(String tips) {
                super.setProgressTips(tips);
            }

            @Override
            public void setProgress(float progress) {
                long mediaBeginTime = VodPlayerController.this.getMediaBeginTime();

                // Converts the progress fraction to whole seconds with rounding. With begin 0, end
                // 120000 ms and progress 0.5, (60000 + 500) / 1000 gives 60, and the tip shows the
                // position for 60000 ms.
                long mediaPos = (long) (((VodPlayerController.this.getMediaEndTime() - mediaBeginTime) * progress + 500f) / 1000f);
                if (_lastProgress != mediaPos) {
                    _lastProgress = mediaPos;
                }

                super.setProgress(progress);
                setProgressTips(VodPlayerController.this.convertPlayingPos(_lastProgress * 1000 + mediaBeginTime));
            }
        };

        return _controlBarAdapter;
    }

    private void syncCurResolution(XulDataNode itemData) {
        // Copies the checked quality's display name onto the menu's quality button; an empty name
        // leaves the button unchanged.
        String CurResolution = itemData.getChildNodeValue("name");
        if (!TextUtils.isEmpty(CurResolution)) {
            XulArea menuFrame = (XulArea) _mp.getUiComponent("Menu");
            XulView menuSubItemsView = menuFrame.getOwnerPage().findItemById(menuFrame, "btn_quality_control");
            if (menuSubItemsView != null) {
                menuSubItemsView.setAttr("text", CurResolution);
                menuSubItemsView.resetRender();
            }
        }
    }

    private void syncAspectRatio() {
        if (_menuCategoryId.equals("aspectRatio")) {
            // Lists every ratio from aspectRatios. The current ratio becomes the focused item, or
            // the first item if none matches.
            XulMassiveAreaWrapper massiveWrapper = _getAndResetMassiveList("Menu", "subItems");

            String curRatio = _mp.getAspectRatio();
            int defaultSelectItem = 0;
            for (int i = 0; i < aspectRatios.size(); i++) {
                final Pair<String, String> ratio = aspectRatios.get(i);

                XulDataNode setting = XulDataNode.obtainDataNode("ratio");
                setting.appendChild("id", ratio.first);
                setting.appendChild("name", ratio.second);
                massiveWrapper.addItem(setting);

                if (curRatio.equals(ratio.first)) {
                    defaultSelectItem = i;
                }
            }

            massiveWrapper.syncContentView();

            final int finalSelectItem = defaultSelectItem;
            syncMenuSubItemDynamicFocus(massiveWrapper, finalSelectItem);
        }
    }

    private void syncMenuSubItemDynamicFocus(final XulMassiveAreaWrapper massiveWrapper, final int finalSelectItem) {
        XulArea menuFrame = (XulArea) _mp.getUiComponent("Menu");
        final XulArea subMenuView = (XulArea) menuFrame.getOwnerPage().findItemById(menuFrame, "subItems");
        // The item is scrolled into view first; dynamic focus is set in the callback once its view
        // exists.
        massiveWrapper.makeChildVisible(subMenuView.findParentByType("slider"), finalSelectItem, false, new Runnable() {
            @Override
            public void run() {
                XulView itemView = massiveWrapper.getItemView(finalSelectItem);
                subMenuView.setDynamicFocus(itemView);
            }
        });
    }

    private XulMassiveAreaWrapper _getAndResetMassiveList(String id, String listId) {
        // Scrolls the list's slider to the top, forgets dynamic focus and removes all items, so
        // the list must sit inside a slider.
        XulMassiveAreaWrapper massiveWrapper = _getMassiveList(id, listId);

        XulArea massiveList = massiveWrapper.getAsArea();

        XulArea slider = massiveList.findParentByType("slider");
        XulSliderAreaWrapper.fromXulView(slider).scrollTo(0, false);
        massiveList.setDynamicFocus(null);

        massiveWrapper.clear();
        return massiveWrapper;
    }

    private XulMassiveAreaWrapper _getMassiveList(String id, String listId) {
        XulArea menuFrame = (XulArea) _mp.getUiComponent(id);
        XulPage ownerPage = menuFrame.getOwnerPage();
        XulArea massiveList = (XulArea) ownerPage.findItemById(menuFrame, listId);
        // Finds the list by id inside the named UI component and wraps it for item access.
        XulMassiveAreaWrapper massiveWrapper = XulMassiveAreaWrapper.fromXulView(massiveList);
        return massiveWrapper;
    }

    @Override
    public boolean onBuffering(XulMediaPlayer xmp, boolean isBuffering, float progress) {
        // Buffering during ads neither starts the loading countdown nor reaches the base class.
        if (isAdMode) {
            return true;
        }
        showLoading(isBuffering);
        return super.onBuffering(xmp, isBuffering, progress);
    }

    /**
     * Counts timer ticks spent buffering; -100 means not buffering.
     */
    private int checkShowLoadingCount = -100;

    private void showLoading(boolean isBuffering) {
        // Only a buffering report while idle starts the count at 0. Any other call, including a
        // repeated buffering report while already counting, puts it back at -100.
        if (isBuffering && checkShowLoadingCount < 0) {
            checkShowLoadingCount = 0;
        } else {
            checkShowLoadingCount = -100;
        }
    }

    @Override
    public boolean onComplete(XulMediaPlayer xmp) {
        // History is stored as finished (offset 0) before deciding what to play next; during ads
        // addHistory returns without saving.
        showLoading(false);

        _mp.getUiSwitcher().showAllUI(false);

        addHistory(true);

        // Normal completion chains to the next episode, or the next ad, through the play-next
        // message.
        if (_mp.isMediaRunning()) {
            super.onComplete(xmp);
            _mp.buildMessage().setTag(R.id.RES_MQ_MSG_PLAY_NEXT_VIDEO).post();
            return true;
        }

        // In ad mode completion also posts play-next, which playNextMedia turns into the next ad.
        if (isAdMode) {
            _mp.buildMessage().setTag(R.id.RES_MQ_MSG_PLAY_NEXT_VIDEO).post();
            return true;
        }

        super.onComplete(xmp);
        XulLog.e(TAG, "invalid onComplete event!!!");
        // A completion that is neither running media nor an ad is reported with this error code.
        showErrorDialog("10031904");
        return true;
    }

    @Override
    public void resume() {
        super.resume();
        // Resuming replays the current id from the ad check onward; in ad mode that id is the ad
        // id then held in _mediaId.
        if (!TextUtils.isEmpty(_mediaId)) {
            doPlay(_mediaId);
        }
    }

    @Override
    public void pause() {
        super.pause();

        // Pausing saves the current position as a breakpoint if it lies inside the resumable
        // window.
        addHistory(false);
    }

    private void toggleLoadingView() {
        // Hidden when not buffering, paused or not running. Otherwise the count rises each tick
        // and the view appears once it passes 3, which is the fourth tick of continuous buffering.
        if (checkShowLoadingCount < 0) {
            showLoadingView(false);
            return;
        } else if (_mp.isPaused() || !_mp.isMediaRunning()) {
            showLoadingView(false);
            return;
        } else {
            checkShowLoadingCount++;
            if (checkShowLoadingCount > 3) {
                showLoadingView(true);
            }
        }
    }

    private void continuePlayLogic() {
        // Pushed playback seeks directly to the given start if it is resumable. Other playback
        // looks up the saved breakpoint, which needs cp_id from _authInfo.
        if (isAirPush && isInProtectTime(initPlayPos)) {
            getMediaPlayer().seekTo(initPlayPos * 1000L);
        } else {
            XulDataService xulDataService = getDataService();
            xulDataService.query(TestProvider.DP_USER_PRIVATE_DATA)
                    .where(TestProvider.DK_TYPE).is(TestProvider.DKV_TYPE_PLAYLIST)
                    .where("id").is(_mediaId)
                    .where("cp_id").is(_authInfo.getChildNodeValue("cp_id"))
                    .where(TestProvider.DK_FILTER).is("index")
                    .exec(new XulDataCallback() {
                        @Override
                        public void onResult(XulDataService.Clause historyClause, int errorCode, XulDataNode historyData) {
                            if (historyData != null) {
                                XulDataNode breakPointNode = historyData.getChildNode(TestProvider.DK_BREAK_POINT);
                                int bpOffset = 0;
                                if (breakPointNode != null) {
                                    // A missing breakpoint node leaves the offset at 0, which
                                    // fails the resumable check, so playback continues from the
                                    // start.
                                    bpOffset = XulUtils.tryParseInt(breakPointNode.getAttributeValue("offset"));
                                }
                                XulLog.d("allen", "offset" + bpOffset);
                                if (isInProtectTime(bpOffset)) {
                                    XulLog.d("allen", "在保护时间内");
                                    // The tip shows only once per doPlay that allowed it; the flag
                                    // is cleared so later seeks in the same play stay silent.
                                    if (showContinueTip) {
                                        XulLog.d("allen", "设置断点续播提示");
                                        setTipType(CONTINUE);
                                        _mp.getUiSwitcher().showTipB(true);
                                        showContinueTip = false;
                                    }
                                    // The offset is in seconds and the player seeks in
                                    // milliseconds, so for example 300 becomes 300000.
                                    getMediaPlayer().seekTo(bpOffset * 1000);
                                }
                                super.onResult(historyClause, errorCode, historyData);
                            }
                        }

                        @Override
                        public void onError(XulDataService.Clause historyClause, int errorCode) {
                            super.onError(historyClause, errorCode);
                        }
                    });
        }
    }


    protected void restoreToHead() {
        // Restarts the current media from position 0 and stores it as finished, so the saved
        // breakpoint is reset to 0.
        XulMediaPlayer mediaPlayer = getMediaPlayer();
        mediaPlayer.seekTo(0);
        mediaPlayer.play();
        addHistory(true);
    }

    private void setTipType(String tipType) {
        // Only CONTINUE builds tip text; any other value is just recorded in currentTipType.
        if (CONTINUE.equals(tipType)) {
            String tipText = createContinueTip(_mediaId);
            setCommonTip(tipText);
            XulLog.d("allen", "设置续播提示");
        }
        currentTipType = tipType;
    }

    private void setCommonTip(String tipText) {
        XulArea component = (XulArea) _mp.getUiComponent("TipFrameB");
        XulView commonTip = component.getOwnerPage().findItemById(component, "common-tip");
        // Html.fromHtml parses the tip and toString keeps only its characters, so the label
        // receives plain text without the colour markup.
        commonTip.setAttr(XulPropNameCache.TagId.TEXT, Html.fromHtml(tipText).toString());
        commonTip.resetRender();
    }

}
