/*
 * Runs a multi-step one-key sequence: a start mode (start the engine, then unlock) when
 * getStatus() is not 1, and a lock-and-stop mode when it is 1. onClick asks for a fresh car
 * status. statusSocketListener then fetches the control password and parses the status list, and
 * beginOneKeyAction picks the first step and calls start. start sends one command for the step
 * held in the static oneKeyType. On each success, oneKyeActionListener records the new status,
 * moves oneKeyType to the next step and calls start again while oneKey is true. The sequence state
 * lives in static fields, so every instance shares it.
 */
package com.velsabex.c1952d.chery.logic.control;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Vibrator;
import android.view.View;

import com.velsabex.c1952d.chery.BaseApplication;
import com.velsabex.c1952d.chery.R;
import com.velsabex.c1952d.chery.entry.AccountEntry;
import com.velsabex.c1952d.chery.entry.EquipEntry;
import com.velsabex.c1952d.chery.logic.manager.ConfigurationManager;
import com.velsabex.c1952d.chery.logic.manager.ManagerFactory;
import com.velsabex.c1952d.chery.ui.wedget.ControlButton;
import com.velsabex.c1952d.chery.utils.AppUtils;
import com.velsabex.protocol.socket.SocketAction;
import com.velsabex.protocol.socket.SocketActionListener;
import com.velsabex.protocol.socket.client.constant.CommandType;
import com.velsabex.protocol.socket.client.constant.ParamsKeyConstant;
import com.velsabex.protocol.socket.client.constant.SocketType;
import com.velsabex.protocol.thread.Callback;
import com.velsabex.protocol.utils.ConvertUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 一键打火
 */
public class OldOneKeyEngineItem extends ControlItem {

	/**
	 * 车门锁(0：开 1：关)
	 */
	public static boolean oneKeyLock;
	/**
	 * 车窗是否打开(0：是 1：关)
	 */
	public static boolean oneKeyWindow;
	/**
	 * 发动机(0：熄火 1：打火)
	 */
	public static boolean oneKeyIgnite;

	/**
	 * Set on click and cleared when a sequence finishes or a failure handler runs. While it
	 * is true, each success sends the next step.
	 */
	public static boolean oneKey;

	/**
	 * Current step: 1 door unlock, 2 engine start, 3 window close, 4 door lock, 5 engine stop.
	 * Because it is static, a second instance would see the same step.
	 */
	private static int oneKeyType;

	/**
	 * These fields and the ones below up to oneKeyContext hold the request inputs captured by
	 * setOneKey, which every start() call of the sequence reuses.
	 */
	private EquipEntry oneKyeEquipEntry;

	private AccountEntry oneKeyAccountEntry;

	private String oneKeyPassword;

	private SocketType oneKeySocketType;

	private Context oneKeyContext;

	private ArrayList<ControlItem> list;

	/**
	 * Starting step chosen by beginOneKeyAction. Later steps advance only oneKeyType.
	 */
	public int type;

	public OldOneKeyEngineItem(View ctrlBtn, int status) {
		super("flame_type", ctrlBtn, status);
	}

	@Override
	public void setStatus(int status) {

	}

	@Override
	public void onClick(EquipEntry equipEntry, String password,
						SocketType socketType, View view) {
		// The click sends no control command and ignores its own arguments. The sequence later
		// takes the working equipment and a freshly fetched password. The flag is set first so the
		// status reply can continue the sequence.
		oneKey = true;
		((ControlButton) loadingBtn).showLoading();
		// 发送refreshCarStatus
		carStatusManager.refreshStatus(statusSocketListener);
	}

	@Override
	public void onStatusChange(long status) {

	}

	@Override
	public void onDestroy() {
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	/**
	 * 设置一键打火参数
	 * 
	 * @param equipEntry eq
	 * @param accountEntry am
	 * @param password 密码
	 * @param socketType 类型 console
	 * @param context ctx
	 */
	public void setOneKey(EquipEntry equipEntry,
						  AccountEntry accountEntry, String password,
						  SocketType socketType, Context context, int type) {
		// Only stores values. start() reads them, so this must run before start().
		oneKyeEquipEntry = equipEntry;
		oneKeyPassword = password;
		oneKeySocketType = socketType;
		oneKeyContext = context;
		oneKeyType = type;
		oneKeyAccountEntry = accountEntry;
	}

	private SocketActionListener statusSocketListener = new SocketActionListener() {

		@Override
		public void onSuccess(CommandType cmdType, Map<String, Object> result) {

			final EquipEntry equipEntry = equipManager.getWorkingEquip();

			// The password arrives asynchronously. Failing to get it ends the sequence and hides
			// loading without a message.
			equipManager.getPassword(equipEntry, new Callback<String>() {

				@Override
				protected void onSucceed(final String password) {
					errorCountTemp = 0;
					// 车辆实时状态

					JSONArray string = (JSONArray) result.get(ParamsKeyConstant.KEY_CAR_STATUS_REQ_LIST);

					// Each list entry is split at '_'. The part before becomes an upper-cased key,
					// and the part after is converted by ConvertUtils.hexStringToHexNum. A null or
					// empty list leaves the map empty.
					Map<String, Long> statusMap = new HashMap<String, Long>();

					String value = null;

					if (string != null && string.length() > 0) {
						for (int i = 0; i < string.length(); i++) {
							try {
								value = string.getString(i);
							} catch (JSONException e) {
								e.printStackTrace();
							}
							String[] values = value.split("_");
							statusMap.put(values[0].toUpperCase(),
									ConvertUtils.hexStringToHexNum(values[1]));
						}
					}
					beginOneKeyAction(statusMap, password);
				}

				@Override
				protected void onError(Object error) {
					((ControlButton) loadingBtn).dismissLoading();
					oneKey = false;
				}
			});
		}

		@Override
		public void onFailed(int errorCode, int resetCount, String errMsg) {
			((ControlButton) loadingBtn).dismissLoading();
			// Failures here end the sequence before any control command is sent. Code 1283 goes to
			// checkPwdErrorCount, and other codes show errMsg.
			oneKey = false;
			if (errorCode == 1283) {
				checkPwdErrorCount(resetCount, errMsg);
			} else {
				AppUtils.showToastInfo(BaseApplication.getApplication(), errMsg);
			}
		}

	};

	private void beginOneKeyAction(Map<String, Long> statusMap, String password) {
		// The flags are taken from this status snapshot: oneKeyLock is true when the door lock
		// value is 0, oneKeyWindow when the windows value is 0, and oneKeyIgnite when the ignite
		// value is 1. Later steps use these snapshot values, not the live status.
		oneKeyLock = statusMap.get(ParamsKeyConstant.DOOR_LOCK_STATUS) == 0;
		oneKeyWindow = statusMap.get(ParamsKeyConstant.WINDOWS_STATUS) == 0;
		oneKeyIgnite = statusMap.get(ParamsKeyConstant.IGNITE_STATUS) == 1;
		// In stop mode (status 1), a windows status of 0 starts at step 3, otherwise a door
		// lock status of 0 starts at 4, otherwise 5. In start mode, an ignite status of 1 starts
		// at 1, otherwise 2.
		if (getStatus() == 1) { // 锁车停止
			if (!oneKeyWindow) {
				if (!oneKeyLock) {
					type = 5;
				} else {
					type = 4;
				}
			} else {
				type = 3;
			}
		} else {// 打火
			if (!oneKeyIgnite) {
				type = 2;
			} else {
				type = 1;
			}
		}
		SocketType socketType;
		// The car's wifi socket is used whenever it is open; otherwise the platform socket carries
		// the whole sequence.
		if (protocolManager.isOpen(SocketType.CAR_WIFI_SOCKET)) {
			socketType = SocketType.CAR_WIFI_SOCKET;
		} else {
			socketType = SocketType.PLATFORM_SOCKET;
		}
		setOneKey(equipManager.getWorkingEquip(), accountManager.getAccountEntry(), password, socketType,
				BaseApplication.getApplication(), type);
		start();
	}

	private SocketActionListener oneKyeActionListener = new SocketActionListener() {

		@Override
		public void onSuccess(CommandType cmdType, Map<String, Object> result) {
			// Each case records the step's result locally, then either sets the next oneKeyType or
			// ends the sequence by clearing oneKey. The check after the switch sends the next
			// step.
			errorCountTemp = 0;
			switch (oneKeyType) {
				case 1:
					// 打开车锁成功
					((ControlButton) loadingBtn).dismissLoading();
					AppUtils.showToastInfo(BaseApplication.getApplication(), "启动开锁模式操作成功");
					oneKey = false;
					carStatusManager.setStatusMap(ParamsKeyConstant.DOOR_LOCK_STATUS, 0L);
					carStatusManager.refreshLocalStatus();
					break;
				case 2:
					// 打火成功
					carStatusManager.setStatusMap(ParamsKeyConstant.IGNITE_STATUS, 1L);
					carStatusManager.refreshLocalStatus();
					// Start mode after ignition: a door lock value that was not 0 leads to step 1
					// (unlock); otherwise the sequence ends. For example, ignite 0 and lock 1 run
					// step 2, then step 1.
					if (!oneKeyLock) {
						oneKeyType = 1;
					} else {
						((ControlButton) loadingBtn).dismissLoading();
						AppUtils.showToastInfo(BaseApplication.getApplication(), "启动开锁模式操作成功");
						oneKey = false;
					}
					break;
				case 3:
					// 车窗关闭成功
					carStatusManager.setStatusMap(ParamsKeyConstant.WINDOWS_STATUS, 1L);
					carStatusManager.refreshLocalStatus();
					// Stop mode after the windows close. A door lock value of 0 goes on to step 4.
					// Otherwise step 5 follows only if the engine was reported running, and if
					// not, the sequence ends here.
					if (!oneKeyLock) {
						if (!oneKeyIgnite) {
							((ControlButton) loadingBtn).dismissLoading();
							AppUtils.showToastInfo(BaseApplication.getApplication(), "锁车停止模式操作成功");
							oneKey = false;
							return;
						}
						oneKeyType = 5;
					} else {
						oneKeyType = 4;
					}
					break;
				case 4:
					// 车锁关闭成功
					carStatusManager.setStatusMap(ParamsKeyConstant.DOOR_LOCK_STATUS, 1L);
					carStatusManager.refreshLocalStatus();
					// Locking is always followed by the stop step.
					oneKeyType = 5;
					break;
				case 5:
					// 熄火成功
					((ControlButton) loadingBtn).dismissLoading();
					AppUtils.showToastInfo(BaseApplication.getApplication(), "锁车停止模式操作成功");
					oneKey = false;
					carStatusManager.setStatusMap(ParamsKeyConstant.IGNITE_STATUS, 0L);
					carStatusManager.refreshLocalStatus();
					break;
				default:
					break;
			}
			if (oneKey) {
				start();
			}
		}

		@Override
		public void onFailed(int errorCode, Map<String, Object> result) {
			((ControlButton) loadingBtn).dismissLoading();
			// Any map-based failure ends the sequence at the current step. An anti-theft message
			// or error 266 shows the server message, 1283 shows nothing here, and other codes show
			// a message naming the failed step.
			oneKey = false;
			String msg = (String) result.get(ParamsKeyConstant.KEY_MSG);
			if(msg!=null && msg.contains("防盗锁功能已开启")){
				AppUtils.showToastInfo(BaseApplication.getApplication(), (String) result.get(ParamsKeyConstant.KEY_MSG));
				return;
			}
			if(errorCode == 266){
				AppUtils.showToastInfo(BaseApplication.getApplication(), (String) result.get(ParamsKeyConstant.KEY_MSG));
				return;
			}
			if (errorCode != 1283) {
				String str = "";
				switch (oneKeyType) {
					case 1:
						str = "启动开锁模式操作失败，车锁打开失败";
						break;
					case 2:
						str = "启动开锁模式操作失败，启动失败";
						break;
					case 3:
						str = "锁车停止模式操作失败，车窗关闭失败";
						break;
					case 4:
						str = "锁车停止模式操作失败，车锁关闭失败";
						break;
					case 5:
						str = "锁车停止模式操作失败，停止失败";
						break;
					default:
						break;
				}
				AppUtils.showToastInfo(BaseApplication.getApplication(), str);
			}
		}

		// This overload leaves oneKey untouched. It hides loading and, for 1283 only, calls
		// checkPwdErrorCount.
		@Override
		public void onFailed(int errorCode, int resetCount, String errMsg) {
			((ControlButton) loadingBtn).dismissLoading();
			if (errorCode == 1283) {
				checkPwdErrorCount(resetCount, errMsg);
			}
		}
	};

	public void start() {
		// ctrl 2 marks a step that sends no KEY_CTRL field. Steps 1, 3 and 4 overwrite it (1 for
		// step 1, 0 for steps 3 and 4), while steps 2 and 5 keep 2.
		byte ctrl = 2;

		CommandType cmd = null;

		switch (oneKeyType) {
			case 1:
				if (oneKyeEquipEntry.isAccredit()) {
					cmd = CommandType.CAR_DOOR_LOCK_DATA_AUTH;
				} else {
					cmd = CommandType.CAR_DOOR_LOCK_DATA;
				}
				ctrl = 1;
				break;
			case 2:
				if (oneKyeEquipEntry.isAccredit()) {
					cmd = CommandType.IGNITE_CAR_AUTH;
				} else {
					cmd = CommandType.IGNITE_CAR;
				}
				break;
			case 3:
				if (oneKyeEquipEntry.isAccredit()) {
					cmd = CommandType.CAR_WINDOWS_DATA_AUTH;
				} else {
					cmd = CommandType.CAR_WINDOWS_DATA;
				}
				ctrl = 0;
				break;
			case 4:
				if (oneKyeEquipEntry.isAccredit()) {
					cmd = CommandType.CAR_DOOR_LOCK_DATA_AUTH;
				} else {
					cmd = CommandType.CAR_DOOR_LOCK_DATA;
				}
				ctrl = 0;
				break;
			case 5:
				if (oneKyeEquipEntry.isAccredit()) {
					cmd = CommandType.FLAME_CAR_AUTH;
				} else {
					cmd = CommandType.FLAME_CAR;
				}

				break;
			default:
				break;
		}
		SocketAction socketAction ;
        // Authorised equipment also sends its authInstrument ticket; the command was already
        // chosen as the _AUTH variant above.
        if (oneKyeEquipEntry.isAccredit()) {
            socketAction = new SocketAction(
                    oneKeyContext,
                   cmd,
                    oneKeySocketType);
			socketAction.addParam(ParamsKeyConstant.KEY_TICKET, oneKyeEquipEntry.authInstrument);
        } else {
            socketAction = new SocketAction(
                    oneKeyContext,
					cmd,
					oneKeySocketType);
        }
		if (ctrl != 2) {
			socketAction.addParam(ParamsKeyConstant.KEY_CTRL, ctrl + "");
		} else if (oneKeyType == 2){
			ConfigurationManager configurationManager = (ConfigurationManager) ManagerFactory.getInstance().getManager(oneKeyContext, ConfigurationManager.class);
			String igTime = configurationManager.getShareString(
					"ignitionduration",
					"15");
			String igTemp = configurationManager.getShareString(
					"temperature",
					"0");
			socketAction.addParam("ignition_duration" , new Integer (igTime));
			socketAction.addParam(ParamsKeyConstant.KEY_TEMPERATURE , new Integer(igTemp));
			socketAction.addParam("ignition_type" ,"02");

			boolean soundSet = configurationManager.getShareBoolean(
					"ignite_sound",
					true);
			if(soundSet){
				playIgnBeep();
			}
			Vibrator vibrator = (Vibrator) BaseApplication.getApplication().getSystemService(Context.VIBRATOR_SERVICE);
			vibrator.vibrate(3000);
		}
		socketAction.addParam(ParamsKeyConstant.KEY_CTRL_PWD, oneKeyPassword);
		socketAction.addParam(ParamsKeyConstant.KEY_CAR_NUM, oneKyeEquipEntry.carNum);
		socketAction.addParam(ParamsKeyConstant.KEY_EQUIP_ID, oneKyeEquipEntry.equipId);
		socketAction.addParam(ParamsKeyConstant.KEY_UUID, oneKeyAccountEntry.uuid);
		socketAction.addParam(ParamsKeyConstant.KEY_USER_NAME, oneKeyAccountEntry.userName);
		// The listener key depends on getStatus(), so every step of one sequence registers under
		// the same key, for example OldOneKeyEngineItem1 in stop mode.
		socketAction.setSocketActionListener(
				"OldOneKeyEngineItem" + getStatus(), oneKyeActionListener);
		protocolManager.submit(socketAction);
	}

	/**
	 * Beep player created on the first step-2 send and kept until onDestroy releases it.
	 */
	private MediaPlayer mediaPlayer;

	private final float BEEP_VOLUME = 0.75f;

	private final MediaPlayer.OnCompletionListener pullListener = new MediaPlayer.OnCompletionListener() {

		public void onCompletion(MediaPlayer mp) {
			// Rewinds so a later step-2 send replays the sound from the start.
			mp.seekTo(0);
		}
	};

	/**
	 * start() has no view, so the sound resource comes from the application context. On
	 * IOException the player is dropped and this send is silent.
	 */
	private void playIgnBeep() {
		if (mediaPlayer == null) {
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.setOnCompletionListener(pullListener);
			AssetFileDescriptor file = BaseApplication.getApplication().getResources()
					.openRawResourceFd(R.raw.sound_start_btn);
			try {
				mediaPlayer.setDataSource(file.getFileDescriptor(),
						file.getStartOffset(), file.getLength());
				file.close();
				mediaPlayer.setVolume(BEEP_VOLUME, BEEP_VOLUME);
				mediaPlayer.prepare();
			} catch (IOException ioe) {
				mediaPlayer = null;
			}
		}
		if (mediaPlayer != null) {
			mediaPlayer.start();
		}
	}
}
