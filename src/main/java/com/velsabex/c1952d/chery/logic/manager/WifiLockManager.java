/*
 * Creates one Wi-Fi lock when the manager starts, lets callers acquire and release it, and
 * releases every outstanding hold on destroy.
 */
package com.velsabex.c1952d.chery.logic.manager;

import android.content.Context;
import android.net.wifi.WifiManager;

public class WifiLockManager extends BaseManager {

    private WifiManager mWifiManager;
    private WifiManager.WifiLock mWifiLock;

    @Override
    public void onCreate(Context context) {
        mWifiManager = (WifiManager)context.getSystemService("wifi");
        // The one-argument overload leaves the lock type to the platform default.
        creatWifiLock("WifiLocKManager");
    }

    @Override
    public void onDestroy() {
        // A reference-counted lock stays held until every acquire is matched, so release until free.
        while (mWifiLock.isHeld()) {
            mWifiLock.release();
        }
    }

    public void creatWifiLock(String locakName,int lockType) {
        mWifiLock = mWifiManager.createWifiLock(lockType,locakName);
    }

    public void creatWifiLock(String locakName){
        mWifiLock = mWifiManager.createWifiLock(locakName);
    }

    public void acquireWifiLock() {
        mWifiLock.acquire();
    }

    /**
     * Releasing only when held means an extra call does not throw. With reference counting, each
     * call undoes one acquire.
     */
    public void releaseWifiLock(){
        if (mWifiLock.isHeld()) {
            mWifiLock.release();
        }
    }
}
