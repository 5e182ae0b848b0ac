/*
 * Tests the advanced-functions screen using SettingsTest's helpers for opening screens, pressing
 * dialog buttons, waiting for toasts and joining the car's Wi-Fi. Each opening of the screen goes
 * through settled, which waits for the loading dialog to close, because the switches refuse clicks
 * until the car has answered. The first test toggles each car switch, then checks the result
 * against a new screen and the phone's preferences. The second test turns on the sensing key after
 * the control-password check.
 */
package com.velsabex.c1952d.chery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.CheckBox;

import com.velsabex.c1952d.chery.logic.manager.ConfigurationManager;
import com.velsabex.c1952d.chery.ui.AdvantageActionActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The advanced functions (AdvantageActionActivity): four switches on the car (SET_CAR, read
 * back with SEARCH_SET), two on the phone, the sensing key built over the car's Wi-Fi.
 */
@RunWith(RobolectricTestRunner.class)
public class AdvancedTest {

    @Before
    public void install() throws Exception {
        Screens.install();
    }

    /** Opens 高级功能 and waits until the car answered SEARCH_SET (switches refuse clicks before). */
    private static Activity advanced(Activity settings) throws Exception {
        return settled(SettingsTest.open(settings, R.id.advantage_action));
    }

    private static Activity settled(Activity advanced) throws Exception {
        // The latest dialog right after opening is the loading dialog; it is captured before
        // waiting so that a later dialog cannot replace it.
        Dialog loading = ShadowDialog.getLatestDialog();
        // The result of until is asserted, so a dialog that never closes fails the test instead of
        // letting it pass.
        assertTrue(SettingsTest.until(() -> !loading.isShowing()));
        return advanced;
    }

    private static boolean checked(Activity screen, int id) {
        return ((CheckBox) screen.findViewById(id)).isChecked();
    }

    @Test
    public void carSwitchesAreSetOnTheCarAndPhoneSwitchesOnThePhone() throws Exception {
        Activity advanced = advanced(SettingsTest.settings(SettingsTest.main()));
        // The three arrays run in parallel: the view id, the name used in the toast, and whether
        // turning the switch on asks for confirmation first.
        int[] ids = {R.id.btn_car_fire_wall, R.id.btn_wifi_vaild_flameout, R.id.btn_key_protect, R.id.btn_auto_fire_with_low_voltage};
        String[] names = {"车辆防火墙", "熄火后保持WiFi", "钥匙保护", "低电压自动点火"};
        boolean[] warned = {true, false, true, false};
        for (int i = 0; i < ids.length; i++) {
            boolean wasOn = checked(advanced, ids[i]);
            advanced.findViewById(ids[i]).performClick();
            // Only a warned switch being turned on shows the confirmation; turning a switch off
            // goes straight to the car.
            if (warned[i] && !wasOn) {
                SettingsTest.press("确定");
            }
            // Example: turning on 钥匙保护 expects the toast 钥匙保护开启成功.
            SettingsTest.untilToast(names[i] + (wasOn ? "关闭成功" : "开启成功"));
            assertEquals(!wasOn, checked(advanced, ids[i]));
        }

        // SEARCH_SET reads the car's state into a new screen; the phone's own switches go to its settings
        Activity again = settled(Screens.start(new Intent(advanced, AdvantageActionActivity.class)));
        // The checks run on a new screen, so they rest on what the car reports rather than on the
        // views just clicked.
        assertTrue(checked(again, R.id.btn_wifi_vaild_flameout));
        assertTrue(checked(again, R.id.btn_voice_effect));
        again.findViewById(R.id.btn_voice_effect).performClick();
        again.findViewById(R.id.btn_key_response).performClick();
        ConfigurationManager config = SettingsTest.manager(ConfigurationManager.class);
        // Both preferences are read with defaults opposite to the expected values, so each assert
        // passes only if the click wrote the value.
        assertFalse(config.getShareBoolean(AdvantageActionActivity.SP_IGNITE_SOUND, true));
        assertTrue(config.getShareBoolean(AdvantageActionActivity.SP_WIFI_VALID, false));
    }

    @Test
    public void theSensingKeyIsBuiltOverTheCarWifiAfterThePasswordCheck() throws Exception {
        Activity main = SettingsTest.main();
        // The phone joins the car's Wi-Fi before the screen opens, so building the key can go over
        // that Wi-Fi.
        SettingsTest.joinCarWifi();
        Activity advanced = advanced(SettingsTest.settings(main));

        advanced.findViewById(R.id.btn_key_response).performClick();
        assertTrue(SettingsTest.dialogText().contains("启用感应钥匙功能请先验证控制密码"));
        SettingsTest.press("确定");
        SettingsTest.enterPwd(advanced, "123456");

        SettingsTest.untilToast("已建立感应钥匙");
        NotificationManager notes = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Exactly one notification is posted for the built key.
        assertEquals(1, shadowOf(notes).getAllNotifications().size());
        assertTrue(SettingsTest.manager(ConfigurationManager.class).getShareBoolean(AdvantageActionActivity.SP_WIFI_VALID, false));
    }
}
