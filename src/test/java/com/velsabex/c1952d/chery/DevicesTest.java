/*
 * Runs device-management flows through the DeviceSteps helpers: listing cars, setting another car
 * current, binding from a scanned label, refusing another make, binding right after registration,
 * and unbinding with an SMS code. List rows are compared as the joined visible texts of each row,
 * and current() inserts the marker line the working car's row carries. Bind flows end in
 * returnFrom, which waits for the bind screen to finish and hands its result to the device list by
 * hand; the tests then poll until the list reloads. The last test calls EquipDB.updateEquipList
 * directly on rows built by equip().
 */
package com.velsabex.c1952d.chery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.velsabex.c1952d.chery.database.EquipDB;
import com.velsabex.c1952d.chery.entry.EquipEntry;
import com.velsabex.c1952d.chery.logic.manager.EquipManager;
import com.velsabex.c1952d.chery.ui.BindNewDeviceActivity;
import com.velsabex.c1952d.chery.ui.LoginActivity;
import com.velsabex.c1952d.chery.ui.WebActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.Platform;

/** The device list, binding a car, unbinding one (and the CAR_UNBIND that follows). */
@RunWith(RobolectricTestRunner.class)
public class DevicesTest extends DeviceSteps {

    /**
     * One row's texts, each followed by a newline as DeviceSteps joins them. NEW_ROW differs only
     * in the plate, since the tests expect both cars to show the same other fields.
     */
    private static final String ROW = "车牌号：沪A12345\n服务号：4008001234\n服务截止日期(含)：2027-12-31\n版本号：000E-2036-1\n";
    private static final String NEW_ROW = ROW.replace("沪A12345", NEW_PLATE);

    /** The cars with their versions; 设为当前 makes another car the working one, the Car tab follows. */
    @Test
    public void anotherCarSetCurrentBecomesTheCarOfTheCarTab() throws Exception {
        Activity main = main(OWNER);
        Activity devices = devices(main);
        // At first only the seeded car is listed, marked current.
        assertEquals(Arrays.asList(current(ROW)), rows(devices));
        secondCar(devices);
        assertEquals(Arrays.asList(current(ROW), NEW_ROW), rows(devices));

        rowButton(devices, 1, "设为当前");
        awaitDialog("您是否要设置此设备为默认设备？");
        answer("确定");
        // The wait ends once the new plate reaches the first row, when the list has been
        // reordered.
        Screens.until(() -> rows(devices).get(0).contains(NEW_PLATE));

        assertEquals(Arrays.asList(current(NEW_ROW), ROW), rows(devices));
        assertEquals(NEW_CAR, manager(EquipManager.class).getWorkingEquip().equipId);
        main.findViewById(R.id.car_tab).performClick();
        Screens.idle(300);
        // The Car tab header joins the service number and the working car's plate, here the new
        // plate.
        assertTrue(Screens.texts(main).contains("4008001234(" + NEW_PLATE + ")"));
    }

    /** A scanned label loses its leading P; the bound car is saved and made the current one. */
    @Test
    public void aScannedCarIsBoundSavedAndMadeCurrent() throws Exception {
        Activity devices = devices(main(OWNER));

        // The label is scanned with a leading P, and the device id field is expected to hold it
        // without that P.
        Activity bind = bind(devices, NEW_VIN, "P" + NEW_CAR);
        assertEquals(NEW_CAR, ((TextView) bind.findViewById(R.id.et_bind_new_device_SBUI_device_id)).getText().toString());
        awaitDialog("绑定成功，是否将该车辆设为当前车辆？");
        answer("确定");
        returnFrom(bind, devices);
        Screens.until(() -> rows(devices).size() == 2);

        // The car is stored under the owner, with the VIN in carNum and the typed plate.
        EquipEntry saved = equipDB().getEquip(OWNER, NEW_CAR);
        assertEquals(NEW_VIN, saved.carNum);
        assertEquals(NEW_PLATE, saved.plate);
        assertEquals(NEW_CAR, manager(EquipManager.class).getWorkingEquip().equipId);
        assertEquals(Arrays.asList(current(NEW_ROW), ROW), rows(devices));
    }

    /** Only the CHERY make binds; the platform's check list shows as texts in the bind-error dialog. */
    @Test
    public void anotherMakeIsRefusedAndTheErrorCodesAreShownAsTexts() throws Exception {
        Activity devices = devices(main(OWNER));

        // The VIN and label of another make stop the bind with a toast.
        Activity bind = bind(devices, "LNBSC1AK9RD000003", "E2000000000000003");
        awaitToast("该车型暂不支持绑定");
        // The label stays and only the VIN is retyped, so this time the bind fails with the
        // platform's error dialog.
        type(bind, R.id.et_bind_new_device_VIN_plate, NEW_VIN);
        bind.findViewById(R.id.btn_register_SBUI_formal).performClick();
        answer("继续");

        assertTrue(awaitDialog("绑定失败：可能以下原因，请检查确认").contains("车架号与设备不匹配"));
        assertNull(equipDB().getEquip(OWNER, "E2000000000000003"));
        // Nothing is saved for that label, and the owner still has exactly one car.
        assertEquals(1, manager(EquipManager.class).getEquipEntries().size());
    }

    /** After registering: the new account logs in to bind, owns the car, and Login follows. */
    @Test
    public void aCarBoundRightAfterRegisteringIsTheNewAccountsCar() throws Exception {
        // The launcher comes first; the bind screen is then started directly with the extras a
        // fresh registration passes.
        Screens.launch();
        Activity bind = Screens.start(new Intent(app, BindNewDeviceActivity.class)
                .putExtra("phone", FRIEND).putExtra("register", "1").putExtra("pwd", PASSWORD));
        bind.findViewById(R.id.tv_register_service_agreement).performClick();
        // The service agreement link opens WebActivity.
        assertEquals(WebActivity.class.getName(), shadowOf(bind).getNextStartedActivity().getComponent().getClassName());

        type(bind, R.id.et_bind_new_device_SBUI_plate, NEW_PLATE);
        type(bind, R.id.et_bind_new_device_VIN_plate, NEW_VIN);
        type(bind, R.id.et_bind_new_device_SBUI_device_id, NEW_CAR);
        bind.findViewById(R.id.btn_register_SBUI_formal).performClick();
        answer("继续");
        Screens.until(bind::isFinishing);

        // After finishing, the bind screen has started Login with the new phone number in the user
        // extra.
        Intent login = shadowOf(bind).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals(FRIEND, login.getStringExtra("user"));
        main(FRIEND);
        assertEquals(NEW_CAR, manager(EquipManager.class).getWorkingEquip().equipId);
    }

    /** The working car unbound with an SMS code; the other car is the default. */
    @Test
    public void unbindingTheWorkingCarLeavesTheOtherOneAsDefault() throws Exception {
        Activity devices = devices(main(OWNER));
        secondCar(devices);

        // Unbinding asks twice: a confirm, then a dialog showing the phone number with a code
        // field.
        rowButton(devices, 0, "解绑");
        answer("确定");
        awaitDialog("手机号码：" + OWNER);
        ShadowDialog.getLatestDialog().findViewById(R.id.pop_bt_send).performClick();
        // Platform keeps the last code sent to the number; the test waits for it and types it in.
        Screens.until(() -> Platform.lastSmsCode(OWNER) != null);
        ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.pop_et_identify_code)).setText(Platform.lastSmsCode(OWNER));
        answer("确定");
        awaitToast("设备解绑成功");
        Screens.until(() -> rows(devices).equals(Arrays.asList(current(NEW_ROW))));

        assertEquals(Arrays.asList(current(NEW_ROW)), rows(devices));
        assertEquals(NEW_CAR, manager(EquipManager.class).getWorkingEquip().equipId);
        // The unbound car's row is gone from the database as well as from the list.
        assertNull(equipDB().getEquip(OWNER, CAR));
    }

    /** EquipDB.updateEquipList: the platform's list replaces the account's rows but for running shares. */
    @Test
    public void theStoredListFollowsThePlatformButKeepsRunningShares() {
        EquipDB db = equipDB();
        // The rows are the owner's own car, a share with an hour left, a share that ended 1 ms
        // ago, and a friend's car.
        db.save(equip(OWNER, CAR, 0));
        db.save(equip(OWNER, "E9", 3600000));
        db.save(equip(OWNER, "E8", -1));
        db.save(equip(FRIEND, NEW_CAR, 0));

        db.updateEquipList(OWNER, new ArrayList<>(Arrays.asList(equip(null, NEW_CAR, 0))));
        // After the update the owner has the running share E9 and then the platform's car. The
        // ended share E8 and the old own car are gone, and the friend's row is untouched.
        assertEquals(Arrays.asList("E9", NEW_CAR), ids(db.getEquips(OWNER)));
        assertEquals(Arrays.asList(NEW_CAR), ids(db.getEquips(FRIEND)));
        // A null list still clears the owned rows and keeps E9.
        db.updateEquipList(OWNER, null);
        assertEquals(Arrays.asList("E9"), ids(db.getEquips(OWNER)));
    }

    private static String current(String row) {
        // replaceFirst adds the marker after the first line only, so the plate line is followed by
        // 当前使用 and then the service number line.
        return row.replaceFirst("\n", "\n当前使用\n");
    }

    /** The seed's unbound car bound too, the current car kept; the list reloaded. */
    private static void secondCar(Activity devices) throws Exception {
        Activity bind = bind(devices, NEW_VIN, NEW_CAR);
        awaitDialog("绑定成功，是否将该车辆设为当前车辆？");
        // Cancelling keeps the seeded car current while the new one is still saved.
        answer("取消");
        returnFrom(bind, devices);
        Screens.until(() -> rows(devices).size() == 2);
    }

    /** The bind screen finishes; the device list gets its result. */
    private static void returnFrom(Activity bind, Activity devices) throws InterruptedException {
        Screens.until(bind::isFinishing);
        // The bind screen's own intent is passed as the request intent, together with the result
        // code and data it set.
        shadowOf(devices).receiveResult(bind.getIntent(), shadowOf(bind).getResultCode(), shadowOf(bind).getResultIntent());
    }

    /** An owned car (shareFor 0), else a share (its ticket set) ending shareFor ms from now. */
    private static EquipEntry equip(String user, String id, long shareFor) {
        EquipEntry e = new EquipEntry();
        e.userName = user;
        e.equipId = id;
        // Any non-zero shareFor marks a share; -1 gives one that has already ended.
        if (shareFor != 0) {
            e.authInstrument = "ticket";
            e.authEndTime = System.currentTimeMillis() + shareFor;
        }
        return e;
    }

    private static List<String> ids(List<EquipEntry> equips) {
        List<String> ids = new ArrayList<>();
        // Ids keep list order, so the comparisons check order as well as membership.
        equips.forEach(e -> ids.add(e.equipId));
        return ids;
    }
}
