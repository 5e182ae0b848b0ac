/*
 * Robolectric tests of the update check started from the me tab, built on MeTabTest's tap, await,
 * confirm, dialogShows and toastIs helpers and on Screens for installing the app and moving
 * between screens. Each test starts from Screens.install in the @Before method, which also fixes
 * the path the downloaded package is expected at. Installed version and signatures are set on the
 * shadow PackageManager before tapping. Outcomes are read from the shadowed NotificationManager
 * for the download notification and from the application's next started activity for the installer
 * intent.
 */
package com.velsabex.c1952d.chery;

import static com.velsabex.c1952d.chery.MeTabTest.await;
import static com.velsabex.c1952d.chery.MeTabTest.confirm;
import static com.velsabex.c1952d.chery.MeTabTest.dialogShows;
import static com.velsabex.c1952d.chery.MeTabTest.meTab;
import static com.velsabex.c1952d.chery.MeTabTest.tap;
import static com.velsabex.c1952d.chery.MeTabTest.toastIs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;

import com.velsabex.c1952d.chery.utils.FileUtils;

import java.io.File;
import java.util.zip.ZipFile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * 检查更新 against the platform's version (the app is 1.0.0, the platform offers 1.1.0), the
 * download with its notification, the package check and the installer. A forced update's 退出应用
 * ends the process and is not run here.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

    /**
     * Prompt text whose presence means a newer version was offered; the tests also assert its
     * absence.
     */
    private static final String NEW_VERSION = "发现新版本，是否立即更新？";

    private Application app;
    private File apk;

    @Before
    public void install() throws Exception {
        app = Screens.install();
        // Expected download path: the success test reads this file, and the mismatch test asserts
        // it no longer exists.
        apk = new File(FileUtils.getAPKDownLoadDir(), "chery-1.1.0.apk");
    }

    private Notification download() {
        // Looks up the notification posted under id 10110; it is null when nothing was posted,
        // which the later-update test asserts.
        return shadowOf((NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE)).getNotification(10110);
    }

    private Intent started() {
        // Peeking leaves the intent queued, so several started() calls inside one await condition
        // all see the same intent.
        return shadowOf(app).peekNextStartedActivity();
    }

    @Test
    public void theSameVersionIsToldUpToDate() throws Exception {
        // Raising the installed versionName to 1.1.0 makes it equal to the offered version, so the
        // check must answer 当前已是最新版本 and show no dialog.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.1.0";

        tap(meTab(), "检查更新");

        await(() -> toastIs("当前已是最新版本"));
        assertFalse(dialogShows(NEW_VERSION));
    }

    @Test
    public void aNewerVersionIsDownloadedFromThePlatformAndHandedToTheInstaller() throws Exception {
        // the downloaded package carries this app's name and signature
        Signature[] signatures = {new Signature("30820122")};
        // The installed package and the archive registered for the download path get the same
        // signature array; the last test registers no archive info and there ends with 下载出错.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = signatures;
        PackageInfo archive = new PackageInfo();
        archive.packageName = app.getPackageName();
        archive.signatures = signatures;
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(apk.getAbsolutePath(), archive);

        tap(meTab(), "检查更新");
        await(() -> dialogShows(NEW_VERSION));
        assertTrue(dialogShows("稍后更新"));
        // confirm(null) accepts the prompt; the await then polls until an ACTION_VIEW intent has
        // been started.
        confirm(null);
        await(() -> started() != null && Intent.ACTION_VIEW.equals(started().getAction()));

        assertEquals(Uri.fromFile(apk), started().getData());
        assertEquals("application/vnd.android.package-archive", started().getType());
        // Reading version.txt out of the zip checks what was written to disk, not just that a file
        // exists.
        try (ZipFile zip = new ZipFile(apk)) {
            assertEquals("1.1.0", new String(zip.getInputStream(zip.getEntry("version.txt")).readAllBytes(), "UTF-8"));
        }
        // assertEquals demands that the flags hold exactly FLAG_AUTO_CANCEL and nothing else.
        assertEquals(Notification.FLAG_AUTO_CANCEL, download().flags);
    }

    @Test
    public void afterLoggingOutAndInAgainTheDialogShowsOnTheMainScreenInFront() throws Exception {
        Activity first = meTab();
        tap(first, "检查更新");
        await(() -> dialogShows(NEW_VERSION));
        // Dismissing with btn_cancel closes this prompt, so the later assertion can only pass on a
        // dialog opened from the new main screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_cancel).performClick();
        tap(first, "退出登录");

        // Screens.next(first) is the screen started by 退出登录, and logging in there yields the new
        // main activity.
        Activity main = Screens.login(Screens.next(first), MeTabTest.PHONE, "abc12345");
        main.findViewById(R.id.person_tab).performClick();
        // Lets the tab switch settle before the tap.
        Screens.idle(500);
        tap(main, "检查更新");

        await(() -> dialogShows(NEW_VERSION));
        // The dialog's context is a ContextWrapper; its base context must be the new main
        // activity, not the one left before logout.
        assertSame(main, ((ContextWrapper) ShadowDialog.getLatestDialog().getContext()).getBaseContext());
    }

    @Test
    public void laterDownloadsNothingAndAPackageSignedOtherwiseIsDeleted() throws Exception {
        Activity main = meTab();
        tap(main, "检查更新");
        await(() -> dialogShows(NEW_VERSION));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_cancel).performClick();
        assertFalse(dialogShows(NEW_VERSION));
        // No notification means choosing 稍后更新 started no download.
        assertNull(download());

        tap(main, "检查更新");
        await(() -> dialogShows(NEW_VERSION));
        confirm(null);
        await(() -> toastIs("下载出错"));

        assertFalse(apk.exists());
        assertEquals(Notification.FLAG_AUTO_CANCEL, download().flags);
        // Either no activity was started or it was not an installer intent.
        assertTrue(started() == null || !Intent.ACTION_VIEW.equals(started().getAction()));
    }
}
