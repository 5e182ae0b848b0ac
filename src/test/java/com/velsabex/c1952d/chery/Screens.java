package com.velsabex.c1952d.chery;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.velsabex.c1952d.chery.database.DatabaseHelper;
import com.velsabex.c1952d.chery.logic.manager.ManagerFactory;
import com.velsabex.protocol.event.EventManager;
import com.velsabex.protocol.socket.client.SocketManager;
import com.velsabex.tsp.JniClient;
import com.velsabex.tsp.SocketReturnMsg;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import standin.Platform;
import standin.ShadowJniClient;

/**
 * Drives the app as a user would: installed (its permissions granted), started from the launcher,
 * following each screen it opens. Shared by the start and the tests.
 */
public final class Screens {

    private Screens() {
    }

    /**
     * A fresh install: no process of the app left from an earlier test, the stand-ins at their seed
     * state, the manifest's permissions granted.
     */
    public static Application install() throws Exception {
        Platform.start();
        restart();
        ShadowJniClient.reset();
        Application app = RuntimeEnvironment.getApplication();
        String[] permissions = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        shadowOf(app).grantPermissions(permissions);
        return app;
    }

    /**
     * A new start of the app's process: its own singletons, which outlive a run in Robolectric's
     * sandbox, are dropped; its stored data stays.
     */
    private static void restart() throws Exception {
        ManagerFactory.getInstance().destroy();
        // the sockets just closed report it on the library's thread, to the singletons still there
        ShadowJniClient.drain();
        forget(ManagerFactory.class, "instance");
        forget(EventManager.class, "eventManager");
        forget(SocketManager.class, "socketManager");
        forget(JniClient.class, "mJni");
        forget(SocketReturnMsg.class, "mHandleMsgHandler");
        forget(DatabaseHelper.class, "mainHelper");
        forget(DatabaseHelper.class, "mDBHash");
        OpenHelperManager.setHelper(null);
        JniClient.bIsRunning = false;
        JniClient.bJniRunning = false;
    }

    private static void forget(Class<?> type, String field) throws Exception {
        Field f = type.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, null);
    }

    /** Starts the activity the manifest names MAIN/LAUNCHER and lets its splash pass. */
    public static Activity launch() throws Exception {
        restart();
        Application app = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(main, 0);
        main.setClassName(app, found.get(0).activityInfo.name);
        Activity launcher = start(main);
        idle(2000);
        return next(launcher);
    }

    /** Starts the activity the intent names, through its whole start-up. */
    @SuppressWarnings("unchecked")
    public static Activity start(Intent intent) throws Exception {
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The screen the activity opened last, started; the activity itself when it opened none. */
    public static Activity next(Activity from) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        return intent == null || intent.getComponent() == null ? from : start(intent);
    }

    /** Types the phone and password on the Login screen, taps 登录 and follows to the next screen. */
    public static Activity login(Activity loginScreen, String phone, String password) throws Exception {
        ((TextView) loginScreen.findViewById(R.id.et_login_phone)).setText(phone);
        ((TextView) loginScreen.findViewById(R.id.et_login_password)).setText(password);
        loginScreen.findViewById(R.id.btn_login).performClick();
        until(() -> shadowOf(loginScreen).peekNextStartedActivity() != null);
        return next(loginScreen);
    }

    /** Runs the main looper's work for the given time, letting background replies arrive meanwhile. */
    public static void idle(long millis) throws InterruptedException {
        for (long spent = 0; spent < millis; spent += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for 20 s of real time at most. */
    public static void until(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The phone's GPS reports this position. */
    public static void phoneAt(double lat, double lng) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
    }

    /** The shown view with exactly this text under the root, or null. */
    public static View find(View root, String text) {
        if (root instanceof TextView && root.isShown() && text.contentEquals(((TextView) root).getText())) {
            return root;
        }
        View found = null;
        for (int i = 0; found == null && root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            found = find(((ViewGroup) root).getChildAt(i), text);
        }
        return found;
    }

    /** The texts a user sees on the screen, in layout order. */
    public static String texts(Activity activity) {
        StringBuilder out = new StringBuilder();
        collect(activity.getWindow().getDecorView(), out);
        return out.toString().trim();
    }

    private static void collect(View view, StringBuilder out) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            CharSequence hint = ((TextView) view).getHint();
            if (text != null && text.length() > 0) {
                out.append(text).append('\n');
            } else if (hint != null && hint.length() > 0) {
                out.append('[').append(hint).append("]\n");
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }
}
