/*
 * Robolectric tests for sharing a car: granting it to a contact, listing its users, taking it
 * back, receiving it as the other user, the car's Wi-Fi link and an expired share. They use the
 * steps and constants inherited from DeviceSteps to log in, open the device list and act on a
 * car's row. Results are checked on Platform, in UserDB, in EquipManager, and in the intents and
 * toasts the screens produce. The nested provider answers the contact lookups that follow the
 * contact pick.
 */
package com.velsabex.c1952d.chery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.velsabex.c1952d.chery.database.DatabaseHelper;
import com.velsabex.c1952d.chery.database.UserDB;
import com.velsabex.c1952d.chery.entry.EquipEntry;
import com.velsabex.c1952d.chery.logic.manager.AccountManager;
import com.velsabex.c1952d.chery.logic.manager.EquipManager;
import com.velsabex.c1952d.chery.logic.manager.ProtocolManager;
import com.velsabex.c1952d.chery.ui.UnAuthCarActivity;
import com.velsabex.c1952d.chery.ui.password.ControlPwdGestureActivity;
import com.velsabex.protocol.socket.client.constant.SocketType;

import java.util.Calendar;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import standin.Platform;

/** Sharing the car, taking a share back, the users a car is shared with, the platform's events. */
@RunWith(RobolectricTestRunner.class)
public class SharingTest extends DeviceSteps {

    /** The contacts provider, answering for the one contact picked (id 7). */
    public static class ContactsProvider extends ContentProvider {
        /**
         * Two query shapes. A URI path starting with /contacts/7 gets one row holding id 7 and a
         * name. Any other query gets a phone-number column, with a row only when the selection is
         * exactly Phone.CONTACT_ID + " = 7". Other selections get an empty cursor, never null.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            boolean contact = uri.getPath().startsWith("/contacts/7");
            MatrixCursor rows = new MatrixCursor(contact ? new String[]{Contacts._ID, Contacts.DISPLAY_NAME} : new String[]{Phone.DATA1});
            if (contact || (Phone.CONTACT_ID + " = 7").equals(selection)) {
                // The number is stored with +86 and spaces, and the grant test then expects the
                // phone field to equal FRIEND.
                rows.addRow(contact ? new Object[]{7, "李女士"} : new Object[]{"+86 138 0000 0002"});
            }
            return rows;
        }

        /**
         * Returns true so the provider counts as loaded. The write methods below change nothing
         * and report no rows.
         */
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * A contact picked and checked, rights and end time chosen, the control password: the
     * platform holds the share, the name is kept, the SMS app gets the temporary password.
     */
    @Test
    public void aContactGetsTheCarWithTheChosenRightsAndATemporaryPasswordBySms() throws Exception {
        // Registers the provider under the Contacts authority before the screen opens, so its
        // lookups reach it.
        Robolectric.setupContentProvider(ContactsProvider.class, Contacts.CONTENT_URI.getAuthority());
        Activity devices = devices(main(OWNER));
        Activity grant = opened(devices, () -> rowButton(devices, 0, "授权"));

        grant.findViewById(R.id.btn_auth_car_view_contacts).performClick();
        // The contacts button starts a pick for a result. The test answers it with the contact URI
        // ending in 7, which the provider above recognises.
        Intent pick = shadowOf(grant).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(grant).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.withAppendedPath(Contacts.CONTENT_URI, "7")));
        assertEquals(FRIEND, ((TextView) grant.findViewById(R.id.et_auth_car_phone)).getText().toString());
        assertEquals("李女士", ((TextView) grant.findViewById(R.id.et_auth_car_user_name)).getText().toString());
        // The number must pass verification, shown by the toast, before the share can be
        // confirmed.
        tap(grant, "验证");
        awaitToast("该账号验证通过");

        grant.findViewById(R.id.rl_auth_car_auth_list).performClick();
        // rights[0] receives the intent the grant screen started, so the rights screen's result
        // can be routed back to it with receiveResult. onBackPressed is what sets that result.
        Intent[] rights = new Intent[1];
        Activity level = startedForResult(grant, rights);
        ((CheckBox) level.findViewById(R.id.btn_old_footmark)).setChecked(true);
        level.onBackPressed();
        shadowOf(grant).receiveResult(rights[0], shadowOf(level).getResultCode(), shadowOf(level).getResultIntent());
        // The end is three days after today. The time dialog appears only after the date is
        // confirmed, and 20:30 gives an endValidTime of "%tF 20:30:00" for that date.
        Calendar end = Calendar.getInstance();
        end.add(Calendar.DATE, 3);
        grant.findViewById(R.id.rl_auth_car_end_time).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(end.get(Calendar.YEAR), end.get(Calendar.MONTH), end.get(Calendar.DATE));
        date.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        Screens.idle(100);
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(20, 30);
        time.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();
        Screens.idle(100);

        tap(grant, "确认授权");
        answer("确定");
        controlPassword(grant);
        Screens.until(grant::isFinishing);

        assertEquals("授权成功", ShadowToast.getTextOfLatestToast());
        // The SMS intent is the next started activity after the pick. Its body is the label
        // followed by exactly six digits.
        Intent sms = shadowOf(grant).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:" + FRIEND, sms.getDataString());
        assertTrue(sms.getStringExtra("sms_body").matches("授权控制密码：\\d{6}"));
        assertEquals("李女士", ((UserDB) DatabaseHelper.getHelper(app).getDatabase(app, UserDB.class)).getName(FRIEND));
        Map<String, Object> share = Platform.share(CAR, FRIEND);
        // The platform's control level is compared in upper case, so "0f1f" and "0F1F" both pass.
        assertEquals("0F1F", share.get("controlLevel").toString().toUpperCase());
        assertEquals(String.format("%tF 20:30:00", end), share.get("endValidTime"));
    }

    /** A tap on the owner's car lists the users it is shared with, named from t_user. */
    @Test
    public void theCarsRowListsTheUsersItIsSharedWith() throws Exception {
        Activity devices = devices(main(OWNER));
        share(devices, FRIEND, "小李");

        ListView list = devices.findViewById(android.R.id.list);
        // A tap on the first row of the list opens the users screen. The test waits until the
        // shared number appears there.
        Activity users = opened(devices, () -> list.performItemClick(list.getChildAt(0), 0, 0));
        Screens.until(() -> Screens.texts(users).contains(FRIEND));

        Map<String, Object> share = Platform.share(CAR, FRIEND);
        // The screen's full text must match in order: back, title, name, number, and the start and
        // end times taken from Platform. Any extra text view breaks the match.
        assertEquals("返回\n授权用户列表\n小李\n" + FRIEND + "\n" + share.get("startValidTime") + "\n" + share.get("endValidTime"),
                Screens.texts(users));
    }

    /** 去权 once the number is checked, with the control password, ends the share on the platform. */
    @Test
    public void aShareTakenBackIsGoneFromThePlatform() throws Exception {
        Activity devices = devices(main(OWNER));
        share(devices, FRIEND, "小李");
        Activity revoke = opened(devices, () -> rowButton(devices, 0, "去权"));

        // Confirming before the number is checked only gives a toast. Verification has to succeed
        // first, then confirmation and the control password end the share.
        revoke.findViewById(R.id.btn_auth_car_confirm_auth).performClick();
        awaitToast("请先验证对方账号");
        type(revoke, R.id.et_unauth_car_getcode, FRIEND);
        revoke.findViewById(R.id.btn_unauth_car_getcode).performClick();
        awaitToast("该账号验证通过");
        revoke.findViewById(R.id.btn_auth_car_confirm_auth).performClick();
        controlPassword(revoke);

        awaitToast("取消授权成功");
        assertTrue(revoke.isFinishing());
        // The platform removes the share asynchronously, so the test waits for it to be gone
        // before asserting null.
        Screens.until(() -> Platform.share(CAR, FRIEND) == null);
        assertNull(Platform.share(CAR, FRIEND));
    }

    /** UnAuthCarActivity asks for the control password of the car in its extra, not the working car's. */
    @Test
    public void takingAShareBackAsksThePasswordOfThatCar() throws Exception {
        Activity main = main(OWNER);
        // A car other than the working CAR, marked with password type "2". The screen must open
        // ControlPwdGestureActivity, so it reads the type from this extra.
        EquipEntry gestureCar = new EquipEntry();
        gestureCar.equipId = NEW_CAR;
        gestureCar.setCtrlPwdType("2");
        Activity revoke = Screens.start(new Intent(main, UnAuthCarActivity.class).putExtra("equip", gestureCar));
        type(revoke, R.id.et_unauth_car_getcode, FRIEND);
        revoke.findViewById(R.id.btn_unauth_car_getcode).performClick();
        awaitToast("该账号验证通过");

        Activity password = opened(revoke, () -> revoke.findViewById(R.id.btn_auth_car_confirm_auth).performClick());

        assertTrue(password instanceof ControlPwdGestureActivity);
    }

    /**
     * A share made while its user was away reaches them at login, is accepted (a gesture
     * password offered) and is their car; taken back, it leaves with its notice.
     */
    @Test
    public void aShareReachesTheOtherUserAndLeavesWhenTakenBack() throws Exception {
        Activity main = main(OWNER);
        share(devices(main), FRIEND, "小李");
        // Logs out and waits until AccountManager reports no login before FRIEND logs in on the
        // login screen.
        main.findViewById(R.id.logout).performClick();
        Activity login = Screens.next(main);
        Screens.until(() -> !manager(AccountManager.class).isLogin());

        Screens.login(login, FRIEND, PASSWORD);
        awaitDialog("您已获得车主的授权，是否确认接受授权");
        answer("接受");
        awaitDialog("授权成功，是否要设置手势控制密码？");

        // The accepted share becomes FRIEND's working car, with its plate and every right asserted
        // except history trajectory.
        EquipEntry shared = manager(EquipManager.class).getWorkingEquip();
        assertEquals(CAR, shared.equipId);
        assertEquals("沪A12345", shared.plate);
        assertTrue(shared.isAccredit() && shared.can4GControl() && shared.canDirectControl() && shared.canTrajectory());
        assertFalse(shared.canHistoryTraj());

        // The revoke is made on Platform, not in the app. The app learns of it, shows the notice
        // and drops the car, leaving no cars and no working car.
        Platform.revoke(CAR, FRIEND);
        awaitToast("您有一辆授权车被收回");
        assertTrue(manager(EquipManager.class).getEquipEntries().isEmpty());
        assertNull(manager(EquipManager.class).getWorkingEquip());
    }

    /** On the car's Wi-Fi its socket is authorised for the owner and the Car tab shows the link. */
    @Test
    public void onTheCarsWifiTheCarTabShowsTheDirectLink() throws Exception {
        Activity main = main(OWNER);
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // Wi-Fi is enabled and connected to the car's SSID, and then the connectivity broadcast
        // makes the app react.
        wifi.setWifiEnabled(true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("RL_000001");
        shadowOf(wifi).setConnectionInfo(info);

        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Screens.until(() -> Screens.texts(main).contains("WIFI直连"));

        assertTrue(Screens.texts(main).contains("WIFI直连"));
        assertTrue(manager(ProtocolManager.class).isOpen(SocketType.CAR_WIFI_SOCKET));
    }

    /** EquipManager.getWorkingEquip: a share whose time is up is dropped; the own car takes over, with a notice. */
    @Test
    public void aShareWhoseTimeIsUpGivesWayToTheOwnCar() throws Exception {
        main(OWNER);
        EquipManager equips = manager(EquipManager.class);
        // A share of NEW_CAR for the logged-in owner, valid for 3000 ms from the current
        // wall-clock time. It is added and made the working car.
        EquipEntry shared = new EquipEntry();
        shared.equipId = NEW_CAR;
        shared.authInstrument = "ticket";
        shared.authStartTime = shared.authSendTime = System.currentTimeMillis();
        shared.authEndTime = shared.authStartTime + 3000;
        shared.userName = OWNER;
        equips.addEquipEntry(shared);
        equips.setWorkingEquip(NEW_CAR);
        assertEquals(NEW_CAR, equips.getWorkingEquip().equipId);

        // Sleeps on the real clock because the share's times come from System.currentTimeMillis.
        // 3100 ms passes the end by 100 ms.
        Thread.sleep(3100);

        // Asking for the working car drops the expired share: CAR returns, one entry is left, no
        // database row remains for NEW_CAR, and the expiry dialog shows.
        assertEquals(CAR, equips.getWorkingEquip().equipId);
        assertEquals(1, equips.getEquipEntries().size());
        assertNull(equipDB().getEquip(OWNER, NEW_CAR));
        awaitDialog("您获得的授权已过期，如需继续请联系车主重新授权");
    }
}
