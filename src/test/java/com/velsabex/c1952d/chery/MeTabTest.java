/*
 * Tests the Me tab and provides static helpers for the feedback and message tests. meTab()
 * launches the app and logs in when the launcher did not land on MainActivity. It then waits for
 * the account's login state, opens 我 and waits until the header name is filled. tap() and find()
 * locate a shown TextView by its text and click its nearest clickable ancestor. confirm() and
 * dialogShows() work on the latest dialog, await() turns a wait that times out into a failure, and
 * back() imitates returning from a child screen. Several tests call meTab() a second time to see a
 * value survive a fresh launch.
 */
package com.velsabex.c1952d.chery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.velsabex.c1952d.chery.logic.manager.AccountManager;
import com.velsabex.c1952d.chery.logic.manager.ConfigurationManager;
import com.velsabex.c1952d.chery.logic.manager.ManagerFactory;
import com.velsabex.c1952d.chery.ui.LoginActivity;
import com.velsabex.c1952d.chery.ui.MainActivity;
import com.velsabex.c1952d.chery.ui.WebActivity;

import java.io.FileOutputStream;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

import standin.Platform;

/**
 * The Me tab's name, plate, avatar and red dots; 关于我们; 退出登录. Its helpers serve
 * the tests of the other screens the Me tab opens too.
 */
@RunWith(RobolectricTestRunner.class)
public class MeTabTest {

    /**
     * Phone number of the seeded account, used for the login and for Platform lookups.
     */
    static final String PHONE = "13800000001";

    /**
     * Application returned by Screens.install(), used by the logout test for broadcasts and
     * configuration.
     */
    private Application app;

    @Before
    public void install() throws Exception {
        app = Screens.install();
    }

    /** Starts the app from the launcher (logging the seeded account in when asked) and opens 我. */
    static Activity meTab() throws Exception {
        Activity start = Screens.launch();
        // A launcher that opens MainActivity directly means a stored session exists; otherwise the
        // login screen is filled in with the seeded account.
        Activity main = start instanceof MainActivity ? start : Screens.login(start, PHONE, "abc12345");
        // a stored session logs in again on its own first
        await(((AccountManager) ManagerFactory.getInstance().getManager(main, AccountManager.class))::isLogin);
        // The header name gets text only once the tab's data is shown. Waiting for non-empty text
        // therefore ensures the tests read loaded values.
        main.findViewById(R.id.person_tab).performClick();
        await(() -> main.findViewById(R.id.tv_item_header_name) != null
                && text(main, R.id.tv_item_header_name).length() > 0);
        return main;
    }

    /** Waits for the condition, as the user would, and fails when it never comes. */
    static void await(BooleanSupplier done) throws InterruptedException {
        // Screens.until may return with the condition still false. The assertion that follows
        // turns such a timeout into a test failure.
        Screens.until(done);
        assertTrue(done.getAsBoolean());
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static boolean toastIs(String text) {
        // With no toast shown yet, the latest text is null, and equals then returns false.
        return text.equals(ShadowToast.getTextOfLatestToast());
    }

    /** Taps the shown text, i.e. the clickable view that holds it. */
    static void tap(Activity activity, String text) {
        // Matches only a TextView whose text equals the string exactly. With no shown match, find
        // returns null and the loop below throws.
        View view = find(activity.getWindow().getDecorView(), v -> v instanceof TextView && text.contentEquals(((TextView) v).getText()));
        // Climbing the parents until one is clickable lets a label inside a clickable row tap the
        // whole row.
        while (!view.isClickable()) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    /** The first shown view, in layout order, that matches. */
    private static View find(View view, Predicate<View> match) {
        // A hidden view and all of its children are skipped, so text inside a gone layout is never
        // matched.
        if (!view.isShown()) {
            return null;
        }
        if (match.test(view)) {
            return view;
        }
        // Depth-first search over children in index order, so the first match in layout order
        // wins.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), match);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    static boolean dialogShows(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog must still be showing, and the text must appear somewhere in its view
        // tree.
        return dialog != null && dialog.isShowing() && find(dialog.getWindow().getDecorView(),
                v -> v instanceof TextView && text.contentEquals(((TextView) v).getText())) != null;
    }

    /** Types into the open dialog's field (when given) and taps its first button. */
    static void confirm(String typed) throws InterruptedException {
        // Idling first lets the dialog open; idling after the click lets the work it starts run.
        Screens.idle(100);
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        if (typed != null) {
            ((EditText) find(dialog, v -> v instanceof EditText)).setText(typed);
        }
        // The confirm button is found by the id btn_sure within the dialog's own views.
        dialog.findViewById(R.id.btn_sure).performClick();
        Screens.idle(100);
    }

    /** The user comes back to the screen from one it opened: it pauses and resumes. */
    static void back(Activity activity) throws InterruptedException {
        // Pausing and then resuming makes the activity run its resume code again, as when a screen
        // opened from it closes.
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(activity);
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(activity);
        Screens.idle(100);
    }

    @Test
    public void nameAndSevenCharacterPlateAreStoredOnThePlatform() throws Exception {
        Activity main = meTab();

        // Tapping the shown name opens its edit dialog, and the toast confirms that the change was
        // saved.
        tap(main, "张先生");
        confirm("王先生");
        await(() -> toastIs("用户名称修改成功"));
        tap(main, "沪A12345");
        // "沪B5432" has six characters, so a warning toast appears and the header keeps the old
        // plate. The seven-character "沪B54321" below is accepted.
        confirm("沪B5432");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("郑重提示"));
        assertEquals("沪A12345", text(main, R.id.tv_item_header_plate));
        tap(main, "沪A12345");
        confirm("沪B54321");
        await(() -> toastIs("车牌修改成功"));

        // A second meTab() launches the app again, so the values read there come back after a
        // fresh start.
        Activity again = meTab();
        assertEquals("王先生", text(again, R.id.tv_item_header_name));
        assertEquals("沪B54321", text(again, R.id.tv_item_header_plate));
    }

    @Test
    public void theCroppedPictureBecomesTheAvatarAndStays() throws Exception {
        Activity main = meTab();
        ImageView avatar = main.findViewById(R.id.iv_item_header_setting_avatar);

        avatar.performClick();
        IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        // The avatar tap must ask for a picked image with request code 19 and with "crop" set to
        // "true".
        assertEquals(19, pick.requestCode);
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals("true", pick.intent.getStringExtra("crop"));
        // the picker crops into the file the app named
        Bitmap red = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        // The app names the output file in EXTRA_OUTPUT. The test writes a red 300×300 JPEG there
        // itself before returning RESULT_OK.
        Uri output = pick.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (FileOutputStream out = new FileOutputStream(output.getPath())) {
            red.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent());
        await(() -> isRed(avatar));

        ImageView again = meTab().findViewById(R.id.iv_item_header_setting_avatar);
        await(() -> isRed(again));
    }

    private static boolean isRed(ImageView view) {
        Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
        // Only the centre pixel is checked, and with tolerances, because JPEG compression shifts
        // colours slightly.
        int pixel = shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2);
        return Color.red(pixel) > 200 && Color.green(pixel) < 50 && Color.blue(pixel) < 50;
    }

    @Test
    public void redDotsShowUnreadMessagesAndUnseenFeedbackAnswers() throws Exception {
        Activity main = meTab();
        View messageDot = main.findViewById(R.id.message_new_redpoint);
        View feedbackDot = main.findViewById(R.id.feedback_new_redpoint);
        // The message dot must turn visible for the seeded unread messages, while the feedback dot
        // starts hidden.
        await(() -> messageDot.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, feedbackDot.getVisibility());

        // the platform's answer to a feedback is new until the history is read again
        tap(main, "意见反馈");
        Activity feedback = Screens.next(main);
        ((TextView) feedback.findViewById(R.id.et_feedback)).setText("导航到车的路线不准");
        feedback.findViewById(R.id.btn_feedback).performClick();
        await(() -> FeedbackTest.chat(feedback).contains(FeedbackTest.ANSWER));
        // Resuming the Me tab makes it check again, and the unseen answer shows the feedback dot.
        // Reading the history once more and resuming clears it.
        back(main);
        await(() -> feedbackDot.getVisibility() == View.VISIBLE);
        tap(main, "意见反馈");
        Activity again = Screens.next(main);
        await(() -> FeedbackTest.chat(again).contains(FeedbackTest.ANSWER));
        back(main);
        await(() -> feedbackDot.getVisibility() == View.GONE);
    }

    @Test
    public void aboutShowsTheVersionDialsTheServiceAndOpensTheAgreement() throws Exception {
        Activity main = meTab();
        tap(main, "关于我们");
        Activity about = Screens.next(main);
        assertTrue(Screens.texts(about).contains("V1.0.0"));

        tap(about, "客服电话");
        Screens.idle(100);
        // The service-number dialog must show before confirm(null) taps its first button and the
        // dial intent is read.
        assertTrue(dialogShows("400-000-0000"));
        confirm(null);
        Intent dial = shadowOf(about).getNextStartedActivity();
        // Joining the action and the data lets a single assertion check both.
        assertEquals(Intent.ACTION_DIAL + " tel:400-000-0000", dial.getAction() + " " + dial.getDataString());
        tap(about, "服务协议");
        assertWebPage(Screens.next(about), "服务协议", "http://agreement.example/serviceagreement/v1/index.html");
    }

    /** A WebActivity with that title, loading that address. */
    static void assertWebPage(Activity page, String title, String url) {
        // The page must be a WebActivity whose texts hold the title, and the WebView's last loaded
        // address must match.
        assertTrue(page instanceof WebActivity && Screens.texts(page).contains(title));
        assertEquals(url, shadowOf((WebView) page.findViewById(R.id.webv_web)).getLastLoadedUrl());
    }

    @Test
    public void logoutEndsTheSessionEverywhereAndShowsLogin() throws Exception {
        Activity main = meTab();
        // The account must be online on the platform before the logout, so the later false result
        // shows the logout reached the platform.
        assertTrue(Platform.online(PHONE));

        tap(main, "退出登录");

        Activity login = Screens.next(main);
        // Logging out finishes MainActivity and opens the login screen with the phone number
        // filled in.
        assertTrue(main.isFinishing() && login instanceof LoginActivity);
        assertEquals(PHONE, text(login, R.id.et_login_phone));
        // the local logout ends with its broadcast
        await(() -> shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> AccountManager.ACTION_LOGOUT.equals(i.getAction())));
        assertFalse(Platform.online(PHONE));
        ConfigurationManager config = (ConfigurationManager) ManagerFactory.getInstance().getManager(app, ConfigurationManager.class);
        // login_flag is read with a default of 1, so reading 0 proves it was written.
        assertEquals(0, config.getShareInt("login_flag", 1));
        // The last UPLOADUSERINFO request must carry all three push fields empty, which joins to
        // "||".
        Map<String, String> cleared = Platform.requests("UPLOADUSERINFO").get(Platform.requests("UPLOADUSERINFO").size() - 1);
        assertEquals("||", cleared.get("pushuserid") + "|" + cleared.get("channelid") + "|" + cleared.get("tokenid"));
        // the next start asks for the login again
        assertTrue(Screens.launch() instanceof LoginActivity);
    }
}
