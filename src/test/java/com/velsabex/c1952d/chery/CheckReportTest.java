/*
 * Checks the car check report: from the tab's check button to TestReportActivity, then its score
 * and texts, then one-key clearing and checking again. The report's values come from HTTP replies,
 * so the local helper until idles the main looper in 250 ms steps rather than in one pass. The
 * asserts after each wait do the checking.
 */
package com.velsabex.c1952d.chery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.velsabex.c1952d.chery.logic.manager.ConfigurationManager;
import com.velsabex.c1952d.chery.logic.manager.ManagerFactory;
import com.velsabex.c1952d.chery.ui.TestReportActivity;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The car check from the Car tab (GET_CARTESTREPORT → TestReportActivity), clearing the fault
 * codes and checking again.
 */
@RunWith(RobolectricTestRunner.class)
public class CheckReportTest {

    /**
     * Each test builds its tab through ControlsTest.carTab after this install.
     */
    @Before
    public void install() throws Exception {
        Screens.install();
    }

    /** Runs the main looper until the HTTP reply the screen waits for has been shown (or long enough). */
    private static void until(BooleanSupplier shown) throws Exception {
        // Up to 40 × 250 ms = 10 s of looper time; on timeout it returns quietly and leaves the
        // failure to the assert that follows.
        for (int i = 0; i < 40 && !shown.getAsBoolean(); i++) {
            Screens.idle(250);
        }
    }

    private static Activity report(Activity main, String score) throws Exception {
        main.findViewById(R.id.btn_car_status_car_check).performClick();
        // Waits until the check button has started a screen, then takes it as the report.
        until(() -> shadowOf(main).peekNextStartedActivity() != null);
        Activity report = Screens.next(main);
        assertTrue(report instanceof TestReportActivity);
        // Waits for the score and also for a non-empty mileage, so both replies have been shown.
        until(() -> score.equals(text(report, R.id.tv_car_test_report_circle))
                && text(report, R.id.tv_car_test_report_all_mileage).length() > 0);
        return report;
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * A score of 90 with the part and item lists, live values and maintenance; with the engine
     * off, clearing is refused.
     */
    @Test
    public void theCheckShowsScorePartsLiveDataAndMaintenance() throws Exception {
        Activity report = report(ControlsTest.carTab(null), "90");

        assertEquals("90", text(report, R.id.tv_car_test_report_circle));
        assertEquals("-发动机\n-变速箱\n-车身电器\n-安全气囊", text(report, R.id.tv_sparecheck));
        assertEquals("-故障码\n-蓄电池电压\n-机油寿命\n-冷却液温度", text(report, R.id.tv_checkitems));
        assertEquals(View.VISIBLE, report.findViewById(R.id.sliding).getVisibility());
        assertEquals("12345.6km", text(report, R.id.tv_car_test_report_all_mileage));
        assertEquals("38.5L", text(report, R.id.tv_car_test_report_last_oil));
        assertEquals("150km", text(report, R.id.tv_car_test_report_shengyubaoyanglicheng));
        assertTrue(report.findViewById(R.id.ll_checkup_mainmile).isShown());

        // clearing needs the engine running
        report.findViewById(R.id.bt_onekey_clean).performClick();
        Screens.idle(1500);
        assertEquals("车辆处于熄火状态，一键清码功能不可用", ShadowToast.getTextOfLatestToast());
        // After the refusal the button keeps its first text.
        assertEquals("一键清码", text(report, R.id.bt_onekey_clean));
    }

    @Test
    public void clearingTheFaultCodesThenCheckingAgainGivesAFullScore() throws Exception {
        Activity main = ControlsTest.carTab(null);
        ((ConfigurationManager) ManagerFactory.getInstance().getManager(main, ConfigurationManager.class))
                .putShareBoolean("ignite_sound", false);
        // Starts the engine first, since clearing needs it running.
        main.findViewById(R.id.btn_car_status_center).performClick();
        Screens.idle(500);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_car_status_center_mode_1).performClick();
        ControlsTest.password(main);
        Screens.idle(1500);
        assertEquals("车辆远程启动成功", ShadowToast.getTextOfLatestToast());
        Activity report = report(main, "90");

        report.findViewById(R.id.bt_onekey_clean).performClick();
        Screens.idle(1500);
        // Clearing asks for confirmation before it runs.
        assertEquals("清码过程需要约五分钟，期间无法进行其他操作", ControlsTest.confirm());
        Screens.idle(1500);
        assertEquals("故障码清理成功", ShadowToast.getTextOfLatestToast());
        // After a successful clear the button's text changes, and pressing it again runs the check
        // again.
        assertEquals("再次检测", text(report, R.id.bt_onekey_clean));

        report.findViewById(R.id.bt_onekey_clean).performClick();
        // The new check gives 100, hides the sliding view and puts the button's first text back.
        until(() -> "100".equals(text(report, R.id.tv_car_test_report_circle)));
        assertEquals("100", text(report, R.id.tv_car_test_report_circle));
        assertEquals("您当前车况良好，请继续保持", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, report.findViewById(R.id.sliding).getVisibility());
        assertEquals("一键清码", text(report, R.id.bt_onekey_clean));
    }
}
