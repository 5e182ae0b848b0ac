/*
 * Drives the feedback chat screen under Robolectric. Each test opens the screen from the Me tab
 * through feedback(), which waits for the newest page of ten rows, and then reads the rows back
 * through chat() as "type content" strings. One test sends a message and checks three things: the
 * echoed row, the platform's reply and the single FEEDBACK request. It then opens the FAQ web
 * page. The other test pulls down twice, first loading an older page and then finding nothing
 * older. Screens.install() runs before each test, ahead of any screen being opened.
 */
package com.velsabex.c1952d.chery;

import static com.velsabex.c1952d.chery.MeTabTest.assertWebPage;
import static com.velsabex.c1952d.chery.MeTabTest.await;
import static com.velsabex.c1952d.chery.MeTabTest.meTab;
import static com.velsabex.c1952d.chery.MeTabTest.tap;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.velsabex.c1952d.chery.entry.FeedbackInfoEntry;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Platform;

/**
 * The feedback chat: its history, a new feedback with the platform's answer, the FAQ page.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {

    /**
     * The reply to a new feedback in chat() form, with type 1 and then the text. MeTabTest waits
     * for the same string after it sends its own feedback.
     */
    static final String ANSWER = "1 您的反馈已收到，客服会尽快处理，感谢您的支持！";

    @Before
    public void install() throws Exception {
        Screens.install();
    }

    /** 我 → 意见反馈, its newest page loaded. */
    private static Activity feedback() throws Exception {
        Activity main = meTab();
        tap(main, "意见反馈");
        Activity feedback = Screens.next(main);
        // Ten rows is the first page the screen loads. Waiting for that count keeps the tests from
        // reading a list that is still filling.
        await(() -> chat(feedback).size() == 10);
        return feedback;
    }

    /** The chat's rows, oldest first: "0 text" from the user, "1 text" from the platform. */
    static List<String> chat(Activity feedback) {
        // The pull-to-refresh wrapper holds the real ListView. Reading items by position returns
        // the FeedbackInfoEntry objects in display order.
        ListView list = ((PullToRefreshListView) feedback.findViewById(R.id.lv_of_feedback_list)).getRefreshableView();
        return IntStream.range(0, list.getCount()).mapToObj(i -> (FeedbackInfoEntry) list.getItemAtPosition(i))
                .map(row -> row.type + " " + row.content).collect(Collectors.toList());
    }

    @Test
    public void aSentFeedbackIsAnsweredInTheChatAndTheFaqOpens() throws Exception {
        Activity feedback = feedback();
        // Index 9 is the last of the ten loaded rows, so it is the newest entry in the history.
        assertEquals("1 可以，在“车辆设置-消息设置”中关闭对应的提醒。", chat(feedback).get(9));
        TextView input = feedback.findViewById(R.id.et_feedback);

        // blank input sends nothing
        input.setText("   ");
        // The spaces-only click must add no row and send no request. The index-10 and
        // single-request checks below prove this, since a sent blank would take those places.
        feedback.findViewById(R.id.btn_feedback).performClick();
        input.setText("APP里能看到胎压吗？");
        feedback.findViewById(R.id.btn_feedback).performClick();

        // The user's own row appears at position 10 before the platform replies, and the field is
        // emptied by the send.
        assertEquals("0 APP里能看到胎压吗？", chat(feedback).get(10));
        assertEquals("", input.getText().toString());
        // The answer arrives asynchronously as row 11, so the test waits for 12 rows before
        // reading it.
        await(() -> chat(feedback).size() == 12);
        assertEquals(ANSWER, chat(feedback).get(11));
        assertEquals(1, Platform.requests("FEEDBACK").size());
        tap(feedback, "常见问题");
        assertWebPage(Screens.next(feedback), "常见问题", "http://faq.example/index.html");
    }

    @Test
    public void pullingDownLoadsTheOlderFeedbackAbove() throws Exception {
        Activity feedback = feedback();
        PullToRefreshListView pull = feedback.findViewById(R.id.lv_of_feedback_list);
        assertEquals("0 远程启动后多久会自动熄火？", chat(feedback).get(0));

        // setRefreshing starts the pull-down load as a drag would. The older page adds two rows,
        // so 10 becomes 12 and the former first row moves from index 0 to index 2.
        pull.setRefreshing();
        await(() -> chat(feedback).size() == 12);

        assertEquals("0 手机连不上车内WIFI怎么办？", chat(feedback).get(0));
        assertEquals("0 远程启动后多久会自动熄火？", chat(feedback).get(2));
        // Index 1 is the pull's request, the first being the initial page. The test checks the
        // timestamp that request carried.
        assertEquals("2024-05-05 09:00:00", Platform.requests("GET_FEEDBACK_INFOS").get(1).get("timestamp"));
        // nothing is older: the chat stays
        pull.setRefreshing();
        // The third request is the second pull. Waiting for the spinner to stop as well ensures
        // the empty answer was handled before the rows are counted.
        await(() -> Platform.requests("GET_FEEDBACK_INFOS").size() == 3 && !pull.isRefreshing());
        assertEquals(12, chat(feedback).size());
    }
}
