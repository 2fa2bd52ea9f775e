/*
 * Shows the installed launchable apps as a grid of six per page, and keeps that grid current as
 * packages are installed or removed. On startup it registers a package broadcast receiver and runs
 * the same refresh chain the receiver later repeats: loadApplications fills appInfos, buildAppList
 * turns it into a data node, initView looks up the page labels, setTotalPage writes the page
 * count, and the list is bound to "soft_poster". Each item's icon URL carries its index into
 * appInfos, and xulGetAppData uses that index to serve the icon as PNG bytes. Focus moves update
 * the current page label, and a binding update recolors the icon tiles.
 */
package com.dalnorix.senwei.app.behavior;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.dalnorix.senwei.app.App;
import com.dalnorix.senwei.app.config.LauncherAppInfo;
import com.dalnorix.senwei.app.utils.AppStringHelper;
import com.dalnorix.xul.Utils.XulArrayList;
import com.dalnorix.xul.XulArea;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulView;
import com.dalnorix.xul.XulWorker;
import com.dalnorix.xulapp.XulApplication;
import com.dalnorix.xulapp.XulPresenter;
import com.dalnorix.xulapp.behavior.XulBehaviorManager;
import com.dalnorix.xulapp.behavior.XulUiBehavior;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

public class SoftWareInstallBehavier extends BaseBehavior {

    public static final String NAME = "softwareinstall_behavior";

    private List<LauncherAppInfo> appInfos = new ArrayList<LauncherAppInfo>();     //应用的信息
    private XulView area_app_item;
    private XulView item_page_count;
    private XulView item_page_index;
    /**
     * Holds the number of apps, not pages; setTotalPage overwrites it on every refresh.
     */
    private int total_page;

    /**
     * Filled by initColor with ARGB hex strings that become the tiles' background colors.
     */
    private ArrayList<String> colorInfo = new ArrayList<String>();
    private XulArrayList<XulView> xulViewsList = new XulArrayList<XulView>();

    /**
     * Must be called before the behavior name can be used, so the framework can build an instance
     * for each presenter.
     */
    public static void register() {
        XulBehaviorManager.registerBehavior(NAME, new XulBehaviorManager.IBehaviorFactory() {
            @Override
            public XulUiBehavior createBehavior(XulPresenter xulPresenter) {
                return new SoftWareInstallBehavier(xulPresenter);
            }

            @Override
            public Class getBehaviorClass() {
                return SoftWareInstallBehavier.class;
            }
        });
    }

    public SoftWareInstallBehavier(XulPresenter xulPresenter) {
        super(xulPresenter);
    }

    @Override
    public void xulOnRenderIsReady() {
        super.xulOnRenderIsReady();
    }

    /**
     * Each call appends seven more entries to colorInfo, but the random index only reaches 1 to 5,
     * so the list grows without changing which colors can be picked.
     */
    public void initColor() {
        //添加color
        colorInfo.add("FFF68042");
        colorInfo.add("FF88D537");
        colorInfo.add("FFE84D4B");
        colorInfo.add("FF77BFE7");
        colorInfo.add("FFACB12A");
        colorInfo.add("FF337FD5");
        colorInfo.add("FFF68042");

        // Replaces the stored list with every view currently tagged "app_icon", so tiles created
        // by the last binding are included.
        xulViewsList = _xulRenderContext.findItemsByClass("app_icon");
        for (int i = 0; i < xulViewsList.size(); i++) {
            // nextInt(5) returns 0 to 4, so num is 1 to 5 and the entry at index 0 is never
            // picked.
            int num = new Random().nextInt(5) + 1;
            String color = colorInfo.get(num);
            xulViewsList.get(i).setStyle("background-color", color);
            xulViewsList.get(i).resetRender();
        }

    }

    /**
     * Computes ceil(apps / 6) with two remainder checks. For example, 13 apps gives 13 / 6 = 2
     * with remainder 1, so line = 3 and the label reads "/3". 12 apps gives exactly 2, and 0 apps
     * gives "/0".
     */
    public void setTotalPage() {
        total_page = appInfos.size();
        // 每页6个应用
        int line = 0;
        if (total_page == 0) {
            line = 0;
        }


        if (total_page > 0) {

            if (total_page % 6 == 0) {
                line = total_page / 6;
            }

            if (total_page % 6 > 0) {
                line = total_page / 6 + 1;
            }

        }

        // item_page_count must already be set by initView; calling this first would dereference
        // null.
        item_page_count.setAttr("text", "/" + String.valueOf(line));
        item_page_count.resetRender();
    }

    /**
     * The "package" data scheme is needed because package broadcasts carry a package: URI, and a
     * filter without a matching scheme would not match them.
     */
    @Override
    protected void appOnStartUp(boolean is_first_run) {
        // 监听应用安装卸载变化的广播
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addDataScheme("package");
        App.getAppContext().registerReceiver(appReceiver, filter);
        XulDataNode appList = buildAppList();
        // initView runs before setTotalPage because setTotalPage writes to item_page_count.
        initView();
        setTotalPage();
        _xulRenderContext.refreshBinding("soft_poster", appList);
    }

    public void initView() {


        area_app_item = _xulRenderContext.findItemById("area_app_item");

        item_page_index = _xulRenderContext.findItemById("item_page_index");

        item_page_count = _xulRenderContext.findItemById("item_page_count");
    }

    @Override
    public void xulDoAction(XulView source, String event_type, String action, String command, Object param) {

        if ("softwareClick".equals(command)) {
            String packageName = source.getDataString("package_name");
            if (packageName != null) {
                // Returns null for a package with no launcher activity, for example one removed
                // since the list was built; the null check then skips the launch.
                Intent intent = XulApplication.getAppContext().getPackageManager().getLaunchIntentForPackage(packageName);
                if (intent != null) {
                    // The application context has no task of its own, so NEW_TASK is required to
                    // start an activity from it.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    XulApplication.getAppContext().startActivity(intent);
                }
            }
        }

        if ("appFocusMove".equals(command)) {
            XulView xulView = xulGetRenderContext().getLayout().getFocus();
            // Position of the focused tile among the children of area_app_item, which becomes the
            // page label. Position 0 gives page 0, 6 gives 1, and 7 gives 2 (7 / 6 + 1).
            int num = ((XulArea) area_app_item).findChildPos(xulView);
            int page = 0;
            if (num < 0) {
                page = 0;
            }
            if (num % 6 == 0) {
                page = num / 6;
            }

            if (num % 6 > 0) {
                page = num / 6 + 1;
            }

            item_page_index.setAttr("text", String.valueOf(page));
            item_page_index.resetRender();
        }


        // Fired after the grid's binding changes, so the fresh app_icon views get colored.
        if ("softwarebindingupdate".equals(command)) {
            initColor();
        }


        // Passes every command on to the base behavior, including the ones handled above.
        super.xulDoAction(source, event_type, action, command, param);

    }

    /**
     * On any of the listed package actions it rebuilds the whole list and rebinds it, repeating
     * the startup chain without re-registering.
     */
    private BroadcastReceiver appReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, android.content.Intent intent) {

            Log.i(TAG, "onReceive action, " + intent.getAction());

            if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction()) ||
                    Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction()) ||
                    Intent.ACTION_PACKAGE_CHANGED.equals(intent.getAction()) ||
                    Intent.ACTION_PACKAGE_REPLACED.equals(intent.getAction()) ||
                    Intent.ACTION_PACKAGE_RESTARTED.equals(intent.getAction()) ||
                    Intent.ACTION_PACKAGE_INSTALL.equals(intent.getAction())) {
                //监听安装删除 广播
                XulDataNode appList = buildAppList();
                initView();
                setTotalPage();
                _xulRenderContext.refreshBinding("soft_poster", appList);

            }

        }

    };

    @Override
    public void xulOnDestroy() {
        super.xulOnDestroy();
        // Pairs with the registration in appOnStartUp on the same application context.
        App.getAppContext().unregisterReceiver(appReceiver);
    }

    /**
     * Reloads appInfos first, so item index i always matches appInfos position i, which
     * xulGetAppData relies on.
     */
    private XulDataNode buildAppList() {

        loadApplications();

        XulDataNode appList = XulDataNode.obtainDataNode("appList");
        for (int i = 0; i < appInfos.size(); i++) {

            XulDataNode item = appList.appendChild("item");
            // The trailing index is read back by xulGetAppData after the last '/'.
            item.setAttribute("icon", "file:///.app/packname/" + i);
            item.setAttribute("name", (String) appInfos.get(i).getTitle());
            item.setAttribute("package_name", appInfos.get(i).getPackageName());
        }

        return appList;
    }

    /**
     * user_data is the icon URL remainder, for example "packname/3", which selects
     * appInfos.get(3).
     */
    @Override
    public InputStream xulGetAppData(XulWorker.DownloadItem file_info, String user_data) {
        Log.d(TAG, "kdjfls");
        if (user_data.startsWith("packname")) {
            int pathStart = "packname".length();
            if (user_data.length() > pathStart) {
                // Integer.parseInt throws on a non-numeric tail, and get throws if the index is
                // past the current list.
                final String appPos = user_data.substring(user_data.lastIndexOf('/') + 1);
                LauncherAppInfo launcherAppInfo = appInfos.get(Integer.parseInt(appPos));
                Drawable drawable = launcherAppInfo.getIcon();
                // A BitmapDrawable is used directly. Any other Drawable type is drawn onto a new
                // bitmap.
                Bitmap bitmap;
                if (drawable instanceof BitmapDrawable) {
                    bitmap = ((BitmapDrawable) drawable).getBitmap();
                } else {
                    // Math.max(1, …) keeps the bitmap at least 1x1, because drawables such as
                    // solid colors report an intrinsic size of -1.
                    bitmap = Bitmap.createBitmap(Math.max(1, drawable.getIntrinsicWidth()),
                            Math.max(1, drawable.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(bitmap);
                    drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                    drawable.draw(canvas);
                }
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // PNG is lossless, so the quality value 100 has no effect; the bytes are held
                // fully in memory.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
                return new ByteArrayInputStream(baos.toByteArray());
            }
        }
        return null;
    }

    private List<String> filterList = new ArrayList<String>();

    private void initFilterList() {
        filterList.add("com.dalnorix.cn");           //龙立方
        filterList.add("mstar.tvsetting.ui");       //MStar设置 专用
        filterList.add("com.dalnorix.setting.service");      //Amlogic设置专用
        filterList.add("com.dalnorix.audio");
        filterList.add("pic.view");                     //视觉应用
        filterList.add("com.android.development");
    }

    /**
     * Matches exact package names only.
     */
    private boolean isFilter(String packageName) {
        return filterList.contains(packageName);
    }

    /**
     * Rebuilds appInfos from scratch from every activity in the launcher category, sorted by
     * display label.
     */
    private void loadApplications() {
        appInfos.clear();

        final PackageManager packageManager = XulApplication.getAppContext().getPackageManager();


        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

        List<ResolveInfo> apps = packageManager.queryIntentActivities(mainIntent, 0);
        Collections.sort(apps, new ResolveInfo.DisplayNameComparator(packageManager));

        if (apps != null) {
            final int count = apps.size();

            for (int i = 0; i < count; i++) {
                LauncherAppInfo application = new LauncherAppInfo();
                ResolveInfo info = apps.get(i);

                application.setTitle(info.loadLabel(packageManager).toString());
                application.setActivity(new ComponentName(
                        info.activityInfo.applicationInfo.packageName,
                        info.activityInfo.name), Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                application.setFlags(info.activityInfo.applicationInfo.flags);

                application.setIcon(info.activityInfo.loadIcon(packageManager));
                application.setPackageName(info.activityInfo.applicationInfo.packageName);

                // Keeps an app only if it is not a home screen, not in filterList, and not this
                // app itself.
                if ((info.filter == null || !info.filter.hasCategory(Intent.CATEGORY_HOME)) &&
                        !isFilter(application.getPackageName()) &&
                        !application.getPackageName().equals(XulApplication.getAppContext().getPackageName())
                        ) {

                    if ("com.dalnorix.jiushi.fileexplorer".equals(application.getPackageName())) {
                        application.setTitle(getString(AppStringHelper.ID_BEHAVIOR_LOCALE_PLAYER));

                        // This package is moved to the front with a localized title, so it stays
                        // first regardless of the label sort.
                        appInfos.add(0, application);
                    } else {
                        appInfos.add(application);
                    }

                }
            }
        }


    }


}
