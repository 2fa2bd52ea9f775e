/*
 * Opens each feedback page through UiManager and waits until it is on top with a ready render
 * context, then reads its bindings and views. The feedback page lists the server's opinions. The
 * chosen opinion gets the opinionSelect class, and confirm opens a thanks dialog. A direct
 * data-service call shows what the server answers for a question it did not offer. The FAQ page
 * shows the server's questions, and the problem-feedback page shows the QR urls held in
 * SWMainBehavior.
 */
package com.dalnorix.senwei.app.behavior;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dalnorix.senwei.app.UiManager;
import com.dalnorix.senwei.app.provider.TestProvider;
import com.dalnorix.senwei.app.utils.AppStringHelper;
import com.dalnorix.senwei.app.utils.DeviceInfo;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulView;
import com.dalnorix.xulapp.model.XulDataCallback;
import com.dalnorix.xulapp.model.XulDataService;

import java.util.concurrent.atomic.AtomicReference;

import host.AppHost;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The feedback, FAQ and problem feedback pages, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackPagesTest {
    @Rule
    public final PageDriver app = new PageDriver();
    private final AppHost host = app.host;

    @Test
    public void feedbackOffersTheServersOpinionsAndThanksForTheChosenOne() {
        open("page_feedback");
        // The page is ready before its data, so the opinions binding is waited for separately.
        assertTrue(host.runUntil(() -> host.renderContext().getBindings().containsKey("opinions"), 10000));
        XulDataNode opinions = host.renderContext().getBindings().get("opinions");
        assertEquals("播放卡顿", opinions.getFirstChild().getChildNodeValue("opinion"));
        // The MAC label is the string with id 1187 followed by the device MAC.
        assertEquals(AppStringHelper.getStringById(1187) + DeviceInfo.getMac(), host.renderContext().findItemById("item_mac").getAttrString("text"));

        XulView opinion = host.renderContext().findItemById("opinion_0");
        opinion.setAttr("text", "播放卡顿");
        // The item's text and state are set by hand, so the click has an unselected opinion to
        // select.
        opinion.setAttr("state", "unSelected");
        host.action("opinion_0", "click", "usr_cmd", "opinion", null);
        assertTrue(opinion.hasClass("opinionSelect"));
        host.action("btn_confirm", "click", "usr_cmd", "confirm", null);
        assertEquals("page_feedback_dialog", host.renderContext().getPage().getId());
        // The thanks text is the string with id 1188.
        assertEquals(AppStringHelper.getStringById(1188), host.renderContext().findItemById("item_content").getAttrString("text"));
    }

    @Test
    public void theChosenOpinionIsTheQuestionTheServerIsSent() {
        open("page_feedback");
        AtomicReference<XulDataNode> reply = new AtomicReference<>();
        // Posts feedback straight through the data service. The callback stores the reply node,
        // and the test waits on that.
        XulDataService.obtainDataService().query(TestProvider.DP_FEEDBACK)
                .where(TestProvider.DK_ACTION).is(TestProvider.DKV_ACT_POST_FEEDBACK)
                .where(TestProvider.DK_FEEDBACK_ID).is("画面不清晰")
                .exec(new XulDataCallback() {
                    @Override
                    public void onResult(XulDataService.Clause clause, int code, XulDataNode data) {
                        reply.set(data);
                    }
                });
        // The reply comes through the host's loop, so the test runs the host until the reply is
        // set or five seconds pass.
        assertTrue(host.runUntil(() -> reply.get() != null, 5000));
        // The server takes only a question it offered.
        assertEquals("300000", reply.get().getChildNode("result").getChildNodeValue("state"));
    }

    @Test
    public void faqShowsTheServersQuestionsAndAnswers() {
        open("page_faq");
        assertTrue(host.runUntil(() -> host.renderContext().getBindings().containsKey("faq"), 10000));
        // Two levels down: the first child of the binding's first child is the first question.
        XulDataNode question = host.renderContext().getBindings().get("faq").getFirstChild().getFirstChild();
        assertEquals("播放卡顿怎么办？", question.getChildNodeValue("question"));
    }

    @Test
    public void problemFeedbackShowsTheFeedbackAndCommunityCodes() {
        open("page_problem_feedback");
        // Read without waiting, because the QR urls are bound by the time the page is ready.
        XulDataNode codes = host.renderContext().getBindings().get("qrcodes");
        assertEquals(SWMainBehavior.feedbackurl, codes.getChildNodeValue("feedbackurl"));
        assertEquals(SWMainBehavior.vdabbsurl, codes.getChildNodeValue("vdabbsurl"));
    }

    private void open(String pageId) {
        UiManager.openUiPage(pageId);
        assertTrue(host.runUntil(() -> app.isPage(pageId)
                && host.renderContext() != null && host.renderContext().isReady(), 30000));
    }
}
