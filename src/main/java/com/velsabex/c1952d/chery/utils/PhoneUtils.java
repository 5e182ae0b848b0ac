/*
 * Static helpers that report device and app details: GPS provider state, OS release, model, IMEI,
 * app version name and code, an 11-digit mobile-number check and the active network type. The
 * IMEI, version and network-free helpers reach the app Context through
 * EventManager.getEventManager(null) instead of taking a parameter, so that event manager must
 * already hold a context before they are called. The IMEI is cached in shared configuration so the
 * telephony service is queried only while nothing is stored.
 */
package com.velsabex.c1952d.chery.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.velsabex.c1952d.chery.enums.ConfigValueTag;
import com.velsabex.c1952d.chery.logic.manager.ConfigurationManager;
import com.velsabex.c1952d.chery.logic.manager.ManagerFactory;
import com.velsabex.protocol.event.EventManager;

public class PhoneUtils {

    /**
     * Reassigned from ManagerFactory on every getImei call and read only there.
     */
    private static ConfigurationManager configurationManager;

    public static boolean getGpsStatus(Context context) {
        LocationManager alm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean gpsStatus = alm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        return gpsStatus;
    }

    public static String getSDKVersion() {
        String OS_VERSION = android.os.Build.VERSION.RELEASE;
        return OS_VERSION;
    }

    public static String getModel() {
        return Build.MODEL;
    }

    public static java.lang.String getImei() {
        // Reads the cached IMEI first, with an empty string as the default when nothing is stored.
        configurationManager = (ConfigurationManager) ManagerFactory.getInstance().getManager(EventManager.getEventManager(null).getContext(), ConfigurationManager.class);
        String imei = configurationManager.getShareString(ConfigValueTag.PHONE_IMEI.toString(), "");

        // Only an empty cache triggers a TelephonyManager lookup; a non-empty result is written
        // back so later calls skip the lookup, while a null or empty result becomes "" and is not
        // stored, so the next call tries again.
        if (StringUtil.isNullOrEmpty(imei)) {
            //如果为空则重新获取并存储
            TelephonyManager tm = (TelephonyManager) EventManager.getEventManager(null).getContext().getSystemService(Context.TELEPHONY_SERVICE);
            imei = tm.getDeviceId();
            if (!StringUtil.isNullOrEmpty(imei)) {
                configurationManager.putShareString(ConfigValueTag.PHONE_IMEI.toString(), imei);
            } else {
                imei = "";
            }
        }
        return imei;
    }

    public static java.lang.String getAppVersion() {
        // Stays null if the package lookup throws, so callers can receive null.
        String versionName = null;
        try {
            PackageManager manager = EventManager.getEventManager(null).getContext().getPackageManager();
            PackageInfo info = manager.getPackageInfo(EventManager.getEventManager(null).getContext().getPackageName(), 0);
            versionName = info.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return versionName;
    }

    public static String getAppVersionCode() {
        String versionCode = null;
        try {
            PackageManager manager = EventManager.getEventManager(null).getContext().getPackageManager();
            PackageInfo info = manager.getPackageInfo(EventManager.getEventManager(null).getContext().getPackageName(), 0);
            // String concatenation turns the int code into text, e.g. 42 becomes "42"; null is
            // returned if the lookup throws.
            versionCode = "" + info.versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    public static boolean isMobileNO(String mobiles) {
        // Only the first character and the length are checked, so any 11-character string starting
        // with "1", including "1abcdefghij", passes; null and empty give false.
        if (mobiles != null && !"".equals(mobiles) && mobiles.startsWith("1") && mobiles.length() == 11) {
            return true;
        }
        return false;
    }

    /**
     * 判断是否Wifi网络状态
     */
    public static int iSWifiNetWork(Context mContext) {
        // Result codes: 1 for a connected Wi-Fi network, 0 for a connected mobile network, -1 when
        // no network is active or connected or its type name is anything else.
        int status = -1;
        ConnectivityManager connManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {
            String typeName = networkInfo.getTypeName();
            if (typeName.equalsIgnoreCase("WIFI")) {
                status = 1;// WIFI网络
            } else if (typeName.equalsIgnoreCase("MOBILE")) {
                status = 0;// 移动网络
            }
        }
        return status;
    }

}
