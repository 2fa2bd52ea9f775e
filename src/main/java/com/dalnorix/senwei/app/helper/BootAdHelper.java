/*
 * Fetches start-up advertising settings through the data service, stores the ad images, floating
 * images and videos in three private app directories, and keeps a persisted record of the stored
 * files. startDealBootView first takes a snapshot of the files already in each directory, then
 * issues queries. Their callbacks run in a chain: position lookup, then ad info, then video
 * authorisation, then download. A snapshot file whose name matches a new ad is removed from its
 * list and reused, and whatever is left in a list is deleted after that ad list has been walked.
 * Results collect in the shared cacheBootAdNode, changed only under synchronized blocks, and the
 * node is persisted again after each download on the thread pool.
 */
package com.dalnorix.senwei.app.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.dalnorix.senwei.app.App;
import com.dalnorix.senwei.app.provider.DataModelUtils;
import com.dalnorix.senwei.app.provider.ProviderCacheManager;
import com.dalnorix.senwei.app.provider.TestProvider;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xulapp.model.XulDataCallback;
import com.dalnorix.xulapp.model.XulDataService;
import com.dalnorix.xulapp.utils.XulLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Holds per-run state: the three deletion lists are replaced on each startDealBootView call, while
 * cacheBootAdNode is created once per instance.
 */
public class BootAdHelper {

    private static final String TAG = BootAdHelper.class.getSimpleName();
    /**
     * Static, yet assigned again by every constructor through initBootAdCacheDir; each path ends
     * with File.separator.
     */
    private static String bootImgAdCacheDir;
    private static String bootVideoAdCacheDir;
    private static String bootFloatAdCacheDir;
    /**
     * Files found in the image directory at the start of a run. An entry whose name equals a new
     * ad's file name is taken out and kept; the rest are deleted once the image list is parsed.
     * Null until saveLastCacheAndClearCache runs.
     */
    private List<File> needDeleteImg;
    private List<File> needDeleteVideo;
    private List<File> needDeleteFloat;
    /**
     * The alive_time value of the ad position, copied into the record as its show_time child.
     */
    private String bootViewShowTime;
    private String adPosId;
    /**
     * Shared record built by query callbacks and pool threads, and passed to saveBootAdInfo for
     * persisting. Every append is done while synchronized on this node. It is created only in the
     * constructor, so children accumulate if startDealBootView runs more than once on one
     * instance.
     */
    private XulDataNode cacheBootAdNode;


    private XulDataService mXulDataService;
    /**
     * Cached pool: it creates workers on demand, so several downloads can run at the same time.
     */
    private ExecutorService pool;//线程池

    public BootAdHelper(XulDataService xulDataService) {
        this.mXulDataService = xulDataService;
        pool = Executors.newCachedThreadPool();
        initBootAdCacheDir();
    }

    /**
     * 初始化开机广告本地存储路径
     */
    private void initBootAdCacheDir() {
        // Context.getDir creates the directory when it is missing, so later code can write into it
        // without checking first.
        bootImgAdCacheDir = App.getAppContext().getDir("bootImgAd", Context.MODE_PRIVATE).toString() + File.separator;
        bootVideoAdCacheDir = App.getAppContext().getDir("bootVideoAd", Context.MODE_PRIVATE).toString() + File.separator;
        bootFloatAdCacheDir = App.getAppContext().getDir("bootFloatAd", Context.MODE_PRIVATE).toString() + File.separator;
        // Named with the same string that saveBootAdInfo and saveLastCacheAndClearCache use as the
        // persistent-cache key.
        cacheBootAdNode = XulDataNode.obtainDataNode("cache_boot_ad_info");
        XulLog.i(TAG, "bootVideoAdCacheDir: " + bootVideoAdCacheDir + ",bootImgAdCacheDir: " + bootImgAdCacheDir + ",bootFloatAdCacheDir" + bootFloatAdCacheDir);
    }

    /**
     * The snapshot must come first, because the parse and download methods read the deletion
     * lists. The two queries are independent, so the boot position chain and the float lookup can
     * complete in either order.
     */
    public void startDealBootView() {
        saveLastCacheAndClearCache();
        getBootAdPos();
        getFloatAdInfo();
    }

    /**
     * 获取开机广告位
     */
    private void getBootAdPos() {
        // Asks for the ad position bound to the app-start event for the set-top-box user agent.
        mXulDataService.query(TestProvider.DP_EVENT_AD)
                .where(TestProvider.DP_EVENT_TYPE).is(TestProvider.DP_APP_START_EVENT_AD)
                .where(TestProvider.DP_USER_AGENT).is(TestProvider.DP_STB_AGENT)
                .exec(new XulDataCallback() {
                    @Override
                    public void onResult(XulDataService.Clause clause, int code, XulDataNode data) {
                        if (data != null) {
                            XulDataNode adPosNode = data.getChildNode("ad_pos");
                            if (adPosNode != null) {
                                adPosId = adPosNode.getChildNodeValue("ad_pos_id");
                                bootViewShowTime = adPosNode.getChildNodeValue("alive_time");
                                XulLog.i(TAG, "get boot ad  adPos: " + adPosId + ", bootViewShowTime: " + bootViewShowTime);
                                // An empty position id ends the chain, so no boot image or video
                                // is fetched and no show_time is recorded. Whether show_time lands
                                // before or after the list children depends on when the info
                                // query's callback runs.
                                if (!TextUtils.isEmpty(adPosId)) {
                                    //get boot ad info by adPos
                                    getBootAdInfoByAdPos(adPosId);
                                    synchronized (cacheBootAdNode) { cacheBootAdNode.appendChild("show_time", bootViewShowTime); }
                                }
                            }
                        }
                    }

                    @Override
                    public void onError(XulDataService.Clause clause, int code) {
                        XulLog.e(TAG, "get boot ad position id error!");
                        // Logs, then leaves the rest of the error handling to the base callback.
                        super.onError(clause, code);
                    }
                });
    }

    /**
     * 获取开机广告url
     */
    private void getBootAdInfoByAdPos(String adPos) {
        // Looks up the media lists attached to the position id found by getBootAdPos.
        mXulDataService.query(TestProvider.DP_GET_AD_INFO)
                .where(TestProvider.DK_AD_POS_ID).is(adPos)
                .exec(new XulDataCallback() {
                    @Override
                    public void onResult(XulDataService.Clause clause, int code, XulDataNode data) {
                        if (data != null) {
                            XulDataNode videoListNode = data.getChildNode("video_list");
                            XulDataNode imageListNode = data.getChildNode("image_list");
                            if (videoListNode != null) {
                                // The video_list child must exist before any download thread looks
                                // it up to append video entries.
                                synchronized (cacheBootAdNode) { cacheBootAdNode.appendChild("video_list"); }
                                parserBootVideoAd(videoListNode);//parser the video url in video node, and authentication to get the play url
                            }
                            if (imageListNode != null) {
                                String action = imageListNode.getAttributeValue("action");
                                String interval = imageListNode.getAttributeValue("interval");
                                XulLog.i(TAG, "getBootAdInfoByAdPos action： " + action + ", interval：" + interval);

                                // The action and interval attributes are copied from the response.
                                // The image_list child must exist before the image download
                                // threads append to it.
                                synchronized (cacheBootAdNode) { cacheBootAdNode.appendChild("image_list").setAttribute("action", action).setAttribute("interval", interval); }
                                parserBootImgAd(imageListNode);//get imageList if have
                            }
                        }
                    }

                    @Override
                    public void onError(XulDataService.Clause clause, int code) {
                        XulLog.e(TAG, "get boot ad info error !");
                        super.onError(clause, code);
                    }
                });
    }


    /**
     * Uses a fixed position id and does not depend on getBootAdPos, so the float ads are fetched
     * alongside the boot ads.
     */
    private void getFloatAdInfo() {
        mXulDataService.query(TestProvider.DP_GET_AD_INFO)
                .where(TestProvider.DK_AD_POS_ID).is("boot_ad_float_image")
                .exec(new XulDataCallback() {
                    @Override
                    public void onResult(XulDataService.Clause clause, int code, XulDataNode data) {
                        if (data != null) {
                            XulDataNode imageListNode = data.getChildNode("image_list");
                            if (imageListNode != null) {
                                String action = imageListNode.getAttributeValue("action");
                                String interval = imageListNode.getAttributeValue("interval");
                                XulLog.i(TAG, "getFloatAdInfo action： " + action + ", interval：" + interval);

                                // Creates float_list before parsing, because
                                // downloadFloatImgAdByUrl appends float_view entries under it.
                                synchronized (cacheBootAdNode) { cacheBootAdNode.appendChild("float_list").setAttribute("action", action).setAttribute("interval", interval); }
                                parserFloatImgAd(imageListNode);//get imageList if have
                            }
                        }
                    }

                    @Override
                    public void onError(XulDataService.Clause clause, int code) {
                        XulLog.e(TAG, "get boot ad info error !");
                        super.onError(clause, code);
                    }
                });
    }


    /**
     * 解析开机图片广告
     */
    private void parserBootImgAd(XulDataNode imageListNode) {
        // Walks the item siblings. The cursor advances before the download call, so an early
        // return inside that call cannot stall the loop. Items without a url are skipped.
        if (imageListNode != null) {
            XulDataNode imageListItemNode = imageListNode.getFirstChild();
            String imgUrl;
            String imgName;
            while (imageListItemNode != null) {
                imgUrl = imageListItemNode.getAttributeValue("url");
                XulLog.i(TAG, "parserBootImgAd imgUrl: " + imgUrl);
                imageListItemNode = imageListItemNode.getNext();
                //convert img url to img name
                imgName = getFileNameByUrl(imgUrl);
                if (!TextUtils.isEmpty(imgUrl)) {
                    downloadBootImgAdByUrl(imgUrl, imgName);
                }
            }
        }
        // Runs only after every item has been offered to downloadBootImgAdByUrl. Cache hits have
        // been removed from the list by then, so only snapshot images no longer listed are
        // deleted. In-flight downloads write new files and do not touch this list.
        deleteFiles(needDeleteImg);

    }


    /**
     * 解析浮窗广告
     */
    private void parserFloatImgAd(XulDataNode imageListNode) {
        // Same walk as parserBootImgAd, but the files go to the float directory and the float
        // deletion list.
        if (imageListNode != null) {
            XulDataNode imageListItemNode = imageListNode.getFirstChild();
            String imgUrl;
            String imgName;
            while (imageListItemNode != null) {
                imgUrl = imageListItemNode.getAttributeValue("url");
                XulLog.i(TAG, "parserFloatImgAd imgUrl: " + imgUrl);
                imageListItemNode = imageListItemNode.getNext();
                //convert img url to img name
                imgName = getFileNameByUrl(imgUrl);
                if (!TextUtils.isEmpty(imgUrl)) {
                    downloadFloatImgAdByUrl(imgUrl, imgName);
                }
            }
        }
        deleteFiles(needDeleteFloat);

    }

    /**
     * 解析开机视频广告
     */
    private void parserBootVideoAd(XulDataNode videoListNode) {
        // A cached video is matched by the part of its file name before the first dot. For
        // example, "v1.ts" and "v1.m3u8" both match videoId "v1". The whole name is used when
        // there is no dot.
        if (videoListNode != null) {
            XulDataNode videoListItemNode = videoListNode.getFirstChild();
            String videoId;
            String videoType;
            while (videoListItemNode != null) {
                videoId = videoListItemNode.getAttributeValue("video_id");
                videoType = videoListItemNode.getAttributeValue("video_type");
                XulLog.i(TAG, "parserBootVideoAd videoId: " + videoId + ", videoType: " + videoType);
                // Iterator.remove lets matching entries leave the list during the scan; removing
                // through the list itself would break the iteration.
                Iterator<File> iterator = needDeleteVideo.iterator();
                while (iterator.hasNext()) {
                    File file = iterator.next();
                    String videoName = file.getName();
                    String id = videoName.split("\\.")[0];
                    if (id.equals(videoId)) {
                        iterator.remove();
                        XulLog.d(TAG, "cache hit!");
                    }
                }
                videoListItemNode = videoListItemNode.getNext();
                // Each listed video is authorised and downloaded again, even after a cache hit.
                // The hit only keeps the old file from being deleted; downloadBootVideoAdByUrl
                // later decides by size whether to reuse it.
                if (!TextUtils.isEmpty(videoId)) {
                    authVideoAd(videoId, videoType);//get the video play url in authentication
                }
            }
            // Inside the null check, so when there is no video list the old videos stay on disk.
            deleteFiles(needDeleteVideo);


        }
    }

    /**
     * authenticate to apply boot ad video play url
     */
    private void authVideoAd(final String videoId, String videoType) {
        // Both an empty type and "0" fall back to "vod" before the media id is built.
        if (TextUtils.isEmpty(videoType) || "0".equals(videoType)) {
            videoType = "vod";
        }
        XulLog.i(TAG, "authVideoAd videoId: " + videoId + ", videoType: " + videoType);
        // The third MediaId argument is left empty; its string form is what the authorisation
        // query carries.
        DataModelUtils.MediaId mediaIdObj = new DataModelUtils.MediaId(videoId, videoType, "");
        // Asks the play-auth provider for a play URL, with M3U8_ENABLE passed as "false".
        mXulDataService.query(TestProvider.DP_MEDIA_PLAY_AUTH)
                .where(TestProvider.DK_ACTION).is(TestProvider.DKV_ACT_APPLY_PLAY)
                .where(TestProvider.DK_MEDIA_ID).is(mediaIdObj.toString())
                .where("M3U8_ENABLE").is("false")
                .exec(new XulDataCallback() {
                    @Override
                    public void onResult(XulDataService.Clause clause, int code, XulDataNode data) {
                        if (data != null) {
                            // A null response ends the chain for this video, and nothing is
                            // recorded for it.
                            dealAuthResult(videoId, data);
                        }
                    }

                    @Override
                    public void onError(XulDataService.Clause clause, int code) {
                        XulLog.e(TAG, "video ad authentication error");
                        super.onError(clause, code);
                    }
                });
    }

    /**
     * deal the result of video auth
     */
    private void dealAuthResult(String videoId, XulDataNode authData) {
        String state = null;
        String reason = null;
        // A status of "0" means success. A missing code node leaves state null, and
        // "0".equals(null) is false, so that case takes the failure branch.
        if (authData != null && authData.getChildNode("code") != null) {
            state = authData.getChildNode("code").getValue();
        }
        if ("0".equals(state)) {
            // authVideoAd calls this only with non-null data, so authData is set in both branches.
            if (authData.getChildNode("url") != null) {
                String videoUrl = authData.getChildNode("url").getValue();
                XulLog.i(TAG, "dealAuthResult videoUrl =" + videoUrl);
                if (!TextUtils.isEmpty(videoUrl)) {
                    String fileName = videoId;
                    // The .m3u8 check comes first, so a URL containing both strings is named
                    // videoId + ".m3u8". For example, ".../ad.ts?k=1" gives "v1.ts", and a URL
                    // with neither gives the bare videoId. Each of these names maps back to "v1"
                    // in parserBootVideoAd's prefix match.
                    if (videoUrl.contains(".m3u8")) {
                        fileName = fileName + ".m3u8";
                    } else if (videoUrl.contains(".ts")) {
                        fileName = fileName + ".ts";
                    }
                    downloadBootVideoAdByUrl(videoUrl, fileName);
                }
            }
        } else {
            //鉴权失败
            if (authData.getChildNode("info") != null) {
                // The info node, when present, supplies the failure reason for the log.
                reason = authData.getChildNode("info").getValue();
            }
            XulLog.i(TAG, "video ad authentication failure. sate: " + state + ", reason : " + reason);
        }
    }


    /**
     * get file name by url
     */
    private String getFileNameByUrl(String bootImgAdUrl) {
        // Returns the last "/" segment, query string included. For example, "a/b/c.png?x=1" gives
        // "c.png?x=1", and "a/b/" gives "b" because String.split drops trailing empty strings. A
        // URL of "/" alone splits to an empty array and returns null. A null URL also returns
        // null.
        String fileName = null;
        if (bootImgAdUrl != null) {
            String[] fileNames = bootImgAdUrl.split("/");
            if ((fileNames != null) && (fileNames.length > 0)) {
                fileName = fileNames[fileNames.length - 1];
            }
        }
        return fileName;
    }

    /**
     * 下载开机图片广告
     */
    private void downloadBootImgAdByUrl(final String bootAdUrl, final String fileName) {
        XulLog.i(TAG, "downloadBootImgAdByUrl bootAdUrl: " + bootAdUrl + " ,fileName: " + fileName);
        // Cache hit check. A file from the snapshot with exactly this name is recorded and
        // persisted, then removed from the list so deleteFiles keeps it. The method returns at
        // once, so the for-each loop never goes on past the removal.
        if (needDeleteImg != null) {
            for (File file : needDeleteImg) {
                String name = file.getName();
                if (name.equals(fileName)) {
                    XulLog.d(TAG, "cache hit!" + fileName + " is no need to download..");
                    synchronized (cacheBootAdNode) { cacheBootAdNode.getChildNode("image_list").appendChild("image").setAttribute("native_path", file.getAbsolutePath()); }
                    saveBootAdInfo(cacheBootAdNode);
                    needDeleteImg.remove(file);
                    return;
                }
            }
        }

        // The Thread object is only used as a Runnable: the pool calls its run method, and the
        // Thread itself is never started.
        Thread downLoadThread = new Thread(new Runnable() {

            @Override
            public void run() {
                InputStream input = null;
                FileOutputStream output = null;

                try {

                    URL url = new URL(bootAdUrl);
                    // The response body is decoded into a Drawable and then re-encoded. A null
                    // decode writes no file and adds no record.
                    input = (InputStream) url.getContent();
                    Drawable d = Drawable.createFromStream(input, url.getFile());
                    if (d != null) {
                        BitmapDrawable bd = (BitmapDrawable) d;
                        Bitmap bm = bd.getBitmap();

                        // The image is written under a "_temp" name and renamed only after
                        // compress reports success. The final name never points at a partly
                        // written file, although the content is PNG whatever the URL's extension
                        // is.
                        File bitmapFile = new File(bootImgAdCacheDir, fileName + "_temp");
                        output = new FileOutputStream(bitmapFile);

                        // PNG is lossless, so Bitmap.compress ignores the quality value of 90.
                        if (bm.compress(Bitmap.CompressFormat.PNG, 90, output)) {
                            File nativeFile = new File(bootImgAdCacheDir, fileName);
                            // Any existing file with the final name is deleted first, so the
                            // rename has a free target.
                            if (nativeFile.exists())
                                nativeFile.delete();

                            bitmapFile.renameTo(nativeFile);
                            bitmapFile.delete();
                            // The native path is recorded only when compress and the file steps
                            // have run, never after an exception.
                            synchronized (cacheBootAdNode) { cacheBootAdNode.getChildNode("image_list").appendChild("image").setAttribute("native_path", nativeFile.getAbsolutePath()); }
                        }
                    }


                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (MalformedURLException e) {
                    XulLog.w(TAG, "downloadBootImgAdByUrl err: image url format err, url is: " + bootAdUrl, e);
                } catch (IOException e) {
                    XulLog.w(TAG, "downloadBootImgAdByUrl err: failed to download image, url is: " + bootAdUrl, e);
                } finally {
                    // Persists the record after success and failure alike, so it always shows
                    // whatever has been gathered so far.
                    saveBootAdInfo(cacheBootAdNode);
                    try {
                        if (output != null) {
                            output.close();
                        }
                        if (input != null) {
                            input.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // Also logged after a caught exception, because it sits outside the try block.
                XulLog.i(TAG, "downloadBootImgAdByUrl success, bootAdUrl: " + bootAdUrl);

            }

        });

        pool.execute(downLoadThread);
    }

    /**
     * 下载浮窗图片广告
     */
    private void downloadFloatImgAdByUrl(final String bootAdUrl, final String fileName) {
        // Same steps as downloadBootImgAdByUrl, but with the float directory, the float deletion
        // list and float_view entries under float_list.
        XulLog.i(TAG, "downloadFloatImgAdByUrl bootAdUrl: " + bootAdUrl + " ,fileName: " + fileName);
        if (needDeleteFloat != null) {
            for (File file : needDeleteFloat) {
                String name = file.getName();
                if (name.equals(fileName)) {
                    XulLog.d(TAG, "cache hit!" + fileName + " is no need to download..");
                    // On a cache hit the existing float file is recorded and removed from the
                    // list, and the method returns before the loop can go on.
                    synchronized (cacheBootAdNode) { cacheBootAdNode.getChildNode("float_list").appendChild("float_view").setAttribute("native_path", file.getAbsolutePath()); }
                    saveBootAdInfo(cacheBootAdNode);
                    needDeleteFloat.remove(file);
                    return;
                }
            }
        }

        Thread downLoadThread = new Thread(new Runnable() {

            @Override
            public void run() {
                InputStream input = null;
                FileOutputStream output = null;

                try {

                    URL url = new URL(bootAdUrl);
                    input = (InputStream) url.getContent();
                    Drawable d = Drawable.createFromStream(input, url.getFile());
                    if (d != null) {
                        BitmapDrawable bd = (BitmapDrawable) d;
                        Bitmap bm = bd.getBitmap();

                        File bitmapFile = new File(bootFloatAdCacheDir, fileName + "_temp");
                        output = new FileOutputStream(bitmapFile);

                        if (bm.compress(Bitmap.CompressFormat.PNG, 90, output)) {
                            File nativeFile = new File(bootFloatAdCacheDir, fileName);
                            if (nativeFile.exists())
                                nativeFile.delete();

                            bitmapFile.renameTo(nativeFile);
                            bitmapFile.delete();
                            synchronized (cacheBootAdNode) { cacheBootAdNode.getChildNode("float_list").appendChild("float_view").setAttribute("native_path", nativeFile.getAbsolutePath()); }
                        }
                    }


                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (MalformedURLException e) {
                    XulLog.w(TAG, "downloadFloatImgAdByUrl err: image url format err, url is: " + bootAdUrl, e);
                } catch (IOException e) {
                    XulLog.w(TAG, "downloadFloatImgAdByUrl err: failed to download image, url is: " + bootAdUrl, e);
                } finally {
                    saveBootAdInfo(cacheBootAdNode);
                    try {
                        if (output != null) {
                            output.close();
                        }
                        if (input != null) {
                            input.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                XulLog.i(TAG, "downloadFloatImgAdByUrl success, bootAdUrl: " + bootAdUrl);

            }

        });

        pool.execute(downLoadThread);
    }

    /**
     * 下载开机视频
     */
    private void downloadBootVideoAdByUrl(final String bootAdUrl, final String fileName) {
        // Unlike the image path, there is no check before the thread starts. The worker decides
        // whether to reuse the file by comparing file sizes.
        XulLog.d(TAG, "downloadBootVideoAdByUrl bootAdUrl: " + bootAdUrl + " ,fileName: " + fileName);
        Thread downLoadThread = new Thread(new Runnable() {

            @Override
            public void run() {
                XulLog.d(TAG, "downloadBootVideoAdByUrl thread is running");
                URL url = null;
                InputStream inputStream = null;
                FileOutputStream fos = null;
                File saveFile = null;

                try {
                    // fileName comes from the server's videoId. Names that resolve outside the
                    // video directory, for example through "../", are refused before any
                    // connection is made.
                    saveFile = new File(bootVideoAdCacheDir, fileName);
                    if (!isInCacheDir(bootVideoAdCacheDir, saveFile)) {
                        XulLog.w(TAG, "downloadBootVideoAdByUrl err: invalid file name: " + fileName);
                        return;
                    }
                    url = new URL(bootAdUrl);
                    // The connection is opened before the size check, because the remote length is
                    // only known from the response.
                    HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
                    inputStream = urlConn.getInputStream();
                    if (saveFile.exists()) {
                        long fileLength = saveFile.length();
                        // getContentLength returns -1 when the length is unknown, which never
                        // equals a file length, so the video is downloaded again. For example, a
                        // cached file of 1048576 bytes and a header of 1048576 is a hit.
                        long urlLength = urlConn.getContentLength();
                        // same size as the remote file: reuse the cached copy
                        if (urlLength == fileLength) {
                            synchronized (cacheBootAdNode) { cacheBootAdNode.getChildNode("video_list").appendChild("video").setAttribute("native_path", saveFile.getAbsolutePath()); }
                            saveBootAdInfo(cacheBootAdNode);
                            XulLog.d(TAG, "cache hit!" + fileName + " is no need to download..");
                            // On a hit the connection and stream are closed here, because the
                            // finally block only closes fos.
                            urlConn.disconnect();
                            inputStream.close();
                            return;
                        } else {
                            // A size mismatch means the cached copy is stale or partial, so it is
                            // deleted and fetched again under the same name.
                            saveFile.delete();
                        }
                    }
                    // The body is copied in 1024-byte chunks until read returns -1.
                    saveFile.createNewFile();
                    fos = new FileOutputStream(saveFile);
                    byte[] buf = new byte[1024];
                    int len = 0;
                    while ((len = inputStream.read(buf)) != -1) {
                        fos.write(buf, 0, len);
                    }
                    fos.flush();
                    // The file is recorded only after the whole body has been copied and flushed.
                    synchronized (cacheBootAdNode) { cacheBootAdNode.getChildNode("video_list").appendChild("video").setAttribute("native_path", saveFile.getAbsolutePath()); }
                    XulLog.d(TAG, "downloadBootVideoAdByUrl OK bootAdUrl: " + bootAdUrl);
                } catch (IOException e) {
                    XulLog.w(TAG, "downloadBootVideoAdByUrl err: failed to download video video url is: " + bootAdUrl, e);
                } finally {
                    // Persists the record on every exit path that reaches the finally block,
                    // including the early return for a rejected name.
                    saveBootAdInfo(cacheBootAdNode);
                    if (fos != null) {
                        try {
                            fos.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

            }

        });

        pool.execute(downLoadThread);
    }

    /**
     * A separator is appended to the canonical base, so a sibling directory whose name only begins
     * with the base name fails the prefix test. getCanonicalPath can throw IOException, which the
     * caller's catch logs.
     */
    private static boolean isInCacheDir(String dir, File file) throws IOException {
        String base = new File(dir).getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(base);
    }

    /**
     * 保存上一次缓存文件列表,并清空缓存目录
     */
    private void saveLastCacheAndClearCache() {
        File imgAdFileList = new File(bootImgAdCacheDir);
        File vidAdFileList = new File(bootVideoAdCacheDir);
        File floatAdFileList = new File(bootFloatAdCacheDir);
        // Each snapshot is copied into an ArrayList, because the list from Arrays.asList cannot
        // shrink and the cache-hit paths remove entries from it.
        needDeleteImg = new ArrayList<File>(Arrays.asList(imgAdFileList.listFiles()));
        needDeleteVideo = new ArrayList<File>(Arrays.asList(vidAdFileList.listFiles()));
        needDeleteFloat = new ArrayList<File>(Arrays.asList(floatAdFileList.listFiles()));
        // The persisted record is dropped at the start of a run. saveBootAdInfo rebuilds it as the
        // new results arrive.
        ProviderCacheManager.removePersistentCache("cache_boot_ad_info");
    }

    /**
     * 删除指定文件
     */
    private void deleteFiles(List<File> fileList) {
        // A null list is a no-op. File.delete signals failure by returning false, which is ignored
        // here; the catch only covers exceptions such as SecurityException.
        if (fileList != null) {
            for (File file : fileList) {
                XulLog.i(TAG, "clearCacheAllBootAd delete file name: " + file.getName());
                try {
                    file.delete();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 保存开机广告信息
     */
    private void saveBootAdInfo(XulDataNode cacheBootAdNode) {
        XulLog.i(TAG, "save boot ad info to native");
        // The lock is taken on the node passed in, which is the same object the appends lock, so
        // the node is not changed while it is being persisted. Each call replaces the whole stored
        // entry.
        synchronized (cacheBootAdNode) {
            ProviderCacheManager.removePersistentCache("cache_boot_ad_info");
            ProviderCacheManager.persistentXulDataNode("cache_boot_ad_info", cacheBootAdNode);
        }
    }
}
