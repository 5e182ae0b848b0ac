// Stand-in for the Baidu push SDK class PushManager, doing just what the app calls: it plays the
// push service, answering startWork and stopWork with a bind or unbind result broadcast to the
// app's own receiver. The ids are digests of the API key and the package name, so the same app
// and key always bind to the same ids.
package com.baidu.android.pushservice;

import android.content.Context;
import android.content.Intent;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class PushManager {

    private static final AtomicInteger sRequestSeq = new AtomicInteger();
    private static final Map<Integer, CustomPushNotificationBuilder> sBuilders =
            new ConcurrentHashMap<Integer, CustomPushNotificationBuilder>();

    /** 绑定推送服务，结果通过 PushMessageReceiver.onBind 返回 */
    public static void startWork(Context context, int loginType, String apiKey) {
        String pkg = context.getPackageName();
        ByteBuffer app = ByteBuffer.wrap(sha256(apiKey));
        ByteBuffer user = ByteBuffer.wrap(sha256(pkg + "/" + apiKey));
        Intent intent = result(context, PushMessageReceiver.METHOD_BIND);
        intent.putExtra(PushMessageReceiver.EXTRA_APP_ID, String.valueOf(app.getInt(0) & 0x7fffffff));
        intent.putExtra(PushMessageReceiver.EXTRA_USER_ID, String.valueOf(user.getLong(0) & Long.MAX_VALUE));
        intent.putExtra(PushMessageReceiver.EXTRA_CHANNEL_ID, String.valueOf(user.getLong(8) & Long.MAX_VALUE));
        context.sendBroadcast(intent);
    }

    /** 解除绑定，结果通过 PushMessageReceiver.onUnbind 返回 */
    public static void stopWork(Context context) {
        context.sendBroadcast(result(context, PushMessageReceiver.METHOD_UNBIND));
    }

    /** Keeps the builder under its id for notifications that ask for it. */
    public static void setNotificationBuilder(Context context, int builderId,
            CustomPushNotificationBuilder builder) {
        sBuilders.put(builderId, builder);
    }

    private static Intent result(Context context, String method) {
        Intent intent = new Intent(PushMessageReceiver.ACTION_RECEIVE);
        intent.setPackage(context.getPackageName());
        intent.putExtra(PushMessageReceiver.EXTRA_METHOD, method);
        intent.putExtra(PushMessageReceiver.EXTRA_ERROR_CODE, 0);
        intent.putExtra(PushMessageReceiver.EXTRA_REQUEST_ID, String.valueOf(sRequestSeq.incrementAndGet()));
        return intent;
    }

    private static byte[] sha256(String text) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
