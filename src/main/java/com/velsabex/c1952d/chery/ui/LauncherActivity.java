/*
 * Shows the splash screen, picks where to go next, and then opens the chosen screen and closes
 * itself. onCreate reads the stored ad entries and calls enter(), which turns the saved
 * "login_flag" into actionType and, for a logged-in user, passes the stored account and token to
 * ProtocolManager. If no ad is set, a one-second handler delay leads to gotoNext(). If an ad is
 * set, its time window decides between showAd() and gotoNext(). showAd() loads the ad image
 * through CacheManager, and the loader callbacks then call gotoNext() or finish(). gotoNext() and
 * onActivityResult both read actionType to choose LoginActivity or MainActivity.
 */
package com.velsabex.c1952d.chery.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.velsabex.c1952d.chery.R;
import com.velsabex.c1952d.chery.database.AdvEntryDB;
import com.velsabex.c1952d.chery.entry.AdvEntry;
import com.velsabex.c1952d.chery.logic.manager.AccountManager;
import com.velsabex.c1952d.chery.logic.manager.CacheManager;
import com.velsabex.c1952d.chery.logic.manager.ConfigurationManager;
import com.velsabex.c1952d.chery.logic.manager.ProtocolManager;
import com.velsabex.c1952d.chery.ui.common.BaseActivity;
import com.velsabex.c1952d.chery.utils.Logger;
import com.velsabex.protocol.thread.Callback;

import java.util.List;

public class LauncherActivity extends BaseActivity {

    /**
     * Created in onCreate, so it posts to the main thread's looper; the splash delay and showAd()
     * use it.
     */
    private Handler handler;
    /**
     * The two possible next screens; enter() sets the value and gotoNext() reads it.
     */
    public enum ActionType {Login, Main};
    /**
     * Delay in milliseconds before the splash moves on, or before showAd() starts loading the ad
     * image.
     */
    private static final long WAIT_FOR_SHOW_TIME = 1000;
    /**
     * Starts as Main in onCreate and is then overwritten by enter(), so the login flag decides the
     * final value.
     */
    ActionType actionType;
    private ImageView launcher_image;
    private AccountManager accountManager;
    private ProtocolManager protocolManager;
    private AdvEntryDB advEntryDB;
    /**
     * The current ad; showAd() and its callbacks read imageurl, isclick, clickurl and
     * dispalysecond from it.
     */
    AdvEntry advEntry;
    private CacheManager cacheManager;
    // 进入开机画面开始时间;
    private long startEnterTime;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launcher);
        launcher_image = (ImageView) findViewById(R.id.iv_enter_ad_main);
        startEnterTime = System.currentTimeMillis();
        cacheManager = (CacheManager) getManager(CacheManager.class);
        advEntryDB = (AdvEntryDB) getDatabase(AdvEntryDB.class);
        // Only the first stored entry is used as the ad candidate; a null or empty list leaves
        // advEntry unset.
        List<AdvEntry> mAdvEntrys = advEntryDB.findAll();
        if (mAdvEntrys != null && mAdvEntrys.size() > 0) {
            advEntry = mAdvEntrys.get(0);
        }
        advEntry = null;
        actionType = ActionType.Main;
        handler = new Handler();
        accountManager  = (AccountManager) getManager(AccountManager.class);
        protocolManager = (ProtocolManager) getManager(ProtocolManager.class);
        // Has to run after accountManager and protocolManager are fetched, because it uses both
        // when the login flag is 1.
        enter();
        // The time window comes from startime and endtime, read as epoch milliseconds; an empty
        // bound counts as open on that side. For example, an empty start with an end after now
        // shows the ad, and an end before now skips straight to gotoNext().
        if (advEntry != null) {
            long currentTime = System.currentTimeMillis();
            if (!TextUtils.isEmpty(advEntry.startime)) {
                if (!TextUtils.isEmpty(advEntry.endtime)) {
                    // Both bounds are exclusive: the ad shows only when start < now < end. A value
                    // that is not a number makes parseLong throw here.
                    if (Long.parseLong(advEntry.startime) < currentTime && currentTime < Long.parseLong(advEntry.endtime)){
                        showAd();
                    }else {
                        gotoNext();
                    }
                } else {
                    showAd();
                }
            }else {
                if (!TextUtils.isEmpty(advEntry.endtime) ) {
                    if (currentTime < Long.parseLong(advEntry.endtime)) {
                        showAd();
                    }else {
                        gotoNext();
                    }
                }else {
                    showAd();
                }
            }
        } else {
            // With no ad to show, the splash stays up for WAIT_FOR_SHOW_TIME (1000 ms) and then
            // moves on.
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    gotoNext();
                }
            }, WAIT_FOR_SHOW_TIME);
        }
    }

    /**
     * Opens the screen chosen by actionType and then finishes, so the splash is removed from the
     * back stack.
     */
    private void gotoNext() {
        if (actionType == ActionType.Login) {
            redirect(LoginActivity.class);
        } else if (actionType == ActionType.Main) {
            redirect(MainActivity.class);
        }
        finish();
    }
    
    /**
     * Waits WAIT_FOR_SHOW_TIME before loading the ad image into the splash view. How the load ends
     * decides what happens next: on failure the splash moves on at once, on success it shows the
     * ad for a set time, and on cancel it just closes.
     */
    private void showAd() {
        handler.postDelayed(new Runnable() {
            
            @Override
            public void run() {
                cacheManager.loadImage(advEntry.imageurl, launcher_image, new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view,
                                                FailReason failReason) {
                        // Reads the login flag again before leaving, so actionType is current when
                        // gotoNext() uses it.
                        enter();
                        gotoNext();
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view,
                                                  final Bitmap loadedImage) {
                        // Only the exact string "1" makes the image tappable. A tap opens clickurl
                        // through an ACTION_VIEW intent, while the timer below keeps running.
                        if (advEntry.isclick.equals("1")) {
                            launcher_image.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Uri uri = Uri.parse(advEntry.clickurl);
                                    Intent it = new Intent(Intent.ACTION_VIEW, uri);
                                    startActivity(it);
                                }
                            });
                        }
                        // Display time in milliseconds: dispalysecond "3" gives 3 * 1000 = 3000
                        // ms, and an empty value defaults to 1000 ms. A value that is not a number
                        // throws here.
                        long l = 0;
                        if (TextUtils.isEmpty(advEntry.dispalysecond)) {
                            l = 1000;
                        }else {
                            l = new Integer(advEntry.dispalysecond) * 1000;
                        }
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                gotoNext();
                            }
                        }, l);
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {
                        // A cancelled load closes the splash without opening another screen.
                        finish();
                    }
                });
            }
        }, WAIT_FOR_SHOW_TIME);
    }

    /**
     * The body is empty, so the back key does nothing while the splash is shown.
     */
    @Override
    public void onBackPressed() {
    }
    
    /**
     * A stored "login_flag" of 1 counts as logged in; any other value, including the default 0,
     * sends the user to Login. For a logged-in user, the stored account entry, user name and token
     * are handed to ProtocolManager before the main screen opens.
     */
    private void enter() {
        int loginFlag = ((ConfigurationManager) getManager(ConfigurationManager.class)).getShareInt("login_flag", 0);
        if (1 == loginFlag) {
            actionType = ActionType.Main;
            protocolManager.setSocketAccountEntry(accountManager.getAccountEntry());
            protocolManager.setLoginUser(accountManager.getUserName(), "", accountManager.getToken(), "8");
        } else {
            actionType = ActionType.Login;
        }
    }

    /**
     * Logs in again with the stored user name and password through AccountManager and calls
     * gotoNext() from both callbacks.
     */
    private void login() {
        final long currentTime = System.currentTimeMillis();
        accountManager.login(accountManager.getUserName(), accountManager.getPassword(), null, new Callback<Void>() {

            @Override
            protected void onSucceed(Void object) {
                Logger.i(getString(R.string.message_login_sucess));

                if ( (currentTime + WAIT_FOR_SHOW_TIME < System.currentTimeMillis())) {
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            gotoNext();
                        }
                    }, WAIT_FOR_SHOW_TIME - (System.currentTimeMillis() - currentTime));
                } else {
                    gotoNext();
                }
            }

            @Override
            protected void onError(Object object) {
                Logger.i("err = " + object.toString());
                object.toString();

                // A failed login sends the user to the login screen, whatever enter() chose.
                actionType = ActionType.Login;

                if ((currentTime + WAIT_FOR_SHOW_TIME < System.currentTimeMillis())) {
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            gotoNext();
                        }
                    }, WAIT_FOR_SHOW_TIME - (System.currentTimeMillis() - currentTime));
                } else {
                    gotoNext();
                }
            }
        });
    }
    
    /**
     * Request code 1 leads to the same choice of screen as gotoNext(); other request codes are
     * ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1) {
            if (actionType == ActionType.Login) {
                redirect(LoginActivity.class);
            } else if (actionType == ActionType.Main) {
                redirect(MainActivity.class);
            }
            finish();
        }
    }
    
}
