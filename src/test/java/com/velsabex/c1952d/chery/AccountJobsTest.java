/*
 * Drives the account screens end to end under Robolectric. Each test sets text into the Login,
 * Register, SMS-verify and password-modify screens, clicks buttons, and waits with Screens helpers
 * until a screen is started or a toast appears. Replies come from Platform, which also exposes the
 * SMS codes it sent. After each job the test checks what was stored: the account row in AccountDB,
 * the cars in EquipManager and EquipDB, and the settings in AccountManager and
 * ConfigurationManager. The private helpers fill fields and click, and login follows an attempt to
 * whichever screen results.
 */
package com.velsabex.c1952d.chery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.TextView;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.velsabex.c1952d.chery.database.AccountDB;
import com.velsabex.c1952d.chery.database.DatabaseHelper;
import com.velsabex.c1952d.chery.database.EquipDB;
import com.velsabex.c1952d.chery.entry.AccountEntry;
import com.velsabex.c1952d.chery.entry.EquipEntry;
import com.velsabex.c1952d.chery.logic.manager.AccountManager;
import com.velsabex.c1952d.chery.logic.manager.ConfigurationManager;
import com.velsabex.c1952d.chery.logic.manager.EquipManager;
import com.velsabex.c1952d.chery.logic.manager.ManagerFactory;
import com.velsabex.c1952d.chery.ui.BindNewDeviceActivity;
import com.velsabex.c1952d.chery.ui.LoginActivity;
import com.velsabex.c1952d.chery.ui.MainActivity;
import com.velsabex.c1952d.chery.ui.RegisterActivity;
import com.velsabex.c1952d.chery.ui.password.LoginPwdModifyActivity;
import com.velsabex.c1952d.chery.ui.password.SmsCodeVerifyActivity;
import com.velsabex.protocol.utils.SaslClientUtils;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Properties;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import standin.Platform;

/**
 * Logging in online and offline, registering, and resetting a forgotten login password,
 * each from the Login screen the app starts on, with the platform stand-in answering.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    /**
     * Credentials of the account that Platform accepts here: eleven digits and eight characters,
     * so both pass the local checks.
     */
    private static final String PHONE = "13800000001";
    private static final String PWD = "abc12345";

    private Application app;

    @Before
    public void install() throws Exception {
        // Runs before each test; the returned Application is used to reach databases, managers and
        // system services.
        app = Screens.install();
    }

    @Test
    public void onlineLoginLoadsTheCarsAndTheSettingsBeforeOpeningMain() throws Exception {
        Activity login = Screens.launch();

        enter(login, PHONE, PWD);
        // The login reply is asynchronous, so the test waits until Login has started the next
        // screen before reading stored state.
        Screens.until(() -> shadowOf(login).peekNextStartedActivity() != null);

        // What Main finds when it opens: the account stored, its car and its settings loaded.
        AccountEntry stored = accountDB().getAccountByUserName(PHONE);
        // The stored password is the encryptLoginPwd digest of phone and password, the same value
        // that offline login compares against.
        assertEquals(SaslClientUtils.encryptLoginPwd(PHONE, PWD), stored.pwdMD5);
        assertNotNull(stored.sessionId);
        List<EquipEntry> cars = manager(EquipManager.class).getEquipEntries();
        // Platform answers with one car, E10000001, held both in the manager and in EquipDB under
        // this phone.
        assertEquals(1, cars.size());
        assertEquals("E10000001", cars.get(0).equipId);
        EquipDB equipDB = (EquipDB) DatabaseHelper.getHelper(app).getDatabase(app, EquipDB.class);
        assertEquals(1, equipDB.getEquips(PHONE).size());
        assertEquals("1", manager(AccountManager.class).getSettingsEntry().warningRemind);
        // Settings arrive before Main opens: warningRemind in the settings entry and
        // ignitionduration in shared preferences.
        assertEquals("15", manager(ConfigurationManager.class).getShareString("ignitionduration", ""));

        assertTrue(Screens.next(login) instanceof MainActivity);
        // A successful login sets login_flag to 1.
        assertEquals(1, manager(ConfigurationManager.class).getShareInt("login_flag", 0));
    }

    @Test
    public void loginScreenRefusesAShortPhoneOrPasswordWithoutSendingIt() throws Exception {
        Activity login = Screens.launch();

        // Ten digits fail the phone check, so a toast appears and nothing is sent.
        enter(login, "1380000000", PWD);
        Screens.idle(500);
        assertEquals(login.getString(R.string.hint_input_phone_wrong), ShadowToast.getTextOfLatestToast());
        // An empty password gets its own message rather than the length error used below.
        enter(login, PHONE, "");
        Screens.idle(500);
        assertEquals(login.getString(R.string.hint_input_password_empty), ShadowToast.getTextOfLatestToast());
        // Five characters is one under the six-character minimum, so the password error toast
        // shows.
        enter(login, PHONE, "abc12");
        Screens.idle(1000);
        assertEquals(login.getString(R.string.message_login_pwd_error), ShadowToast.getTextOfLatestToast());

        // One toast each and no answer from the platform: no LOGIN went out.
        assertEquals(3, ShadowToast.shownToastCount());
        assertNull(shadowOf(login).peekNextStartedActivity());
    }

    @Test
    public void aWrongPasswordShowsTheLoginErrorOfErrorProperties() throws Exception {
        Properties errors = new Properties();
        errors.load(new InputStreamReader(app.getAssets().open("error.properties"), StandardCharsets.UTF_8));
        Activity login = Screens.launch();

        // The length is valid but one character is off, so it passes the local checks and the
        // platform rejects it.
        enter(login, PHONE, "abc12346");
        Screens.until(() -> ShadowToast.shownToastCount() > 0);

        // The toast must equal the LOGIN_1 entry of error.properties, which was read as UTF-8 so
        // that non-ASCII text compares equal.
        assertEquals(errors.getProperty("LOGIN_1"), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(login).peekNextStartedActivity());
        // A refused login must leave no account row behind.
        assertNull(accountDB().getAccountByUserName(PHONE));
    }

    @Test
    public void onTheCarWifiTheStoredAccountLogsInAtOnce() throws Exception {
        Activity login = loginScreenAfterAnOnlineLogin();
        WifiInfo car = ShadowWifiInfo.newInstance();
        // Android reports SSIDs wrapped in double quotes, so the quotes are part of the value set
        // here.
        shadowOf(car).setSSID("\"RL_000001\"");
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(car);

        enter(login, PHONE, PWD);

        // No reply awaited: the stored account decides.
        assertEquals(MainActivity.class.getName(), shadowOf(login).peekNextStartedActivity().getComponent().getClassName());
        // The account stored by the earlier online login becomes the current account.
        assertEquals(PHONE, manager(AccountManager.class).getAccountEntry().userName);
        assertTrue(Screens.next(login) instanceof MainActivity);
    }

    @Test
    public void withoutNetworkOnlyTheStoredAccountWithItsPasswordLogsIn() throws Exception {
        Activity login = loginScreenAfterAnOnlineLogin();
        // A null active network is how the test takes the phone offline.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        String refused = login.getString(R.string.message_check_psw_uname_offline);

        // A phone with no stored account is refused offline.
        enter(login, "13800000002", PWD);
        Screens.idle(200);
        assertEquals(refused, ShadowToast.getTextOfLatestToast());
        enter(login, PHONE, "abc12346");
        Screens.idle(200);
        // Two toasts in total: the wrong password gets the same refusal as the unknown phone.
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(refused, ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(login).peekNextStartedActivity());

        // Only the stored name with its own password reaches Main while offline.
        enter(login, PHONE, PWD);
        assertTrue(Screens.next(login) instanceof MainActivity);
    }

    @Test
    public void registeringWithTheSmsCodeOffersToBindAndTheNewAccountLogsIn() throws Exception {
        // A phone other than PHONE, so registration creates a second account.
        String phone = "13900000009";
        Activity login = Screens.launch();
        login.findViewById(R.id.btn_reg).performClick();
        Activity register = Screens.next(login);
        assertTrue(register instanceof RegisterActivity);

        type(register, R.id.et_register_phone_num, phone);
        register.findViewById(R.id.btn_register_get_sms_code).performClick();
        // Platform records each SMS code it sends; the test waits for it and then types it in as a
        // user would.
        Screens.until(() -> Platform.lastSmsCode(phone) != null);
        type(register, R.id.et_register_sms_code, Platform.lastSmsCode(phone));
        type(register, R.id.et_register_pwd, "pass1234");
        tap(register, register.getString(R.string.message_next));
        // The success dialog appears asynchronously, so the test waits for its text before
        // clicking the bind button inside it.
        Screens.until(() -> ShadowDialog.getLatestDialog() != null
                && Screens.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "注册成功，是否立即绑定设备？") != null);
        Screens.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "绑定设备").performClick();

        Intent bind = shadowOf(register).peekNextStartedActivity();
        // The bind screen receives the phone, a register flag of "1", and the plain password from
        // registration.
        assertEquals(phone, bind.getStringExtra("phone"));
        assertEquals("1", bind.getStringExtra("register"));
        assertEquals("pass1234", bind.getStringExtra("pwd"));
        assertTrue(Screens.next(register) instanceof BindNewDeviceActivity);
        // Back on the original Login screen, the newly registered account logs in online.
        assertTrue(login(login, phone, "pass1234") instanceof MainActivity);
    }

    @Test
    public void aForgottenPasswordIsResetThroughTheSmsCode() throws Exception {
        Activity login = Screens.launch();
        login.findViewById(R.id.tv_login_forget_pwd).performClick();
        // The forget link opens the SMS-verify screen with the forget-login-password type.
        assertEquals(SmsCodeVerifyActivity.TYPE_FORGET_LOGIN_PWD, shadowOf(login).peekNextStartedActivity().getIntExtra("type", 0));
        Activity verify = Screens.next(login);

        type(verify, R.id.et_sms_code_verify_phone_num, PHONE);
        verify.findViewById(R.id.btn_sms_code_verify_get_code).performClick();
        Screens.until(() -> Platform.lastSmsCode(PHONE) != null);
        type(verify, R.id.et_sms_code_verify_code, Platform.lastSmsCode(PHONE));
        tap(verify, verify.getString(R.string.message_next));
        // The code check is answered asynchronously; the screen that opens next is the
        // password-modify screen.
        Screens.until(() -> shadowOf(verify).peekNextStartedActivity() != null);
        Activity modify = Screens.next(verify);
        assertTrue(modify instanceof LoginPwdModifyActivity);

        type(modify, R.id.et_login_pwd_modify_new_pwd, "newpass66");
        tap(modify, modify.getString(R.string.dialog_button_ok));
        // Success finishes the modify screen with RESULT_OK and a reset-success toast.
        Screens.until(modify::isFinishing);
        assertEquals(modify.getString(R.string.hint_login_pwd_reset_success), ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_OK, shadowOf(modify).getResultCode());

        // The old password now fails, so login returns the Login screen itself; the new password
        // opens Main.
        assertTrue(login(login, PHONE, PWD) instanceof LoginActivity);
        assertTrue(login(login, PHONE, "newpass66") instanceof MainActivity);
    }

    @Test
    public void loggingInAgainAfterALogoutKeepsOneStoredAccount() throws Exception {
        assertTrue(login(Screens.launch(), PHONE, PWD) instanceof MainActivity);
        // The idle time lets work queued by logout run before the next login.
        manager(AccountManager.class).logout();
        Screens.idle(500);

        assertTrue(login(Screens.start(new Intent(app, LoginActivity.class)), PHONE, PWD) instanceof MainActivity);
        // Logging in again updates the stored row instead of adding a second one.
        assertEquals(1, accountDB().findAll().size());
    }

    @Test
    public void theStoredAccountIsReadAfterTheDatabaseIsReopened() throws Exception {
        assertTrue(login(Screens.launch(), PHONE, PWD) instanceof MainActivity);
        // Releases the ORMLite helper, so the lookup below goes through the helper again after the
        // release.
        OpenHelperManager.releaseHelper();

        assertNotNull(accountDB().getAccountByUserName(PHONE));
    }

    /** The Login screen again, after the seeded account logged in online and logged out. */
    private Activity loginScreenAfterAnOnlineLogin() throws Exception {
        assertTrue(login(Screens.launch(), PHONE, PWD) instanceof MainActivity);
        manager(AccountManager.class).logout();
        Screens.idle(500);
        Activity login = Screens.launch();
        assertTrue(login instanceof LoginActivity);
        // The callers compare exact toast counts, so the count starts again from zero here.
        ShadowToast.reset();
        return login;
    }

    /** Logs in on the Login screen and follows to the screen it opens (itself after a toast). */
    private static Activity login(Activity screen, String phone, String pwd) throws Exception {
        // The count is taken first, so a toast from an earlier attempt cannot end the wait.
        int toasts = ShadowToast.shownToastCount();
        enter(screen, phone, pwd);
        // Either outcome ends the wait: a started screen on success, or a new toast on refusal.
        Screens.until(() -> shadowOf(screen).peekNextStartedActivity() != null || ShadowToast.shownToastCount() > toasts);
        return Screens.next(screen);
    }

    private static void enter(Activity login, String phone, String pwd) {
        // Text is set directly on the fields and then the button is clicked, with no key events.
        type(login, R.id.et_login_phone, phone);
        type(login, R.id.et_login_password, pwd);
        login.findViewById(R.id.btn_login).performClick();
    }

    private static void type(Activity screen, int id, String text) {
        ((TextView) screen.findViewById(id)).setText(text);
    }

    private static void tap(Activity screen, String text) {
        Screens.find(screen.getWindow().getDecorView(), text).performClick();
    }

    private AccountDB accountDB() {
        return (AccountDB) DatabaseHelper.getHelper(app).getDatabase(app, AccountDB.class);
    }

    @SuppressWarnings("unchecked")
    private <T> T manager(Class<T> type) {
        // The raw Class argument lets getManager take any manager type, and the result is cast
        // back to T.
        return (T) ManagerFactory.getInstance().getManager(app, (Class) type);
    }
}
