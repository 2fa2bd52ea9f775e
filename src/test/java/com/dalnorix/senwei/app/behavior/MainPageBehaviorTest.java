package com.dalnorix.senwei.app.behavior;

import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The other home page (page_main): once started up it binds its areas, and its clock and weather
 * show.
 */
@RunWith(RobolectricTestRunner.class)
public class MainPageBehaviorTest {
    @Rule
    public final PageDriver app = new PageDriver();

    @Test
    public void bindsItsAreasAndShowsTheClockAndTheWeather() {
        app.open("page_main");
        assertTrue(app.waitFor(() -> app.page().getBindings().keySet().containsAll(Arrays.asList("player", "recommendations", "functions", "ranks"))));
        assertTrue(app.waitFor(() -> app.view("item_time").getAttrString("text").matches("\\d\\d:\\d\\d")));
        assertTrue(app.waitFor(() -> app.view("item_temperature").getAttrString("text").endsWith("℃")));
    }
}
