/*
 * Opens page_special with a specialId through PageDriver and checks what the page binds from the
 * server. For s1 it binds the special's name and a list of three films, and a click on a film
 * starts page_media_detail with that film's media id and page_special as its source path. For s9
 * the page reports an error code and sets neither binding. waitFor polls page state, act
 * dispatches a view's action, and nextPage returns the intent of the page started next.
 */
package com.dalnorix.senwei.app.behavior;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.dalnorix.senwei.app.provider.DataModelUtils;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The topic page (page_special): the special and its films from the server; a film opens its detail.
 */
@RunWith(RobolectricTestRunner.class)
public class SpecialBehaviorTest {
    @Rule
    public final PageDriver app = new PageDriver();

    @Test
    public void topicShowsItsFilmsAndAFilmOpensItsDetail() {
        app.open("page_special", "specialId", "s1");
        assertTrue(app.waitFor(() -> app.page().getBindings().containsKey("special_list")));
        assertEquals("科幻之夜", app.page().getBindings().get("special_data").getChildNode("special").getAttributeValue("name"));
        XulDataNode films = app.page().getBindings().get("special_list");
        // The list size is read from the size attribute of the list node, as a string.
        assertEquals("3", films.getAttributeValue("size"));
        // The loading view goes once the layout's background image has loaded too.
        app.act(app.view("image_background"), "loadBackgroundSuccess", "usr_cmd", "");
        assertTrue(app.waitFor(() -> app.host.renderContext() != null));

        XulView film = app.view("special_item");
        // The film view is bound to the first film's data node, so the click opens that film.
        film.setBindingCtx(films.getFirstChild());
        app.act(film, "click", "usr_cmd", "open_detail_page");
        Intent detail = app.nextPage();
        assertEquals("page_media_detail", detail.getStringExtra("xul_page_id"));
        // The mediaId extra is a string; parseMediaId must yield video id v1005 from it.
        assertEquals("v1005", DataModelUtils.parseMediaId(detail.getBundleExtra("xul_behavior_params").getString("mediaId")).videoId);
        assertEquals("page_special", detail.getBundleExtra("xul_behavior_params").getString("sourcePath"));
    }

    @Test
    public void unknownTopicShowsTheErrorAndNoFilms() {
        app.open("page_special", "specialId", "s9");
        // Waits until the page has reported this code; only then are the bindings checked to be
        // absent.
        assertTrue(app.waitFor(() -> "101301002".equals(app.errorCode())));
        assertFalse(app.page().getBindings().containsKey("special_list"));
        assertNull(app.page().getBindings().get("special_data"));
    }
}
