/*
 * Runs MainActivity through CarTab as the seeded owner of car E10000001 and checks the Car tab end
 * to end against Platform. Each test starts from a new login and first sync. Actions are taps,
 * broadcasts or calls on the app's managers. Results are read from the tab's TextViews, the latest
 * dialog or toast, and the last command and status values Platform keeps for each car. A command
 * that needs a password goes through the password screen once, and the commands after it reuse the
 * cached password.
 */
package com.velsabex.c1952d.chery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;

import com.velsabex.c1952d.chery.entry.EquipEntry;
import com.velsabex.c1952d.chery.logic.manager.AccountManager;
import com.velsabex.c1952d.chery.logic.manager.ConfigurationManager;
import com.velsabex.c1952d.chery.logic.manager.EquipManager;
import com.velsabex.c1952d.chery.logic.manager.ProtocolManager;
import com.velsabex.c1952d.chery.logic.manager.PwdManager;
import com.velsabex.c1952d.chery.ui.ControlGridDragActivity;
import com.velsabex.c1952d.chery.ui.LoginActivity;
import com.velsabex.c1952d.chery.ui.fragments.CarStatusFragment;
import com.velsabex.c1952d.chery.ui.fragments.CarTrajectoryFragment;
import com.velsabex.c1952d.chery.ui.fragments.SettingFragment;
import com.velsabex.c1952d.chery.ui.password.ControlPwdGestureActivity;
import com.velsabex.c1952d.chery.ui.wedget.ControlButton;
import com.velsabex.protocol.socket.client.constant.SocketType;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.Platform;

/**
 * MainActivity and its Car tab: forced logout, tabs, status sync, engine start and
 * stop, door item and window button, control password.
 */
@RunWith(RobolectricTestRunner.class)
public class CarTabTest {

    /**
     * Set again by open before every test.
     */
    private Activity main;

    @Before
    public void open() throws Exception {
        Screens.install();
        main = CarTab.open();
    }

    @Test
    public void aLogoutFromThePlatformShowsTheReloginDialogThatOpensLogin() throws Exception {
        AccountManager account = CarTab.manager(AccountManager.class);
        // A LOGOUT pushed from Platform logs the account out and brings up the relogin dialog.
        Platform.push("{\"CMD\":\"LOGOUT\",\"code\":1,\"ST\":\"2\"}");
        Screens.until(() -> CarTab.dialogTexts().contains("重新登录"));
        assertFalse(account.isLogin());
        assertTrue(CarTab.dialogTexts(), CarTab.dialogTexts().contains("您已被迫下线"));

        ShadowDialog.getLatestDialog().findViewById(R.id.btn_sure).performClick();
        // The login intent is read from the application's record of started activities, and it
        // carries the phone number as "user".
        Intent login = shadowOf(main.getApplication()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals("13800000001", login.getStringExtra("user"));
    }

    @Test
    public void theMenuSwitchesTheThreeTabs() throws Exception {
        String[] tabs = {CarStatusFragment.class.getName(), CarTrajectoryFragment.class.getName(), SettingFragment.class.getName()};
        int[] items = {R.id.car_tab, R.id.trajectory_tab, R.id.person_tab};
        // For i = 1, 2, 0 the tab left is tabs[(i + 2) % 3], that is the Car, Trajectory and
        // Settings tabs in turn, so each step leaves the tab the step before opened and the loop
        // ends back on the Car tab.
        for (int i : new int[]{1, 2, 0}) {
            // the menu button on the left of the shown tab's title bar
            Fragment shown = fragment(tabs[(i + 2) % 3]);
            shown.getView().findViewById(R.id.leftButtonLay).findViewById(R.id.tb_image_btn).performClick();
            main.findViewById(items[i]).performClick();
            Screens.idle(100);
            assertTrue(tabs[i], fragment(tabs[i]).isVisible());
            // After the switch the old tab is hidden and the menu has closed, so its item is no
            // longer shown.
            assertFalse(shown.isVisible() || main.findViewById(items[i]).isShown());
        }
        assertTrue(fragment(tabs[1]).getView().findViewById(R.id.mapview_car_trajectory) != null);
        assertTrue(fragment(tabs[2]).getView().findViewById(R.id.tv_user_phone) != null);
    }

    /**
     * Each tab fragment is found by its class name, which is the tag it carries.
     */
    private Fragment fragment(String name) {
        return ((FragmentActivity) main).getSupportFragmentManager().findFragmentByTag(name);
    }

    /**
     * Temperature, total km, fuel and link status, in that order and joined by single spaces.
     */
    private void assertValues(String values) {
        assertEquals(values, CarTab.text(main, R.id.txt_outside_temperature) + " " + CarTab.text(main, R.id.totle_km)
                + " " + CarTab.text(main, R.id.Oil_level) + " " + CarTab.text(main, R.id.tv_car_status_device_connect_status));
    }

    @Test
    public void theSyncShowsTheCarsValuesAndTheLinkItCameBy() throws Exception {
        assertValues("18℃ 12345 km 38L 已连接");

        // Without the platform socket the link shows as not connected and every value falls back
        // to "--".
        CarTab.<ProtocolManager>manager(ProtocolManager.class).removeSocket(SocketType.PLATFORM_SOCKET);
        CarTab.await("未连接", () -> CarTab.text(main, R.id.tv_car_status_device_connect_status));
        assertValues("--℃ --km --L 未连接");

        // The platform sync is kept before joining the Wi-Fi: it carried socketType 1.0, the later
        // Wi-Fi sync 2.0, both stored as Double.
        Map<String, Object> platformSync = Platform.lastCommand(CarTab.CAR, "CAR_STATUS_REQUEST");
        CarTab.carWifi(main, "RL_000001");
        CarTab.await("12345 km", () -> CarTab.text(main, R.id.totle_km));
        assertValues("18℃ 12345 km 38L WIFI直连");
        assertEquals(1.0, platformSync.get("socketType"));
        assertEquals(2.0, Platform.lastCommand(CarTab.CAR, "CAR_STATUS_REQUEST").get("socketType"));
    }

    @Test
    public void aRefreshThatTheCarDoesNotAnswerFails() throws Exception {
        // Marks the car as offline, so the refresh gets no answer, ends as "同步失败" and clears the
        // values.
        Platform.carOnline(CarTab.CAR, false);
        CarTab.refresh(main);
        CarTab.await("同步失败", CarTab::loadingText);
        assertValues("--℃ --km --L 未连接");
    }

    @Test
    public void eachModeOfTheStartAndStopDialogsSendsItsEngineCommand() throws Exception {
        ConfigurationManager settings = CarTab.manager(ConfigurationManager.class);
        // These settings go into IGNITE_CAR as ignition_duration 10.0 and temperature 22.0, with
        // ignition_type "02" for mode 1.
        settings.putShareString("ignitionduration", "10");
        settings.putShareString("temperature", "22");
        ControlButton centre = main.findViewById(R.id.btn_car_status_center);
        View cover = main.findViewById(R.id.car_status_cover);

        CarTab.mode(main, R.id.btn_car_status_center_mode_1);
        CarTab.enterPassword(main, "123456");
        assertEquals("车辆远程启动成功", CarTab.toast());
        Map<String, Object> ignite = Platform.lastCommand(CarTab.CAR, "IGNITE_CAR");
        assertEquals("02 10.0 22.0", ignite.get("ignition_type") + " " + ignite.get("ignition_duration") + " " + ignite.get("temperature"));
        assertEquals(1, Platform.carStatus(CarTab.CAR, "010B"));
        // Once the engine runs, the centre button's text changes to the stop label, and it opens
        // the stop dialog.
        CarTab.await("停止", centre::getText);

        // the password is kept for the next commands
        CarTab.mode(main, R.id.btn_car_status_center_mode_1);
        assertEquals("车辆远程熄火成功", CarTab.toast());
        assertFalse(Platform.lastCommand(CarTab.CAR, "FLAME_CAR").containsKey("flame_type"));
        CarTab.await("启动", centre::getText);

        // Mode 2 of the start dialog sends ignition_type "03" and sets the car's "0101" value to
        // 0.
        CarTab.mode(main, R.id.btn_car_status_center_mode_2);
        assertEquals("启动开锁模式操作成功", CarTab.toast());
        assertEquals("03", Platform.lastCommand(CarTab.CAR, "IGNITE_CAR").get("ignition_type"));
        assertEquals(0, Platform.carStatus(CarTab.CAR, "0101"));
        Screens.until(() -> cover.getBackground() instanceof BitmapDrawable);
        assertTrue("the status view marks the unlocked doors", cover.getBackground() instanceof BitmapDrawable);
        CarTab.await("停止", centre::getText);

        // Mode 2 of the stop dialog sends flame_type "04", sets "0101" to 0x01010101 and "010B"
        // back to 0.
        CarTab.mode(main, R.id.btn_car_status_center_mode_2);
        assertEquals("锁车停止模式操作成功", CarTab.toast());
        assertEquals("04", Platform.lastCommand(CarTab.CAR, "FLAME_CAR").get("flame_type"));
        assertEquals(0x01010101L, Platform.carStatus(CarTab.CAR, "0101"));
        assertEquals(0, Platform.carStatus(CarTab.CAR, "010B"));
        CarTab.await("启动", centre::getText);
        // No screen was started after the first password screen, so every later command reused the
        // kept password.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void theDoorItemOnlyShowsAndTheWindowButtonIsNotAvailable() throws Exception {
        // the default order starts with the window button
        CarTab.tap(main.findViewById(R.id.btn_car_status_bottom1).findViewById(R.id.btn_bg));
        assertEquals("该功能暂不可用", CarTab.toast());

        // A button order that begins with CHEMEN; the broadcast has the tab load the new order.
        CarTab.<ConfigurationManager>manager(ConfigurationManager.class)
                .putShareString(ControlGridDragActivity.KEY_CONTROL_ITEM_LIST, "CHEMEN,XUNCHE,CHELIANGSUODING,CHESUO,NUANCHE");
        main.sendBroadcast(new Intent("ControlGridDragActivity.ACTION_RECEIVER_MENU_ITEM_CHANGED").putExtra("isChange", true));
        // Waits until the door item's text shows on the tab.
        Screens.until(() -> Screens.texts(main).contains("车门已关"));
        // The last status request before the tap; assertSame below shows that tapping the door
        // item sent no new one.
        Map<String, Object> sync = Platform.lastCommand(CarTab.CAR, "CAR_STATUS_REQUEST");
        CarTab.tap(main.findViewById(R.id.btn_car_status_bottom1).findViewById(R.id.btn_bg));
        assertEquals("车门不能控制", CarTab.toast());
        assertSame(sync, Platform.lastCommand(CarTab.CAR, "CAR_STATUS_REQUEST"));
    }

    @Test
    public void aGesturePasswordIsAskedOnTheGestureScreenAndAWrongOneShowsTheTriesLeft() throws Exception {
        EquipEntry car = CarTab.<EquipManager>manager(EquipManager.class).getWorkingEquip();
        // The new gesture "01258" and password type "2", with the old password second.
        CarTab.<PwdManager>manager(PwdManager.class).modifyCtrlPwd("01258", "123456", "2", car.carNum, car.equipId);
        // Platform's "0111" value for the car turns 2 once the change is stored.
        Screens.until(() -> Platform.carStatus(CarTab.CAR, "0111") == 2);
        // the next sync reads the car's new password type
        CarTab.refresh(main);
        CarTab.await("2", car::getCtrlPwdType);

        CarTab.mode(main, R.id.btn_car_status_center_mode_1);
        // The pattern 0, 1, 2, 5 is one cell short of the new one.
        draw(main, 0, 1, 2, 5);
        Screens.until(() -> CarTab.dialogTexts().contains("控制密码错误"));
        assertTrue(CarTab.dialogTexts(), CarTab.dialogTexts().contains("控制密码错误，您还可以尝试4次|"));
        assertTrue(CarTab.dialogTexts(), CarTab.dialogTexts().contains("忘记密码|"));
        // Cancelling closes the error dialog and leaves the tab ready for another try.
        CarTab.tap(ShadowDialog.getLatestDialog().findViewById(R.id.btn_cancel));

        // asked again: the wrong one was not kept
        CarTab.mode(main, R.id.btn_car_status_center_mode_1);
        // The full pattern succeeds, so the earlier wrong one was not kept.
        draw(main, 0, 1, 2, 5, 8);
        assertEquals("车辆远程启动成功", CarTab.toast());
    }

    /** Draws through the cells (row * 3 + column) on the gesture screen the last tap opened. */
    private static void draw(Activity main, int... cells) throws Exception {
        Activity screen = CarTab.passwordScreen(main);
        assertTrue(screen instanceof ControlPwdGestureActivity);
        View lock = screen.findViewById(R.id.lpv_lock);
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < cells.length; i++) {
            // Cell 5 gives column 5 % 3 = 2 and row 5 / 3 = 1, so x = 2.5 × width / 3 and y = 1.5
            // × height / 3, the centre of that cell.
            float x = (cells[i] % 3 + 0.5f) * lock.getWidth() / 3, y = (cells[i] / 3 + 0.5f) * lock.getHeight() / 3;
            // The first cell is a down event and the rest are moves, all with the same timestamp
            // t.
            lock.dispatchTouchEvent(MotionEvent.obtain(t, t, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x, y, 0));
        }
        // The up event ends the pattern.
        lock.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 0, 0, 0));
        // Resumes the tab, which paused under the gesture screen.
        CarTab.back(main);
    }
}
