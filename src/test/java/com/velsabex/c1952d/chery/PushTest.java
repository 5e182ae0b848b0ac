/*
 * Either logs in or sends broadcasts straight to the app's push receivers. It then reads
 * ConfigurationManager's unread flag and push ids, the Me tab's red dot, the notification posted
 * under NOTIFICATION and the broadcasts the app sent. message() builds the JSON a push carries and
 * receive() hands it on the way the push receiver does, so the rule tests need no login.
 */
package com.velsabex.c1952d.chery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.baidu.android.pushservice.PushMessageReceiver;
import com.velsabex.c1952d.chery.baidupush.BaiduPushMessageReceiver;
import com.velsabex.c1952d.chery.baidupush.UploadPhoneInfoBroadcast;
import com.velsabex.c1952d.chery.logic.manager.ConfigurationManager;
import com.velsabex.c1952d.chery.logic.manager.ManagerFactory;
import com.velsabex.c1952d.chery.ui.MsgDetailActivity_New;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Platform;

/**
 * The Car tab binds push and uploads the ids; a push message marks the messages unread, shows
 * the Me tab's red dot and a notification that opens the message. Then UploadPhoneInfoBroadcast's
 * rules: which messages count, when a notification follows, its time and sound, the ids it answers.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /** UploadPhoneInfoBroadcast's notification id */
    private static final int NOTIFICATION = 8952066;

    /**
     * Set for each test by install(); used to send broadcasts and reach the app's services.
     */
    private Application app;
    private NotificationManager notifications;

    @Before
    public void install() throws Exception {
        app = Screens.install();
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void aPushMessageShowsTheRedDotAndItsNotificationOpensTheMessage() throws Exception {
        Activity main = Screens.login(Screens.launch(), "13800000001", "abc12345");
        Screens.idle(1000);
        // Platform records each upload sent after login; the latest one must carry the ids the app
        // has stored.
        List<Map<String, String>> uploaded = Platform.requests("UPLOADUSERINFO");
        assertFalse(uploaded.isEmpty());
        Map<String, String> ids = uploaded.get(uploaded.size() - 1);
        assertEquals(config().getShareString("BaiduPush_UserId", null), ids.get("pushuserid"));
        assertEquals(config().getShareString("BaiduPush_ChannelId", null), ids.get("channelid"));

        main.findViewById(R.id.person_tab).performClick();
        Screens.idle(500);
        main.findViewById(R.id.msg).performClick(); // the messages were read: the red dot goes
        // The dot starts hidden here, so its showing later can only come from the push.
        View redDot = main.findViewById(R.id.message_new_redpoint);
        assertEquals(View.GONE, redDot.getVisibility());

        // the push service hands a message to the app's push receiver
        app.sendBroadcast(new Intent(PushMessageReceiver.ACTION_MESSAGE).setPackage(app.getPackageName())
                .putExtra(PushMessageReceiver.EXTRA_MESSAGE_STRING, message("8", "您的车辆已熄火", "1717400000000", null)));
        // Half a second lets the receivers pass the message on and the tab refresh.
        Screens.idle(500);

        assertTrue(config().getShareBoolean(UploadPhoneInfoBroadcast.HASH_UNREAD_MSG, false));
        assertEquals(View.VISIBLE, redDot.getVisibility());
        Notification shown = shadowOf(notifications).getNotification(NOTIFICATION);
        // The notification's time is taken from the message's date, here 1717400000000 ms.
        assertEquals(1717400000000L, shown.when);
        // The saved intent is started and then followed once more, so the detail screen is reached
        // whether it opens directly or is started by that screen.
        Activity detail = Screens.next(Screens.start(shadowOf(shown.contentIntent).getSavedIntent()));
        assertTrue(detail instanceof MsgDetailActivity_New);
        assertTrue(Screens.texts(detail).contains("您的车辆已熄火"));
    }

    @Test
    public void onlyType8CountsAndADescriptionOfTwoPartsPostsNoNotification() throws Exception {
        // Text that is not JSON and an appType other than 8 both leave the unread flag unset.
        receive("不是JSON");
        receive(message("7", "别的应用的消息", null, null));
        assertFalse(config().getShareBoolean(UploadPhoneInfoBroadcast.HASH_UNREAD_MSG, false));

        // A type 8 message sets the flag even though its two-part description, joined by @#, posts
        // no notification.
        receive(message("8", "标题@#内容", null, null));
        assertTrue(config().getShareBoolean(UploadPhoneInfoBroadcast.HASH_UNREAD_MSG, false));
        assertNull(shadowOf(notifications).getNotification(NOTIFICATION));
    }

    @Test
    public void aBindSourceMessageRingsTheBindSoundAndWithoutADateShowsTheCurrentTime() throws Exception {
        long before = System.currentTimeMillis();
        // A source of 010113.0 selects the bind sound; with no date the time comes from the clock,
        // hence the lower bound taken just before.
        receive(message("8", "设备绑定成功", null, "010113.0"));

        Notification shown = shadowOf(notifications).getNotification(NOTIFICATION);
        assertTrue(shown.when >= before);
        // The sound is read from the notification's channel and compared as a resource URI built
        // from the package name and R.raw.bangding.
        assertEquals("android.resource://" + app.getPackageName() + "/" + R.raw.bangding,
                String.valueOf(notifications.getNotificationChannel(shown.getChannelId()).getSound()));
    }

    @Test
    public void aPhoneInfoRequestIsAnsweredWithTheBoundIds() throws Exception {
        // The bind result is announced first, so the receiver has ids to store and give back when
        // asked.
        app.sendBroadcast(new Intent(BaiduPushMessageReceiver.BAIDU_ONBINDED_KEY).setPackage(app.getPackageName())
                .putExtra(BaiduPushMessageReceiver.BAIDU_PUSH_USERID_KEY, "u1")
                .putExtra(BaiduPushMessageReceiver.BAIDU_PUSH_CHANNEL_KEY, "c1"));
        app.sendBroadcast(new Intent(BaiduPushMessageReceiver.BAIDU_LOAD_PHONE_INFO).setPackage(app.getPackageName()));
        Screens.idle(100);

        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The answer must be the last broadcast sent, carrying both ids under the main-activity
        // action.
        Intent answer = sent.get(sent.size() - 1);
        assertEquals(BaiduPushMessageReceiver.BAIDU_MAINACTIVITY_KEY, answer.getAction());
        assertEquals("u1", answer.getStringExtra(BaiduPushMessageReceiver.BAIDU_PUSH_USERID_KEY));
        assertEquals("c1", answer.getStringExtra(BaiduPushMessageReceiver.BAIDU_PUSH_CHANNEL_KEY));
        // The user id from the bind broadcast is also stored in ConfigurationManager.
        assertEquals("u1", config().getShareString("BaiduPush_UserId", null));
    }

    /** A push message as the push receiver hands it on to UploadPhoneInfoBroadcast. */
    private void receive(String message) throws Exception {
        app.sendBroadcast(new Intent(BaiduPushMessageReceiver.FILTER_PUSH_RECEIVER).setPackage(app.getPackageName())
                .putExtra(BaiduPushMessageReceiver.BAIDUPUSH_EXTRA_MSG, message));
        // A short idle lets the main looper run the receiver before the test reads its effects.
        Screens.idle(100);
    }

    private static String message(String appType, String description, String date, String source) throws Exception {
        // msgId always goes into customContent; source is added only when given, which only the
        // bind-sound test does.
        JSONObject custom = new JSONObject().put("msgId", "1");
        if (source != null) {
            custom.put("source", source);
        }
        JSONObject m = new JSONObject().put("title", "车辆消息").put("appType", appType).put("description", description)
                .put("key", "1").put("customContent", custom);
        // JSONObject.put returns the same object, so the date is added to m itself, and only when
        // one is given.
        return (date == null ? m : m.put("date", date)).toString();
    }

    private ConfigurationManager config() {
        // Looked up through ManagerFactory on each call, since install() drops that singleton
        // between tests.
        return (ConfigurationManager) ManagerFactory.getInstance().getManager(app, ConfigurationManager.class);
    }
}
