/*
 * Checks the Car tab's bottom quick-control buttons after a real login. Each command is sent to
 * Platform, and its outcome is read back from the latest toast, the button label and
 * Platform.carStatus. carTab can write a control order into preferences before login so that a
 * chosen control lands in a known slot. tap, label and loading reach into each custom button's
 * inner views. password answers the control password screen and makes the calling screen current
 * again, and confirm reads an alert dialog's message and accepts it.
 */
package com.velsabex.c1952d.chery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.velsabex.c1952d.chery.entry.EquipEntry;
import com.velsabex.c1952d.chery.logic.configuration.AppConstant;
import com.velsabex.c1952d.chery.logic.manager.EquipManager;
import com.velsabex.c1952d.chery.logic.manager.ManagerFactory;
import com.velsabex.c1952d.chery.ui.ControlGridDragActivity;
import com.velsabex.c1952d.chery.ui.common.BaseActivity;
import com.velsabex.c1952d.chery.ui.password.ControlPwdInputActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import standin.Platform;

/**
 * The Car tab's bottom quick controls, each in the slot the stored order gives it, against
 * the car in the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ControlsTest {

    /**
     * The car id passed to Platform.carStatus; ControlGridTest uses it too.
     */
    static final String CAR = "E10000001";
    /** The stored order that brings the trunk and power controls onto the Car tab */
    static final String TRUNK_AND_POWER = "CHESUO,WEIXIANG,XUNCHE,SHANGDIAN,CHELIANGSUODING";

    @Before
    public void install() throws Exception {
        Screens.install();
    }

    /** Logs the seeded owner in with the quick controls in the given stored order (null: the default one). */
    static Activity carTab(String order) throws Exception {
        // The order is written with commit(), which writes synchronously, and before login, so it
        // is already stored when the main screen is built.
        if (order != null) {
            RuntimeEnvironment.getApplication().getSharedPreferences(AppConstant.SHARE_NAME, Context.MODE_PRIVATE).edit()
                    .putString(ControlGridDragActivity.KEY_CONTROL_ITEM_LIST, order).commit();
        }
        // Logs in the seeded owner, then idles for a second before any test reads the buttons.
        Activity main = Screens.login(Screens.launch(), "13800000001", "abc12345");
        Screens.idle(1000);
        return main;
    }

    static void tap(Activity screen, int controlButton) {
        // The click goes to the btn_bg view inside the control, which serves as the control's
        // touch target in every test here.
        screen.findViewById(controlButton).findViewById(R.id.btn_bg).performClick();
    }

    /** The control button's name and state, e.g. "车锁 关闭" */
    static String label(View controlButton) {
        // The name and status are joined with one space, so an empty status still leaves a
        // trailing space, as in "车窗 ".
        return ((TextView) controlButton.findViewById(R.id.view_text)).getText() + " "
                + ((TextView) controlButton.findViewById(R.id.view_text_status)).getText();
    }

    static boolean loading(View controlButton) {
        // Loading counts as any animation being set on the icon; a null animation means the button
        // is idle.
        return controlButton.findViewById(R.id.view_icon).getAnimation() != null;
    }

    /**
     * Whether the button shows its loading once the command is out: the main looper runs one task at a
     * time until it does, so the reply (posted only after the command went out) cannot end it first.
     */
    static boolean loadingShows(View controlButton) {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // The loop stops at the first of three conditions: the animation shows, the looper has no
        // task left, or 20 tasks have run. If the animation starts on the third task, no further
        // task is run.
        for (int i = 0; i < 20 && !loading(controlButton) && !looper.isIdle(); i++) {
            looper.runOneTask();
        }
        return loading(controlButton);
    }

    /** Answers the control password screen the command opened; the screen under it is current again. */
    static void password(Activity from) throws Exception {
        // The assert message carries the class name, so a wrong screen shows up in the failure.
        Activity screen = Screens.next(from);
        assertTrue(screen.getClass().getName(), screen instanceof ControlPwdInputActivity);
        ((TextView) screen.findViewById(R.id.et_dlg_control_pwd_enter_control_pwd)).setText("123456");
        screen.findViewById(R.id.btn_dlg_common_bottom_left).performClick();
        // The password screen is a separate activity, so the current activity is set back by hand
        // to the screen that awaits the command's result.
        BaseApplication.getApplication().setCurrentActivity((BaseActivity) from);
    }

    /** The text of the alert dialog showing, after tapping its confirm button */
    static String confirm() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The message is read before the confirm click, which may dismiss the dialog.
        String text = ((TextView) dialog.findViewById(R.id.dlg_msg)).getText().toString();
        dialog.findViewById(R.id.btn_sure).performClick();
        return text;
    }

    @Test
    public void doorLockUnlocksTheCar() throws Exception {
        Activity main = carTab(null);
        View lock = main.findViewById(R.id.btn_car_status_bottom5);
        assertEquals("车锁 关闭", label(lock));

        tap(main, R.id.btn_car_status_bottom5);
        password(main);
        // Loading must appear once the command is out and be gone after the 1.5-second idle.
        assertTrue(loadingShows(lock));
        Screens.idle(1500);

        assertFalse(loading(lock));
        assertEquals("车锁开启成功", ShadowToast.getTextOfLatestToast());
        assertEquals("车锁 开启", label(lock));
        // Platform's value for CAR under this code reads 0 after the unlock.
        assertEquals(0, Platform.carStatus(CAR, "0101"));
    }

    @Test
    public void trunkOpensAfterConfirmingAndAnOpenTrunkIsNotCommanded() throws Exception {
        Activity main = carTab(TRUNK_AND_POWER);
        View trunk = main.findViewById(R.id.btn_car_status_bottom3);
        assertEquals("尾箱 关闭", label(trunk));

        // The trunk asks for confirmation first; the password screen follows only after confirm.
        tap(main, R.id.btn_car_status_bottom3);
        Screens.idle(500);
        assertEquals("确定要打开尾箱吗？", confirm());
        password(main);
        assertTrue(loadingShows(trunk));
        Screens.idle(1500);
        assertEquals("尾箱开启成功", ShadowToast.getTextOfLatestToast());
        assertEquals("尾箱 开启", label(trunk));
        assertEquals(0, Platform.carStatus(CAR, "0103"));

        // Toasts are reset so that the next assertion can only see a toast raised by the second
        // tap.
        ShadowToast.reset();
        tap(main, R.id.btn_car_status_bottom3);
        Screens.idle(500);
        assertEquals("尾箱不能控制关闭", ShadowToast.getTextOfLatestToast());
        // An open trunk is refused with a toast, and Screens.next(main) gives back main itself, so
        // no password screen was opened.
        assertSame(main, Screens.next(main));
    }

    @Test
    public void findCarSoundsTheHornFromItsDialog() throws Exception {
        Activity main = carTab(null);
        View findCar = main.findViewById(R.id.btn_car_status_bottom3);
        tap(main, R.id.btn_car_status_bottom3);
        Screens.idle(500);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());

        // The find-car control opens a dialog. The command goes out from the btn_bg inside its
        // mode_1 button, not from the Car tab button.
        dialog.findViewById(R.id.btn_search_car_status_center_mode_1).findViewById(R.id.btn_bg).performClick();
        password(main);
        assertTrue(loadingShows(findCar));
        Screens.idle(1500);

        assertEquals("声光寻车操作成功", ShadowToast.getTextOfLatestToast());
        assertFalse(loading(findCar));
    }

    @Test
    public void powerSwitchesOnAndOffAndTheLabelFollows() throws Exception {
        Activity main = carTab(TRUNK_AND_POWER);
        // This control's name text changes after each command, so it is read again after every
        // switch.
        TextView power = (TextView) main.findViewById(R.id.btn_car_status_bottom5).findViewById(R.id.view_text);
        assertEquals("车辆上电", power.getText().toString());

        tap(main, R.id.btn_car_status_bottom5);
        password(main);
        assertTrue(loadingShows(main.findViewById(R.id.btn_car_status_bottom5)));
        Screens.idle(1500);
        assertEquals(1, Platform.carStatus(CAR, "010F"));
        assertEquals("车辆下电", power.getText().toString());

        // the password is still held for the platform channel: the second tap goes straight out
        tap(main, R.id.btn_car_status_bottom5);
        // No password call here, unlike the first tap.
        Screens.idle(1500);
        assertEquals(0, Platform.carStatus(CAR, "010F"));
        assertEquals("车辆上电", power.getText().toString());
    }

    @Test
    public void antiTheftLockTurnsOnWithoutAPasswordAndThenRefusesUnlocking() throws Exception {
        Activity main = carTab(null);
        View antiTheft = main.findViewById(R.id.btn_car_status_bottom4);
        assertEquals("防盗锁 关闭", label(antiTheft));

        tap(main, R.id.btn_car_status_bottom4);
        Screens.idle(500);
        assertEquals("开启防盗锁后车辆将无法启动，确定要开启吗？", confirm());
        // No password step: right after confirm the loading already shows.
        assertTrue(loading(antiTheft));
        Screens.idle(1500);
        assertEquals("防盗锁开启成功", ShadowToast.getTextOfLatestToast());
        assertEquals("防盗锁 开启", label(antiTheft));
        assertEquals(1, Platform.carStatus(CAR, "0110"));
        assertSame(main, Screens.next(main));

        // the car refuses to unlock its doors while the anti-theft lock is on
        tap(main, R.id.btn_car_status_bottom5);
        password(main);
        Screens.idle(1500);
        assertEquals("防盗锁已开启，无法执行该操作", ShadowToast.getTextOfLatestToast());
        assertEquals("车锁 关闭", label(main.findViewById(R.id.btn_car_status_bottom5)));
        // The door status keeps a non-zero value, not the 0 a successful unlock leaves.
        assertEquals(0x01010101L, Platform.carStatus(CAR, "0101"));

        tap(main, R.id.btn_car_status_bottom4);
        Screens.idle(500);
        // Turning the anti-theft lock off also needs only the confirm dialog.
        assertEquals("确定要关闭防盗锁吗？", confirm());
        Screens.idle(1500);
        assertEquals("防盗锁关闭成功", ShadowToast.getTextOfLatestToast());
        assertEquals("防盗锁 关闭", label(antiTheft));
        assertEquals(0, Platform.carStatus(CAR, "0110"));
    }

    @Test
    public void aSharedCarMayNeitherSetTheAntiTheftLockNorBeChecked() throws Exception {
        Activity main = carTab(null);
        // The working car is turned into a share in memory: a ticket and a window from an hour ago
        // to an hour ahead, so the share is running now.
        EquipEntry car = ((EquipManager) ManagerFactory.getInstance().getManager(main, EquipManager.class)).getWorkingEquip();
        car.authInstrument = "ticket";
        car.authStartTime = System.currentTimeMillis() - 3600_000L;
        car.authEndTime = System.currentTimeMillis() + 3600_000L;

        tap(main, R.id.btn_car_status_bottom4);
        Screens.idle(500);
        assertEquals("对不起，授权车不能操作防盗锁", ShadowToast.getTextOfLatestToast());
        // Passes when no dialog exists or the latest one is not showing, so the refusal came
        // before any confirm.
        assertFalse(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertEquals(0, Platform.carStatus(CAR, "0110"));

        // The car check button is refused the same way for the shared car.
        main.findViewById(R.id.btn_car_status_car_check).performClick();
        Screens.idle(1500);
        assertEquals("授权车无法执行此操作", ShadowToast.getTextOfLatestToast());
        assertSame(main, Screens.next(main));
    }

    @Test
    public void airConIsRefusedWithTheEngineOff() throws Exception {
        Activity main = carTab(null);
        View airCon = main.findViewById(R.id.btn_car_status_bottom6);
        assertEquals("空调 关闭", label(airCon));

        tap(main, R.id.btn_car_status_bottom6);
        password(main);
        assertTrue(loadingShows(airCon));
        Screens.idle(1500);

        assertEquals("车辆熄火状态下无法开启空调", ShadowToast.getTextOfLatestToast());
        assertFalse(loading(airCon));
        assertEquals("空调 关闭", label(airCon));
        // The refused command leaves Platform's value at 0 and the label unchanged.
        assertEquals(0, Platform.carStatus(CAR, "0115"));
    }
}
