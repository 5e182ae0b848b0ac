// Stand-in for the Baidu location SDK class LocationClient, doing just what the app calls: it
// hands on the platform's last known position (GPS first, then the other providers) to its
// listeners on the main looper, once on start or request and then every scan span until stopped.
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LocationClient {

    private final Context mContext;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<BDLocationListener> mListeners = new CopyOnWriteArrayList<BDLocationListener>();
    private LocationClientOption mOption = new LocationClientOption();
    private volatile boolean mStarted;

    private final Runnable mReport = new Runnable() {
        @Override
        public void run() {
            if (!mStarted) {
                return;
            }
            BDLocation location = locate();
            for (BDLocationListener listener : mListeners) {
                listener.onReceiveLocation(location);
            }
            if (mStarted && mOption.scanSpan >= 1000) {
                mHandler.postDelayed(this, mOption.scanSpan);
            }
        }
    };

    public LocationClient(Context context) {
        mContext = context;
    }

    public void setLocOption(LocationClientOption option) {
        mOption = option;
    }

    public void registerLocationListener(BDLocationListener listener) {
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void unRegisterLocationListener(BDLocationListener listener) {
        mListeners.remove(listener);
    }

    public void start() {
        mStarted = true;
        report();
    }

    /** May be called from any thread. */
    public void stop() {
        mStarted = false;
        mHandler.removeCallbacks(mReport);
    }

    public boolean isStarted() {
        return mStarted;
    }

    /** Asks for a position now; a report already waiting is replaced, not doubled. */
    public void requestLocation() {
        if (mStarted) {
            report();
        }
    }

    private void report() {
        mHandler.removeCallbacks(mReport);
        mHandler.post(mReport);
    }

    /** Coordinates are passed on as the platform gives them; no position gives TypeServerError. */
    private BDLocation locate() {
        LocationManager lm = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        Location last = lastKnown(lm, LocationManager.GPS_PROVIDER);
        if (last != null) {
            return new BDLocation(last.getLatitude(), last.getLongitude(), BDLocation.TypeGpsLocation);
        }
        for (String provider : lm.getAllProviders()) {
            last = LocationManager.GPS_PROVIDER.equals(provider) ? null : lastKnown(lm, provider);
            if (last != null) {
                return new BDLocation(last.getLatitude(), last.getLongitude(), BDLocation.TypeNetWorkLocation);
            }
        }
        return new BDLocation(0, 0, BDLocation.TypeServerError);
    }

    private static Location lastKnown(LocationManager lm, String provider) {
        try {
            return lm.getLastKnownLocation(provider);
        } catch (SecurityException | IllegalArgumentException e) {
            return null;
        }
    }
}
