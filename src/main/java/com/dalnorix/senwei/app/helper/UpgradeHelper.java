/*
 * Checks a data service for an app upgrade, downloads the package into the app's private "upgrade"
 * directory when needed, and opens the system package installer. startCheck queries the upgrade
 * provider. On state "0", doUpdate fills the dialog and either shows it at once, when the package
 * file already exists, or starts a download whose MSG_FINISHED on mHandler shows it. Pressing OK
 * then calls installApk. The static downloadAndInstallApk is a separate flow: it names its file by
 * an MD5 of the URL, tracks progress in the shared static downloadState, and installs as soon as
 * the download finishes.
 */
package com.dalnorix.senwei.app.helper;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.dalnorix.senwei.app.App;
import com.dalnorix.senwei.app.CommonMessage;
import com.dalnorix.senwei.app.behavior.BaseBehavior;
import com.dalnorix.senwei.app.provider.TestProvider;
import com.dalnorix.senwei.app.utils.AppStringHelper;
import com.dalnorix.senwei.app.utils.FileDownloader;
import com.dalnorix.senwei.app.utils.FileTools;
import com.dalnorix.senwei.app.utils.GeneralUtils;
import com.dalnorix.senwei.app.widget.CustomToast;
import com.dalnorix.senwei.app.widget.UpgradeDialog;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulUtils;
import com.dalnorix.xulapp.message.XulMessageCenter;
import com.dalnorix.xulapp.model.XulDataCallback;
import com.dalnorix.xulapp.model.XulDataService;
import com.dalnorix.xulapp.model.XulDataService.Clause;
import com.dalnorix.xulapp.utils.XulLog;

import java.io.File;
import java.io.IOException;

import org.json.JSONObject;

public class UpgradeHelper {

    private final static String TAG = UpgradeHelper.class.getSimpleName();
    /**
     * A fixed file name, so every upgrade download reuses and overwrites the same path.
     */
    private static final String APK_NAME = "sen_wei_tmp.apk";
    /**
     * Set only when the constructor gets non-null arguments; the dialog flow and mHandler both
     * depend on it.
     */
    private File mDownloadFile;
    private BaseBehavior mBehavior;
    private UpgradeDialog mUpgradeDialog;
    private Context mContext;

    /**
     * On a null argument the constructor returns early and leaves every field null, so startCheck
     * later only logs and returns.
     */
    public UpgradeHelper(BaseBehavior behavior, Context context){
        if(behavior == null || context == null) {
            XulLog.e(TAG, "UpgradeHelper Constructor, behavior="+mBehavior+", context="+mContext);
            return;
        }
        mBehavior = behavior;
        mContext = context;
        // getDir creates the private directory if it is missing.
        String path = App.getAppContext().getDir("upgrade", 0).getAbsolutePath();
        XulLog.d(TAG, "getExternalStorageDirectory 21::" + path);

        //本地路径
        path += File.separator + APK_NAME;
        mDownloadFile = new File(path);
        // The dialog is built once and reused by every check; each doUpdate replaces its data and
        // its OK listener.
        mUpgradeDialog = new UpgradeDialog(context, "page_upgrade_dialog");
    }

    /**
     * 检查更新
     */
    public void startCheck(){
        if(mBehavior == null || mContext == null){
            XulLog.e(TAG, "startCheck, mBehavior="+mBehavior+", mContext="+mContext);
            return;
        }
        XulDataService ds = mBehavior.xulGetDataService();
        // The query result arrives later through the callback, not as a return value.
        Clause clause = ds.query(TestProvider.DP_UPGRADE);
        clause.exec(new XulDataCallback() {
            @Override
            public void onResult(Clause clause, int resultCode, XulDataNode data) {

                if(mUpgradeDialog == null){
                    XulLog.e(TAG, "mUpgradeDialog is null");
                    return;
                }

                // Any leftover package is deleted before the result is acted on, so the existence
                // test in doUpdate sees the file only if this delete did not remove it.
                if(mDownloadFile!=null && mDownloadFile.exists()){
                    boolean s = FileTools.deleteFolder(mDownloadFile.getPath());
                    XulLog.d(TAG, "check Update success, FileTools.deleteFolder="+s);
                }
                // "0" means an upgrade is needed and "1" means the app is current; any other state
                // takes neither branch, so nothing is shown or posted.
                String updateState = data.getChildNode("state").getValue();
                if("0".equals(updateState)){// 需要更新
                    doUpdate(data);
                }else if ("1".equals(updateState)){ //不需要更新
                    // Posts the tag with empty data so subscribers learn that no upgrade is
                    // needed.
                    sendNewVersionEvent();
                    XulLog.d(TAG, "check Update success, not need to upgrade !!!");
                }
            }

            @Override
            public void onError(Clause clause, int errorCode) {
                // Errors are only logged; no message is posted, so SEND_UPGRADE_MESSAGE listeners
                // hear nothing in this case.
                XulLog.e(TAG, "check update error, code="+errorCode);
            }
        });
    }

    private void sendNewVersionEvent() {
        XulMessageCenter.buildMessage().setTag(CommonMessage.SEND_UPGRADE_MESSAGE)
                .setData("")
                .post();
    }

    /**
     * 显示升级对话框，安装包不存在时先下载
     */
    private void doUpdate(XulDataNode data) {
        mUpgradeDialog.refreshData(data);
        // Only "force" makes the update mandatory; every other type value is treated as optional.
        String updateType = data.getChildNode("type").getValue();
        // Declared final so the anonymous OK listener can capture it.
        final boolean finalIsCloseApp;
        if ("force".equals(updateType)) {//强制更新
            mUpgradeDialog.setForceUpdate();
            finalIsCloseApp = true;
        } else {//可选更新
            finalIsCloseApp = false;
        }
        mUpgradeDialog.setOkBtnClickListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mUpgradeDialog.dismiss();
                // For a forced update, installApk exits the app right after it launches the
                // installer.
                installApk(mDownloadFile.getAbsolutePath(), finalIsCloseApp);
            }
        });
        // The dialog is shown only once a package file exists; otherwise it waits for the
        // downloader's MSG_FINISHED on mHandler.
        if(mDownloadFile.exists()){
            mUpgradeDialog.show();
        }else {
            FileDownloader fileDownloader = new FileDownloader(mHandler);
            try {
                // An IOException is only printed, so the download is still started even if the
                // empty file could not be created.
                mDownloadFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Makes the file readable by all users, so the installer, which runs as another app,
            // can read it from the private directory.
            mDownloadFile.setReadable(true,false);
            //更新
            String downloadUrl = data.getChildNode("url").getValue();
            fileDownloader.start(downloadUrl, mDownloadFile, true);
        }

    }

    /**
     * 安装Apk
     * @param apk_path APK路径
     */
    public static boolean installApk(String apk_path, boolean isCloseApplication) {
        XulLog.d(TAG, "installApk, apk_path="+apk_path);
        /**
         * "android.intent.action.VIEW"打开安装界面
         */
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // NEW_TASK is needed because the activity is started from the application context rather
        // than from an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri uri = Uri.fromFile(new File(apk_path));
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        try {
            App.getAppContext().startActivity(intent);
            if(isCloseApplication){
                GeneralUtils.exitApp();
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Bound to the main looper, so dialog calls run on the UI thread whatever thread the
     * downloader posts from. On MSG_ERROR the partial file is removed so the next check starts
     * fresh.
     */
    Handler mHandler = new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case FileDownloader.MSG_STARTING:
                    XulLog.d(TAG, "FileDownloader.MSG_STARTING");
                    break;
                case FileDownloader.MSG_ERROR:
                    XulLog.d(TAG, "FileDownloader.MSG_ERROR");
                    FileTools.deleteFolder(mDownloadFile.getPath());
                    break;
                case FileDownloader.MSG_RECIVING:
                    XulLog.d(TAG, "FileDownloader.MSG_RECIVING");
                    break;
                case FileDownloader.MSG_FINISHED:
                    mUpgradeDialog.show();
                    XulLog.d(TAG, "FileDownloader.MSG_FINISHED");
                    break;
            }
        }
    };


    /**
     * The last downloader message seen by the static flow. It starts at -1 and is shared by every
     * call.
     */
    static int downloadState = -1;

    public static void downloadAndInstallApk(String apkUrl) {
        // If the last state was starting, receiving or 5, a download is treated as in progress and
        // the call returns. After an error or finish, a new download may start.
        switch (downloadState) {
            case FileDownloader.MSG_STARTING:
            case FileDownloader.MSG_RECIVING:
            case 5:
                return;
            default:
                break;
        }

        String dir = App.getAppContext().getDir("cp_apk", 0).getAbsolutePath();
        XulLog.d(TAG, "getExternalStorageDirectory 2::" + dir);

        // The same URL always maps to the same file name, which is cleared and downloaded again;
        // different URLs do not share a file.
        String apkName = XulUtils.calMD5(apkUrl) + ".apk";
        //本地路径
        final String path = dir + File.separator + apkName;
        File downloadFile = new File(path);
        // Any earlier copy is removed so the download writes a fresh file.
        if (downloadFile.exists()) {
            downloadFile.delete();
        }
        try {
            downloadFile.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        downloadFile.setReadable(true, false);
        FileDownloader fileDownloader = new FileDownloader(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // Recorded before the switch for every message, including ones no case handles, so
                // the guard above sees the latest state.
                downloadState = msg.what;
                switch (msg.what) {
                    case FileDownloader.MSG_STARTING:
                        XulLog.d(TAG, "FileDownloader.MSG_STARTING");
                        break;
                    case FileDownloader.MSG_ERROR:
                        XulLog.d(TAG, "FileDownloader.MSG_ERROR");
                        CustomToast.showToast(App.getAppContext(), AppStringHelper.getStringById(AppStringHelper.UPGRADEHELPER_APKDOWNLOADERROR));
                        FileTools.deleteFolder(path);
                        break;
                    case FileDownloader.MSG_RECIVING:
                        XulLog.d(TAG, "FileDownloader.MSG_RECIVING");
                        break;
                    case FileDownloader.MSG_FINISHED:
                        XulLog.d(TAG, "FileDownloader.MSG_FINISHED");
                        // Installs from the "filePath" that the downloader reports in msg.obj, not
                        // from the local path. A null obj means nothing is installed.
                        if (msg.obj != null) {
                            JSONObject obj = (JSONObject) msg.obj;
                            String apkPath = obj.optString("filePath");
                            // Passes false, so the app keeps running while the installer is open.
                            installApk(apkPath, false);
                        }
                        break;
                }
            }
        });

        fileDownloader.start(apkUrl, downloadFile, true);
    }
}
