/*
 * Tests the message centre list and the reminder switches, using MeTabTest's helpers. messages(n)
 * opens 消息中心 from the Me tab and waits for n rows. rows() reads the entries from the swipe list's
 * adapter, and read() joins their isRead flags. row(), tapRow() and longPress() act on the
 * on-screen child views after idling. Assertions pair the list state with requests recorded by
 * Platform, such as page/size pairs and comma-joined message ids. Most tests expect three
 * messages, newest first.
 */
package com.velsabex.c1952d.chery;

import static com.velsabex.c1952d.chery.MeTabTest.await;
import static com.velsabex.c1952d.chery.MeTabTest.back;
import static com.velsabex.c1952d.chery.MeTabTest.confirm;
import static com.velsabex.c1952d.chery.MeTabTest.meTab;
import static com.velsabex.c1952d.chery.MeTabTest.tap;
import static com.velsabex.c1952d.chery.MeTabTest.text;
import static com.velsabex.c1952d.chery.MeTabTest.toastIs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullRefreshSwipeListview;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.velsabex.c1952d.chery.entry.MsgListEntry_New;
import com.velsabex.c1952d.chery.logic.manager.AccountManager;
import com.velsabex.c1952d.chery.logic.manager.ManagerFactory;
import com.velsabex.c1952d.chery.ui.MsgDetailActivity_New;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.Platform;

/**
 * The message centre (pages, detail, edit mode, read, delete, long press); the reminder
 * switches.
 */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {

    @Before
    public void install() throws Exception {
        Screens.install();
    }

    /** 我 → 消息中心, its first page loaded. */
    private static Activity messages(int expected) throws Exception {
        Activity main = meTab();
        tap(main, "消息中心");
        Activity messages = Screens.next(main);
        await(() -> rows(messages).size() == expected);
        return messages;
    }

    private static ListView list(Activity messages) {
        // The swipe wrapper holds the real ListView, which both the adapter reads and the touch
        // events use.
        return ((PullRefreshSwipeListview) messages.findViewById(R.id.msg_list)).getRefreshableView();
    }

    /** The rows the list shows, newest first. */
    private static List<MsgListEntry_New> rows(Activity messages) {
        ListView list = list(messages);
        return IntStream.range(0, list.getCount()).mapToObj(i -> (MsgListEntry_New) list.getItemAtPosition(i)).collect(Collectors.toList());
    }

    /** The rows' read flags in order, e.g. "010". */
    private static String read(Activity messages) {
        // isRead is joined as text per row, so "001" means only the oldest of three rows is read.
        return rows(messages).stream().map(row -> row.isRead).collect(Collectors.joining());
    }

    private static View row(Activity messages, int position) throws InterruptedException {
        Screens.idle(100);
        // getChildAt indexes only the views on screen, so the adapter position is shifted by the
        // first visible one. Position 5 with first visible 3 gives child 2. Idling first brings
        // the layout up to date.
        return list(messages).getChildAt(position - list(messages).getFirstVisiblePosition());
    }

    private static void tapRow(Activity messages, int position) throws InterruptedException {
        // performItemClick fires the list's item-click listener with the row view, its position
        // and the same value as id.
        list(messages).performItemClick(row(messages, position), position, position);
        Screens.idle(100);
    }

    /** A finger held on the row past the long-press time. */
    private static void longPress(Activity messages, int position) throws InterruptedException {
        View row = row(messages, position);
        // The touch lands at a quarter of the row's width and at the row's vertical centre, in the
        // list's coordinates.
        float x = row.getWidth() / 4f, y = row.getTop() + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        list(messages).dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Idling 1000 ms between down and up holds the finger long enough for a long press.
        Screens.idle(1000);
        list(messages).dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        Screens.idle(100);
    }

    private static boolean editing(Activity messages) {
        return messages.findViewById(R.id.layout_msg_edit).getVisibility() == View.VISIBLE;
    }

    @Test
    public void aTappedMessageOpensItsDetailAndIsMarkedRead() throws Exception {
        Activity messages = messages(3);
        // "001" means two unread rows and a read oldest row.
        assertEquals("001", read(messages));

        // Position 1 is the middle row, the one with the engine fault message.
        tapRow(messages, 1);

        Activity detail = Screens.next(messages);
        assertTrue(detail instanceof MsgDetailActivity_New);
        assertEquals("2024-06-03 12:15:00", text(detail, R.id.tv_msg_detail_date));
        // The detail shows the content with two full-width spaces in front, unlike the list row in
        // the deletion test.
        assertEquals("　　检测到发动机故障码，请及时检修", text(detail, R.id.tv_msg_detail_content));
        // The tapped row's flag turns to read asynchronously, giving "011".
        await(() -> read(messages).equals("011"));
    }

    @Test
    public void pullingUpLoadsTheNextPageOfTenUntilNoneIsLeft() throws Exception {
        // Nine added messages plus the three the tests otherwise expect make twelve, and the first
        // page shows ten with the newest added one on top.
        for (int k = 1; k <= 9; k++) {
            Platform.message(MeTabTest.PHONE, "1", "车门未关提醒" + k);
        }
        Activity messages = messages(10);
        PullRefreshSwipeListview pull = messages.findViewById(R.id.msg_list);
        assertEquals("车门未关提醒9", rows(messages).get(0).content);

        pull.setRefreshing(Mode.PULL_FROM_END);
        // The second page adds the remaining two, ending with the oldest message at index 11.
        await(() -> rows(messages).size() == 12);
        assertEquals("您的车辆已熄火，本次行程18.2公里", rows(messages).get(11).content);
        pull.setRefreshing(Mode.PULL_FROM_END);
        // A third page finds nothing; the toast shows and the count stays at 12.
        await(() -> toastIs("数据已全部加载"));
        assertEquals(12, rows(messages).size());
        // a pull down starts again from the first page
        pull.setRefreshing(Mode.PULL_FROM_START);
        await(() -> rows(messages).size() == 10);
        // Pages 0, 1 and 2 are asked for with size 10, and the pull down asks for page 0 again.
        assertEquals(List.of("0/10", "1/10", "2/10", "0/10"), Platform.requests("GET_MSG_LIST").stream()
                .map(request -> request.get("page") + "/" + request.get("size")).collect(Collectors.toList()));
    }

    @Test
    public void checkedMessagesAreReadAndDeletedTogether() throws Exception {
        Activity messages = messages(3);
        tap(messages, "编辑");
        tap(messages, "全选");
        tap(messages, "标为已读");
        await(() -> read(messages).equals("111"));
        // one request for the checked unread ones (ids 3 and 2), the read one left out
        assertEquals("3,2", Platform.requests("SET_MSG_READ").get(0).get("msgids"));
        // Marking rows read leaves the screen in edit mode.
        assertTrue(editing(messages));

        // Rows 0 and 2 are tapped. The delete request then names ids 3 and 1 and the middle row
        // remains, so those two are the rows checked at deletion.
        tapRow(messages, 0);
        tapRow(messages, 2);
        tap(messages, "删除");
        await(() -> rows(messages).size() == 1);
        assertEquals("3,1", Platform.requests("DELETE_MSG").get(0).get("msgids"));
        assertEquals("检测到发动机故障码，请及时检修", rows(messages).get(0).content);
    }

    @Test
    public void aLongPressEntersEditModeWithThatRowChecked() throws Exception {
        Activity messages = messages(3);

        longPress(messages, 0);

        assertTrue(editing(messages));
        // The long press checks only row 0, both in its entry and in its row's checkbox.
        assertTrue(rows(messages).get(0).isChecked && !rows(messages).get(1).isChecked);
        assertTrue(((CheckBox) row(messages, 0).findViewById(R.id.cb_msg_check)).isChecked());
        // No detail screen opens, so the long press did not also count as a tap.
        assertNull(shadowOf(messages).getNextStartedActivity());
        tap(messages, "删除");
        await(() -> rows(messages).size() == 2);
        assertEquals("检测到发动机故障码，请及时检修", rows(messages).get(0).content);
        // deleting every message leaves edit mode
        tap(messages, "全选");
        tap(messages, "删除");
        // Deleting the last rows ends edit mode, and the 编辑 button shows again.
        await(() -> !editing(messages));
        assertEquals(0, rows(messages).size());
        assertTrue(Screens.texts(messages).contains("编辑"));
    }

    @Test
    public void reminderSwitchesShowTheStoredSettingsAndSaveEachChange() throws Exception {
        Activity main = meTab();
        tap(main, "车辆设置");
        Activity settings = Screens.next(main);
        tap(settings, "消息设置");
        Activity reminders = Screens.next(settings);
        CheckBox theft = reminders.findViewById(R.id.btn_theft_warn);
        // Both switches start on, as stored for the account.
        assertTrue(theft.isChecked() && ((CheckBox) reminders.findViewById(R.id.btn_car_status_warn)).isChecked());

        // turning one off asks first; 取消 puts the switch back
        theft.performClick();
        Screens.idle(100);
        // Cancelling the confirmation dialog puts the switch back on.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_cancel).performClick();
        assertTrue(theft.isChecked());
        theft.performClick();
        confirm(null);
        await(() -> toastIs("防盗提醒已关闭"));
        // A single save request carries only the changed field, burglaralarmremind set to 0, and
        // no parkingstatusremind.
        List<Map<String, String>> saved = Platform.requests("UPDATE_USER_SETTING");
        assertEquals(1, saved.size());
        assertEquals("0", saved.get(0).get("burglaralarmremind"));
        assertFalse(saved.get(0).containsKey("parkingstatusremind"));
        AccountManager account = (AccountManager) ManagerFactory.getInstance().getManager(main, AccountManager.class);
        // The account's local settings follow the change under their own field names, and the
        // untouched one stays "1".
        await(() -> "0".equals(account.getSettingsEntry().breakInRemind));
        assertEquals("1", account.getSettingsEntry().parkingStatusRemind);

        // Resuming the settings screen and opening 消息设置 again shows the stored off state.
        back(settings);
        tap(settings, "消息设置");
        CheckBox again = Screens.next(settings).findViewById(R.id.btn_theft_warn);
        assertFalse(again.isChecked());
        // turning one on is saved at once
        again.performClick();
        await(() -> toastIs("防盗提醒已开启"));
        // Turning the switch on shows no dialog, and the switch stays checked after the toast.
        assertTrue(again.isChecked());
    }
}
