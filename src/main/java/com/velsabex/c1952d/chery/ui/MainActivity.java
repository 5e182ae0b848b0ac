/*
 * Hosts the main screen after login: it stores a login flag, takes one location fix to request
 * ads, and swaps content fragments chosen from a left sliding menu. The first successful fix fills
 * lat and lng, then getAdvInfo sends them with the screen size. Location updates are stopped by a
 * delayed runnable, one second after a fix or twenty seconds after a failure. Each fragment is
 * created once, cached by class name in fragmentHashMap, and later hidden or shown. lastName
 * tracks the visible fragment and lastId the highlighted menu row. A second back press within two
 * seconds exits the app.
 */
package com.velsabex.c1952d.chery.ui;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;

import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.baidu.mapapi.model.LatLng;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.velsabex.c1952d.chery.BaseApplication;
import com.velsabex.c1952d.chery.R;
import com.velsabex.c1952d.chery.database.AdvEntryDB;
import com.velsabex.c1952d.chery.entry.AdvEntry;
import com.velsabex.c1952d.chery.entry.LocationEntry;
import com.velsabex.c1952d.chery.logic.manager.CacheManager;
import com.velsabex.c1952d.chery.logic.manager.ConfigurationManager;
import com.velsabex.c1952d.chery.logic.manager.MapManager;
import com.velsabex.c1952d.chery.logic.manager.ProtocolManager;
import com.velsabex.c1952d.chery.ui.common.BaseActivity;
import com.velsabex.c1952d.chery.ui.common.TemplateFragment;
import com.velsabex.c1952d.chery.ui.fragments.CarStatusFragment;
import com.velsabex.c1952d.chery.ui.fragments.CarTrajectoryFragment;
import com.velsabex.c1952d.chery.ui.fragments.SettingFragment;
import com.velsabex.c1952d.chery.utils.DisplayUtil;
import com.velsabex.c1952d.chery.utils.Logger;
import com.velsabex.protocol.http.ActionListener;
import com.velsabex.protocol.http.HttpAction;
import com.velsabex.protocol.http.client.HttpMethodType;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

/**
 * 首页活动
 */
public class MainActivity extends BaseActivity implements View.OnClickListener {

    public static final String ACTION_BE_LOGOUT = "com.velsabex.c1952d.chery.ui.ACTION_BE_LOGOUT";
    /**
     * Notification id that deleteNotification cancels before the app exits.
     */
    public static final int ID = 1213;

    /**
     * Latitude and longitude of the last fix, kept as strings; null until the first fix, then sent
     * with the ad request and parsed by getLatLng.
     */
    private String lng;
    private String lat;
    private String timeStamp;// 定位时间
    /**
     * True only during the two-second window after a first back press.
     */
    private boolean isExiting;
    private Handler handler;
    private SlidingMenu slidingMenu;
    private LocationClient mLocClient;
    private FragmentManager fragmentManager;
    private AdvEntryDB advEntryDB;
    private TemplateFragment templateFragment;
    /**
     * Holds one fragment per class name, filled lazily by doTabChanged and reused for every later
     * tab switch; every entry also receives onActivityResult.
     */
    private HashMap<String, TemplateFragment> fragmentHashMap;
    /**
     * Class name of the visible fragment; it is null before the first doTabChanged, so that first
     * call never matches it and always adds a fragment.
     */
    private String lastName;
    /**
     * Starts at car_tab to match the CarStatusFragment shown by onCreate, so setTabBackGround
     * hides the right highlight on the first switch.
     */
    private int lastId;
    private int screenWidth;
    private int screenHeigh;
    private ProtocolManager protocolManager;
    private MapManager mapManager;

    private String ostype = "1";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.i("MainActivity onCreate = " + this);
        setContentView(R.layout.activity_main);
        ((ConfigurationManager) getManager(ConfigurationManager.class)).putShareInt("login_flag", 1);
        handler = new Handler();
        fragmentHashMap = new HashMap<>();
        advEntryDB = (AdvEntryDB) getDatabase(AdvEntryDB.class);
        fragmentManager = getSupportFragmentManager();
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        // These pixel sizes are sent as the "wid" and "len" parameters of the ad request.
        screenWidth = wm.getDefaultDisplay().getWidth();
        screenHeigh = wm.getDefaultDisplay().getHeight();
        lastId = R.id.car_tab;

        protocolManager = getManager(ProtocolManager.class);
        mapManager = getManager(MapManager.class);
        mLocClient = new LocationClient(this);
        protocolManager = getManager(ProtocolManager.class);

        // Shared by both location outcomes, so stopping always goes through mapManager with the
        // same client.
        final Runnable stopLocationRunnable = new Runnable() {
            @Override
            public void run() {
                mapManager.stopLocation(mLocClient);
            }
        };

        // A successful fix stores the coordinates and triggers the ad request; either outcome then
        // schedules the stop.
        mapManager.startLocation(mLocClient, new MapManager.OnLocationListener() {

            @Override
            public void onSuccess(LatLng latLng, BDLocation location) {
                LocationEntry locationEntry = new LocationEntry();
                locationEntry.lat = String.valueOf(latLng.latitude);
                locationEntry.lng = String.valueOf(latLng.longitude);
                locationEntry.timeStamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                        .format(new Date(System.currentTimeMillis()));
                // The fields must be set before getAdvInfo runs, because it reads lat and lng
                // directly into its parameters.
                lat = String.valueOf(latLng.latitude);
                lng = String.valueOf(latLng.longitude);
                getAdvInfo();
                // Stops one second after a fix; any further fix inside that second requests ads
                // again and posts another stop.
                handler.postDelayed(stopLocationRunnable, 1000);
            }

            @Override
            public void onFailure(String error) {
                // After a failure, location keeps running twenty seconds before being stopped,
                // giving later fixes a chance to arrive.
                handler.postDelayed(stopLocationRunnable, 20000);
            }
        });

        initSlidingMenu();
        doTabChanged(CarStatusFragment.class.getName());
    }

    public void toggleMenu() {
        slidingMenu.toggle();
    }

    private void initSlidingMenu() {
        slidingMenu = new SlidingMenu(this);
        slidingMenu.setMode(SlidingMenu.LEFT);
        slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
        slidingMenu.setShadowWidthRes(R.dimen.shadow_width);
        slidingMenu.setShadowDrawable(R.drawable.bg_shadow);
        slidingMenu.setFadeDegree(0.35f);
        slidingMenu.attachToActivity(this, SlidingMenu.SLIDING_WINDOW);
        slidingMenu.setMenu(R.layout.view_sildmune);
        // The behind offset is the screen width minus DisplayUtil.dp2px of 120f, so the open menu
        // leaves that much of the content in view.
        int offsetX = getResources().getDisplayMetrics().widthPixels - DisplayUtil.dp2px(this, 120f);
        slidingMenu.setBehindOffset(offsetX);
        slidingMenu.findViewById(R.id.car_tab).setOnClickListener(this);
        slidingMenu.findViewById(R.id.trajectory_tab).setOnClickListener(this);
        slidingMenu.findViewById(R.id.person_tab).setOnClickListener(this);
    }

    /**
     * Switching to the name already shown does nothing; otherwise one transaction hides the old
     * fragment and either adds or shows the new one.
     */
    private void doTabChanged(String className) {
        if (!className.equals(lastName)) {
            TemplateFragment newTabSpc = fragmentHashMap.get(className);
            TemplateFragment oldTabSpc = fragmentHashMap.get(lastName);
            FragmentTransaction ft = fragmentManager.beginTransaction();
            if (oldTabSpc != null) {
                ft.hide(oldTabSpc);
                // Hiding a fragment does not change its lifecycle state, so onPause and, below,
                // onResume are called by hand to tell fragments when they leave or regain the
                // screen.
                oldTabSpc.onPause();
            }
            // Updated before the transaction commits, so getCurrentFragmentName returns the new
            // name right away.
            lastName = className;
            if (newTabSpc == null) {
                // Builds the fragment from its class name alone and uses that name as its tag,
                // matching the cache key.
                newTabSpc = (TemplateFragment) Fragment.instantiate(this, className);
                ft.add(R.id.tab_content, newTabSpc, className);
                fragmentHashMap.put(className, newTabSpc);
                templateFragment = newTabSpc;
            } else {
                ft.show(newTabSpc);
                newTabSpc.onResume();
            }
            ft.commit();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Logger.i("outState = " + outState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every cached fragment gets the result, visible or not, so each one must check
        // requestCode itself.
        Iterator<TemplateFragment> itr = fragmentHashMap.values().iterator();
        while (itr.hasNext()) {
            itr.next().onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the location client if the activity is destroyed before the delayed stop runnable
        // has run.
        if (mLocClient != null) {
            mLocClient.stop();
        }
    }

    @Override
    public void onBackPressed() {
        if (!isExiting) {
            isExiting = true;
            // Clears the flag after 2000 ms, so a second press counts only inside that window.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    isExiting = false;
                }
            }, 2000);
            showToast("再按一次退出程序！");
        } else {
            // Removes the notification with ID before asking the application to exit.
            deleteNotification();
            ((BaseApplication) getApplication()).exitApp();
        }
    }

    @Override
    public void onClick(View v) {
        // Each menu row switches the fragment, moves the highlight from lastId to the tapped row,
        // then closes the menu.
        switch (v.getId()) {
            case R.id.car_tab:
                doTabChanged(CarStatusFragment.class.getName());
                setTabBackGround(v.getId(), lastId);
                toggleMenu();
                break;
            case R.id.trajectory_tab:
                doTabChanged(CarTrajectoryFragment.class.getName());
                setTabBackGround(v.getId(), lastId);
                toggleMenu();
                break;
            case R.id.person_tab:
                doTabChanged(SettingFragment.class.getName());
                setTabBackGround(v.getId(), lastId);
                toggleMenu();
                break;
            // record_tab opens the same trajectory fragment as trajectory_tab.
            case R.id.record_tab:
                doTabChanged(CarTrajectoryFragment.class.getName());
                setTabBackGround(v.getId(), lastId);
                toggleMenu();
                break;
        }
    }

    /**
     * Shows the highlight of selectId and hides the one of lastId, then stores selectId; for
     * example car_tab then trajectory_tab makes bg_trajectory visible, hides bg_car and sets
     * lastId to trajectory_tab. Equal ids change nothing.
     */
    public void setTabBackGround(int selectId, int lastId) {
        if (selectId != lastId) {
            switch (selectId) {
                case R.id.car_tab:
                    slidingMenu.findViewById(R.id.bg_car).setVisibility(View.VISIBLE);
                    break;
                case R.id.trajectory_tab:
                    slidingMenu.findViewById(R.id.bg_trajectory).setVisibility(View.VISIBLE);
                    break;
                case R.id.person_tab:
                    slidingMenu.findViewById(R.id.bg_person).setVisibility(View.VISIBLE);
                    break;
            }
            switch (lastId) {
                case R.id.car_tab:
                    slidingMenu.findViewById(R.id.bg_car).setVisibility(View.INVISIBLE);
                    break;
                case R.id.trajectory_tab:
                    slidingMenu.findViewById(R.id.bg_trajectory).setVisibility(View.INVISIBLE);
                    break;
                case R.id.person_tab:
                    slidingMenu.findViewById(R.id.bg_person).setVisibility(View.INVISIBLE);
                    break;
            }
            this.lastId = selectId;
        }
    }

    /**
     * Asks for ads matching the screen size and the last fix. A non-empty result replaces the
     * saved ads and its images are prefetched. An empty or null result clears saved ads. A failure
     * clears them only when resultCode is 0.
     */
    private void getAdvInfo() {

        HttpAction advHttp = new HttpAction(HttpMethodType.GET_ADV);
        advHttp.putParam("wid", String.valueOf(screenWidth));
        advHttp.putParam("len", String.valueOf(screenHeigh));
        advHttp.putParam("lng", lng);
        advHttp.putParam("lat", lat);
        advHttp.putParam("ostype", ostype);
        // ostype comes from the field; apptype is fixed.
        advHttp.putParam("apptype", "8");

        advHttp.setActionListener(new ActionListener<ArrayList<AdvEntry>>() {

            @Override
            public void onSuccess(final ArrayList<AdvEntry> result) {
                if (result != null && result.size() > 0) {
                    AdvEntryDB advEntryDB = getDatabase(AdvEntryDB.class);
                    // Deleting before saving keeps only the newest set of ads in the table.
                    advEntryDB.deleteAll();
                    advEntryDB.saveOrUpdateAll(result);
                    CacheManager cacheManager = getManager(CacheManager.class);
                    for (int i = 0; i < result.size(); i++) {
                        cacheManager.loadImage(result.get(i).imageurl, new ImageLoadingListener() {
                            @Override
                            public void onLoadingStarted(String s, View view) {
                            }

                            @Override
                            public void onLoadingFailed(String s, View view, FailReason failReason) {
                            }

                            @Override
                            public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                            }

                            @Override
                            public void onLoadingCancelled(String s, View view) {
                            }
                        });
                    }
                } else {
                    AdvEntryDB advEntryDB = getDatabase(AdvEntryDB.class);
                    advEntryDB.deleteAll();
                }
            }

            @Override
            public void onFailure(int resultCode, String error) {
                if (resultCode == 0) {
                    AdvEntryDB advEntryDB = getDatabase(AdvEntryDB.class);
                    advEntryDB.deleteAll();
                }

            }
        });
        // The request runs asynchronously; the listener above handles the reply later.
        protocolManager.submit(advHttp);
    }

    public String getCurrentFragmentName() {
        return lastName;
    }

    public void deleteNotification() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(
                Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(ID);
    }

    /**
     * Returns null when either coordinate is empty, fails to parse, or is out of range.
     */
    public LatLng getLatLng() {
        LatLng latLng = null;
        if (!TextUtils.isEmpty(this.lng) && !TextUtils.isEmpty(lat)) {
            try {
                double mlat = Double.valueOf(lat);
                double mlng = Double.valueOf(lng);
                // Latitude must lie strictly between -90 and 90, and longitude in (-180, 180]; for
                // example "90" and "0" give null, while "39.9" and "116.4" give a LatLng.
                if (mlat < 90 && mlat > -90 && mlng <= 180 && mlng > -180)
                    latLng = new LatLng(mlat, mlng);
            } catch (Exception e) {
                // A parse failure is only logged, and null is returned.
                Logger.e(e);
            }
        }
        return latLng;
    }

}
