/*
 * Checks the log upload that follows a login. The test writes two users' log files under
 * FileUtils' save root, logs one user in, and polls until that user's log no longer holds its
 * text. It then checks the Platform's upload record, that the zip is gone and that the other
 * user's log is untouched. The second test calls HttpClientRequest's upload directly with the
 * upload host stopped and checks the returned string. write() and holds() are the file helpers
 * both tests use.
 */
package com.velsabex.c1952d.chery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.velsabex.c1952d.chery.utils.FileUtils;
import com.velsabex.protocol.http.client.HttpClientRequest;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Platform;

/**
 * After a login LogManager zips the user's log (the socket library's log file named after
 * the user), uploads it and, on "Result=0", deletes it; other users' logs stay.
 */
@RunWith(RobolectricTestRunner.class)
public class LogUploadTest {

    @Before
    public void install() throws Exception {
        Screens.install();
    }

    @Test
    public void afterLoginTheUsersLogIsUploadedAndDeleted() throws Exception {
        File logs = new File(FileUtils.getFileSaveRoot() + "log");
        File mine = write(new File(logs, "13800000001"), "上次运行的日志\n");
        File other = write(new File(logs, "13800000002"), "别的用户的日志\n");

        Screens.login(Screens.launch(), "13800000001", "abc12345");
        // The upload runs in the background after the login. The loop polls up to 100 times at 100
        // ms, about 10 s.
        for (int i = 0; i < 100 && holds(mine, "上次运行的日志"); i++) {
            Screens.idle(100);
        }

        assertFalse(holds(mine, "上次运行的日志"));
        boolean uploaded = false;
        for (String upload : Platform.uploads()) {
            // Each upload record is split on colons into user, version and a third field. That
            // third field must parse to a number above zero.
            String[] part = upload.split(":");
            uploaded |= part[0].equals("13800000001") && part[1].equals("android_app_v1.0.0") && Integer.parseInt(part[2]) > 0;
        }
        assertTrue("uploaded to 127.0.0.1:80 (held by another test JVM? rerun)", uploaded);
        // The zip named after the user must not remain after the upload.
        assertFalse(new File(FileUtils.getFileSaveRoot() + "13800000001.zip").exists());
        assertTrue(holds(other, "别的用户的日志"));
    }

    @Test
    public void aRefusedUploadAnswersResultWithItsStatus() throws Exception {
        Platform.stopHost("upload");
        File log = write(new File(FileUtils.getFileSaveRoot() + "log", "13800000001"), "日志\n");

        // With the host stopped, the call returns "Result=" with an empty value and the 503 status
        // after a semicolon, and no upload is recorded.
        assertEquals("Result=;503", HttpClientRequest.getInstance().uploadFies("android_app_v1.0.0", log, "13800000001"));
        assertTrue(Platform.uploads().isEmpty());
    }

    private static File write(File file, String text) throws Exception {
        // Creates the log folder on first use; when it already exists, mkdirs returns false and
        // the result is ignored.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private static boolean holds(File file, String text) throws Exception {
        // A missing file counts as not holding the text, so the polling loop also ends once the
        // file is deleted.
        return file.exists() && new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).contains(text);
    }
}
