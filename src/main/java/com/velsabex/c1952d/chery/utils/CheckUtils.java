/*
 * Static checks used across the app. There are string validators that test emptiness, character
 * count or a letter-and-digit pattern, and queries on the device's network, Wi-Fi and hotspot
 * state. Every string validator except isGpsValid calls empty first, so null and zero-length input
 * fail. The only shared state is lastClickTime, used by isFastDoubleClick and
 * clearFastDoubleClickTime. getNetWorkType relies on isFastMobileNetwork to split mobile links
 * into 2G and 3G.
 */
package com.velsabex.c1952d.chery.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.velsabex.protocol.utils.Logger;

import java.lang.reflect.Method;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CheckUtils {

    /**
     * Time in milliseconds of the last click that isFastDoubleClick accepted; it is 0 before the
     * first click and after clearFastDoubleClickTime.
     */
    private static long lastClickTime;
    /**
     * @param plate 车牌号
     * @method 判断用户输入车牌号是否符合要求
     * @return boolean
     */
    public static boolean isPlateValid(String plate) {
        // Only the character count is checked, never the content; a null or empty string fails
        // before its length is read.
        return !empty(plate) && plate.length()==7;
    }

    /**
     * @param phone
     * @return boolean
     * @method 判断用户输入手机号码是否符合要求
     */

    public static boolean isPhoneValid(String phone) {
        // Exactly 11 characters of any kind; digits are not enforced.
        return !empty(phone) && phone.length() == 11;
    }

    /**
     * @method 判断用户输入密码是否合法
     * @param pwd
     * @return boolean
     */
    public static boolean isPasswordValid(String pwd) {
        // Length from 6 to 12 inclusive: "abc123" (6 characters) passes and "abc12" (5) fails.
        return !empty(pwd) && pwd.length() >= 6 && pwd.length() <= 12;
    }

    /**
     * @param verifyCode 验证码
     * @method 判断输入的验证码是否合法
     * @return boolean
     */
    public static boolean isVerifyCodeValid(String verifyCode) {
        return !empty(verifyCode) && verifyCode.length() == 4;
    }

    /**
     * 判断cnum是否合法
     * @param cnum
     * @return
     */
    public static boolean isCnumValid(String cnum){
        // Exactly 17 characters, the same rule that isDeviceIdValid uses.
        return !empty(cnum) && cnum.length() == 17;
    }


    /**
     * 判断deviceId
     * @param deviceId
     * @return
     */
    public static boolean isDeviceIdValid(String deviceId){
        return !empty(deviceId) && deviceId.length() == 17;
    }

    /**
     * 判断网络是否可用
     * @return boolean
     */
    public static boolean isNetAvaliable(Context context) {

        // Stays false when the service is missing, when there is no active network, or when that
        // network is not both available and connected.
        boolean result = false;

        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if(connMgr != null){
            NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
            if(networkInfo != null && networkInfo.isAvailable() && networkInfo.isConnected()){
                result = true;
            }
        }

        return result;
    }

    /**
     * 判断控车密码是否可用
     * @param pwd
     * @return
     */
    public static boolean isControlPwdEnabled(String pwd){
        // At least 4 characters, with no upper limit.
        return !empty(pwd) && pwd.length() >=4 ;
    }

    public static boolean empty(String s) {
        // True for null as well as for a zero-length string.
        return TextUtils.isEmpty(s);
    }

    /**
     * vin合法性校验
     * @param vin
     * @return
     */
    public static boolean isVinValid(String vin) {
        // Only non-emptiness is checked, not length or characters.
        return !empty(vin);
    }


    /**
     * Returns null when there is no active connected network. A type name of WIFI (any case) maps
     * to 4, which is NETWORKTYPE_WIFI. MOBILE with a default proxy host maps to 1 (WAP). Without a
     * proxy it maps to 3 (3G) if isFastMobileNetwork is true, and to 2 (2G) otherwise. ethernet
     * maps to 5, and any other type stays 0, giving NETWORKTYPE_INVALID.
     */
    public static String getNetWorkType(Context context) {
        int mNetWorkType = 0;
        String temp = null;
        ConnectivityManager manager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        if (networkInfo == null || !networkInfo.isConnected()) {
            return temp;
        }
        String type = networkInfo.getTypeName();
        if (type.equalsIgnoreCase("WIFI")) {
            mNetWorkType = 4;
        } else if (type.equalsIgnoreCase("MOBILE")) {
            String proxyHost = android.net.Proxy.getDefaultHost();
            if (TextUtils.isEmpty(proxyHost)) {
                if (isFastMobileNetwork(context)) {
                    mNetWorkType = 3;
                } else {
                    mNetWorkType = 2;
                }
            } else {
                mNetWorkType = 1;
            }
        } else if (type.equalsIgnoreCase("ethernet")) {
            mNetWorkType = 5;
        }
        switch (mNetWorkType) {
            case 1:
                temp = "NETWORKTYPE_WAP";
                break;
            case 2:
                temp = "NETWORKTYPE_2G";
                break;
            case 3:
                temp = "NETWORKTYPE_3G";
                break;
            case 4:
                temp = "NETWORKTYPE_WIFI";
                break;
            case 5:
                temp = "NETWORKTYPE_ETHERNET";
                break;
            default:
                temp = "NETWORKTYPE_INVALID";
                break;
        }
        return temp;
    }

    public static boolean isFastMobileNetwork(Context context) {
        boolean result = false;
        TelephonyManager telephonyManager = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        // The fast types are EHRPD, EVDO 0, A and B, HSDPA, HSPA, HSUPA, HSPAP, UMTS and LTE.
        // 1xRTT, CDMA, EDGE, GPRS, UNKNOWN and any unlisted type count as slow, so LTE is labelled
        // NETWORKTYPE_3G by getNetWorkType.
        switch (telephonyManager.getNetworkType()) {
            case TelephonyManager.NETWORK_TYPE_1xRTT:
                result = false;
                break;
            case TelephonyManager.NETWORK_TYPE_CDMA:
                result = false;
                break;
            case TelephonyManager.NETWORK_TYPE_EDGE:
                result = false;
                break;
            case TelephonyManager.NETWORK_TYPE_EHRPD:
                result = true;
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
                result = true;
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
                result = true;
                break;
            case TelephonyManager.NETWORK_TYPE_GPRS:
                result = false;
                break;
            case TelephonyManager.NETWORK_TYPE_HSDPA:
                result = true;
                break;
            case TelephonyManager.NETWORK_TYPE_HSPA:
                result = true;
                break;
            case TelephonyManager.NETWORK_TYPE_HSUPA:
                result = true;
                break;
            case TelephonyManager.NETWORK_TYPE_UMTS:
                result = true;
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
                result = true;
                break;
            case TelephonyManager.NETWORK_TYPE_LTE:
                result = true;
                break;
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                result = true;
                break;
            // Unknown
            case TelephonyManager.NETWORK_TYPE_UNKNOWN:
            default:
                result = false;
        }
        return result;
    }
    public static boolean isWifiApEnabled(Context context) {
        boolean result=false;
        try {
            WifiManager mWifiapManager = (WifiManager)context
                    .getSystemService(Context.WIFI_SERVICE);
            // isWifiApEnabled is looked up and called by reflection. Any failure, such as a
            // missing method or a refused call, is logged and leaves the result false.
            Method method = WifiManager.class.getMethod("isWifiApEnabled");
            result = (Boolean) method.invoke(mWifiapManager);
            Logger.e("======isWifiApEnabled==========result="+result);
        } catch (Exception e) {
            Log.e("isWifiApEnabled", String.valueOf(e));
        }
        return result;
    }

    public static boolean isWifiConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Reports only whether the Wi-Fi network is connected, whichever network is currently
        // active.
        NetworkInfo wifiNetworkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return wifiNetworkInfo.isConnected();
    }

    /**
     * 判断GPS是否合法
     * @param latStr
     * @param lngStr
     * @return
     */
    public static boolean isGpsValid(String latStr, String lngStr){
        boolean result = false;

        try{
            // A null or unparsable string throws, and the exception is caught, so the result is
            // false.
            double lat = Double.valueOf(latStr);
            double lng = Double.valueOf(lngStr);

            // Latitude must be strictly between 0 and 90, and longitude above 0 and at most 180.
            // ("31.2", "121.5") passes; ("-33.9", "151.2") fails on latitude; ("0", "10") fails
            // because 0 is excluded.
            if(lat < 90 && lat > 0 && lng <= 180 && lng > 0){
                result = true;
            }
        }catch (Exception e){}

        return result;
    }

    public static boolean isDeviceWifiConnected(Context context) {
        boolean result = false;
        try {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            if (wifiManager.isWifiEnabled()) {
                String wifiName = wifiManager.getConnectionInfo().getSSID();
                if (!TextUtils.isEmpty(wifiName)) {
                    // Quotes are removed before the prefix check. A quoted SSID RL_ABC becomes
                    // RL_ABC (6 characters, starting with RL_) and passes, while RL_ alone fails
                    // the longer-than-3 test.
                    wifiName = wifiName.replace("\"", "");
                    if(wifiName.length() > 3 && wifiName.substring(0,3).equals("RL_")){
                        result = true;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * 是否快速双击
     * @return
     */
    public static boolean isFastDoubleClick() {
        long time = System.currentTimeMillis();
        long timeD = time - lastClickTime;
        // A call less than 600 ms after the last accepted click returns true and does not move
        // lastClickTime, so the window counts from the accepted click. With an accepted click at
        // 1000, a call at 1400 gives true (gap 400), and one at 1700 gives false (gap 700) and
        // becomes the new mark. A gap of 0 or less is also accepted.
        if (0 < timeD && timeD< 600) {
            return true;
        }
        lastClickTime = time;
        return false;
    }

    public static void clearFastDoubleClickTime(){
        // With lastClickTime at 0, the gap equals the current time, so the next call returns
        // false.
        lastClickTime = 0;
    }

    /**
     * 判断wifi名称是否合法
     * @param wifiName
     * @return
     */
    public static boolean isWifiNameValid(String wifiName){
        boolean result = false;

        if(!empty(wifiName)){
            // The whole string must be 6 to 12 ASCII letters or digits; spaces, underscores and
            // any other characters fail. The pattern is compiled on every call.
            Pattern p = Pattern.compile("^[a-zA-Z0-9]{6,12}+$");
            Matcher m = p.matcher(wifiName);
            if (m.matches()) {
                result = true;
            }
        }

        return result;
    }

    /**
     * 判断wifi密码是否合法
     * @param wifiPwd
     * @return
     */
    public static boolean isWifiPwdValid(String wifiPwd){
        boolean result = false;

        if(!empty(wifiPwd)){
            // Same rule as isWifiNameValid but with 8 to 12 characters: "abcd1234" passes and
            // "abc1234" (7 characters) fails.
            Pattern p = Pattern.compile("^[a-zA-Z0-9]{8,12}+$");
            Matcher m = p.matcher(wifiPwd);
            if (m.matches()) {
                result = true;
            }
        }

        return result;
    }



}
