/*
 * Response callback for DataUploader.uploadData. On HTTP 200 it deletes the records just sent from
 * the uploader's report cache, and when the batch was full it starts the next batch right away.
 */
package com.dalnorix.senwei.app.report;

import com.dalnorix.xulapp.cache.XulCacheModel;
import com.dalnorix.xulapp.http.XulHttpRequest;
import com.dalnorix.xulapp.http.XulHttpResponse;
import com.dalnorix.xulapp.http.XulHttpStack;
import com.dalnorix.xulapp.utils.XulLog;

import java.util.ArrayList;

class UploadDataResponseHandler implements XulHttpStack.XulHttpResponseHandler {
    final DataUploader uploader;
    final int uploadCount;
    final ArrayList cacheList;
    UploadDataResponseHandler(DataUploader uploader, int uploadCount, ArrayList cacheList) {
        this.uploader = uploader;
        this.uploadCount = uploadCount;
        this.cacheList = cacheList;
    }
    @Override
    public int onResult(XulHttpStack.XulHttpTask task, XulHttpRequest request,
                        XulHttpResponse response) {
        XulLog.d(DataUploader.TAG, "uploadData response", response);

        // Any other code leaves the cache untouched, so the scheduled run resends the same
        // records.
        if (response.code == 200) {
            for (int i = 0; i < uploadCount; ++i) {
                uploader.cacheDomain.remove((XulCacheModel) cacheList.get(i));
            }

            // 100 mirrors DataUploader's batch cap; a shorter batch means the cache held fewer
            // records when it was snapshotted.
            if (uploadCount == 100) {
                uploader.uploadData();
            }
        }

        return 0;
    }
}
