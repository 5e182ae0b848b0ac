package com.velsabex.c1952d.chery;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.velsabex.c1952d.chery.database.DatabaseHelper;
import com.velsabex.c1952d.chery.database.EquipDB;
import com.velsabex.c1952d.chery.logic.manager.BaseManager;
import com.velsabex.c1952d.chery.logic.manager.ManagerFactory;

import java.util.ArrayList;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The steps a user takes on the device list and the screens it opens, for DevicesTest and
 * SharingTest; each test starts on a fresh install.
 */
abstract class DeviceSteps {

    static final String OWNER = "13800000001";
    static final String FRIEND = "13800000002";
    static final String PASSWORD = "abc12345";
    static final String CAR = "E10000001";
    /** The seed's unbound CHERY car: its label and VIN, and the plate it is bound with. */
    static final String NEW_CAR = "E1000000000000002";
    static final String NEW_VIN = "LVVDB11B6RD000002";
    static final String NEW_PLATE = "沪B67890";

    Application app;

    @Before
    public void install() throws Exception {
        app = Screens.install();
    }

    EquipDB equipDB() {
        return (EquipDB) DatabaseHelper.getHelper(app).getDatabase(app, EquipDB.class);
    }

    @SuppressWarnings("unchecked")
    static <T extends BaseManager> T manager(Class<T> type) {
        return (T) ManagerFactory.getInstance().getManager(RuntimeEnvironment.getApplication(), type);
    }

    /** The account logged in from the launcher: the main screen, its first replies in. */
    static Activity main(String phone) throws Exception {
        Activity main = Screens.login(Screens.launch(), phone, PASSWORD);
        Screens.idle(1500);
        return main;
    }

    /** Me tab → 设备管理, the first-visit guide closed. */
    static Activity devices(Activity main) throws Exception {
        main.findViewById(R.id.person_tab).performClick();
        Screens.idle(300);
        main.findViewById(R.id.equip_manager).performClick();
        Activity devices = Screens.next(main);
        Screens.idle(1000);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_device_first).performClick();
        return devices;
    }

    /** A finger swipes the row to the left and taps the button with the text that came out. */
    static void rowButton(Activity devices, int row, String text) {
        ListView list = devices.findViewById(android.R.id.list);
        float y = list.getChildAt(row).getTop() + 10;
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < 3; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(0, 50 * i, actions[i], 300 - 120 * i, y, 0));
        }
        View button = byText(list.getChildAt(row), text);
        if (!button.isShown()) {
            throw new AssertionError(text + " did not come out");
        }
        button.performClick();
    }

    /** The rows of the device list, each as its visible texts. */
    static ArrayList<String> rows(Activity devices) {
        ListView list = devices.findViewById(android.R.id.list);
        ArrayList<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(texts(list.getChildAt(i)));
        }
        return rows;
    }

    private static String texts(View view) {
        StringBuilder out = new StringBuilder();
        if (view.getVisibility() == View.VISIBLE) {
            if (view instanceof TextView) {
                out.append(((TextView) view).getText()).append('\n');
            }
            for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
                out.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out.toString();
    }

    private static View byText(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        if (found.isEmpty()) {
            throw new AssertionError("no " + text + " in " + texts(root));
        }
        return found.get(0);
    }

    static void tap(Activity activity, String text) {
        byText(activity.getWindow().getDecorView(), text).performClick();
    }

    static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /** The texts of the dialog on top. */
    static String dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? texts(dialog.getWindow().getDecorView()) : "";
    }

    /** Waits for a dialog with the text; returns its texts. */
    static String awaitDialog(String text) throws InterruptedException {
        Screens.until(() -> dialog().contains(text));
        if (!dialog().contains(text)) {
            throw new AssertionError("no dialog with " + text + ", on top: " + dialog());
        }
        return dialog();
    }

    /** Taps the dialog's own button with the text, else one with the text in its content. */
    static void answer(String button) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        for (int id : new int[]{R.id.btn_sure, R.id.btn_cancel}) {
            TextView own = dialog.findViewById(id);
            if (own != null && own.isShown() && button.contentEquals(own.getText())) {
                own.performClick();
                return;
            }
        }
        byText(dialog.getWindow().getDecorView(), button).performClick();
    }

    static void awaitToast(String text) throws InterruptedException {
        Screens.until(() -> text.equals(ShadowToast.getTextOfLatestToast()));
        if (!text.equals(ShadowToast.getTextOfLatestToast())) {
            throw new AssertionError("no toast " + text + ", last: " + ShadowToast.getTextOfLatestToast());
        }
    }

    /** The control password screen the activity opened: the password typed and confirmed. */
    static void controlPassword(Activity from) throws Exception {
        Activity input = Screens.next(from);
        type(input, R.id.et_dlg_control_pwd_enter_control_pwd, "123456");
        input.findViewById(R.id.btn_dlg_common_bottom_left).performClick();
    }

    /** The activity that the activity started for a result, started; its intent put in started[0]. */
    static Activity startedForResult(Activity from, Intent[] started) throws Exception {
        started[0] = shadowOf(from).getNextStartedActivityForResult().intent;
        return Screens.start(started[0]);
    }

    /** The screen the activity opened from a row button (after what it started before). */
    static Activity opened(Activity devices, Runnable tap) throws Exception {
        while (shadowOf(devices).getNextStartedActivity() != null) {
            continue;
        }
        tap.run();
        Screens.until(() -> shadowOf(devices).peekNextStartedActivity() != null);
        return Screens.next(devices);
    }

    /**
     * 授权 on the first row → AuthCarActivity: number and name typed and checked (验证), the
     * default rights and window (a day from now), 确认授权 with the control password.
     */
    static void share(Activity devices, String phone, String name) throws Exception {
        Activity grant = opened(devices, () -> rowButton(devices, 0, "授权"));
        type(grant, R.id.et_auth_car_phone, phone);
        type(grant, R.id.et_auth_car_user_name, name);
        ShadowToast.reset();
        tap(grant, "验证");
        awaitToast("该账号验证通过");
        tap(grant, "确认授权");
        answer("确定");
        controlPassword(grant);
        Screens.until(grant::isFinishing);
    }

    /**
     * + on the device list → BindNewDeviceActivity: plate and VIN typed, the label scanned (the
     * scanner stand-in takes the code typed), 正式绑定 → 继续. Returns the bind screen.
     */
    static Activity bind(Activity devices, String vin, String label) throws Exception {
        devices.findViewById(R.id.tb_image_btn).performClick();
        Activity bind = Screens.next(devices);
        type(bind, R.id.et_bind_new_device_SBUI_plate, NEW_PLATE);
        type(bind, R.id.et_bind_new_device_VIN_plate, vin.toLowerCase());
        bind.findViewById(R.id.btn_bind_new_device_SBUI_scan_qr).performClick();
        Intent[] scan = new Intent[1];
        Activity scanner = startedForResult(bind, scan);
        ViewGroup box = (ViewGroup) ((ViewGroup) scanner.findViewById(android.R.id.content)).getChildAt(0);
        ((TextView) box.getChildAt(0)).setText(label);
        tap(scanner, "确定");
        shadowOf(bind).receiveResult(scan[0], shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        bind.findViewById(R.id.btn_register_SBUI_formal).performClick();
        answer("继续");
        return bind;
    }
}
