/*
 * Builds and posts one notification whose tap opens an Activity. On API 26 and later the sound
 * comes from one of two notification channels, created on first use and chosen by whether a custom
 * sound uri is given. On older versions the sound is set directly on the builder.
 */
package com.velsabex.c1952d.chery.logic.manager;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;

/**
 * 通知栏消息
 */
public class MyNotificationManager {

    /** 默认声音的通知渠道 */
    private static final String CHANNEL_DEFAULT = "message";
    /** 自定义声音的通知渠道（API 26起声音由渠道决定） */
    private static final String CHANNEL_SOUND = "message_sound";

    /**
     * 显示一条通知，点击时启动intent
     *
     * @param id         通知id，相同id会替换前一条
     * @param icon       小图标
     * @param ticker     状态栏滚动文字
     * @param intent     点击时启动的Activity的intent
     * @param when       显示的时间
     * @param text       内容
     * @param title      标题
     * @param autoCancel 点击后是否自动消失
     * @param soundUri   自定义声音的uri，null时使用默认声音
     */
    public static void showNotification(Context context, int id, int icon,
            String ticker, Intent intent, long when, String text, String title,
            boolean autoCancel, String soundUri) {
        NotificationManager nm = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification id is also the PendingIntent request code, so notifications with
        // different ids keep separate intents. FLAG_UPDATE_CURRENT refreshes the extras of an
        // existing intent with the same id, and FLAG_IMMUTABLE stops receivers from altering the
        // intent.
        PendingIntent pi = PendingIntent.getActivity(context, id, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = soundUri == null ? CHANNEL_DEFAULT : CHANNEL_SOUND;
            // A channel's sound cannot change after creation, so it is set only when the channel
            // is first made. A different soundUri passed later still plays the sound the existing
            // channel was created with.
            if (nm.getNotificationChannel(channelId) == null) {
                NotificationChannel channel = new NotificationChannel(channelId,
                        "消息通知", NotificationManager.IMPORTANCE_DEFAULT);
                if (soundUri != null) {
                    channel.setSound(Uri.parse(soundUri), new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
                }
                nm.createNotificationChannel(channel);
            }
            builder = new Notification.Builder(context, channelId);
        } else {
            builder = new Notification.Builder(context);
            if (soundUri != null) {
                builder.setSound(Uri.parse(soundUri));
            } else {
                // Without a custom uri, notifications before API 26 use the system default sound.
                builder.setDefaults(Notification.DEFAULT_SOUND);
            }
        }
        // setWhen only sets the displayed timestamp; it does not schedule the notification.
        builder.setSmallIcon(icon).setTicker(ticker).setWhen(when)
                .setContentTitle(title).setContentText(text)
                .setContentIntent(pi).setAutoCancel(autoCancel);
        nm.notify(id, builder.build());
    }
}
