/*
 * Drives the quick-control grid opened from the Car tab under Robolectric and checks that a drag
 * saves a new order the Car tab then lays out. openGrid clicks the sort button, takes the started
 * intent from the shadow and builds the grid activity from it. leave tears the grid down and makes
 * the Car tab screen current again. Tiles are reached by child position in the GridView. drag
 * builds one touch gesture out of three MotionEvents, and storedOrder reads the comma-separated
 * order back from shared preferences.
 */
package com.velsabex.c1952d.chery;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;

import com.velsabex.c1952d.chery.logic.configuration.AppConstant;
import com.velsabex.c1952d.chery.ui.ControlGridDragActivity;
import com.velsabex.c1952d.chery.ui.common.BaseActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import standin.Platform;

/**
 * The quick-control grid (ControlGridDragActivity) opened from the Car tab: drag to reorder,
 * the saved order, the Car tab following it, and the grid's own buttons.
 */
@RunWith(RobolectricTestRunner.class)
public class ControlGridTest {

    @Before
    public void install() throws Exception {
        // Runs before every test, so each one starts from the setup Screens.install gives instead
        // of sharing preferences or car state with another test.
        Screens.install();
    }

    private static ActivityController<ControlGridDragActivity> openGrid(Activity main) throws Exception {
        // Robolectric does not start activities by itself, so the intent the sort button fired is
        // taken from the shadow. It is asserted to target the grid and then built through setup(),
        // which runs create, start and resume.
        main.findViewById(R.id.btn_car_status_menu_sort).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ControlGridDragActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<ControlGridDragActivity> grid = Robolectric.buildActivity(ControlGridDragActivity.class, intent).setup();
        Screens.idle(500);
        return grid;
    }

    /** Back from the grid to the Car tab */
    private static void leave(ActivityController<ControlGridDragActivity> grid, Activity main) throws Exception {
        // finish() is followed by driving pause, stop and destroy through the controller, so the
        // grid goes through the callbacks a device would give it.
        grid.get().finish();
        grid.pause().stop().destroy();
        // The grid was built outside the Car tab, so the application's current activity is pointed
        // back at the Car tab screen by hand.
        BaseApplication.getApplication().setCurrentActivity((BaseActivity) main);
        Screens.idle(500);
    }

    private static View tile(Activity grid, int position) {
        // getChildAt counts laid-out children, so position means the n-th visible tile.
        // item_control_btn inside it is the view ControlsTest.label reads.
        return ((GridView) grid.findViewById(R.id.drag_view_control_grid)).getChildAt(position).findViewById(R.id.item_control_btn);
    }

    private static void tapTile(Activity grid, int position) {
        GridView view = (GridView) grid.findViewById(R.id.drag_view_control_grid);
        // The position is passed as both position and id, which reaches the grid's item-click
        // handling without any touch events.
        view.performItemClick(view.getChildAt(position), position, position);
    }

    /** A long press on one tile, moved onto another and let go there */
    private static void drag(Activity grid, int from, int to) throws Exception {
        GridView view = (GridView) grid.findViewById(R.id.drag_view_control_grid);
        View a = view.getChildAt(from), b = view.getChildAt(to);
        long down = SystemClock.uptimeMillis();
        // Touches land at a tile's centre from its layout bounds in the grid. For example, left 0
        // and width 200 give x = 100.
        float x = a.getLeft() + a.getWidth() / 2f, y = a.getTop() + a.getHeight() / 2f;
        // All three events share the same down time, so they form one gesture. The one-second idle
        // before the move lets the press count as a long press.
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        Screens.idle(1000);
        float tx = b.getLeft() + b.getWidth() / 2f, ty = b.getTop() + b.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, tx, ty, 0));
        // The release on the target tile ends the drag. The idle afterwards gives the grid time to
        // store the order the first test reads.
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, tx, ty, 0));
        Screens.idle(500);
    }

    private static String storedOrder() {
        // Reads the same preferences file and key that ControlsTest.carTab writes. It returns null
        // when no order has been stored.
        return RuntimeEnvironment.getApplication().getSharedPreferences(AppConstant.SHARE_NAME, 0)
                .getString(ControlGridDragActivity.KEY_CONTROL_ITEM_LIST, null);
    }

    @Test
    public void dragReordersSavesAndTheCarTabFollowsWithItsState() throws Exception {
        // null keeps the default order, in which the lock tile sits at grid position 3.
        Activity main = ControlsTest.carTab(null);
        ActivityController<ControlGridDragActivity> grid = openGrid(main);
        assertEquals("车锁 关闭", ControlsTest.label(tile(grid.get(), 3)));

        drag(grid.get(), 3, 0);

        // With CHESUO at index 3 of five, moving it to 0 gives this string: the three tiles before
        // it each shift one place along, and NUANCHE stays last.
        assertEquals("CHESUO,CHECHUANG,XUNCHE,CHELIANGSUODING,NUANCHE", storedOrder());
        assertEquals("车锁 关闭", ControlsTest.label(tile(grid.get(), 0)));
        leave(grid, main);
        View first = main.findViewById(R.id.btn_car_status_bottom1);
        assertEquals("车锁 关闭", ControlsTest.label(first));
        // The assertions here show how stored order maps onto Car tab buttons: index 0 goes to
        // bottom1, and indexes 1 to 4 go to bottom3 to bottom6.
        assertEquals("车窗 ", ControlsTest.label(main.findViewById(R.id.btn_car_status_bottom3)));
        assertEquals("寻车 ", ControlsTest.label(main.findViewById(R.id.btn_car_status_bottom4)));
        assertEquals("防盗锁 关闭", ControlsTest.label(main.findViewById(R.id.btn_car_status_bottom5)));

        // the Car tab's new door-lock button knows the doors are locked: it unlocks them
        ControlsTest.tap(main, R.id.btn_car_status_bottom1);
        // The door-lock command opens the control password screen before it goes out.
        ControlsTest.password(main);
        Screens.idle(1500);
        assertEquals("车锁开启成功", ShadowToast.getTextOfLatestToast());
        // Platform's recorded value for CAR under that status code is checked as well as the
        // label.
        assertEquals(0, Platform.carStatus(ControlsTest.CAR, "0101"));
        assertEquals("车锁 开启", ControlsTest.label(first));
    }

    @Test
    public void theAirConTileSendsItsCommand() throws Exception {
        Activity grid = openGrid(ControlsTest.carTab(null)).get();
        assertEquals("空调 关闭", ControlsTest.label(tile(grid, 4)));

        // A tap on tile 4 from inside the grid takes the same password path as a Car tab button
        // would.
        tapTile(grid, 4);
        ControlsTest.password(grid);
        Screens.idle(1500);

        assertEquals("车辆熄火状态下无法开启空调", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aTilePastTheFourthLeavesTheCarTabsButtonRegistered() throws Exception {
        // In this order the lock is at index 4, so on the Car tab it sits on bottom6.
        Activity main = ControlsTest.carTab("CHECHUANG,XUNCHE,CHELIANGSUODING,NUANCHE,CHESUO");
        // The Car tab button is fetched before the grid opens, so the test can check that this
        // same view is updated by a command sent from the grid.
        View carTabLock = main.findViewById(R.id.btn_car_status_bottom6);
        Activity grid = openGrid(main).get();

        tapTile(grid, 4);
        ControlsTest.password(grid);
        Screens.idle(1500);

        assertEquals("车锁开启成功", ShadowToast.getTextOfLatestToast());
        assertEquals("车锁 开启", ControlsTest.label(tile(grid, 4)));
        assertEquals("车锁 开启", ControlsTest.label(carTabLock));
    }
}
