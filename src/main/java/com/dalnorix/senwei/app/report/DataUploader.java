/*
 * Sends cached report records to the server in batches and deletes them from the cache once the
 * server answers 200. A single-threaded scheduler runs uploadData and then uploadSpeedData a
 * minute after construction and again a minute after each run ends. Each pass snapshots the cache
 * and posts at most 100 records as one JSON array; the response handler then removes those same
 * records. A full batch starts the next batch at once instead of waiting a minute, and a failed
 * post leaves the records in place for the next run.
 */
package com.dalnorix.senwei.app.report;

import com.dalnorix.senwei.app.CommonCacheId;
import com.dalnorix.xulapp.cache.XulCacheCenter;
import com.dalnorix.xulapp.cache.XulCacheDomain;
import com.dalnorix.xulapp.cache.XulCacheModel;
import com.dalnorix.xulapp.http.XulHttpRequest;
import com.dalnorix.xulapp.http.XulHttpResponse;
import com.dalnorix.xulapp.http.XulHttpStack;
import com.dalnorix.xulapp.utils.XulLog;

import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class DataUploader {
	static final String TAG = DataUploader.class.getSimpleName();
	/**
	 * This value is both the first delay and the gap between runs, in milliseconds.
	 */
	private static final int UPLOAD_INTERVAL = 60 * 1000;
    /**
     * This is the batch cap. UploadDataResponseHandler compares against the literal 100, so the
     * two must change together.
     */
    private static final int MAX_REPORT_COUNT_ONCE = 100;
	/**
	 * Fixed delay means each run starts a minute after the previous one finishes, on this single
	 * thread.
	 */
	private final ScheduledExecutorService uploaderService = Executors.newSingleThreadScheduledExecutor();
	/**
	 * Package-private so that UploadDataResponseHandler can remove uploaded records from it.
	 */
	XulCacheDomain cacheDomain;
    private final XulCacheDomain cacheDomainForSpeed;

	public DataUploader() {
        XulLog.d(TAG, "onCreate DataUploader");
        // This is looked up by id rather than built. DataReportService constructs the uploader
        // only after the report domain was built, so this lookup depends on that order.
        cacheDomain = XulCacheCenter.getCacheDomain(CommonCacheId.CACHE_ID_REPORT_DATA);
        // May be null; uploadSpeedData checks for that.
        cacheDomainForSpeed = XulCacheCenter.getCacheDomain(CommonCacheId.CACHE_ID_REPORT_SPEED_TEST_DATA);

		uploaderService.scheduleWithFixedDelay(new Runnable() {
			@Override
			public void run() {
				uploadData();
                uploadSpeedData();
			}
        }, UPLOAD_INTERVAL, UPLOAD_INTERVAL, TimeUnit.MILLISECONDS);
	}
	
	/**
	 * Stops the scheduled uploads and their thread; the service calls it when it is destroyed.
	 */
	final void release() {
		uploaderService.shutdown();
	}

	/**
	 * Example: with 250 cached records, this posts 100. The handler removes them and calls back in
	 * for the next 100, then for the last 50, and that partial batch ends the chain.
	 */
	final void uploadData() {

	    // Copying the records into a list fixes their order, so the indices sent here are the same
	    // ones the handler later removes.
	    ArrayList<XulCacheModel> cacheList = new ArrayList<XulCacheModel>(cacheDomain.getAllCaches());
		if (cacheList == null || cacheList.isEmpty()) {
			return;
		}

		JSONArray reportJsonArray = new JSONArray();
		int upload_count = Math.min(cacheList.size(), MAX_REPORT_COUNT_ONCE);
		for (int i = 0; i < upload_count; ++i) {
			reportJsonArray.put(cacheDomain.getAsJSONObject(cacheList.get(i)));
		}

		XulLog.d(TAG, "uploadData count=", upload_count);
		// The list and count travel with the handler so that only what was sent gets deleted;
		// records cached in the meantime stay for a later pass.
		XulHttpStack.newTask("n602_a_1").setBody(reportJsonArray.toString().getBytes())
				.post(new UploadDataResponseHandler(this, upload_count, cacheList));
	}

    /**
     * Uses the same batching as uploadData, but against the speed-test domain under its own task
     * name, with the response handled inline.
     */
    private void uploadSpeedData() {
        if (cacheDomainForSpeed == null) {
            return;
        }
        ArrayList<XulCacheModel> cacheList = new ArrayList<XulCacheModel>(cacheDomainForSpeed.getAllCaches());
        if (cacheList == null || cacheList.isEmpty()) {
            return;
        }

        XulLog.d(TAG, "uploadSpeedData cache count=", cacheList.size());

        JSONArray reportJsonArray = new JSONArray();

        int upload_count = Math.min(cacheList.size(), MAX_REPORT_COUNT_ONCE);
        for (int i = 0; i < upload_count; ++i) {
            JSONObject reportData = cacheDomainForSpeed.getAsJSONObject(cacheList.get(i));
            reportJsonArray.put(reportData);
            XulLog.d(TAG, "Report Data, data=", reportData);
        }

        XulLog.d(TAG, "uploadSpeedData count=", upload_count);

        XulHttpStack.newTask("n603_a_4").setBody(reportJsonArray.toString().getBytes())
                .post(new XulHttpStack.XulHttpResponseHandler() {
                    @Override
                    public int onResult(XulHttpStack.XulHttpTask task, XulHttpRequest request, XulHttpResponse response) {
                        XulLog.d(TAG, "uploadSpeedData response", response);

                        // On any other code nothing is removed, so the same records are sent again
                        // on the next scheduled run.
                        if (response.code == 200) {
                            for (int i = 0; i < upload_count; ++i) {
                                cacheDomainForSpeed.remove(cacheList.get(i));
                            }

                            // a full batch means more records may still be waiting
                            if (upload_count == MAX_REPORT_COUNT_ONCE) {
                                uploadSpeedData();
                            }
                        }

                        return 0;
                    }
                });
    }
}
