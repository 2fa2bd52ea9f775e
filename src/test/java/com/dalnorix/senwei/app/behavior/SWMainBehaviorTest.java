/*
 * Checks the home page of a signed-in user. Before each test it runs startup and then login
 * through the data service, waiting on flags that a callback sets; after each test it logs out the
 * same way. The test opens sw-main and decodes the QR bitmaps from XulWorker's static drawable
 * cache with ZXing. It then binds the fourth tab to the series page and fires pageInstanced as the
 * layout would, waits for the page's own content, and clicks a tile, checking the intent the app
 * starts.
 */
package com.dalnorix.senwei.app.behavior;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;

import com.dalnorix.senwei.app.config.AppVersion;
import com.dalnorix.senwei.app.provider.TestProvider;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulView;
import com.dalnorix.xul.XulWorker;
import com.dalnorix.xulapp.model.XulDataCallback;
import com.dalnorix.xulapp.model.XulDataService;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/**
 * The home page (sw-main) of a signed-in user: its QR codes and a tab's page, loaded when the tab's
 * page is laid out.
 */
@RunWith(RobolectricTestRunner.class)
public class SWMainBehaviorTest {
    @Rule
    public final PageDriver app = new PageDriver();

    @Before
    public void signIn() {
        XulDataService ds = XulDataService.obtainDataService();
        // One flag per call. The callback sets its flag whatever the result code, so only
        // completion is awaited.
        boolean[] done = new boolean[2];
        // Startup must finish before login is sent.
        ds.query(TestProvider.DP_STARTUP).where("restart").is("false").exec(callback(done, 0));
        assertTrue(app.waitFor(() -> done[0]));
        ds.invoke(TestProvider.DP_USERINFO, TestProvider.DF_LOGIN).set(TestProvider.DK_USER_ID, "tester")
                .set(TestProvider.DK_USER_PASS, "secret").exec(callback(done, 1));
        assertTrue(app.waitFor(() -> done[1]));
    }

    @After
    public void signOut() {
        boolean[] done = new boolean[1];
        XulDataService.obtainDataService().invoke(TestProvider.DP_USERINFO, TestProvider.DF_LOGOUT).exec(callback(done, 0));
        assertTrue(app.waitFor(() -> done[0]));
    }

    @Test
    public void homeShowsTheServersQrCodesAndATabsTileOpensItsList() throws Exception {
        app.open("sw-main");
        // The recommendation binding arrives later than the page; the QR codes are read only after
        // it is there.
        assertTrue(app.waitFor(() -> app.page().getBindings().containsKey("mainpage-recommendation")));
        XulDataNode codes = app.page().getBindings().get("qrcodes");
        assertEquals("http://127.0.0.1:18080/web/download", decodeQr(codes.getChildNodeValue("downloadurl")));
        assertEquals("http://127.0.0.1:18080/web/feedback?nns_user_id=tester&nns_version=" + AppVersion.getVersion(),
                decodeQr(codes.getChildNodeValue("feedbackurl")));

        // The tabs: mine, recommendations, films, series, live. The series page gets its content
        // once the layout has made the page.
        XulDataNode seriesTab = app.page().getBindings().get("mainpage-recommendation").getChildNode("page").getFirstChild().getNext().getNext().getNext();
        assertEquals("电视剧", seriesTab.getChildNodeValue("name"));
        XulView seriesPage = app.view("series_page");
        seriesPage.setBindingCtx(seriesTab);
        app.act(seriesPage, "bindingFinished", "usr_cmd", "pageInstanced");
        // Compares by identity: the page has loaded once its first binding is a node other than
        // the tab.
        assertTrue(app.waitFor(() -> seriesPage.getBindingData(0) != seriesTab));
        XulDataNode firstTile = seriesPage.getBindingData(0).getChildNode("page").getFirstChild();
        assertEquals("都市", firstTile.getChildNodeValue("name"));

        XulView tile = app.view("series_tile");
        // Binds the first tile's data to the tile view, so the click carries its category.
        tile.setBindingCtx(firstTile);
        app.act(tile, "click", "usr_cmd", "doUiAction");
        // The list page is only asked for; the intent names its page id and its category.
        Intent list = app.nextPage();
        assertEquals("page_tvShow_list", list.getStringExtra("xul_page_id"));
        assertEquals("2001", list.getBundleExtra("xul_behavior_params").getString("category_id"));
    }

    /** The text of the QR code the page put in the image cache under that path. */
    private static String decodeQr(String path) throws Exception {
        // The cache maps a path to an entry whose private _bitmap holds the image.
        Map<String, Object> cache = ReflectionHelpers.getStaticField(XulWorker.class, "_drawableCache");
        Bitmap bitmap = ReflectionHelpers.getField(cache.get(path), "_bitmap");
        // Reads the pixels row by row as ints, the form RGBLuminanceSource takes; decode throws
        // when no code is found.
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        RGBLuminanceSource source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
    }

    private static XulDataCallback callback(boolean[] done, int idx) {
        return new XulDataCallback() {
            @Override
            public void onResult(XulDataService.Clause clause, int code, XulDataNode data) {
                // Only records that a reply came; the code and data are not checked.
                done[idx] = true;
            }

        };
    }
}
