// Stand-in for the Baidu navigation SDK class BaiduNaviManager, doing just what the app calls:
// init makes the SDK folder and reports success once it exists; launchNavigator checks the
// route's nodes and hands over to the app's guide screen through the listener. Results come
// on the main looper, as the SDK's do.
package com.baidu.navisdk.adapter;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.util.List;

public class BaiduNaviManager {

    private static final BaiduNaviManager INSTANCE = new BaiduNaviManager();

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private volatile boolean mInited;

    public interface NaviInitListener {
        void onAuthResult(int status, String msg);

        void initStart();

        void initSuccess();

        void initFailed();
    }

    public interface RoutePlanListener {
        void onJumpToNavigator();

        void onRoutePlanFailed();
    }

    public static BaiduNaviManager getInstance() {
        return INSTANCE;
    }

    /**
     * No key is checked here, so onAuthResult is never called. The voice callback and the TTS
     * state listener (the app passes null) and the TTS handler get nothing: nothing is spoken.
     */
    public void init(Activity activity, String sdcardRootPath, String appFolderName,
            final NaviInitListener listener, Object ttsCallback, Handler ttsHandler,
            Object ttsStateListener) {
        final File dir = new File(sdcardRootPath, appFolderName);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.initStart();
                dir.mkdirs();
                mInited = dir.isDirectory();
                if (mInited) {
                    listener.initSuccess();
                } else {
                    listener.initFailed();
                }
            }
        });
    }

    public void uninit() {
        mInited = false;
    }

    /**
     * A route is planned between the first and the last node; it fails before init, with fewer
     * than two nodes, with a point off the globe, or when start and end are the same point.
     */
    public boolean launchNavigator(Activity activity, final List<BNRoutePlanNode> nodes,
            int preference, boolean isGpsNavi, final RoutePlanListener listener) {
        final boolean planned = mInited && nodes != null && nodes.size() >= 2
                && isValid(nodes.get(0)) && isValid(nodes.get(nodes.size() - 1))
                && !samePoint(nodes.get(0), nodes.get(nodes.size() - 1));
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (planned) {
                    listener.onJumpToNavigator();
                } else {
                    listener.onRoutePlanFailed();
                }
            }
        });
        return planned;
    }

    private static boolean isValid(BNRoutePlanNode node) {
        return node != null && Math.abs(node.getLatitude()) <= 90 && Math.abs(node.getLongitude()) <= 180;
    }

    private static boolean samePoint(BNRoutePlanNode a, BNRoutePlanNode b) {
        return a.getLatitude() == b.getLatitude() && a.getLongitude() == b.getLongitude();
    }
}
