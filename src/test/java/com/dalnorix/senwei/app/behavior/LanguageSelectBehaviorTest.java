/*
 * Drives the language selection page under Robolectric and checks what choosing a language
 * changes. A test opens the page through UiManager and builds the started CommonActivity from the
 * recorded intent. It then fakes a button click: the button is found in the activity's render
 * context, given a usr_cmd action and invoked. The assertions read the localized weekday string
 * from AppStringHelper, the language-needed flag and the next started activity.
 */
package com.dalnorix.senwei.app.behavior;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.dalnorix.senwei.app.CommonActivity;
import com.dalnorix.senwei.app.UiManager;
import com.dalnorix.senwei.app.utils.AppStringHelper;
import com.dalnorix.senwei.app.utils.GeneralUtils;
import com.dalnorix.xul.XulPage;
import com.dalnorix.xul.XulRenderContext;
import com.dalnorix.xul.XulView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/**
 * The language page: the language chosen there gives the texts of every page, then login follows.
 */
@RunWith(RobolectricTestRunner.class)
public class LanguageSelectBehaviorTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void choosingEnglishGivesEnglishTextsAndGoesOnToLogin() {
        // Before any choice the weekday text is the Simplified Chinese one, so the later English
        // result proves that the click switched it.
        assertEquals("周一", AppStringHelper.getStringById(AppStringHelper.ID_MIAN_WEEKDAY_MON));
        ActivityController<CommonActivity> page = openLanguagePage();
        click(page, "onEnUSClick");

        assertEquals("Mon", AppStringHelper.getStringById(AppStringHelper.ID_MIAN_WEEKDAY_MON));
        assertFalse(GeneralUtils.isNeedSetLanguage(app));
        // One click both starts the login page and finishes the language page, as the next
        // assertion checks.
        assertEquals("page_login", shadowOf(app).getNextStartedActivity().getStringExtra("xul_page_id"));
        assertTrue(page.get().isFinishing());
        page.pause().stop().destroy();
    }

    @Test
    public void hongKongButtonGivesTraditionalChineseTexts() {
        ActivityController<CommonActivity> page = openLanguagePage();
        click(page, "onZhHKClick");
        assertEquals("週一", AppStringHelper.getStringById(AppStringHelper.ID_MIAN_WEEKDAY_MON));
        page.pause().stop().destroy();
    }

    private ActivityController<CommonActivity> openLanguagePage() {
        UiManager.openUiPage("page_language_select");
        // openUiPage only records a start intent in the shadow application; setup() then runs that
        // intent through create, start and resume, so the layout exists before any click.
        return Robolectric.buildActivity(CommonActivity.class, shadowOf(app).getNextStartedActivity()).setup();
    }

    /** What the page's layout does when its button is clicked. */
    private static void click(ActivityController<CommonActivity> page, String command) {
        // The render context is a private field of the activity, read by reflection; it is only
        // filled once setup has run.
        XulRenderContext renderContext = ReflectionHelpers.getField(page.get(), "_renderContext");
        XulView button = renderContext.findItemById(command);
        // The buttons' ids equal their command names, so the same string both finds the view and
        // names the handler the click calls.
        button.setAction("click", "usr_cmd", command, null);
        XulPage.invokeAction(button, "click");
    }
}
