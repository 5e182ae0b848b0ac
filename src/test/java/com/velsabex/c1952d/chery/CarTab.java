package com.velsabex.c1952d.chery;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velsabex.c1952d.chery.logic.control.ControlItem;
import com.velsabex.c1952d.chery.logic.manager.BaseManager;
import com.velsabex.c1952d.chery.logic.manager.ManagerFactory;
import com.velsabex.c1952d.chery.ui.fragments.CarStatusFragment;

import java.util.function.Supplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * Drives MainActivity's Car tab for the CarTab tests, as the seeded owner of car E10000001.
 */
final class CarTab {

    static final String CAR = "E10000001";

    /** From the launcher through login to MainActivity, once the first sync shows "同步成功". */
    static Activity open() throws Exception {
        // static fields a new process of the app starts with
        ControlItem.errorCountTemp = 0;
        CarStatusFragment.forbidControl = false;
        // Robolectric's MediaPlayer plays only the data sources it is told of: the start sound
        AssetFileDescriptor sound = RuntimeEnvironment.getApplication().getResources().openRawResourceFd(R.raw.sound_start_btn);
        DataSource.setFileDescriptorTransform((fd, offset) -> "raw@" + offset);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("raw@" + sound.getStartOffset()), new ShadowMediaPlayer.MediaInfo(500, 0));
        sound.close();
        Activity main = Screens.login(Screens.launch(), "13800000001", "abc12345");
        await("同步成功", CarTab::loadingText);
        return main;
    }

    /** The loading dialog's text, where the tab shows "同步成功" or "同步失败". */
    static String loadingText() {
        Dialog d = ShadowDialog.getLatestDialog();
        TextView t = d == null ? null : (TextView) d.findViewById(R.id.id_tv_loadingmsg);
        return t == null ? null : t.getText().toString();
    }

    /** Taps after a user's pause (the app drops a tap within 600 ms of the last), toasts before it forgotten. */
    static void tap(View view) throws InterruptedException {
        Thread.sleep(600);
        ShadowToast.reset();
        view.performClick();
        Screens.idle(100);
    }

    /** Taps the centre button, then a mode button of the start or stop dialog it opens. */
    static void mode(Activity main, int modeId) throws InterruptedException {
        tap(main.findViewById(R.id.btn_car_status_center));
        ShadowDialog.getLatestDialog().findViewById(modeId).performClick();
        Screens.idle(100);
    }

    /** The password screen the last tap opened; the tab pauses under it. */
    static Activity passwordScreen(Activity main) throws Exception {
        ReflectionHelpers.<Instrumentation>getField(main, "mInstrumentation").callActivityOnPause(main);
        return Screens.next(main);
    }

    /** The password screen has closed: the tab comes back. */
    static void back(Activity main) {
        ReflectionHelpers.<Instrumentation>getField(main, "mInstrumentation").callActivityOnResume(main);
    }

    /** Types the password on the text password screen the last tap opened, and confirms. */
    static Activity enterPassword(Activity main, String password) throws Exception {
        Activity screen = passwordScreen(main);
        ((TextView) screen.findViewById(R.id.et_dlg_control_pwd_enter_control_pwd)).setText(password);
        screen.findViewById(R.id.btn_dlg_common_bottom_left).performClick();
        back(main);
        return screen;
    }

    /** The phone joins (ssid "RL_000001") or leaves (null) the car's hotspot, and the tab shows it. */
    static void carWifi(Activity main, String ssid) throws InterruptedException {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid == null ? "" : ssid);
        WifiManager wifi = (WifiManager) main.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(ssid != null);
        shadowOf(wifi).setConnectionInfo(info);
        main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        await(ssid == null ? "已连接" : "WIFI直连", () -> text(main, R.id.tv_car_status_device_connect_status));
    }

    static void refresh(Activity main) throws InterruptedException {
        tap(main.findViewById(R.id.rightButtonLay).findViewById(R.id.tb_image_btn));
    }

    /** Waits until the value is the expected one, and checks it. */
    static void await(String expected, Supplier<String> value) throws InterruptedException {
        Screens.until(() -> expected.equals(value.get()));
        assertEquals(expected, value.get());
    }

    static String toast() throws InterruptedException {
        Screens.until(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    /** The texts of the dialog showing, "|" after each. */
    static String dialogTexts() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? texts(d.getWindow().getDecorView()) : "";
    }

    private static String texts(View view) {
        StringBuilder out = new StringBuilder(view instanceof TextView && view.isShown() ? ((TextView) view).getText() + "|" : "");
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            out.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out.toString();
    }

    @SuppressWarnings("unchecked")
    static <T extends BaseManager> T manager(Class<T> type) {
        return (T) ManagerFactory.getInstance().getManager(RuntimeEnvironment.getApplication(), type);
    }

    static String text(Activity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }
}
