/*
 * Runs a shake-to-start feature for the selected vehicle. openShake stores the working equipment's
 * control data as JSON in a cache file named "shake_<user>_<equip>", and that file's existence is
 * what marks the feature as on. Each shake reaches onShakeListener, which checks the file, the
 * static flags and the running control, then vibrates, broadcasts SHAKE_UNLOCK_BEGIN and submits
 * an ignite command built by engineStart. shakeActionListener handles the reply, refreshing car
 * status and broadcasting SHAKE_UNLOCK_FINISH. onCreate must run first, and setUserName and
 * setCurrentEquip must be set before a shake can find its file.
 */
package com.velsabex.c1952d.chery.logic.manager;

import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.Log;

import com.velsabex.c1952d.chery.BaseApplication;
import com.velsabex.c1952d.chery.R;
import com.velsabex.c1952d.chery.entry.EquipEntry;
import com.velsabex.c1952d.chery.logic.service.ShakeListener;
import com.velsabex.c1952d.chery.utils.AppUtils;
import com.velsabex.c1952d.chery.utils.FileUtils;
import com.velsabex.c1952d.chery.utils.Logger;
import com.velsabex.protocol.socket.SocketAction;
import com.velsabex.protocol.socket.SocketActionListener;
import com.velsabex.protocol.socket.client.constant.CommandType;
import com.velsabex.protocol.socket.client.constant.ParamsKeyConstant;
import com.velsabex.protocol.socket.client.constant.SocketType;
import com.velsabex.protocol.thread.Callback;

import java.io.File;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CommonStayManager extends BaseManager {

	private CarStatusManager carStatusManager;
	private AccountManager accountManager;
	private EquipManager equipManager;
	private ShakeListener shakeListener;
	private ProtocolManager protocolManager;
	private ConfigurationManager configurationManager;
	private Runnable shakeRunnable;
	private Thread shakeThread;
	/**
	 * Both flags are written from outside this class, and a shake sends a command only while both
	 * are true.
	 */
	public static boolean carFragment = false;
	public static boolean wifiAble = false;
	/**
	 * The shake path keys the cache file on these static values, while openShake and closeShake
	 * key it on the account name and working equipment, so the two pairs must match for a shake to
	 * find the file.
	 */
	private static String userName;
	private static String currentEquip;
	/**
	 * engineStart parses these strings with new Integer, so they must hold decimal integers by the
	 * time a shake fires.
	 */
	public static String igTime;
	public static String igTemp;
	/**
	 * Set true just before a shake-triggered submit, and cleared on every completion path of
	 * shakeActionListener and on engineStart's missing-params path.
	 */
	private static boolean isRunning = false;

	@Override
	public void onCreate(Context application) {
		context = application;
		this.configurationManager = ((ConfigurationManager) getManager(
				context, ConfigurationManager.class));
		// The equipment, account, car status and protocol managers are fetched only in the main
		// process, so any method that uses them must run there.
		String curProcessName = getCurProcessName(application);
		if ("com.velsabex.c1952d.chery".equals(curProcessName)) {
			this.equipManager = ((EquipManager) getManager(application,
					EquipManager.class));
			this.accountManager = ((AccountManager) getManager(application,
					AccountManager.class));
			this.carStatusManager = ((CarStatusManager) getManager(application,
					CarStatusManager.class));
			this.shakeRunnable = new Runnable() {
				@Override
				public void run() {
					Log.i("shake", "shakeThread run");
					registerShakeListener();
				}
			};
			this.protocolManager = ((ProtocolManager) getManager(application,
					ProtocolManager.class));
		}
	}

	public void registerShakeListener() {
		// The listener is created once and reused, but start is called on each registration.
		if (this.shakeListener == null) {
			this.shakeListener = new ShakeListener();
			this.shakeListener.setOnShakeListener(this.onShakeListener);
		}
		Logger.i("shake registerShakeListener");
		shakeListener.start(context);
	}

	public void unregisterShakeListener() {
		Logger.i("shake unregisterShakeListener");
		if (this.shakeListener != null)
			this.shakeListener.stop();
	}

	public boolean isOpenShake(String userName, String equipId) {
		// A null or empty equipment id counts as off without touching the file system.
		if (TextUtils.isEmpty(equipId))
			return false;
		// For user "a" and equipment "7", this checks for "downCache/object/shake_a_7" under the
		// phone save root, creating the directory first if needed.
		File f = new File(FileUtils.makeDir(new StringBuilder()
				.append(FileUtils.getPhoneSaveRoot(context))
				.append("downCache/object/").toString()), "shake_" + userName
				+ "_" + equipId);
		return f.exists();
	}

	public void closeShake(Callback<Void> callBack) {
		// With no working equipment (a guest), only a toast is shown and the callback is never
		// called.
		EquipEntry equipEntry = this.equipManager.getWorkingEquip();
		if (equipEntry == null) {
			AppUtils.showToastInfo(context,
					context.getString(R.string.hint_guest_cannot_do_this));
			return;
		}
		try {
			// Deleting the cache file is what turns the feature off, and the callback hears
			// success before the listener is stopped.
			FileUtils.deleteToObject(context, "shake_"
					+ accountManager.getUserName() + "_" + equipEntry.equipId);
			if (callBack != null) {
				callBack.notify(null, true);
			}
			Log.i("shake", "closeShake call");
			unregisterShakeListener();
		} catch (Exception e) {
			Logger.e(e);
			if (callBack != null) {
				callBack.notify("摇一摇关闭失败", false);
			}

		}
	}

	/**
	 * 停止摇一摇线程
	 */
	public void pauseShake() {
		if (shakeThread != null) {
			shakeThread.stop();
		}
	}

	/**
	 * Only stops shake detection: the cache file stays, so isOpenShake still reports the feature
	 * as on.
	 */
	public void closeShake() {
		unregisterShakeListener();
	}

	public void openShake(String pwdWord, Callback<Void> callBack) {
		// Same guest check as closeShake: no callback is called when there is no working
		// equipment.
		EquipEntry equipEntry = this.equipManager.getWorkingEquip();
		if (equipEntry == null) {
			AppUtils.showToastInfo(context,
					context.getString(R.string.hint_guest_cannot_do_this));
			return;
		}
		try {
			// Only a JSONException from building the JSON is reported as failure; any other
			// exception leaves this method.
			String value = getMsg(equipEntry, pwdWord);
			FileUtils.objectToSave(context, value, "shake_"
					+ accountManager.getUserName() + "_" + equipEntry.equipId);
			if (callBack != null) {
				callBack.notify(null, true);
			}
			Log.i("shake", "shakeThread.start()");
			registerShakeListener();
		} catch (JSONException e) {
			e.printStackTrace();
			if (callBack != null) {
				callBack.notify("摇一摇启动失败", false);
			}

		}
	}

	private String getMsg(EquipEntry equipEntry, String pwdWord)
			throws JSONException {
		JSONObject jsonObject = new JSONObject();
		// The ticket is added only for accredited equipment, and engineStart later uses its
		// presence to choose the authorised ignite command.
		if (equipEntry.isAccredit()) {
			jsonObject.put(ParamsKeyConstant.KEY_TICKET,
					equipEntry.authInstrument);
		}
		jsonObject.put(ParamsKeyConstant.KEY_CTRL_PWD, pwdWord);
		jsonObject.put(ParamsKeyConstant.KEY_CAR_NUM, equipEntry.carNum);
		jsonObject.put(ParamsKeyConstant.KEY_EQUIP_ID, equipEntry.equipId);
		jsonObject.put(ParamsKeyConstant.KEY_UUID, accountManager.getUuid());
		jsonObject.put(ParamsKeyConstant.KEY_USER_NAME,
				accountManager.getUserName());
		return jsonObject.toString();
	}

	private SocketActionListener shakeActionListener = new SocketActionListener() {
		@Override
		public void onSuccess(CommandType type, Map<String, Object> params) {
			try {
				Logger.i("shake engineStart onSuccess");
				// A missing code makes the unboxing throw, which the catch below turns into a
				// finish broadcast with success false.
				int code = (Integer) params.get(ParamsKeyConstant.KEY_CODE);
				// On code 1, the ignite and door-lock entries are set to 1 and 0 before
				// refreshCarStatus merges the reply params.
				if (code == 1) {
					carStatusManager.setStatusMap(ParamsKeyConstant.IGNITE_STATUS, 0x1L);
					carStatusManager.setStatusMap(ParamsKeyConstant.DOOR_LOCK_STATUS, 0x00L);
				}
				CommonStayManager.this.carStatusManager.refreshCarStatus(params,
						true);
				if (code == 1) {
					isRunning = false;
				}
				isRunning = false;
				// Ends the animation with res 1 in the extras, whatever the code was.
				CommonStayManager.this.stopAnimationEngine(false, 0, "",1L);
			} catch (Exception e) {
				isRunning = false;
				Logger.e(e);
				CommonStayManager.this.stopAnimation(false, 0, "");
			}
		}

		@Override
		public void onFailed(int code, Map<String, Object> params) {
			// This failure form refreshes car status from the reply params after the base
			// handling.
			super.onFailed(code, params);
			CommonStayManager.this.carStatusManager.refreshCarStatus(params,
					true);
		}

		@Override
		public void onFailed(int errCode, int errorCount, String errMsgCode) {
			Logger.i("shake engineStart onFailed");
			try {
				isRunning = false;
				// 控制密码错误时关闭摇一摇
				if (errCode == 1283) {
					// Deletes the file keyed by the static user and equipment values and stops
					// detection, so later shakes stop at the isOpenShake check.
					FileUtils.deleteToObject(context, "shake_" + userName + "_"
							+ currentEquip);
					unregisterShakeListener();
					AppUtils.showToastInfo(context, context
							.getString(R.string.hint_shake_close_by_error_password));
				}
				// Both the normal and the exception paths end the animation with the error count
				// and message code.
				CommonStayManager.this.stopAnimation(false, errorCount,
						errMsgCode);
			} catch (Exception e) {
				Logger.e(e);
				isRunning = false;
				CommonStayManager.this.stopAnimation(false, errorCount,
						errMsgCode);
			}
		}
	};
	
	private ShakeListener.OnShakeListener onShakeListener = new ShakeListener.OnShakeListener() {
		@Override
		public void onShake() {
			try {
				Logger.i("shake onShakeListener onShake isRunning:"
						+ isRunning);
				Logger.i("shake onShakeListener onShake userName:" + userName);
				Logger.i("shake onShakeListener onShake currentEquip:"
						+ currentEquip);
				// Checks run in order: cache file first, then the page flag, no other running
				// control, and Wi-Fi.
				if (!isOpenShake(userName, currentEquip)) {
					Logger.i("shake onShakeListener onShake isOpenShake return");
					return;
				}
				Logger.i("shake onShakeListener carFragment:" + carFragment);
				Logger.i("shake onShakeListener wifiAble:" + wifiAble);
				if (carFragment
						&& CommonStayManager.this.carStatusManager
								.getRunningControl() == null && wifiAble) {
					// The flag is set before the vibration and begin broadcast, and before the
					// command is submitted.
					isRunning = true;
					startAnimation();
					CommonStayManager.this.engineStart(userName,
							shakeActionListener);
				}
			} catch (JSONException e) {
				Logger.e(e);
			}
		}
	};

	private void engineStart(String userName, SocketActionListener listener)
			throws JSONException {
		Logger.i("shake engineStart");
		// The stored JSON is read again on every shake, so it always reflects the last openShake
		// for this user and equipment.
		JSONObject jsonObject = this.getShakeParams(userName, currentEquip);
		if (jsonObject == null) {
			// A missing or unreadable file ends the animation with success true and submits
			// nothing.
			isRunning = false;
			stopAnimation(true, 0, "");
			return;
		}
		SocketAction action;
		// A stored ticket selects IGNITE_CAR_AUTH and is sent along; without one, the plain
		// IGNITE_CAR command is used over the same car Wi-Fi socket.
		if (!jsonObject.isNull(ParamsKeyConstant.KEY_TICKET)) {
			action = new SocketAction(BaseApplication.getApplication(),
					CommandType.IGNITE_CAR_AUTH, SocketType.CAR_WIFI_SOCKET);

			action.addParam(ParamsKeyConstant.KEY_TICKET,
					jsonObject.getString(ParamsKeyConstant.KEY_TICKET));

		} else {
			action = new SocketAction(BaseApplication.getApplication(),
					CommandType.IGNITE_CAR, SocketType.CAR_WIFI_SOCKET);
		}

		// Duration and temperature come from the static igTime and igTemp, not from the stored
		// JSON.
		action.addParam("ignition_duration",
				new Integer(igTime));
		action.addParam(ParamsKeyConstant.KEY_TEMPERATURE, new Integer(igTemp));
		action.addParam(
				"ignition_type",
				"03");
		action.addParam(ParamsKeyConstant.KEY_USER_NAME,
				jsonObject.getString(ParamsKeyConstant.KEY_USER_NAME));
		action.addParam(ParamsKeyConstant.KEY_EQUIP_ID,
				jsonObject.getString(ParamsKeyConstant.KEY_EQUIP_ID));
		action.addParam(ParamsKeyConstant.KEY_CAR_NUM,
				jsonObject.getString(ParamsKeyConstant.KEY_CAR_NUM));
		action.addParam(ParamsKeyConstant.KEY_CTRL_PWD,
				jsonObject.getString(ParamsKeyConstant.KEY_CTRL_PWD));
		action.addParam(ParamsKeyConstant.KEY_UUID,
				jsonObject.getString(ParamsKeyConstant.KEY_UUID));
		action.setSocketActionListener(listener);
		// The reply is given 30000 ms (30 s) before the listener's failure path applies.
		action.setTimeout(30000L);
		protocolManager.submit(action);
	}

	/**
	 * Returns null both for an empty or missing file and for content that fails to parse as JSON.
	 */
	public JSONObject getShakeParams(String userName, String equipId) {

		String json = (String) FileUtils.readToObject(context, "shake_"
				+ userName + "_" + equipId);
		if (TextUtils.isEmpty(json))
			return null;
		try {
			return new JSONObject(json);
		} catch (JSONException e) {
			Logger.e(e);
		}
		return null;
	}

	/**
	 * Written to a static field, so the value is shared by every instance and used by the shake
	 * callbacks.
	 */
	public void setUserName(String name) {
		userName = name;
		Log.i("shake", "userName:" + userName);
	}

	/**
	 * Also static; it forms the equipment part of the cache key read by onShake and engineStart.
	 */
	public void setCurrentEquip(String equip) {
		currentEquip = equip;
		Log.i("shake", "currentEquip:" + currentEquip);
	}

	public static String SHAKE_UNLOCK_BEGIN = "com.velsabex.c1952d.chery.SHAKE_UNLOCK_BEGIN";
	public static String SHAKE_UNLOCK_FINISH = "com.velsabex.c1952d.chery.SHAKE_UNLOCK_FINISH";
	public static String SHAKE_CAR_PAGE = "com.velsabex.c1952d.chery.SHAKE_CAR_PAGE";
	public static String SHAKE_UN_START_CAR_PAGE = "com.velsabex.c1952d.chery.SHAKE_UN_START_CAR_PAGE";

	public void startAnimation() {
		((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE))
				.vibrate(1000L);
		Logger.i("shake startAnimation");
		context.sendBroadcast(new Intent(SHAKE_UNLOCK_BEGIN));
	}

	/**
	 * Receivers of SHAKE_UNLOCK_FINISH read the "success", "errorCount" and "msg" extras.
	 */
	public void stopAnimation(boolean success, int errorCount, String errMsgCode) {
		Intent intent = new Intent(SHAKE_UNLOCK_FINISH);
		intent.putExtra("success", success);
		intent.putExtra("errorCount", errorCount);
		intent.putExtra("msg", errMsgCode);
		Logger.i("shake stopAnimation");
		context.sendBroadcast(intent);
	}
	
	/**
	 * Same broadcast as stopAnimation with an extra "res" long, sent after an ignite reply.
	 */
	public void stopAnimationEngine(boolean success, int errorCount, String errMsgCode,long res) {
		Intent intent = new Intent(SHAKE_UNLOCK_FINISH);
		intent.putExtra("success", success);
		intent.putExtra("errorCount", errorCount);
		intent.putExtra("msg", errMsgCode);
		intent.putExtra("res", res);
		Logger.i("shake stopAnimation");
		context.sendBroadcast(intent);
	}

	@Override
	public void onDestroy() {

	}

	public void deleteShake(String equipId) {
		// Any failure to delete is swallowed, so callers get no signal.
		try {
			Logger.i("shake deleteShake");
			FileUtils.deleteToObject(context, "shake_" + accountManager.getUserName() + "_" + equipId);
		} catch (Exception e) {
		}
	}

}
