/*
 * Android service that builds the two cache domains used for report records when it is created. It
 * hands those domains to the data node classes as their shared static storage. It creates the
 * collector and uploader only if the main report domain was built; if that domain is missing,
 * nothing is set up. It binds to no clients, and onDestroy releases the helpers it created.
 */
package com.dalnorix.senwei.app.report;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.dalnorix.senwei.app.CommonCacheId;
import com.dalnorix.senwei.app.report.datanode.BaseDataNode;
import com.dalnorix.senwei.app.report.datanode.SpeedTestDataNode;
import com.dalnorix.xulapp.cache.XulCacheCenter;
import com.dalnorix.xulapp.cache.XulCacheDomain;
import com.dalnorix.xulapp.utils.XulLog;

public class DataReportService extends Service {

    private static final String TAG = DataReportService.class.getSimpleName();
	private XulCacheDomain cacheDomain;
	private XulCacheDomain cacheSpeedDomain;

	private DataCollector dataCollector;
	private DataUploader dataUploader;

    @Override
    public void onCreate() {
        XulLog.d(TAG, "onCreate DataReportService");

        // Build can yield null. Only the main domain decides below whether reporting starts; the
        // speed domain is optional.
        cacheDomain = XulCacheCenter.buildCacheDomain(CommonCacheId.CACHE_ID_REPORT_DATA).setDomainFlags(393234).build();
        cacheSpeedDomain = XulCacheCenter.buildCacheDomain(CommonCacheId.CACHE_ID_REPORT_SPEED_TEST_DATA).setDomainFlags(393234).build();

        if (cacheDomain != null) {
            dataCollector = new DataCollector();
            dataUploader = new DataUploader();

            // This must happen before any node's reportData, because nodes write into this static
            // domain.
            BaseDataNode.setCacheDomain(cacheDomain);
            if (cacheSpeedDomain != null) {
                SpeedTestDataNode.setCacheDomain(cacheSpeedDomain);
            }
        } else {
            XulLog.d(TAG, "Create cacheDomain failed and cannot report data!");
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients can start this service but cannot bind to it.
        return null;
    }

	@Override
    public void onDestroy() {
        XulLog.d(TAG, "onDestroy DataReportService");
        // The collector and uploader are created together, so testing one covers both.
        if (dataCollector != null) {
            dataCollector.release();
            dataUploader.release();
        }
    }
}
