/*
 * Sends a one-key engine stop or ignite command for the chosen vehicle and applies the reply to
 * the cached vehicle state. onClick picks the stop command when getStatus() is 1 and the ignite
 * command otherwise. Each command has a ticket-bearing variant for accredited equipment. It adds
 * the shared credentials, submits the action through protocolManager with socketActionListener and
 * shows the loading spinner. The listener hides the spinner, writes door, ignition and window
 * values into carStatusManager on success, and shows toasts on failure. A lazily created
 * MediaPlayer plays the ignition sound, and onDestroy unregisters the listener and releases that
 * player.
 */
package com.velsabex.c1952d.chery.logic.control;

import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.View;

import com.velsabex.c1952d.chery.BaseApplication;
import com.velsabex.c1952d.chery.R;
import com.velsabex.c1952d.chery.entry.AccountEntry;
import com.velsabex.c1952d.chery.entry.EquipEntry;
import com.velsabex.c1952d.chery.logic.manager.ConfigurationManager;
import com.velsabex.c1952d.chery.logic.manager.ManagerFactory;
import com.velsabex.c1952d.chery.ui.wedget.ControlButton;
import com.velsabex.c1952d.chery.utils.AppUtils;
import com.velsabex.c1952d.chery.utils.Logger;
import com.velsabex.protocol.socket.SocketAction;
import com.velsabex.protocol.socket.SocketActionListener;
import com.velsabex.protocol.socket.client.constant.CommandType;
import com.velsabex.protocol.socket.client.constant.ParamsKeyConstant;
import com.velsabex.protocol.socket.client.constant.SocketType;

import java.io.IOException;
import java.util.Map;

/**
 * 一键打火-灭火
 * 
 */
public class OneKeyEngineItem extends OldOneKeyEngineItem {
	public OneKeyEngineItem(View ctrlBtn, int status) {
		super(ctrlBtn, status);
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		// The player is also nulled, so a later playIgnBeep would build a new one instead of using
		// a released instance.
		eventManager.removeEvent(socketActionListener);
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	/**
	 * Because this override does not call super, calls on this object never reach the parent's
	 * setStatus.
	 */
	@Override
	public void setStatus(int status) {
		// oldOneKeyEngineItem中有setStatus(status)方法
	}

	@Override
	public void onStatusChange(long status) {
		// oldOneKeyEngineItem中有onStatusChange(status)方法
	}

	@Override
	public void onClick(EquipEntry equipEntry, String password, SocketType socketType, View v) {
		if (equipManager.getWorkingEquip().isUnknown()) {
			AppUtils.showToastInfo(BaseApplication.getApplication(), "车辆状态未同步");
		}
		SocketAction socketAction;
		AccountEntry accountEntry = accountManager.getAccountEntry();

		String igTime, igTemp;
		// Only a status of exactly 1 takes the stop branch; 0 or any other value takes the ignite
		// branch.
		if (getStatus() == 1) {
			// 灭火
			if (equipEntry.isAccredit()) {

				// Accredited equipment uses the AUTH command and must carry its authInstrument as
				// the ticket parameter.
				socketAction = new SocketAction(v.getContext(), CommandType.FLAME_CAR_AUTH, socketType);
				socketAction.addParam(ParamsKeyConstant.KEY_TICKET, equipEntry.authInstrument);
			} else {
				socketAction = new SocketAction(v.getContext(), CommandType.FLAME_CAR, socketType);

			}
			socketAction.addParam("flame_type", "04");
		} else {
			// 击发
			ConfigurationManager configurationManager = (ConfigurationManager) ManagerFactory.getInstance().getManager(v.getContext(), ConfigurationManager.class);
			// Both values are read as strings with defaults "15" and "0" and are then parsed with
			// new Integer, so a stored value that is not a decimal integer throws
			// NumberFormatException before anything is submitted.
			igTime = configurationManager.getShareString("ignitionduration", "15");
			igTemp = configurationManager.getShareString("temperature", "0");
			if (equipEntry.isAccredit()) {

				socketAction = new SocketAction(v.getContext(), CommandType.IGNITE_CAR_AUTH, socketType);
				socketAction.addParam(ParamsKeyConstant.KEY_TICKET, equipEntry.authInstrument);

			} else {
				socketAction = new SocketAction(v.getContext(), CommandType.IGNITE_CAR, socketType);
			}
			socketAction.addParam("ignition_duration", new Integer(igTime));
			socketAction.addParam(ParamsKeyConstant.KEY_TEMPERATURE, new Integer(igTemp));
			socketAction.addParam("ignition_type", "03");
			// The sound depends on the ignite_sound setting, which defaults to true, while the
			// 3000 ms vibration runs on every ignite.
			boolean soundSet = configurationManager.getShareBoolean("ignite_sound", true);
			// 打火响
			if (soundSet)
				playIgnBeep();
			// 打火震动
			Vibrator vibrator = (Vibrator) BaseApplication.getApplication().getSystemService(
					BaseApplication.VIBRATOR_SERVICE);
			vibrator.vibrate(3000L);

		}

		// These parameters are added after the branch, so the stop and ignite commands both carry
		// the same password and identity fields.
		socketAction.addParam(ParamsKeyConstant.KEY_CTRL_PWD, password);
		socketAction.addParam(ParamsKeyConstant.KEY_CAR_NUM, equipEntry.carNum);
		socketAction.addParam(ParamsKeyConstant.KEY_EQUIP_ID, equipEntry.equipId);
		socketAction.addParam(ParamsKeyConstant.KEY_UUID, accountEntry.uuid);
		socketAction.addParam(ParamsKeyConstant.KEY_USER_NAME, accountEntry.userName);
		// The tag includes the current status, for example "OneKeyEngineItem1" for a stop and
		// "OneKeyEngineItem0" for an ignite when the status is 0.
		socketAction.setSocketActionListener("OneKeyEngineItem" + getStatus(), socketActionListener);
		protocolManager.submit(socketAction);
		((ControlButton) loadingBtn).showLoading();
	}

	private SocketActionListener socketActionListener = new SocketActionListener() {

		@Override
		public void onSuccess(CommandType cmd, Map<String, Object> params) {
			errorCountTemp = 0;
			Logger.i("一键打火熄火返回数据：" + cmd + params);
			((ControlButton) loadingBtn).dismissLoading();
			// KEY_CODE must be present as an Integer, otherwise the cast or the unboxing throws.
			// Any result other than 1 skips the local updates but still refreshes.
			int result = (Integer) params.get(ParamsKeyConstant.KEY_CODE);
			long status = getStatus();
			if (result == 1) {
				if (status == 1) {
					// 灭火=锁车状态
					carStatusManager.setStatusMap(ParamsKeyConstant.DOOR_LOCK_STATUS, 0x01010101L);
					carStatusManager.setStatusMap(ParamsKeyConstant.IGNITE_STATUS, 0x0L);

					carStatusManager.setStatusMap(ParamsKeyConstant.WINDOWS_STATUS, 0x1L);
					AppUtils.showToastInfo(BaseApplication.getApplication(), "锁车停止模式操作成功");

				} else {
					// 点火打开锁车状态

					carStatusManager.setStatusMap(ParamsKeyConstant.IGNITE_STATUS, 0x01L);
					carStatusManager.setStatusMap(ParamsKeyConstant.DOOR_LOCK_STATUS, 0x0L);
					AppUtils.showToastInfo(BaseApplication.getApplication(), "启动开锁模式操作成功");

				}

			}
			// Runs on every success, whatever the result code is.
			carStatusManager.refreshCarStatus(params, true);

		}

		@Override
		public void onFailed(int what, Map<String, Object> params) {
			Logger.i("一键打火熄火返回数据：" + params);
			((ControlButton) loadingBtn).dismissLoading();
			carStatusManager.refreshCarStatus(params, true);
			// Code 268 gets its own message only for a stop. Codes 1288 and 1287 show the server's
			// KEY_MSG. Any other code gets no toast, but the state is still refreshed.
			if (getStatus() == 1 && what == 268) {
				AppUtils.showToastInfo(BaseApplication.getApplication(), "车门未关，锁车停止模式操作失败");
			} else if (what == 1288) {
				AppUtils.showToastInfo(BaseApplication.getApplication(), (String) params.get(ParamsKeyConstant.KEY_MSG));
			} else if (what == 1287) {
				AppUtils.showToastInfo(BaseApplication.getApplication(), (String) params.get(ParamsKeyConstant.KEY_MSG));
			}

		}

		@Override
		public void onFailed(int what, int count, String msg) {
			((ControlButton) loadingBtn).dismissLoading();
			// Code 1283 is passed to checkPwdErrorCount. Any other code shows msg if it is
			// non-empty, or else a generic failure text chosen by the current status.
			switch (what) {
			case 1283:
				checkPwdErrorCount(count, msg);
				break;
			default:
				if (!TextUtils.isEmpty(msg)) {
					AppUtils.showToastInfo(BaseApplication.getApplication(), msg);
				} else {
					if (getStatus() == 1) {
						AppUtils.showToastInfo(BaseApplication.getApplication(), "锁车停止模式操作失败");
					} else {
						AppUtils.showToastInfo(BaseApplication.getApplication(), "启动开锁模式操作失败");
					}
				}
				break;
			}
		}
	};

	private final float BEEP_VOLUME = 0.75f;
	private MediaPlayer mediaPlayer;

	/**
	 * The player is built and prepared once and then reused. If preparation throws IOException,
	 * the field is reset to null, so the next call tries again and no sound plays this time.
	 */
	private void playIgnBeep() {
		if (mediaPlayer == null) {
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.setOnCompletionListener(pullListener);
			AssetFileDescriptor mcFull = BaseApplication.getApplication().getResources()
					.openRawResourceFd(R.raw.sound_start_btn);
			try {
				mediaPlayer.setDataSource(mcFull.getFileDescriptor(), mcFull.getStartOffset(), mcFull.getLength());
				mcFull.close();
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

	/**
	 * Rewinds the player after each playback, so the next start() plays from the beginning.
	 */
	private final MediaPlayer.OnCompletionListener pullListener = new MediaPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer mediaPlayer) {
			mediaPlayer.seekTo(0);
		}
	};

}
