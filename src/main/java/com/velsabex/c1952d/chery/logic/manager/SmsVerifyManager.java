/*
 * Caches the last SMS verification code for each user in shared configuration strings. Each entry
 * is stored as "phone-code-millis" under a key made of a fixed prefix plus the phone number.
 * checkVerifyCode reads the entry back, loads the code into mVerifyCode and reports whether it is
 * still under five minutes old. saveVerifyCode writes a new entry and clearVerifyCode wipes both
 * the memory copy and the stored entry. onCreate must run first so that both managers are set.
 */
package com.velsabex.c1952d.chery.logic.manager;

import android.content.Context;
import android.text.TextUtils;

import com.velsabex.c1952d.chery.utils.CheckUtils;

public class SmsVerifyManager extends BaseManager {

    /**
     * The phone number is appended to this prefix, so each user has their own entry.
     */
    private static String ACCOUNT_VERIFY_CODE = "ACCOUNT_VERIFY_CODE";
    /**
     * 5 * 60 * 1000 = 300000 ms, which is five minutes.
     */
    private static final int validTime = 5 * 60 * 1000;

    private AccountManager accountManager;
    private ConfigurationManager configurationManager;

    /**
     * Holds the code loaded by the last checkVerifyCode. It is empty until then and after a clear.
     */
    private String mVerifyCode = "";

    @Override
    public void onCreate(Context context) {
        accountManager = (AccountManager) getManager(context, AccountManager.class);
        configurationManager = (ConfigurationManager) getManager(context, ConfigurationManager.class);
    }

    @Override
    public void onDestroy() {

    }

    /**
     * Example: an entry written 200000 ms ago is valid because 200000 < 300000; at 400000 ms it is
     * not.
     */
    public boolean checkVerifyCode() {
        long lastTime = 0;
        boolean haveCode = false;
        boolean isValidCode = false;

        String phoneNum = accountManager.getUserName();
        String numAndCode;
        String[] numAndCodeArray;
        try {
            numAndCode = configurationManager.getShareString(ACCOUNT_VERIFY_CODE + phoneNum, "");
            if (!TextUtils.isEmpty(numAndCode)) {
                numAndCodeArray = numAndCode.split("-");
                // The entry is split on "-", so a value with a "-" inside the phone or code gives
                // a count other than three. Such entries are skipped: the method returns false and
                // mVerifyCode keeps its old value.
                if (numAndCodeArray.length == 3) {
                    if (numAndCodeArray[0].equals(phoneNum) && !numAndCodeArray[1].equals("")){
                        haveCode = true;
                    }
                    // The code is loaded even when it turns out to be expired. Expiry is checked
                    // only if CheckUtils accepts the code.
                    mVerifyCode = haveCode ? numAndCodeArray[1] : "";

                    if(CheckUtils.isVerifyCodeValid(mVerifyCode)){
                        lastTime = Long.parseLong(numAndCodeArray[2]);
                        if ((System.currentTimeMillis() - lastTime) < validTime) {
                            isValidCode = true;
                        }
                    }
                }
            }
        } catch (Exception e) {
            // A failing parse, such as a bad timestamp, clears this user's memory copy and stored
            // entry.
            clearVerifyCode(phoneNum);
        }

        return isValidCode;
    }

    /**
     * Uses the current account user name as the phone number.
     */
    public void saveVerifyCode(String code) {
        String phoneNum = accountManager.getUserName();
        saveVerifyCode(code, phoneNum);
    }

    public void saveVerifyCode(String code, String phoneNum) {
        // Skips the write when the code equals the loaded one for the current user. The old
        // timestamp stays, so saving the same code again does not extend its five minutes.
        if (code.equals(mVerifyCode) && phoneNum.equals(accountManager.getUserName())) {
            return;
        }
        String currentTimeString = Long.toString(System.currentTimeMillis());

        String numAndCodeValue = phoneNum + "-" + code + "-" + currentTimeString;
        configurationManager.putShareString(ACCOUNT_VERIFY_CODE + phoneNum, numAndCodeValue);
    }

    public String getVerifyCode() {
        return mVerifyCode;
    }

    public void clearVerifyCode(String phone){
        mVerifyCode = "";
        // An empty or null phone clears only the memory copy.
        if(!TextUtils.isEmpty(phone)){
            configurationManager.putShareString(ACCOUNT_VERIFY_CODE + phone,"");
        }
    }
}
