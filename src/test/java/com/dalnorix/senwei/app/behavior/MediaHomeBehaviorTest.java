package com.dalnorix.senwei.app.behavior;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dalnorix.senwei.app.provider.DataModelUtils;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A template page of the home page (page_media_home), as a recommendation tile opens it: its tool bar
 * is the server's menu_th_1.0, and a tool opens its page.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaHomeBehaviorTest {
    @Rule
    public final PageDriver app = new PageDriver();

    @Test
    public void toolBarListsTheServersToolsAndTheHistoryToolOpensTheRecords() {
        app.open("page_media_home", "templateDataId", DataModelUtils.buildTemplateDataId("home", "recom_slice"));
        assertTrue(app.waitFor(() -> app.page().getBindings().get("tool_bars") != null));
        XulDataNode history = app.page().getBindings().get("tool_bars").getFirstChild().getNext();
        assertEquals("播放记录", history.getChildNodeValue("name"));

        XulView tool = app.view("tool_history");
        tool.setBindingCtx(history);
        app.act(tool, "click", "usr_cmd", "doUiAction");
        assertEquals("page_collection_list", app.nextPage().getStringExtra("xul_page_id"));
    }
}
