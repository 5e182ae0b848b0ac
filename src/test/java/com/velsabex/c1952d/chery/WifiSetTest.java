/*
 * Robolectric tests of WifiSetActivity, reached from the settings screen through SettingsTest
 * helpers (main, settings, open, enterPwd, until, untilToast, press, manager). edit() types the
 * new values and presses 保存; valid values lead to the password screen, after which the result is
 * read from toasts and from the "name,password" string ConfigurationManager keeps under the VIN.
 * The third test seeds ConfigurationManager with program and software type values before the
 * screen opens and later drops the platform socket through ProtocolManager, so the order of those
 * steps matters.
 */
package com.velsabex.c1952d.chery;

import static com.velsabex.c1952d.chery.SettingsTest.CAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.widget.TextView;

import com.velsabex.c1952d.chery.logic.manager.ConfigurationManager;
import com.velsabex.c1952d.chery.logic.manager.ProtocolManager;
import com.velsabex.c1952d.chery.ui.WifiSetActivity;
import com.velsabex.c1952d.chery.utils.CheckUtils;
import com.velsabex.protocol.socket.client.constant.SocketType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The car's Wi-Fi name and password (WifiSetActivity): shown from the car, edited and saved
 * by the owner, replaced on cars that cannot take a chosen name, the hotspot restarted.
 */
@RunWith(RobolectricTestRunner.class)
public class WifiSetTest {

    /**
     * Key under which ConfigurationManager holds the saved value; after a save it reads "RL_" +
     * name + "," + password.
     */
    private static final String VIN = "LVVDB11B4RD000001";

    @Before
    public void install() throws Exception {
        Screens.install();
    }

    private static TextView name(Activity wifi) {
        return wifi.findViewById(R.id.wifi_name);
    }

    private static TextView pwd(Activity wifi) {
        return wifi.findViewById(R.id.wifi_pwd);
    }

    /** The owner touches the name field and types a name and a password; the title bar offers 保存. */
    private static void edit(Activity wifi, String newName, String newPwd) {
        // The ACTION_DOWN at (1,1) is dispatched before any text changes, following edit()'s
        // touch-then-type order; 保存 is then found by its text anywhere in the decor view.
        name(wifi).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        name(wifi).setText(newName);
        pwd(wifi).setText(newPwd);
        Screens.find(wifi.getWindow().getDecorView(), "保存").performClick();
    }

    @Test
    public void theOwnerSavesANewNameAndPasswordAndRestartsTheHotspot() throws Exception {
        Activity wifi = SettingsTest.open(SettingsTest.settings(SettingsTest.main()), R.id.wifi_set);
        // The name arrives after the screen opens, so it is polled; here it shows without the RL_
        // prefix the stored value carries.
        assertTrue(SettingsTest.until(() -> "000001".equals(name(wifi).getText().toString())));
        assertEquals("12345678", pwd(wifi).getText().toString());

        edit(wifi, "mycar01", "abcd1234");
        // A valid edit leads to the password screen, where 123456 is entered before anything is
        // sent.
        SettingsTest.enterPwd(wifi, "123456");

        SettingsTest.untilToast("车内WiFi设置成功");
        assertEquals("RL_mycar01,abcd1234", SettingsTest.manager(ConfigurationManager.class).getShareString(VIN, ""));
        // A freshly started WifiSetActivity shows the new values, so they come from saved state,
        // not from the old screen's fields.
        Activity again = Screens.start(new Intent(wifi, WifiSetActivity.class));
        assertTrue(SettingsTest.until(() -> "abcd1234".equals(pwd(again).getText().toString())));
        assertEquals("mycar01", name(again).getText().toString());

        again.findViewById(R.id.restart_wifi).performClick();
        // The restart is only sent after the 确认 prompt is pressed.
        SettingsTest.press("确认");
        SettingsTest.untilToast("WIFI重启指令发送完成");
    }

    @Test
    public void aNameOrPasswordAgainstTheRulesIsRefusedBeforeThePasswordScreen() throws Exception {
        Activity wifi = SettingsTest.open(SettingsTest.settings(SettingsTest.main()), R.id.wifi_set);
        assertTrue(SettingsTest.until(() -> "12345678".equals(pwd(wifi).getText().toString())));

        // "my_car" fails on its underscore; "abc1234" below fails on having only 7 characters.
        edit(wifi, "my_car", "abcd1234");
        SettingsTest.untilToast("wifi名称必须为6-12位数字或字母");
        edit(wifi, "mycar01", "abc1234");
        SettingsTest.untilToast("wifi密码必须为8-12位数字或字母");
        // Screens.next returning the same activity means no password screen was started for either
        // rejected edit.
        assertSame(wifi, Screens.next(wifi));

        // Boundaries checked directly: names of 6 and 12 letters or digits pass while 5, 13 and
        // Chinese characters fail; passwords of 8 and 12 pass while 7, 13 and one containing a
        // space fail.
        assertTrue(CheckUtils.isWifiNameValid("abc123") && CheckUtils.isWifiNameValid("ABCdef123456"));
        assertFalse(CheckUtils.isWifiNameValid("abc12") || CheckUtils.isWifiNameValid("abcdef1234567") || CheckUtils.isWifiNameValid("车内热点名称"));
        assertTrue(CheckUtils.isWifiPwdValid("12345678") && CheckUtils.isWifiPwdValid("abcdefABCD12"));
        assertFalse(CheckUtils.isWifiPwdValid("1234567") || CheckUtils.isWifiPwdValid("1234567890123") || CheckUtils.isWifiPwdValid("1234 5678"));
    }

    @Test
    public void aCarThatCannotTakeANameGetsANewOneAndOnlyWhileThePlatformIsConnected() throws Exception {
        Activity main = SettingsTest.main();
        // the car reported an old program (000E, software 2035): it cannot take a chosen name
        ConfigurationManager config = SettingsTest.manager(ConfigurationManager.class);
        // Program and software values stored under CAR-prefixed keys before opening the screen;
        // with them the field shows RL_000001 and change_wifi is offered.
        config.putShareString(CAR + "_programe_type", "000E");
        config.putShareString(CAR + "_software_type", "2035");
        Activity wifi = SettingsTest.open(SettingsTest.settings(main), R.id.wifi_set);
        assertTrue(SettingsTest.until(() -> "RL_000001".equals(name(wifi).getText().toString())));

        // change_wifi asks for a replacement name without any editing, still behind the password
        // screen.
        wifi.findViewById(R.id.change_wifi).performClick();
        SettingsTest.enterPwd(wifi, "123456");
        SettingsTest.untilToast("车内WiFi设置成功");
        String replaced = name(wifi).getText().toString();
        // The replaced name is passed as the assertion message so a failure shows what was
        // produced.
        assertTrue(replaced, replaced.startsWith("RL_") && !replaced.equals("RL_000001"));
        // Only the name changes; the stored password stays 12345678.
        assertEquals(replaced + ",12345678", config.getShareString(VIN, ""));

        ProtocolManager protocol = SettingsTest.manager(ProtocolManager.class);
        // Removing the platform socket and waiting until it reports closed makes the second
        // change_wifi meet a disconnected platform.
        protocol.removeSocket(SocketType.PLATFORM_SOCKET);
        assertTrue(SettingsTest.until(() -> !protocol.isOpen(SocketType.PLATFORM_SOCKET)));
        wifi.findViewById(R.id.change_wifi).performClick();
        SettingsTest.untilToast("服务器未连接");
        // With the platform down the request is refused with 服务器未连接 before any password screen.
        assertSame(wifi, Screens.next(wifi));
    }
}
