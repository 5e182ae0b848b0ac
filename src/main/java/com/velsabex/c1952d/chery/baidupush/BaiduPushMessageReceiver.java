package com.velsabex.c1952d.chery.baidupush;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Log;

import com.baidu.android.pushservice.CustomPushNotificationBuilder;
import com.baidu.android.pushservice.PushManager;
import com.baidu.android.pushservice.PushMessageReceiver;
import com.velsabex.c1952d.chery.logic.manager.ConfigurationManager;
import com.velsabex.c1952d.chery.logic.manager.ManagerFactory;
import com.velsabex.c1952d.chery.utils.Logger;
import com.velsabex.protocol.event.EventManager;

import java.util.List;

/**
 * Push消息处理receiver。 onBind用来处理startWork返回值；
 * onMessage用来接收透传消息； onSetTags、onDelTags、onListTags是tag相关操作的回调；
 * onNotificationClicked在通知被点击时回调； onUnbind是stopWork接口的返回值回调
 */
public class BaiduPushMessageReceiver extends PushMessageReceiver {

	/**
	 * Extra keys below are shared by the bind broadcast and by the reply to BAIDU_LOAD_PHONE_INFO,
	 * so both senders and UploadPhoneInfoBroadcast must use the same names.
	 */
	public static final String TAG = "baidu_push";
	/** 推送过来的消息需要发送的receiver过滤器 */
	public static final String FILTER_PUSH_RECEIVER = "com.velsabex.mcrm.FILTER_MSG_RECEIVER";
	public static final String BAIDU_PUSH_CHANNEL_KEY = "baidu.push.channelid.key";
	public static final String BAIDU_PUSH_USERID_KEY = "baidu.push.userid.key";
	/** 绑定成功后发出的广播action */
	public static final String BAIDU_ONBINDED_KEY = "baidu.onbind.key";
	/** 回传userId和channelId的广播action */
	public static final String BAIDU_MAINACTIVITY_KEY = "baidu.mainactivity.key";

	/** 从baidupush提取到的信息 */
	public static final String BAIDUPUSH_EXTRA_MSG = "message";
	public static final String BAIDUPUSH_EXTRA_CUSTOMCONTENT = "customcontent";
	public static final String BAIDUPUSH_EXTRA_NOTIFY_TITLE = "title";
	public static final String BAIDUPUSH_EXTRA_NOTIFY_DESCRIPTION = "description";
	public static final String BAIDUPUSH_HEY = "YOUR_BAIDU_PUSH_API_KEY";
	public static final String ACTION_BAIDUPUSH_NOTIFY = "action_baidupush_notify";
	
	/**
	 * UploadPhoneInfoBroadcast answers this action by broadcasting BAIDU_MAINACTIVITY_KEY with the
	 * user id and channel id it has cached.
	 */
	public static final String BAIDU_LOAD_PHONE_INFO = "loadphoneinfo";

	private ConfigurationManager configurationManager;

	/**
	 * 调用PushManager.startWork后，sdk将对push
	 * 服务器发起绑定请求，这个过程是异步的。绑定请求的结果通过onBind返回。
	 * 
	 * @param context
	 *            BroadcastReceiver的执行Context
	 * @param errorCode
	 *            绑定接口返回值，0 - 成功
	 * @param appid
	 *            应用id。errorCode非0时为null
	 * @param userId
	 *            应用user id。errorCode非0时为null
	 * @param channelId
	 *            应用channel id。errorCode非0时为null
	 * @param requestId
	 *            向服务端发起的请求id
	 */
	@Override
	public void onBind(Context context, int errorCode, String appid,
			String userId, String channelId, String requestId) {
		String responseString = "onBind errorCode=" + errorCode + " appid="
				+ appid + " userId=" + userId + " channelId=" + channelId
				+ " requestId=" + requestId;
		Logger.i("onBind->" + TAG + ":msg:" + responseString);
		// onUnbind looks this field up again for itself; here it is assigned before any branch
		// below.
		configurationManager = (ConfigurationManager) ManagerFactory
				.getInstance().getManager(context,
						ConfigurationManager.class);
		if (errorCode == 0) {
			// 绑定成功
			Logger.d(TAG + ":onBind errorCode == 0");

			// The flag is set on every successful bind, even when userId turns out to be empty and
			// nothing is broadcast.
			configurationManager.putShareBoolean("HASBINDBAIDUPUSH",
					true);
			// Only a non-empty userId is forwarded; channelId is passed on as received, without a
			// check.
			if (!TextUtils.isEmpty(userId)) {
				Intent intent = new Intent(BAIDU_ONBINDED_KEY);
				// Restricting the broadcast to this package keeps the ids inside the app;
				// UploadPhoneInfoBroadcast receives this action and stores both values.
				intent.setPackage(context.getPackageName());
				intent.putExtra(BAIDU_PUSH_USERID_KEY, userId);
				intent.putExtra(BAIDU_PUSH_CHANNEL_KEY, channelId);
				
				Log.i("baidu", ":userId-------------->" + userId);
				Log.i("baidu", ":channelId----------->" + channelId);
				
				context.sendBroadcast(intent);
			} else {
				Logger.d(TAG + ":userId = null");
			}
		} else {
			// 绑定失败
			Logger.d(TAG + ":onBind errorCode != 0");
		}
	}

	/**
	 * 停止百度SDK服务
	 * 
	 * @param cxt
	 */
	public static void stopPushSdk(Context cxt) {
		// Unbinding is asynchronous; its result arrives later in onUnbind.
		PushManager.stopWork(cxt);
	}

	/**
	 * 开启百度SDK服务，通知的设置
	 * 
	 * @param cxt
	 */
	public static void startPushSDk(Context cxt) {
		// startWork only starts an asynchronous bind; userId and channelId arrive later through
		// onBind.
		Logger.d(TAG + ":into start");
		// 百度SDK开启，0为以API key方式登录
		PushManager.startWork(cxt, 0,
				BAIDUPUSH_HEY);

		// The layout and view ids are looked up by name at runtime, so renaming any of these
		// resources gives 0 here with no compile error.
		Resources resource = cxt.getResources();
		String pkgName = cxt.getPackageName();
		CustomPushNotificationBuilder cBuilder = new CustomPushNotificationBuilder(
				resource.getIdentifier("notification_custom_builder", "layout",
						pkgName), resource.getIdentifier("notification_icon",
						"id", pkgName),
				resource.getIdentifier("notification_title", "id", pkgName),
				resource.getIdentifier("notification_text", "id", pkgName));
		// 点击后自动消失，使用默认声音和振动
		cBuilder.setNotificationFlags(Notification.FLAG_AUTO_CANCEL);
		// Sound and vibration defaults are OR-ed into one flag set.
		cBuilder.setNotificationDefaults(Notification.DEFAULT_SOUND
				| Notification.DEFAULT_VIBRATE);
		// The status bar shows the app's own launcher icon.
		cBuilder.setStatusbarIcon(cxt.getApplicationInfo().icon);
		// The finished builder is registered under builder id 1, so pushes must request that id to
		// use this layout.
		cBuilder.setLayoutDrawable(resource
				.getIdentifier("simple_notification_icon", "drawable", pkgName));

		// 绑定 CustomPushNotificationBuilder
		PushManager.setNotificationBuilder(cxt, 1, cBuilder);
	}

	/**
	 * onMessage 接收透传消息的函数。
	 * 
	 * @param context
	 *            上下文
	 * @param message
	 *            推送的消息
	 * @param customContentString
	 *            自定义内容,为空或者json字符串
	 */
	@Override
	public void onMessage(Context context, String message,
			String customContentString) {
		Logger.d(TAG + ":" + message);

		// A null or empty message is dropped; customContentString is forwarded as is, even when
		// null.
		if (!TextUtils.isEmpty(message)) {
			// 如果有消息，就把消息广播给FILTER_PUSH_RECEIVER的接收者
			Intent intent = new Intent(FILTER_PUSH_RECEIVER);
			intent.setPackage(context.getPackageName());
			intent.putExtra(BAIDUPUSH_EXTRA_MSG, message);
			intent.putExtra(BAIDUPUSH_EXTRA_CUSTOMCONTENT,
					customContentString);
			// This is sent through the context held by EventManager, not the callback's context,
			// so EventManager must already hold a context when a message arrives.
			EventManager.getEventManager(null).getContext().sendBroadcast(intent);
		}
	}

	/**
	 * onNotificationClicked 在通知被点击时回调函数。
	 * 
	 * @param context
	 *            上下文
	 * @param title
	 *            推送的通知的标题
	 * @param description
	 *            推送的通知的描述
	 * @param customContentString
	 *            自定义内容，为空或者json字符串
	 */
	@Override
	public void onNotificationClicked(Context context, String title,
			String description, String customContentString) {
		// A click is only logged; no screen is opened here.
		Logger.i(TAG + ":onNotificationClicked->title:" + title
				+ " description:" + description + " customContentString:"
				+ customContentString);
	}

	/**
	 * setTags() 的回调函数。
	 * 
	 * @param context
	 *            上下文
	 * @param errorCode
	 *            错误码。0表示某些tag已经设置成功；非0表示所有tag的设置均失败。
	 * @param sucessTags
	 *            设置成功的tag
	 * @param failTags
	 *            设置失败的tag
	 * @param requestId
	 *            分配给对云推送的请求的id
	 */
	@Override
	public void onSetTags(Context context, int errorCode,
			List<String> sucessTags, List<String> failTags, String requestId) {
	}

	/**
	 * delTags() 的回调函数。
	 * 
	 * @param context
	 *            上下文
	 * @param errorCode
	 *            错误码。0表示某些tag已经删除成功；非0表示所有tag均删除失败。
	 * @param sucessTags
	 *            成功删除的tag
	 * @param failTags
	 *            删除失败的tag
	 * @param requestId
	 *            分配给对云推送的请求的id
	 */
	@Override
	public void onDelTags(Context context, int errorCode,
			List<String> sucessTags, List<String> failTags, String requestId) {
	}

	/**
	 * listTags() 的回调函数。
	 * 
	 * @param context
	 *            上下文
	 * @param errorCode
	 *            错误码。0表示列举tag成功；非0表示失败。
	 * @param tags
	 *            当前应用设置的所有tag。
	 * @param requestId
	 *            分配给对云推送的请求的id
	 */
	@Override
	public void onListTags(Context context, int errorCode, List<String> tags,
			String requestId) {
	}

	/**
	 * PushManager.stopWork() 的回调函数。
	 * 
	 * @param context
	 *            上下文
	 * @param errorCode
	 *            错误码。0表示从云推送解绑定成功；非0表示失败。
	 * @param requestId
	 *            分配给对云推送的请求的id
	 */
	@Override
	public void onUnbind(Context context, int errorCode, String requestId) {
		String responseString = "onUnbind errorCode=" + errorCode
				+ " requestId = " + requestId;
		// Only a successful unbind clears the flag.
		configurationManager = (ConfigurationManager) ManagerFactory
				.getInstance().getManager(context,
						ConfigurationManager.class);
		if (errorCode == 0) {
			if (configurationManager != null) {
				configurationManager.putShareBoolean(
						"HASBINDBAIDUPUSH", false);
			}
		}

	}

	/**
	 * 当通知到达设备时就会回调到此接口 title 通知标题 description 通知内容
	 */
	@Override
	public void onNotificationArrived(Context context, String title,
			String description, String customContentString) {
	}
}
