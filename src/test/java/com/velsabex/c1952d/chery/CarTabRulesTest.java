/*
 * Checks the rules the Car tab applies before it sends a command, and how EquipManager keeps a
 * control password for each channel. Each test starts logged in on the tab through CarTab.open. It
 * then changes one condition between opening the start dialog and tapping its first mode: share
 * times, a running command, the platform socket, the hood flag, repair mode or the Wi-Fi link. The
 * outcome is read from the latest toast, the showing dialog's texts, the password screen that was
 * started, or the commands Platform records for each car.
 */
package com.velsabex.c1952d.chery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;

import com.velsabex.c1952d.chery.entry.CtrlPasswordEntry;
import com.velsabex.c1952d.chery.entry.EquipEntry;
import com.velsabex.c1952d.chery.logic.control.ControlItem;
import com.velsabex.c1952d.chery.logic.manager.CarStatusManager;
import com.velsabex.c1952d.chery.logic.manager.ConfigurationManager;
import com.velsabex.c1952d.chery.logic.manager.EquipManager;
import com.velsabex.c1952d.chery.logic.manager.ProtocolManager;
import com.velsabex.c1952d.chery.logic.manager.PwdManager;
import com.velsabex.c1952d.chery.ui.password.ControlPwdInputActivity;
import com.velsabex.protocol.socket.SocketAction;
import com.velsabex.protocol.socket.SocketActionListener;
import com.velsabex.protocol.socket.client.constant.CommandType;
import com.velsabex.protocol.socket.client.constant.ParamsKeyConstant;
import com.velsabex.protocol.socket.client.constant.SocketType;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import standin.Platform;

/**
 * The rules the Car tab's commands rest on: ControlItem's checks before a command, EquipManager's
 * control password cache (per channel; two idle minutes on the platform).
 */
@RunWith(RobolectricTestRunner.class)
public class CarTabRulesTest {

    /**
     * MainActivity as CarTab.open returns it, built again for every test.
     */
    private Activity main;
    /**
     * The EquipManager from ManagerFactory; the tests change its working EquipEntry in place and
     * read its password cache.
     */
    private EquipManager equips;

    /**
     * Screens.install has to run before CarTab.open, which logs in and waits for the first sync to
     * report success.
     */
    @Before
    public void open() throws Exception {
        Screens.install();
        main = CarTab.open();
        equips = CarTab.manager(EquipManager.class);
    }

    @After
    public void close() {
        // a static of the app, which outlives the test in Robolectric's sandbox; a new process starts at 0
        ControlItem.errorCountTemp = 0;
    }

    /** Opens the start dialog, then taps its first mode once the change is made. */
    private void startModeOneAfter(Runnable change) throws InterruptedException {
        CarTab.tap(main.findViewById(R.id.btn_car_status_center));
        // The change is made while the start dialog is open, just before the mode tap. CarTab.tap
        // sleeps 600 ms first, so the mode tap is not dropped as too close to the tap that opened
        // the dialog.
        change.run();
        CarTab.tap(ShadowDialog.getLatestDialog().findViewById(R.id.btn_car_status_center_mode_1));
    }

    /**
     * Passes only if Platform holds no IGNITE_CAR for the car and the activity started no screen,
     * so no password screen was opened either.
     */
    private void assertNothingSent() {
        assertNull(Platform.lastCommand(CarTab.CAR, "IGNITE_CAR"));
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void aCommandIsRefusedForAShareNotYetValidWhileAnotherRunsAndWithoutALink() throws Exception {
        // Three refusals in a row, each condition undone before the next one, so only one of them
        // holds at a time.
        EquipEntry car = equips.getWorkingEquip();
        startModeOneAfter(() -> {
            car.authInstrument = "ticket";
            // The start time is an hour (3600_000 ms) ahead and the end an hour after that, so the
            // share is not valid yet; setting authInstrument back to null undoes the share.
            car.authStartTime = System.currentTimeMillis() + 3600_000L;
            car.authEndTime = car.authStartTime + 3600_000L;
        });
        assertEquals("车辆授权未到生效时间", CarTab.toast());
        car.authInstrument = null;

        CarStatusManager status = CarTab.manager(CarStatusManager.class);
        // Marks the door-lock control item as running, so a second command is refused; setting it
        // back to null frees the tab for the next case.
        startModeOneAfter(() -> status.setRunningControl(status.getControlItemByType(ParamsKeyConstant.DOOR_LOCK_STATUS)));
        assertEquals("其他指令正在运行，请稍候", CarTab.toast());
        status.setRunningControl(null);

        // Without the platform socket, and off the car's Wi-Fi, there is no link, and the toast is
        // the app's own hint_equip_outline string.
        startModeOneAfter(() -> CarTab.<ProtocolManager>manager(ProtocolManager.class).removeSocket(SocketType.PLATFORM_SOCKET));
        assertEquals(main.getString(R.string.hint_equip_outline), CarTab.toast());
        // Checked once, after all three cases: a command sent or a password screen started in any
        // of them would leave a trace here.
        assertNothingSent();
    }

    @Test
    public void anOpenHoodAndRepairModeAreConfirmedOnTheCarsWifiAndRepairModeRefusesRemoteControl() throws Exception {
        ConfigurationManager settings = CarTab.manager(ConfigurationManager.class);
        // The hood flag is stored under "car_hood_open" followed by the car id, so it is kept for
        // each car separately.
        startModeOneAfter(() -> settings.putShareBoolean("car_hood_open" + CarTab.CAR, true));
        // passwordScreen pauses main and returns the started screen; each call is paired with
        // CarTab.back so the tab resumes.
        assertTrue("over the platform an open hood goes straight on", CarTab.passwordScreen(main) instanceof ControlPwdInputActivity);
        CarTab.back(main);

        // On the car's Wi-Fi the same hood flag brings up a confirmation instead, and cancelling
        // it sends nothing.
        CarTab.carWifi(main, "RL_000001");
        startModeOneAfter(() -> settings.putShareBoolean("car_hood_open" + CarTab.CAR, true));
        assertTrue(CarTab.dialogTexts().contains("发动机舱盖开启，请确保操作安全。是否继续操作？"));
        CarTab.tap(ShadowDialog.getLatestDialog().findViewById(R.id.btn_cancel));
        assertNothingSent();

        // what the settings screen sends to turn repair mode on, then a sync
        SocketAction repair = new SocketAction(main, CommandType.SET_REPAIR_TYPE, SocketType.PLATFORM_SOCKET);
        repair.addParam(ParamsKeyConstant.KEY_CTRL, 1);
        repair.addParam(ParamsKeyConstant.KEY_EQUIP_ID, CarTab.CAR);
        // Both callbacks are empty: the result is read from Platform's car status, not from the
        // listener.
        repair.setSocketActionListener(new SocketActionListener() {
            public void onSuccess(CommandType type, Map<String, Object> params) {
            }

            public void onFailed(int code, int errorCount, String msg) {
            }
        });
        CarTab.<ProtocolManager>manager(ProtocolManager.class).submit(repair);
        // Waits until Platform holds 1 for the car's "0113" value; the refresh after it syncs that
        // value to the tab.
        Screens.until(() -> Platform.carStatus(CarTab.CAR, "0113") == 1);
        CarTab.refresh(main);
        // The forbid text on the tab is shown once the tab has taken repair mode in.
        Screens.until(() -> main.findViewById(R.id.iv_main_forbid_txt).isShown());
        // Nothing is changed here: repair mode alone now brings up the confirmation.
        startModeOneAfter(() -> { });
        assertTrue(CarTab.dialogTexts().contains("[维修模式]已开启，请确保操作安全。是否继续操作？"));
        // Confirming the dialog goes on to the password screen.
        CarTab.tap(ShadowDialog.getLatestDialog().findViewById(R.id.btn_sure));
        assertTrue("continued", CarTab.passwordScreen(main) instanceof ControlPwdInputActivity);
        CarTab.back(main);

        // a share without direct rights sends over the platform even on the car's Wi-Fi: refused
        EquipEntry car = equips.getWorkingEquip();
        car.authInstrument = "ticket";
        car.ctrlItemStr = "01";
        // A share with ctrlItemStr "01" that is valid for the next hour.
        car.authEndTime = System.currentTimeMillis() + 3600_000L;
        startModeOneAfter(() -> { });
        // Still on the car's Wi-Fi, but this share goes over the platform, so the repair-mode
        // refusal applies.
        assertTrue(CarTab.toast().startsWith("[维修模式]已开启，无法远程控制车辆"));
        assertNothingSent();
        car.authInstrument = null;

        // Off the Wi-Fi, with the car back to its owner (authInstrument null), a remote command is
        // refused as well.
        CarTab.carWifi(main, null);
        startModeOneAfter(() -> { });
        assertTrue(CarTab.toast().startsWith("[维修模式]已开启，无法远程控制车辆"));
        assertNothingSent();
    }

    @Test
    public void theHomeKeyClosesAnOpenConfirmation() throws Exception {
        ConfigurationManager settings = CarTab.manager(ConfigurationManager.class);
        CarTab.carWifi(main, "RL_000001");
        startModeOneAfter(() -> settings.putShareBoolean("car_hood_open" + CarTab.CAR, true));
        Dialog hood = ShadowDialog.getLatestDialog();
        assertTrue(hood.isShowing());
        // The broadcast carries the reason "homekey", which Android sends when Home is pressed.
        main.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        Screens.idle(100);
        assertFalse(hood.isShowing());
    }

    @Test
    public void thePlatformPasswordIsKeptForTwoIdleMinutes() throws Exception {
        CarTab.mode(main, R.id.btn_car_status_center_mode_1);
        // The first command asks for the password; a successful start puts it in the platform
        // channel's cache.
        CarTab.enterPassword(main, "123456");
        assertEquals("车辆远程启动成功", CarTab.toast());
        String cached = equips.getDefaultPassword();
        assertNotNull(cached);

        // Reads the private ctrlPwdMap, keyed by car id, to age the entry's startTime without
        // waiting.
        CtrlPasswordEntry entry = ReflectionHelpers.<Map<String, CtrlPasswordEntry>>getField(equips, "ctrlPwdMap").get(CarTab.CAR);
        // 119 s old is still inside two minutes, so the read succeeds and starts the time again.
        entry.startTime -= 119_000L;
        assertEquals(cached, equips.getDefaultPassword());
        // each use starts the two minutes again
        entry.startTime -= 119_000L;
        assertEquals(cached, equips.getDefaultPassword());
        // Aged again by 119 s the entry is still kept; 121 s is over the 120 s limit, so the entry
        // is dropped.
        entry.startTime -= 121_000L;
        assertNull(equips.getDefaultPassword());

        // With the cache empty, mode 2 of the stop dialog opens the password screen again.
        CarTab.mode(main, R.id.btn_car_status_center_mode_2);
        assertTrue(CarTab.passwordScreen(main) instanceof ControlPwdInputActivity);
    }

    @Test
    public void eachChannelKeepsItsOwnPasswordAndAWrongOneDropsOnlyTheOpenChannels() throws Exception {
        CarTab.mode(main, R.id.btn_car_status_center_mode_1);
        CarTab.enterPassword(main, "123456");
        assertEquals("车辆远程启动成功", CarTab.toast());
        String platformPassword = equips.getDefaultPassword();

        CarTab.carWifi(main, "RL_000001");
        // On the car's Wi-Fi the Wi-Fi channel's entry is read, and it is still empty.
        assertNull(equips.getDefaultPassword());
        CarTab.mode(main, R.id.btn_car_status_center_mode_2);
        CarTab.enterPassword(main, "123456");
        assertEquals("锁车停止模式操作成功", CarTab.toast());
        assertNotNull(equips.getDefaultPassword());

        // the password is changed on the car: the one kept for the Wi-Fi is now wrong
        EquipEntry car = equips.getWorkingEquip();
        // The new password comes first and the old one second.
        CarTab.<PwdManager>manager(PwdManager.class).modifyCtrlPwd("654321", "123456", "1", car.carNum, car.equipId);
        Screens.until(() -> Platform.lastCommand(CarTab.CAR, "CHANGE_CTL_PWD") != null);
        CarTab.mode(main, R.id.btn_car_status_center_mode_1);
        // With a password kept for the Wi-Fi, mode 1 only asks to confirm and opens no password
        // screen.
        assertTrue(CarTab.dialogTexts().contains("请您确认是否执行此次操作？"));
        CarTab.tap(ShadowDialog.getLatestDialog().findViewById(R.id.btn_sure));
        // The car refuses the kept password; the dialog shows the tries left, and the Wi-Fi entry
        // is dropped.
        Screens.until(() -> CarTab.dialogTexts().contains("您还可以尝试4次"));
        assertNull(equips.getDefaultPassword());

        CarTab.carWifi(main, null);
        // Leaving the Wi-Fi brings back the platform entry, which the wrong password did not
        // touch.
        assertEquals(platformPassword, equips.getDefaultPassword());
    }
}
