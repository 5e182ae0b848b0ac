/*
 * Checks the account rules directly, without going through the screens. It covers the CheckUtils
 * phone and password checks, AccountDB.checkAccount against rows saved with encryptLoginPwd, and
 * SMS code expiry in SmsVerifyManager. Rows are written through the private store helper. The SMS
 * test first makes an account current with an offline login, because codes are kept in
 * ConfigurationManager per current account.
 */
package com.velsabex.c1952d.chery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.velsabex.c1952d.chery.database.AccountDB;
import com.velsabex.c1952d.chery.database.DatabaseHelper;
import com.velsabex.c1952d.chery.entry.AccountEntry;
import com.velsabex.c1952d.chery.logic.manager.AccountManager;
import com.velsabex.c1952d.chery.logic.manager.ConfigurationManager;
import com.velsabex.c1952d.chery.logic.manager.ManagerFactory;
import com.velsabex.c1952d.chery.logic.manager.SmsVerifyManager;
import com.velsabex.c1952d.chery.utils.CheckUtils;
import com.velsabex.protocol.utils.SaslClientUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules the account jobs rest on: the phone and password checks, the stored-account check of
 * the offline login, and the five minutes an SMS code stays usable.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountRulesTest {

    private Application app;
    private AccountDB accountDB;
    private AccountManager accountManager;

    @Before
    public void install() throws Exception {
        app = Screens.install();
        accountDB = (AccountDB) DatabaseHelper.getHelper(app).getDatabase(app, AccountDB.class);
        // The managers start the socket library, which digests the passwords.
        accountManager = (AccountManager) ManagerFactory.getInstance().getManager(app, AccountManager.class);
    }

    @Test
    public void aPhoneHasElevenCharactersAndAPasswordSixToTwelve() {
        assertTrue(CheckUtils.isPhoneValid("13800000001"));
        // Ten and twelve digits both fail, so the phone must be exactly eleven characters; null is
        // refused rather than throwing.
        assertFalse(CheckUtils.isPhoneValid("1380000000"));
        assertFalse(CheckUtils.isPhoneValid("138000000011"));
        assertFalse(CheckUtils.isPhoneValid(null));
        assertTrue(CheckUtils.isPasswordValid("abc123"));
        assertTrue(CheckUtils.isPasswordValid("abc123456789"));
        // Five and thirteen characters fail while six and twelve pass, so both ends of the range
        // are inclusive.
        assertFalse(CheckUtils.isPasswordValid("abc12"));
        assertFalse(CheckUtils.isPasswordValid("abc1234567890"));
        assertFalse(CheckUtils.isPasswordValid(""));
    }

    @Test
    public void theStoredAccountMatchesOnlyItsOwnNameAndPassword() {
        AccountEntry first = store("13800000001", "abc12345");
        AccountEntry second = store("13900000009", "pass1234");
        // Saving the second account again changes its own row, not the first one's.
        assertNotEquals(first.id, second.id);
        second.token = "changed";
        accountDB.save(second);

        assertEquals(first.id, accountDB.checkAccount("13800000001", "abc12345").id);
        assertEquals("changed", accountDB.checkAccount("13900000009", "pass1234").token);
        // A mismatch in either name or password returns null, including another account's password
        // and a longer password.
        assertNull(accountDB.checkAccount("13800000001", "pass1234"));
        assertNull(accountDB.checkAccount("13800000001", "abc123456"));
        assertNull(accountDB.checkAccount("13800000002", "abc12345"));
    }

    @Test
    public void anSmsCodeIsUsableForFiveMinutesForTheAccountItWasSentTo() {
        store("13800000001", "abc12345");
        // The offline login makes this phone the current account, which the one-argument
        // saveVerifyCode and checkVerifyCode use.
        accountManager.offlineLoginByPassword("13800000001", "abc12345");
        SmsVerifyManager sms = (SmsVerifyManager) ManagerFactory.getInstance().getManager(app, SmsVerifyManager.class);
        ConfigurationManager config = (ConfigurationManager) ManagerFactory.getInstance().getManager(app, ConfigurationManager.class);

        // A code sent to a different phone does not count for the current account.
        sms.saveVerifyCode("4321", "13900000009");
        assertFalse(sms.checkVerifyCode());
        sms.saveVerifyCode("1234");
        assertTrue(sms.checkVerifyCode());
        // getVerifyCode returns the code stored for the current account.
        assertEquals("1234", sms.getVerifyCode());

        // The same code as stored ("phone-code-millis") when sent a little under, then exactly five minutes ago.
        long fiveMinutesAgo = System.currentTimeMillis() - 5 * 60 * 1000;
        // Two seconds inside the window: still valid.
        config.putShareString("ACCOUNT_VERIFY_CODE13800000001", "13800000001-1234-" + (fiveMinutesAgo + 2000));
        assertTrue(sms.checkVerifyCode());
        // By the time of the check five minutes or more have passed, so it fails; the window
        // excludes its end.
        config.putShareString("ACCOUNT_VERIFY_CODE13800000001", "13800000001-1234-" + fiveMinutesAgo);
        assertFalse(sms.checkVerifyCode());
    }

    private AccountEntry store(String phone, String pwd) {
        AccountEntry entry = new AccountEntry();
        entry.userName = phone;
        // The password is stored in the same digest form that online login saves, so checkAccount
        // compares like with like.
        entry.pwdMD5 = SaslClientUtils.encryptLoginPwd(phone, pwd);
        entry.time = System.currentTimeMillis();
        accountDB.save(entry);
        return entry;
    }
}
