/*
 * Looks up pre-roll video ads and a pause-image ad for a video and hands them to a single callback
 * on the main thread, with a 6-second timeout. The constructor registers with XulMessageCenter and
 * posts a delayed timeout message. startCheckAdByVideoId stores the callback and starts the query,
 * and handleResult splits the result into a preload list and a pause image. Query outcomes are
 * posted through mainThreadHandler, and each checks onCheckAdFinishCallBack first. Clearing that
 * field after onError or onPauseResult makes a late timeout or a late result only log.
 */
package com.dalnorix.senwei.app.helper;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Pair;

import com.dalnorix.senwei.app.CommonMessage;
import com.dalnorix.senwei.app.provider.DataModelUtils;
import com.dalnorix.senwei.app.provider.TestProvider;
import com.dalnorix.senwei.app.provider.UserInfoProvider;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xulapp.message.XulMessageCenter;
import com.dalnorix.xulapp.message.XulSubscriber;
import com.dalnorix.xulapp.model.XulDataCallback;
import com.dalnorix.xulapp.model.XulDataService;
import com.dalnorix.xulapp.utils.XulLog;

import java.util.ArrayList;

public class PlayerAdInfoHelper {
    private static final String TAG = PlayerAdInfoHelper.class.getSimpleName();
    private Handler mainThreadHandler;
    private XulDataService mXulDataService;
    /**
     * Holds the pending callback. startCheckAdByVideoId sets it, and it is nulled once an error or
     * the pause result has been delivered.
     */
    private OnCheckAdFinishCallBack onCheckAdFinishCallBack;

    public PlayerAdInfoHelper(XulDataService mXulDataService) {
        mainThreadHandler = new Handler(Looper.getMainLooper());
        this.mXulDataService = mXulDataService;
        //以下为查询超时回调
        XulMessageCenter.getDefault().register(this);
        // The 6000 ms countdown starts at construction, not when startCheckAdByVideoId is called.
        XulMessageCenter.buildMessage().setTag(CommonMessage.EVENT_PLAYER_AD_TIMEOUT).setDelay(6 * 1000).post();
    }

    public interface OnCheckAdFinishCallBack {
        void onPreAdResult(ArrayList<Pair<DataModelUtils.PlayerAdId, String>> preloadVideo);

        void onPauseResult(String pauseImg);

        void onError();
    }

    /**
     * Reports onError only if the callback is still set, then clears it so results posted
     * afterwards just log.
     */
    @XulSubscriber(tag = CommonMessage.EVENT_PLAYER_AD_TIMEOUT)
    private void checkAdTimeOut(Object object) {
        if (onCheckAdFinishCallBack != null) {
            onCheckAdFinishCallBack.onError();
        }
        onCheckAdFinishCallBack = null;
    }

    public void startCheckAdByVideoId(String videoId, String programId, OnCheckAdFinishCallBack onCheckAdFinishCallBack) {
        if (onCheckAdFinishCallBack == null) {
            throw new RuntimeException("OnCheckAdFinishCallBack cannot be null !!!");
        }
        this.onCheckAdFinishCallBack = onCheckAdFinishCallBack;
        // A missing video id or a user level above 0 skips the query and reports an error instead.
        if (TextUtils.isEmpty(videoId) || UserInfoProvider.getUserLevel() > 0) {
            postErrorBack();
            return;
        }

        // Falls back to a service from XulDataService.obtainDataService when none was supplied to
        // the constructor.
        if (mXulDataService == null) {
            mXulDataService = XulDataService.obtainDataService();
        }
        mXulDataService.query(TestProvider.DP_PLAYER_AD).where(TestProvider.DK_MEDIA_ID).is(videoId)
                .where(TestProvider.DK_CATEGORY_ID).is(programId).exec(new XulDataCallback() {
            @Override
            public void onResult(XulDataService.Clause clause, int errCode, XulDataNode result) {
                handleResult(result);
            }

            @Override
            public void onError(XulDataService.Clause clause, int errCode) {
                postErrorBack();
            }
        });
    }

    /**
     * A null result still delivers an empty preload list and a null pause image.
     */
    private void handleResult(XulDataNode result) {
        ArrayList<Pair<DataModelUtils.PlayerAdId, String>> adVideoList = new ArrayList<Pair<DataModelUtils.PlayerAdId, String>>();
        String adPause = null;
        if (result != null) {
            XulDataNode item = result.getFirstChild();
            while (item != null) {
                String id = item.getChildNodeValue("id");
                DataModelUtils.PlayerAdId adItem = DataModelUtils.parsePlayerAdId(id);
                // Adds every non-empty value from the first ad_detail/video node and the siblings
                // after it, so the list keeps order across items.
                if ("preload".equals(adItem.type)) {
                    XulDataNode child = item.getChildNode("ad_detail", "video");
                    while (child != null) {
                        String vUrl = child.getValue();
                        if (!TextUtils.isEmpty(vUrl)) {
                            adVideoList.add(new Pair<DataModelUtils.PlayerAdId, String>(adItem, vUrl));
                        }
                        child = child.getNext();
                    }
                }
                // Takes the first non-empty image within the item. Across several pause items the
                // last one wins, so images p1 then p2 give p2.
                if ("pause".equals(adItem.type)) {
                    XulDataNode child = item.getChildNode("ad_detail", "img");
                    while (child != null) {
                        String imgUrl = child.getValue();
                        if (!TextUtils.isEmpty(imgUrl)) {
                            adPause = imgUrl;
                            break;
                        }
                        child = child.getNext();
                    }
                }
                item = item.getNext();
            }
        }
        // Both runnables go to the same main-looper handler, which runs them in posting order, so
        // the preload result is reported before the pause result.
        postPreloadAdResult(adVideoList);
        postPauseAdResult(adPause);
    }

    private void postErrorBack() {
        mainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                if (onCheckAdFinishCallBack == null) {
                    XulLog.d(TAG, "Request Ad info timeout !!!");
                } else {
                    onCheckAdFinishCallBack.onError();
                    onCheckAdFinishCallBack = null;
                }
            }
        });
    }

    private void postPreloadAdResult(final ArrayList<Pair<DataModelUtils.PlayerAdId, String>> preloadVideo) {
        mainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                if (onCheckAdFinishCallBack == null) {
                    XulLog.d(TAG, "Request Ad info timeout !!!");
                } else {
                    // The callback is kept here because the pause result posted right after is the
                    // final delivery.
                    onCheckAdFinishCallBack.onPreAdResult(preloadVideo);
                }
            }
        });
    }

    private void postPauseAdResult(final String pauseImg) {
        mainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                if (onCheckAdFinishCallBack == null) {
                    XulLog.d(TAG, "Request Ad info timeout !!!");
                } else {
                    onCheckAdFinishCallBack.onPauseResult(pauseImg);
                    onCheckAdFinishCallBack = null;
                }
            }
        });
    }
}
