/*
 * Robolectric tests that log in the seeded owner, open the settings screen from Main's person tab
 * and check what its rows and switches do, reading the results back from Platform's car status,
 * the app's broadcasts, stored preferences and manager state. Each test first calls main(), which
 * waits for the car's status, and then settings(). The dialog, toast and wait helpers all work on
 * whatever dialog or toast is latest, so the order of taps and waits in a test matters. The shake
 * test also adds an accelerometer, joins the car's hotspot and feeds sensor events on both the
 * real and the looper clock.
 */
package com.velsabex.c1952d.chery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.velsabex.c1952d.chery.entry.SettingsEntry;
import com.velsabex.c1952d.chery.logic.manager.AccountManager;
import com.velsabex.c1952d.chery.logic.manager.BaseManager;
import com.velsabex.c1952d.chery.logic.manager.CommonStayManager;
import com.velsabex.c1952d.chery.logic.manager.ConfigurationManager;
import com.velsabex.c1952d.chery.logic.manager.EquipManager;
import com.velsabex.c1952d.chery.logic.manager.ManagerFactory;
import com.velsabex.c1952d.chery.ui.AdvantageActionActivity;
import com.velsabex.c1952d.chery.ui.FlameoutRemoteSetActivity;
import com.velsabex.c1952d.chery.ui.MsgSetActivity;
import com.velsabex.c1952d.chery.ui.PwdSetActivity;
import com.velsabex.c1952d.chery.ui.SettingActivity;
import com.velsabex.c1952d.chery.ui.WifiSetActivity;

import com.velsabex.protocol.thread.Callback;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import standin.Platform;

/**
 * The settings screen (SettingActivity) from the Me tab: its rows, the repair-mode switch, the
 * password check before shake-to-start. A shake starts the engine over the car's Wi-Fi. Then
 * the flame-out settings. Its helpers serve the other car-settings tests.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * The seeded phone number and car id: every test logs in as OWNER and checks CAR, and the
     * shake test uses the pair as the key for isOpenShake.
     */
    static final String OWNER = "13800000001";
    static final String CAR = "E10000001";

    /**
     * Runs before every test, so each test's Screens.launch and login happen after
     * Screens.install.
     */
    @Before
    public void install() throws Exception {
        Screens.install();
    }

    /** The seeded owner logged in, the car's status (password type, repair state) arrived. */
    static Activity main() throws Exception {
        // Goes through the splash and logs in with the seeded password. The screen login returns
        // is the one used as Main from here on.
        Activity main = Screens.login(Screens.launch(), OWNER, "abc12345");
        EquipManager equips = manager(EquipManager.class);
        // Waits until a working car exists and is no longer unknown, which is when its status has
        // arrived. The repair switch is only clickable once this is true. until returns the
        // condition re-read after waiting, so a timeout fails here rather than later.
        assertTrue(until(() -> equips.getWorkingEquip() != null && !equips.getWorkingEquip().isUnknown()));
        return main;
    }

    /** Me tab, then its 设置 row. */
    static Activity settings(Activity main) throws Exception {
        // Switches to the person tab and idles 200 ms so the tab's views exist before the 设置 row
        // is looked up.
        main.findViewById(R.id.person_tab).performClick();
        Screens.idle(200);
        return open(main, R.id.setting);
    }

    /** Taps a view and follows to the screen it opened. */
    static Activity open(Activity from, int id) throws Exception {
        // Taps the view, idles 200 ms, then returns the activity that `from` started, as reported
        // by Screens.next.
        from.findViewById(id).performClick();
        Screens.idle(200);
        return Screens.next(from);
    }

    /** Types the control password on the screen `from` opened for it. */
    static void enterPwd(Activity from, String pwd) throws Exception {
        // The password screen is the activity `from` started. Its bottom-left button submits the
        // typed password.
        Activity input = Screens.next(from);
        ((TextView) input.findViewById(R.id.et_dlg_control_pwd_enter_control_pwd)).setText(pwd);
        input.findViewById(R.id.btn_dlg_common_bottom_left).performClick();
        // the password screen closed: Android brings `from` back to the front
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(from);
        Screens.idle(200);
    }

    /** Taps the button labelled so in the dialog on screen. */
    static void press(String label) throws Exception {
        // The latest dialog must still be showing, or the assert fails with the label as its
        // message, so a tap never lands on a dismissed dialog.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(label, dialog != null && dialog.isShowing());
        Screens.find(dialog.getWindow().getDecorView(), label).performClick();
        Screens.idle(200);
    }

    /**
     * Returns "" when no dialog is showing, so contains checks on it come out false and do not
     * throw.
     */
    static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null || !dialog.isShowing() ? "" : texts(dialog.getWindow().getDecorView(), new StringBuilder());
    }

    /**
     * Depth-first walk that appends each TextView's text and a newline in child order. Buttons are
     * TextViews, so their labels are included: a title "A" over a button "B" gives "A\nB\n".
     */
    private static String texts(View view, StringBuilder out) {
        out.append(view instanceof TextView ? ((TextView) view).getText() + "\n" : "");
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts(((ViewGroup) view).getChildAt(i), out);
        }
        return out.toString();
    }

    /**
     * Waits through Screens.until and then evaluates the condition once more, so the result
     * reflects the state after the wait whether or not it was met.
     */
    static boolean until(BooleanSupplier condition) throws InterruptedException {
        Screens.until(condition);
        return condition.getAsBoolean();
    }

    static void untilToast(String text) throws InterruptedException {
        // The assert message shows both the expected text and the latest toast, so a failure shows
        // what appeared instead.
        assertTrue(text + " / " + ShadowToast.getTextOfLatestToast(), until(() -> text.equals(ShadowToast.getTextOfLatestToast())));
    }

    /** The phone joins the car's hotspot (RL_000001); the app adds the car's Wi-Fi socket. */
    static void joinCarWifi() throws Exception {
        // Gives the shadow WifiManager a connection whose SSID is RL_000001 and then sends
        // CONNECTIVITY_ACTION, which is the broadcast the app reacts to. The 500 ms idle gives the
        // app time to react.
        Application app = RuntimeEnvironment.getApplication();
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("RL_000001");
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Screens.idle(500);
    }

    /**
     * Gets the app's manager of the given type from the ManagerFactory singleton. The cast is
     * unchecked, so a wrong type only fails where the result is used.
     */
    @SuppressWarnings("unchecked")
    static <T extends BaseManager> T manager(Class<T> type) {
        return (T) ManagerFactory.getInstance().getManager(RuntimeEnvironment.getApplication(), type);
    }

    @Test
    public void rowsOpenTheirScreensAndTheRepairSwitchFollowsTheCar() throws Exception {
        // Each click is matched through getNextStartedActivity, which takes one started intent per
        // call. So the i-th click is compared with the i-th screen, in order.
        Activity settings = settings(main());
        // Parallel arrays: the index pairs each row with the screen it must start, so a new row
        // needs its screen at the same position.
        int[] rows = {R.id.wifi_set, R.id.pwd_manager, R.id.msg_set, R.id.advantage_action, R.id.flame_set};
        Class<?>[] screens = {WifiSetActivity.class, PwdSetActivity.class, MsgSetActivity.class,
                AdvantageActionActivity.class, FlameoutRemoteSetActivity.class};
        for (int i = 0; i < rows.length; i++) {
            settings.findViewById(rows[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        }

        // The switch is clickable because main() waited for the car's status. Switching on goes
        // through a confirmation dialog (继续), then a success toast, and sets status "0113" to 1 on
        // Platform.
        ToggleButton fix = settings.findViewById(R.id.tb_adv_setup_fix);
        assertTrue(fix.isClickable());
        fix.performClick();
        assertTrue(dialogText().contains("开启[维修模式]后"));
        press("继续");
        untilToast("[维修模式]开启成功");
        assertTrue(fix.isChecked());
        assertEquals(1, Platform.carStatus(CAR, "0113"));
        // Searches every broadcast the app has sent for the fix-mode action carrying status "1".
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream().anyMatch(
                b -> SettingActivity.ACTION_FIX_MODE_RECEIVED.equals(b.getAction()) && "1".equals(b.getStringExtra("status"))));

        // checkFix: a new settings screen asks the car (SEARCH_SET 07) and shows its state
        Activity again = Screens.start(new Intent(settings, SettingActivity.class));
        // A fresh screen's switch becomes checked only when the car's answer arrives, so the test
        // waits for it before acting.
        ToggleButton fixAgain = again.findViewById(R.id.tb_adv_setup_fix);
        assertTrue(until(fixAgain::isChecked));
        // Switching off shows no confirmation dialog: the toast follows the tap directly, and
        // status "0113" returns to 0.
        fixAgain.performClick();
        untilToast("[维修模式]关闭成功");
        assertFalse(fixAgain.isChecked());
        assertEquals(0, Platform.carStatus(CAR, "0113"));
    }

    @Test
    public void aCarThatNeverReportedItsRepairStateGetsAGreyedSwitch() throws Exception {
        Activity main = main();
        // Clears the flag stored under "have_fix_mode" plus the car id after login, so the
        // settings screen opened next reads false.
        manager(ConfigurationManager.class).putShareBoolean("have_fix_mode" + CAR, false);

        Activity settings = settings(main);

        // The row stays visible, but the switch refuses clicks.
        assertTrue(settings.findViewById(R.id.setup_fix_ll).isShown());
        assertFalse(settings.findViewById(R.id.tb_adv_setup_fix).isClickable());
    }

    @Test
    public void shakeSwitchOpensOnlyAfterTheCarAcceptsTheControlPassword() throws Exception {
        Activity settings = settings(main());
        ToggleButton shake = settings.findViewById(R.id.tb_adv_setup_shake);
        CommonStayManager stay = manager(CommonStayManager.class);

        // First try with a wrong password: the dialog reports 4 attempts left, and both the switch
        // and the stored shake flag stay off.
        shake.performClick();
        press("确定");
        enterPwd(settings, "000000");
        assertTrue(until(() -> dialogText().contains("控制密码错误，您还可以尝试4次")));
        assertFalse(shake.isChecked());
        assertFalse(stay.isOpenShake(OWNER, CAR));

        // 返回 closes the error dialog. The same tap, confirm and password sequence then repeats
        // with the right password, 123456.
        press("返回");
        shake.performClick();
        press("确定");
        enterPwd(settings, "123456");
        assertTrue(until(shake::isChecked));
        assertTrue(stay.isOpenShake(OWNER, CAR));

        // Switching off asks for nothing and clears the flag at once: no wait comes before these
        // asserts.
        shake.performClick();
        assertFalse(shake.isChecked());
        assertFalse(stay.isOpenShake(OWNER, CAR));
    }

    /** Switches shake-to-start on while on the car's hotspot; returns Main (Me tab showing). */
    private static Activity shakeOn(SensorManager sensors) throws Exception {
        // the phone has an accelerometer (no linear-acceleration sensor)
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        // The sensor is added before login, so it already exists whenever the app queries the
        // SensorManager.
        Activity main = main();
        // Joins the hotspot before the switch is turned on, so the Wi-Fi socket is ready when a
        // shake arrives.
        joinCarWifi();
        Activity settings = settings(main);
        settings.findViewById(R.id.tb_adv_setup_shake).performClick();
        press("确定");
        enterPwd(settings, "123456");
        assertTrue(until(((ToggleButton) settings.findViewById(R.id.tb_adv_setup_shake))::isChecked));
        // Returns Main rather than the settings screen, so the caller can switch Main's tabs.
        return main;
    }

    /** One shake along X after the phone lay still (over 2 s): swings of 20-40 m/s², 300 ms apart. */
    private static void shake(SensorManager sensors) throws Exception {
        // Both the real clock and the looper advance 2100 ms, just over the 2 s still period.
        // Event timestamps come from System.nanoTime, while the app's own timers run on the
        // looper.
        Thread.sleep(2100);
        Screens.idle(2100);
        // With X readings 0, 20, -20, 20 and Y held at 9.8, the successive X swings are 20, 40 and
        // 40 m/s², each 300 ms apart on both clocks.
        for (float x : new float[]{0, 20, -20, 20}) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
                    .setValues(new float[]{x, 9.8f, 0}).setTimestamp(System.nanoTime()).build());
            Thread.sleep(300);
            Screens.idle(300);
        }
        // A further 1000 ms idle lets the app act on the shake before the caller checks.
        Screens.idle(1000);
    }

    @Test
    public void aShakeOnTheCarTabStartsTheEngineOverTheCarWifiAndNotElsewhere() throws Exception {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // The first shake comes while Main shows the Me tab, and status "010B" stays 0. Only after
        // switching to the Car tab does the same shake succeed and set it to 1.
        Activity main = shakeOn(sensors);
        shake(sensors);
        assertEquals(0, Platform.carStatus(CAR, "010B"));

        main.findViewById(R.id.car_tab).performClick();
        Screens.idle(200);
        shake(sensors);

        untilToast("启动开锁模式操作成功");
        assertEquals(1, Platform.carStatus(CAR, "010B"));
    }

    @Test
    public void flameOutDurationAndTemperatureAreKeptAndUsedByTheNextStart() throws Exception {
        Activity main = main();
        // The flame-out screen is reached through the settings row, so the values it shows are the
        // stored ones. The time picker shows "15" by default.
        Activity flameout = open(settings(main), R.id.flame_set);
        NumberPicker time = flameout.findViewById(R.id.np_car_ignition_time);
        assertEquals("15", time.getDisplayedValues()[time.getValue()]);
        // Time index 9 and temperature index 5 are saved as "10" and "22", as the assertions below
        // pin down.
        time.setValue(9);
        ((NumberPicker) flameout.findViewById(R.id.np_car_ignition_temp)).setValue(5);
        // The bottom-left button saves. The screen finishes after the success toast.
        flameout.findViewById(R.id.btn_dlg_common_bottom_left).performClick();

        untilToast("设置成功");
        assertTrue(flameout.isFinishing());
        ConfigurationManager config = manager(ConfigurationManager.class);
        assertEquals("10", config.getShareString("ignitionduration", ""));
        assertEquals("22", config.getShareString("temperature", ""));
        // Holds the loadSettings result, which arrives through a callback. onError leaves it null,
        // so the wait times out and the assert fails.
        AtomicReference<SettingsEntry> stored = new AtomicReference<>();
        manager(AccountManager.class).loadSettings(new Callback<SettingsEntry>() {
            @Override
            protected void onSucceed(SettingsEntry settings) {
                stored.set(settings);
            }

            @Override
            protected void onError(Object error) {
            }
        });
        assertTrue(until(() -> stored.get() != null));
        assertEquals("10", stored.get().ignitionDuration);
        assertEquals("22", stored.get().temperature);

        // Opening the Car tab puts the saved values into CommonStayManager's static igTime and
        // igTemp, checked after a 200 ms idle.
        main.findViewById(R.id.car_tab).performClick();
        Screens.idle(200);
        assertEquals("10", CommonStayManager.igTime);
        assertEquals("22", CommonStayManager.igTemp);
    }
}
