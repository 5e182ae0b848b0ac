/*
 * Sets the phone's GPS position, logs the seeded owner in, then uses navigate() to tap 寻车 on the
 * Car tab and the dialog's navigation button. The far case checks three things: the car-status
 * request, the broadcast carrying the car's position, and the guidance screen starting at the
 * phone. The near case checks that no screen opens and that a toast explains why.
 */
package com.velsabex.c1952d.chery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;

import com.baidu.navisdk.adapter.BNRoutePlanNode;
import com.velsabex.c1952d.chery.baidumap.BaiduNavigation;
import com.velsabex.c1952d.chery.logic.manager.CarStatusManager;
import com.velsabex.c1952d.chery.ui.BNGuideActivity;
import com.velsabex.c1952d.chery.ui.wedget.ControlButton;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.Platform;

/**
 * The find-car dialog's second button takes the car's position and the phone's, and
 * navigates from the phone to the car; a car within 200 m is refused.
 */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

    private Application app;

    @Before
    public void install() throws Exception {
        app = Screens.install();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @Test
    public void theSecondButtonNavigatesFromThePhoneToTheCar() throws Exception {
        Screens.phoneAt(31.2404, 121.4837); // about 1.4 km from the seeded car
        Activity main = Screens.login(Screens.launch(), "13800000001", "abc12345");

        Activity guide = navigate(main);

        assertEquals("LVVDB11B4RD000001", Platform.requests("GET_RTS_STATUS").get(0).get("cnum"));
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Keeps the last NAVIGATION_CAR_ACTION broadcast; if none was sent, toCar stays null and
        // the next assertion fails with a NullPointerException.
        Intent toCar = null;
        for (Intent i : sent) {
            toCar = CarStatusManager.NAVIGATION_CAR_ACTION.equals(i.getAction()) ? i : toCar;
        }
        assertEquals(31.2304, toCar.getDoubleExtra("poslat", 0), 1e-9);
        assertEquals(121.4737, toCar.getDoubleExtra("poslng", 0), 1e-9);
        assertTrue(guide instanceof BNGuideActivity);
        // The guidance screen starts from the phone, so its route node holds the coordinates given
        // to phoneAt, not the car's.
        BNRoutePlanNode start = (BNRoutePlanNode) guide.getIntent().getSerializableExtra(BaiduNavigation.ROUTE_PLAN_NODE);
        assertEquals(31.2404, start.getLatitude(), 1e-9);
        assertEquals(121.4837, start.getLongitude(), 1e-9);
    }

    @Test
    public void aCarWithin200MetresIsTooCloseToNavigateTo() throws Exception {
        // 0.0006° of latitude is about 67 m and 0.0003° of longitude about 29 m at this latitude,
        // well inside the 200 m limit.
        Screens.phoneAt(31.2310, 121.4740); // about 70 m from the car
        Activity main = Screens.login(Screens.launch(), "13800000001", "abc12345");

        // navigate() returns main itself when no screen was started, so assertSame shows that
        // nothing was opened.
        assertSame(main, navigate(main));
        assertEquals("目的地太近，无法导航", ShadowToast.getTextOfLatestToast());
    }

    /** 寻车 on the Car tab, then the dialog's navigation button; returns the screen it opened. */
    private static Activity navigate(Activity main) throws Exception {
        // The button showing 寻车 is found by its label; the loop does not stop at a match, so each
        // button labelled 寻车 is clicked through its inner btn_bg view.
        for (int id : new int[]{R.id.btn_car_status_bottom1, R.id.btn_car_status_bottom3, R.id.btn_car_status_bottom4,
                R.id.btn_car_status_bottom5, R.id.btn_car_status_bottom6}) {
            if ("寻车".equals(((ControlButton) main.findViewById(id)).getText())) {
                main.findViewById(id).findViewById(R.id.btn_bg).performClick();
            }
        }
        Screens.idle(500);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btn_search_car_status_center_mode_2).performClick();
        // Gives the car-position request and the start of navigation time to finish before the
        // started screen is read.
        Screens.idle(3000);
        return Screens.next(main);
    }
}
