/*
 * Receives app-internal broadcasts and acts on the action: a bind result carrying the push user
 * and channel ids, a pushed message, or a request to send those ids back. Bind ids are kept in
 * static fields and also written to the shared configuration, so a later phone-info request can
 * answer from memory in the same process. Pushed messages are parsed as JSON. Only those with
 * appType "8" set the unread flag. If, in addition, the description does not split into exactly
 * two parts on "@#", they broadcast a new-message signal and show a notification that opens
 * BaiduChangeActivity.
 */
package com.velsabex.c1952d.chery.baidupush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;

import com.velsabex.c1952d.chery.R;
import com.velsabex.c1952d.chery.entry.MsgListEntry_New;
import com.velsabex.c1952d.chery.logic.manager.ConfigurationManager;
import com.velsabex.c1952d.chery.logic.manager.ManagerFactory;
import com.velsabex.c1952d.chery.logic.manager.MyNotificationManager;
import com.velsabex.c1952d.chery.ui.BaiduChangeActivity;
import com.velsabex.c1952d.chery.utils.Logger;

import org.json.JSONException;
import org.json.JSONObject;

// 这个广播接收不仅仅用来接收上传百度id，也处理推送消息和手机信息请求
public class UploadPhoneInfoBroadcast extends BroadcastReceiver {

	private static final String TAG = "UploadPhoneInfoBroadcast";
	private static final String BAIDUPUSHUSERID = "BaiduPush_UserId";
	private static final String BAIDUPUSHCHANNELID = "BaiduPush_ChannelId";
	/** sharepreference里面存储App是否有尚未阅读信息的键 */
	public static final String HASH_UNREAD_MSG = "HASH_UNREAD_MSG";
	private ConfigurationManager configurationManager;
	/**
	 * Static so the ids are shared across receiver instances; null until a bind broadcast has
	 * arrived in this process.
	 */
	private static String userId;
	private static String channelId;

	@Override
	public void onReceive(Context cxt, Intent data) {
		// 百度SDK广播
		try {
			// Any exception thrown in these branches is caught below and only logged, including a
			// JSON or number parse failure from message().
			if (data.getAction().equals(BaiduPushMessageReceiver.BAIDU_ONBINDED_KEY)) {
				userId = data
						.getStringExtra(BaiduPushMessageReceiver.BAIDU_PUSH_USERID_KEY);
				channelId = data
						.getStringExtra(BaiduPushMessageReceiver.BAIDU_PUSH_CHANNEL_KEY);

				configurationManager = (ConfigurationManager) ManagerFactory
						.getInstance().getManager(cxt,
								ConfigurationManager.class);
				configurationManager.putShareString(BAIDUPUSHUSERID, userId);
				configurationManager.putShareString(BAIDUPUSHCHANNELID,
						channelId);
			} else if (data.getAction().equals(
					BaiduPushMessageReceiver.FILTER_PUSH_RECEIVER)) {
				// 这个时候会有baidupush底层发过来的消息
				// 这个就是在baidupush设置的自定义数据
				String msg = data.getStringExtra("message");
				String customcontent = data.getStringExtra("customcontent");
				// 消息解析
				message(cxt, msg);
			} else if (data.getAction().equals(
					BaiduPushMessageReceiver.BAIDU_LOAD_PHONE_INFO)) {
				// 这个时候需要onBind发回来的信息
				Intent intent = new Intent(
						BaiduPushMessageReceiver.BAIDU_MAINACTIVITY_KEY);
				intent.setPackage(cxt.getPackageName());
				// Replies with the ids held in memory, which are null if no bind broadcast has
				// been seen since the process started.
				intent.putExtra(BaiduPushMessageReceiver.BAIDU_PUSH_USERID_KEY,
						userId);
				intent.putExtra(
						BaiduPushMessageReceiver.BAIDU_PUSH_CHANNEL_KEY,
						channelId);
				cxt.sendBroadcast(intent);
			}
		} catch (Exception e) {
			Logger.e(TAG, e);
		}
	}

	private void message(Context cxt, String msg) throws JSONException {
		JSONObject object = new JSONObject(msg);
		
		String title = object.optString("title");
		String type = object.optString("appType");
		String description = object.optString("description");
		String key = object.optString("key");
		String dateStr = object.optString("date");
		JSONObject customContent = object.optJSONObject("customContent");
		String msgId = "";
		if (customContent != null)
			msgId = customContent.optString("msgId");

		// 只处理type为8的消息
		if (type.equals("8")) {
			// 获取时间，如果是空就默认当前时间
			long time = 0;
			String showTime = "";
			// If "date" is missing or empty, time stays 0 and showTime stays empty, and the
			// notification falls back to the current time. A non-numeric date throws from
			// Long.valueOf and drops the whole message.
			if (!TextUtils.isEmpty(dateStr)) {
				time = Long.valueOf(dateStr);
				showTime = DateFormat.format("yyyy-MM-dd HH:mm:ss", time)
						.toString();
			}

			configurationManager = (ConfigurationManager) ManagerFactory
					.getInstance().getManager(cxt, ConfigurationManager.class);
			configurationManager
					.putShareBoolean(HASH_UNREAD_MSG, true);
			String soundPath = null;
			// soundPath stays null unless customContent has a non-null source equal to the
			// constant below, in which case the bundled raw sound is used.
			if (customContent != null && !customContent.isNull("source")) {
				String source = customContent.getString("source");
				if ("010113.0".equals(source)) {
					soundPath = "android.resource://" + cxt.getPackageName() + "/" + R.raw.bangding;
				}
			}
			Intent intent = new Intent(cxt, BaiduChangeActivity.class)
					.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);			

			Bundle bundle = new Bundle();
			MsgListEntry_New msgData = new MsgListEntry_New();
			msgData.type = key;
			msgData.content = description;
			msgData.collectTime = showTime;
			// Example: "a@#b" splits into two parts and gets no broadcast or notification, while
			// "hello" gives one part and is shown. The unread flag above is set in both cases.
			String[] strs = description.split("@#");
			if (strs.length != 2) {
				cxt.sendBroadcast(new Intent(
						"com.velsabex.c1952d.chery.ui.fragments.HAS_NEW_MESSAGE")
						.setPackage(cxt.getPackageName()));
				bundle.putSerializable("MsgData", msgData);
				intent.putExtras(bundle);

				MyNotificationManager.showNotification(cxt, 8952066,
						R.drawable.ic_launcher, msgData.content, intent,
						time == 0 ? System.currentTimeMillis() : time,
						msgData.content, title, true, soundPath);
			}
		}


	}
}
