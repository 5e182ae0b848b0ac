package com.velsabex.c1952d.chery.logic.manager;

import android.content.Context;
import android.os.PowerManager;

/**
 * Holds one partial WakeLock, so the CPU keeps running while the sensing key is built.
 */
public class WakeLockManager extends BaseManager {

    private PowerManager.WakeLock mWakeLock;

    @Override
    public void onCreate(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        mWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Cloudrive:WakeLockManager");
    }

    @Override
    public void onDestroy() {
        releaseWakeLock();
    }

    public void acquireWakeLock() {
        // Acquired once at most, so one release always frees it.
        if (!mWakeLock.isHeld()) {
            mWakeLock.acquire();
        }
    }

    public void releaseWakeLock() {
        // Releasing a lock that is not held throws, so release only when it is held.
        if (mWakeLock.isHeld()) {
            mWakeLock.release();
        }
    }
}
