/*
 * Robolectric tests for the Trajectory tab, the trip history screen and TrajectoryActivity, run
 * against Platform's seeded car. Results are read from the Baidu map's overlays, the list
 * adapters, the screen texts and the GPS requests Platform recorded. The helpers turn overlays
 * into "lat,lng" strings and lists into item strings, and simulate pull-to-refresh, swipes and
 * taps. history() builds on tripsTab(), and a day must be selected with select() before one of its
 * trips is tapped.
 */
package com.velsabex.c1952d.chery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.Polyline;
import com.baidu.mapapi.model.LatLng;
import com.handmark.pulltorefresh.library.PullRefreshSwipeListview;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.handmark.pulltorefresh.library.SwipeListView;
import com.velsabex.c1952d.chery.entry.DrivingSegmentEntry;
import com.velsabex.c1952d.chery.ui.CarTrajectoryRecordActivity;
import com.velsabex.c1952d.chery.ui.TrajectoryActivity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.Platform;

/**
 * The live Trajectory tab, the trip history with its deletions, one trip on the map; then
 * the rules they rest on (the segment's times, the one-hour GPS windows).
 */
@RunWith(RobolectricTestRunner.class)
public class TripsTest {

    private static final String CAR = "E10000001";

    @Before
    public void install() throws Exception {
        Screens.install();
    }

    @Test
    public void theTripsTabFollowsTheRunningCarAndOpensTheHistory() throws Exception {
        // The first position is driven before the tab opens, so the first marker sits there. The
        // text shows a 0h0m duration, 780 rpm and 14.1 V.
        Platform.drive(CAR, 31.20, 121.40);
        Activity main = tripsTab();
        BaiduMap map = ((MapView) main.findViewById(R.id.mapview_car_trajectory)).getMap();
        Screens.until(() -> Screens.texts(main).contains("水温：88.0°C"));
        assertTrue(Screens.texts(main), Screens.texts(main).matches(
                "(?s).*开始：\\d\\d-\\d\\d \\d\\d:\\d\\d\n时长：0h0m\n.*转速：780rpm\n电压：14.1V\n?"));
        // num strips trailing zeros, so 31.20 and 121.40 print as "31.2,121.4".
        assertEquals("31.2,121.4", at(((Marker) on(map, Marker.class).get(0)).getPosition()));

        Platform.drive(CAR, 31.21, 121.41);
        Platform.drive(CAR, 31.22, 121.42);
        // After two more positions the line ends at the last one. One marker remains, moved to
        // 31.22,121.42, and the map is centred there.
        Screens.until(() -> trail(map).endsWith("31.22,121.42"));
        assertTrue(trail(map), trail(map).contains("31.21,121.41 31.22,121.42"));
        assertEquals(1, on(map, Marker.class).size());
        assertEquals("31.22,121.42", at(((Marker) on(map, Marker.class).get(0)).getPosition()));
        assertEquals("31.22,121.42", at(map.getMapStatus().target));

        tap(main.getWindow().getDecorView(), "历史");
        assertTrue(Screens.next(main) instanceof CarTrajectoryRecordActivity);
    }

    /** With the engine off the tab polls only the status: the car where it is parked, no GPS asked; another tab stops the polls. */
    @Test
    public void withTheEngineOffTheTabShowsTheParkedCarAndAsksNoGps() throws Exception {
        Activity main = tripsTab();
        BaiduMap map = ((MapView) main.findViewById(R.id.mapview_car_trajectory)).getMap();
        // With no drive the engine stays off. Waiting for at least two status requests shows the
        // polling repeats.
        Screens.until(() -> Platform.requests("GET_CAR_SNAP_SHOT").size() >= 2);
        assertEquals("31.2304,121.4737", at(((Marker) on(map, Marker.class).get(0)).getPosition()));
        assertEquals("", trail(map));
        // Every live value shows dashes, and no GPS request has been made.
        assertTrue(Screens.texts(main).contains("开始：--\n时长：--\n里程：--km\n速度：--km/h\n水温：--°C\n转速：--rpm\n电压：--V"));
        assertEquals(0, Platform.requests("GET_DRIVING_GPS").size());

        main.findViewById(R.id.car_tab).performClick();
        // The 2000 ms idle lets a poll already under way finish before counting. No new status
        // request may arrive in the next 6000 ms.
        Screens.idle(2000);
        int polls = Platform.requests("GET_CAR_SNAP_SHOT").size();
        Screens.idle(6000);
        assertEquals(polls, Platform.requests("GET_CAR_SNAP_SHOT").size());
    }

    @Test
    public void theHistoryPagesTheDaysAndASwipedAwayTripIsGone() throws Exception {
        Activity his = history();
        // The first page holds ten days, newest first. The top day's trips are listed newest
        // first.
        assertEquals("[2024-06-03, 2024-06-01, 2024-05-30, 2024-05-28, 2024-05-25, 2024-05-22, 2024-05-20, "
                + "2024-05-17, 2024-05-15, 2024-05-12]", items(dates(his)).toString());
        assertEquals("[2024-06-03 18:10:00, 2024-06-03 08:05:00]", items(trips(his)).toString());
        assertTrue(Screens.texts(his).contains("六月\n2024-06-03\n18:10 ~ 18:52\n黄浦区人民大道200号\n浦东新区世纪大道100号"));

        // A pull from the end appends the next two days at indexes 10 and 11.
        refresh(his, Mode.PULL_FROM_END);
        assertEquals("[2024-05-10, 2024-04-28]", items(dates(his)).subList(10, 12).toString());

        // The swipe uncovers the row's right-hand delete area, and the tap removes the 18:10 trip.
        swipe(trips(his), 0);
        trips(his).getChildAt(0).findViewById(R.id.rl_item_trajectory_right).performClick();
        Screens.until(() -> items(trips(his)).size() == 1);
        assertEquals("[2024-06-03 08:05:00]", items(trips(his)).toString());

        // A reload from the start still lacks the deleted trip, so the deletion reached the
        // platform.
        refresh(his, Mode.PULL_FROM_START);
        assertEquals("[2024-06-03 08:05:00]", items(trips(his)).toString());
    }

    /** Deleting a day above the selected one must keep the selection's index in step with the list. */
    @Test
    public void aDeletedDayIsGoneAndTheDatesBelowItStillOpen() throws Exception {
        Activity his = history();
        // Day index 2 is 2024-05-30. Deleting row 0 (2024-06-03) leaves nine days, and index 2
        // becomes 2024-05-28, which the header date and trips must match.
        select(his, 2);
        tap(his.getWindow().getDecorView(), "编辑");
        Screens.idle(200);
        dates(his).getChildAt(0).findViewById(R.id.btn_driving_delete_day).performClick();
        confirm();
        Screens.until(() -> items(dates(his)).size() == 9);

        select(his, 2);
        assertEquals("2024-05-28", ((TextView) his.findViewById(R.id.tv_traj_his_date)).getText().toString());
        assertEquals("[2024-05-28 18:00:00]", items(trips(his)).toString());

        refresh(his, Mode.PULL_FROM_START);
        assertEquals("2024-06-01", items(dates(his)).get(0));
    }

    /** The selected day's month goes, so the day now at the selected index is loaded, even at the same index. */
    @Test
    public void aDeletedMonthIsGoneAndADayThatIsLeftIsShown() throws Exception {
        Activity his = history();
        // After all twelve days are loaded, 2024-05-30 is selected and its month is deleted. Only
        // 06-03, 06-01 and 04-28 remain, so index 2 is now 04-28, and it is loaded although the
        // index did not change.
        refresh(his, Mode.PULL_FROM_END);
        select(his, 2);
        tap(his.getWindow().getDecorView(), "编辑");
        Screens.idle(200);
        his.findViewById(R.id.btn_driving_delete_month).performClick();
        confirm();
        Screens.until(() -> items(dates(his)).size() == 3);

        assertEquals("[2024-06-03, 2024-06-01, 2024-04-28]", items(dates(his)).toString());
        Screens.until(() -> items(trips(his)).toString().equals("[2024-04-28 20:00:00]"));
        assertEquals("2024-04-28", ((TextView) his.findViewById(R.id.tv_traj_his_date)).getText().toString());

        refresh(his, Mode.PULL_FROM_START);
        assertEquals("[2024-06-03, 2024-06-01, 2024-04-28]", items(dates(his)).toString());
    }

    @Test
    public void aTappedTripIsFetchedHourByHourAndDrawn() throws Exception {
        Activity his = history();
        // The first trip of 2024-05-30 runs from 09:00 to 11:30. Its map ends with three overlays:
        // the line and the start and end markers.
        select(his, 2);
        trips(his).getChildAt(0).performClick();
        Activity trip = Screens.next(his);
        BaiduMap map = ((MapView) trip.findViewById(R.id.map_trajectory_his)).getMap();
        Screens.until(() -> map.getOverlays().size() == 3);

        // The GPS is requested in one-hour windows from the trip's start: 09-10, 10-11, then
        // 11:00-11:30.
        assertEquals("[2024-05-30 09:00:00~2024-05-30 10:00:00, 2024-05-30 10:00:00~2024-05-30 11:00:00, "
                + "2024-05-30 11:00:00~2024-05-30 11:30:00]", windows().toString());
        assertEquals("31.2304,121.4737 31.2859,121.3012 31.3367,121.0983 31.3012,120.9034 31.315,120.7801 31.3211,120.7135",
                trail(map));
        List<Overlay> marks = on(map, Marker.class);
        assertEquals("31.2304,121.4737", at(((Marker) marks.get(0)).getPosition()));
        assertEquals("31.3211,120.7135", at(((Marker) marks.get(1)).getPosition()));
        String texts = Screens.texts(trip);
        assertTrue(texts, texts.contains("地点：浦东新区世纪大道100号 至 苏州市工业园区星湖街\n日期：2024-05-30\n时间：09:00 - 11:30\n里程：182.40km"));
    }

    /** The windows follow each other from the trip's start, each at most an hour, the last one ending at the trip's end. */
    @Test
    public void theGpsIsAskedForInWindowsOfAtMostAnHour() throws Exception {
        // Logs in first, then opens TrajectoryActivity directly for each time range.
        Screens.login(Screens.launch(), "13800000001", "abc12345");

        BaiduMap map = open("2024-05-30 09:00:00", "2024-05-30 10:00:00");
        Screens.until(() -> !map.getOverlays().isEmpty());
        assertEquals("[2024-05-30 09:00:00~2024-05-30 10:00:00]", windows().toString());
        assertEquals("31.2304,121.4737 31.2859,121.3012", trail(map));

        // One second over an hour gives two windows, the second one second long. windows() gathers
        // every request so far, so subList(1, 3) holds this trip's windows.
        open("2024-05-30 09:00:00", "2024-05-30 10:00:01");
        Screens.until(() -> windows().size() == 3);
        assertEquals("[2024-05-30 09:00:00~2024-05-30 10:00:00, 2024-05-30 10:00:00~2024-05-30 10:00:01]",
                windows().subList(1, 3).toString());

        // Equal start and end times make no request and draw nothing.
        BaiduMap none = open("2024-05-30 10:00:00", "2024-05-30 10:00:00");
        Screens.idle(1000);
        assertEquals(3, windows().size());
        assertTrue(none.getOverlays().isEmpty());
    }

    @Test
    public void aSegmentShowsItsTimesAsHoursAndMinutesAndItsDay() throws Exception {
        DrivingSegmentEntry e = new DrivingSegmentEntry();
        // "2024-05-30 14:07:59" gives "14:07", "2024-05-30" and "2024/05/30".
        e.startTime = "2024-05-30 14:07:59";
        assertEquals("14:07", e.getStartTime());
        assertEquals("2024-05-30", e.getDay());
        assertEquals("2024/05/30", e.getHeaderDay());
        // null, an empty string and a time without a date all give 未知时间.
        for (String bad : new String[]{null, "", "14:07"}) {
            e.endTime = bad;
            assertEquals("未知时间", e.getEndTime());
        }
        // A start time in another format gives an empty day and 未知日期.
        e.startTime = "30.05.2024";
        assertEquals("", e.getDay());
        assertEquals("未知日期", e.getHeaderDay());
    }

    // ------------------------------------------------------------------ helpers

    private static Activity tripsTab() throws Exception {
        // Logs in the seeded owner and switches Main to the trajectory tab, idling 200 ms.
        Activity main = Screens.login(Screens.launch(), "13800000001", "abc12345");
        main.findViewById(R.id.trajectory_tab).performClick();
        Screens.idle(200);
        return main;
    }

    private static Activity history() throws Exception {
        Activity main = tripsTab();
        tap(main.getWindow().getDecorView(), "历史");
        Activity his = Screens.next(main);
        // Returns only once the trips list has items.
        Screens.until(() -> items(trips(his)).size() > 0);
        return his;
    }

    /** Opens TrajectoryActivity for the seeded car's trip between the two times (no GPS times given). */
    private static BaiduMap open(String start, String end) throws Exception {
        DrivingSegmentEntry e = new DrivingSegmentEntry();
        // Only the car number and the two times are set. No GPS times are given, so the windows
        // come from start and end.
        e.carNum = "LVVDB11B4RD000001";
        e.startTime = start;
        e.endTime = end;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TrajectoryActivity.class);
        Activity trip = Screens.start(intent.putExtra("drivingSegmentData", e));
        return ((MapView) trip.findViewById(R.id.map_trajectory_his)).getMap();
    }

    /**
     * One "start~end" string for each GET_DRIVING_GPS request Platform recorded, in request order
     * and across the whole test so far.
     */
    private static List<String> windows() {
        List<String> out = new ArrayList<>();
        for (Map<String, String> p : Platform.requests("GET_DRIVING_GPS")) {
            out.add(p.get("starttime") + "~" + p.get("endtime"));
        }
        return out;
    }

    private static ListView dates(Activity his) {
        // Unwraps the pull-to-refresh container to get the ListView inside it.
        return ((PullToRefreshListView) his.findViewById(R.id.pull_list_date)).getRefreshableView();
    }

    private static SwipeListView trips(Activity his) {
        return ((PullRefreshSwipeListview) his.findViewById(R.id.list_driving_segments)).getRefreshableView();
    }

    /** The list's items: the days, or the trips by their start time. */
    private static List<String> items(ListView list) {
        // Trips are listed by their startTime and everything else is cast to String, so an item of
        // another type would throw ClassCastException.
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            out.add(item instanceof DrivingSegmentEntry ? ((DrivingSegmentEntry) item).startTime : (String) item);
        }
        return out;
    }

    /** Taps the day row and waits for its trips. */
    private static void select(Activity his, int day) throws Exception {
        ListView list = dates(his);
        // The position and id passed are both the day index. The wait ends only once the first
        // trip starts with that day's date, meaning the new day's trips have replaced the old
        // ones.
        list.performItemClick(list.getChildAt(day), day, day);
        String date = items(list).get(day);
        Screens.until(() -> items(trips(his)).size() > 0 && items(trips(his)).get(0).startsWith(date));
    }

    private static void refresh(Activity his, Mode from) throws Exception {
        // setRefreshing starts a refresh from the given end. The wait holds until it ends, and the
        // 500 ms idle lets the adapter update.
        PullToRefreshListView pull = his.findViewById(R.id.pull_list_date);
        pull.setRefreshing(from);
        Screens.until(() -> !pull.isRefreshing());
        Screens.idle(500);
    }

    private static void confirm() throws Exception {
        // Taps 确认 in the latest dialog and idles 200 ms.
        tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "确认");
        Screens.idle(200);
    }

    /** A finger moved from the row's right edge to the left. */
    private static void swipe(SwipeListView list, int row) throws Exception {
        View v = list.getChildAt(row);
        // The touch starts at the row's vertical middle, 10 px from the list's right edge, moves
        // 150 px left at 20 ms and lifts at 40 ms. For a list 480 px wide, x goes from 470 to 320.
        float y = v.getTop() + v.getHeight() / 2f, x = list.getWidth() - 10;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x - 150, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x - 150, y, 0));
        Screens.idle(200);
    }

    private static void tap(View root, String text) {
        View view = Screens.find(root, text);
        // Fails with "no" plus the text when nothing matches, instead of a NullPointerException.
        assertTrue("no " + text, view != null);
        view.performClick();
    }

    private static List<Overlay> on(BaiduMap map, Class<?> kind) {
        // Keeps the map's overlays that are instances of the class, in the map's order.
        List<Overlay> out = new ArrayList<>();
        for (Overlay o : map.getOverlays()) {
            if (kind.isInstance(o)) {
                out.add(o);
            }
        }
        return out;
    }

    /** The points of the map's lines, "lat,lng" apart by spaces ("" with no line). */
    private static String trail(BaiduMap map) {
        // Joins the points of every polyline in order, with no separator between one line's last
        // point and the next line's first.
        StringBuilder out = new StringBuilder();
        for (Overlay line : on(map, Polyline.class)) {
            for (LatLng p : ((Polyline) line).getPoints()) {
                out.append(out.length() > 0 ? " " : "").append(at(p));
            }
        }
        return out.toString();
    }

    private static String at(LatLng p) {
        return num(p.latitude) + "," + num(p.longitude);
    }

    private static String num(double v) {
        // BigDecimal.valueOf starts from the double's shortest decimal form. stripTrailingZeros
        // turns 31.20 into 31.2, and toPlainString keeps 120.0 as "120" instead of "1.2E+2".
        return BigDecimal.valueOf(v).stripTrailingZeros().toPlainString();
    }
}
