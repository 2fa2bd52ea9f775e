/*
 * Checks that page lifecycle events become JSON records in the report cache domain, that a listed
 * page is recorded only when it comes with a source_path, and that an upload removes the records.
 * setUp builds DataReportService from the service intent the app already started and remembers the
 * cache keys present before the test. records() ignores those keys, so each test sees only what it
 * added, and tearDown removes only the new keys and destroys the service. Records are written off
 * the test thread, so the tests poll through waitForRecord.
 */
package com.dalnorix.senwei.app.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.dalnorix.senwei.app.CommonActivity;
import com.dalnorix.senwei.app.CommonCacheId;
import com.dalnorix.senwei.app.UiManager;
import com.dalnorix.senwei.app.behavior.PageDriver;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xulapp.cache.XulCacheCenter;
import com.dalnorix.xulapp.cache.XulCacheDomain;
import com.dalnorix.xulapp.cache.XulCacheModel;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

/**
 * Data reporting: the service the app starts collects page events into report cache domain 8201
 * and sends them to the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class DataReportServiceTest {
    @Rule
    public final PageDriver driver = new PageDriver();
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<DataReportService> service;
    private final HashSet<String> before = new HashSet<String>();

    @Before
    public void setUp() {
        // What the system does with the service App.onCreate started.
        for (Intent started : shadowOf(app).getAllStartedServices()) {
            // Robolectric only records the startService call, so the service is built here from
            // that same intent to run its onCreate. The tests need the app to have started it;
            // otherwise service stays null.
            if (DataReportService.class.getName().equals(started.getComponent().getClassName())) {
                service = Robolectric.buildService(DataReportService.class, started).create();
            }
        }
        // Keys that existed before the test are kept so that records() and tearDown leave earlier
        // records alone.
        for (XulCacheModel model : reports().getAllCaches()) {
            before.add(model.getKey());
        }
    }

    @After
    public void tearDown() {
        service.destroy();
        for (XulCacheModel model : reports().getAllCaches()) {
            if (!before.contains(model.getKey())) {
                reports().remove(model);
            }
        }
    }

    @Test
    public void pageEventsAreStoredAsReportRecords() throws Exception {
        // The page is opened and closed at once, and each of the six lifecycle events is then
        // waited for separately.
        open("page_faq", null).pause().stop().destroy();
        for (String event : new String[]{"page_created", "page_started", "page_resumed", "page_paused", "page_stopped", "page_destroyed"}) {
            JSONObject record = waitForRecord("page_faq", event);
            assertEquals("view", record.getString("type"));
            // optString with a null fallback returns null only when the key is missing, so these
            // lines check that both time fields exist.
            assertNotNull(record.optString("event_time", null));
            assertNotNull(record.optString("report_time", null));
        }
    }

    @Test
    public void listedPagesAreReportedOnlyWithTheirSourcePath() throws Exception {
        XulDataNode noSource = XulDataNode.obtainDataNode("ext_info");
        noSource.appendChild("category_id", "1001");
        // page_history gets ext_info without source_path. page_special gets source_path sw-main
        // and specialId s1, which its record carries as source_path and event_type_child.
        ActivityController<CommonActivity> history = open("page_history", noSource);
        XulDataNode extInfo = XulDataNode.obtainDataNode("ext_info");
        extInfo.appendChild("source_path", "sw-main");
        extInfo.appendChild("specialId", "s1");
        ActivityController<CommonActivity> special = open("page_special", extInfo);
        JSONObject record = waitForRecord("page_special", "page_resumed");
        assertEquals("sw-main", record.getString("source_path"));
        assertEquals("s1", record.getString("event_type_child"));
        // No record can be awaited for a page that must stay unreported, so the test waits a fixed
        // 200 ms for the worker threads before checking that none arrived.
        Thread.sleep(200);
        assertTrue(records("page_history", null).isEmpty());
        history.pause().stop().destroy();
        special.pause().stop().destroy();
    }

    @Test
    public void recordsGoToTheServerWhichTheStartUpNamesAndAreDroppedOnceItTookThem() throws Exception {
        driver.openLoginPage();
        waitForRecord("page_login", "page_resumed");
        // dataUploader is a private field of the service. The upload is called directly instead of
        // waiting for the service to run it.
        DataUploader uploader = ReflectionHelpers.getField(service.get(), "dataUploader");
        uploader.uploadData();
        // runUntil keeps the app running while it polls, so replies reaching the main looper are
        // handled. All page_login records must be gone within 10 s.
        assertTrue(driver.host.runUntil(() -> records("page_login", null).isEmpty(), 10000));
    }

    /**
     * UiManager only asks for the activity. The CommonActivity is built here from the intent
     * Robolectric recorded and is taken through setup.
     */
    private ActivityController<CommonActivity> open(String pageId, XulDataNode extInfo) {
        UiManager.openUiPage(pageId, extInfo);
        return Robolectric.buildActivity(CommonActivity.class, shadowOf(app).getNextStartedActivity()).setup();
    }

    /** Collection runs on the message centre's worker threads. */
    private JSONObject waitForRecord(String pageId, String event) throws InterruptedException {
        // Up to 250 tries, 20 ms apart, which is about 5 s, before the error names the page and
        // event.
        for (int i = 0; i < 250; i++) {
            List<JSONObject> found = records(pageId, event);
            if (!found.isEmpty()) {
                return found.get(0);
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no " + event + " record for " + pageId);
    }

    /** The records this test added for the page (and event, when given). */
    private List<JSONObject> records(String pageId, String event) {
        ArrayList<JSONObject> found = new ArrayList<JSONObject>();
        for (XulCacheModel model : reports().getAllCaches()) {
            JSONObject record = reports().getAsJSONObject(model);
            // A record counts only when its key is new since setUp and getAsJSONObject gave a
            // record. A null event matches every event_type.
            if (!before.contains(model.getKey()) && record != null && pageId.equals(record.optString("page_id")) && (event == null || event.equals(record.optString("event_type")))) {
                found.add(record);
            }
        }
        return found;
    }

    private static XulCacheDomain reports() {
        return XulCacheCenter.getCacheDomain(CommonCacheId.CACHE_ID_REPORT_DATA);
    }
}
