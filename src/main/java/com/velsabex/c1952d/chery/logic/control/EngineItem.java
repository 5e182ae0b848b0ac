/*
 * Sends a remote engine stop or start command for the current equipment and reacts to the reply.
 * onClick picks the command from getStatus(): 0 sends a stop, and any other value sends a start
 * with an ignition duration and temperature taken from stored settings, plus an optional beep and
 * a vibration. The request carries the password, car number, equipment id and account fields and
 * is submitted through protocolManager. socketActionListener then hides the loading state, shows a
 * toast and updates carStatusManager. The beep player is created on first use and kept until
 * onDestroy releases it.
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
import com.velsabex.c1952d.chery.utils.Logger;
import com.velsabex.protocol.socket.SocketAction;
import com.velsabex.protocol.socket.SocketActionListener;
import com.velsabex.protocol.socket.client.constant.CommandType;
import com.velsabex.protocol.socket.client.constant.ParamsKeyConstant;
import com.velsabex.protocol.socket.client.constant.SocketType;

import java.io.IOException;
import java.util.Map;

/**
 * 发动机（关闭、打开）操作
 */
public class EngineItem extends ControlItem {

    /**
     * Time in milliseconds of the last submitted command, set right after the submit.
     */
    private long recordTime;
    /**
     * Single beep player reused by every start request; null until first use, after a failed load,
     * or after onDestroy.
     */
    private MediaPlayer mediaPlayer;

    public EngineItem(View ctrlBtn, int status) {
        super(ParamsKeyConstant.IGNITE_STATUS, ctrlBtn, status);
    }

    @Override
    public void setStatus(int status) {
    }

    @Override
    public void onClick(final EquipEntry equipEntry, final String password,
                        final SocketType socketType, final View view) {
        AccountEntry accountEntry = accountManager.getAccountEntry();
        SocketAction socketAction = null;
        // Status 0 means the button asks for a stop. Authorised equipment uses the _AUTH command
        // and must also send its authInstrument ticket.
        if (getStatus() == 0) {// 熄火
            if (equipEntry.isAccredit()) {
                socketAction = new SocketAction(view.getContext(), CommandType.FLAME_CAR_AUTH, socketType);
                socketAction.addParam(ParamsKeyConstant.KEY_TICKET, equipEntry.authInstrument);
            } else {
                socketAction = new SocketAction(view.getContext(), CommandType.FLAME_CAR, socketType);
            }
        } else {// 打火
            ConfigurationManager configurationManager = (ConfigurationManager) ManagerFactory.getInstance().getManager(view.getContext(), ConfigurationManager.class);
            // Settings are read as strings and parsed to Integer below, so with nothing stored the
            // request carries duration 15 and temperature 0. A stored value that is not a decimal
            // integer makes new Integer throw NumberFormatException before anything is submitted.
            String igTime = configurationManager.getShareString(
                    "ignitionduration",
                    "15");
            String igTemp = configurationManager.getShareString(
                    "temperature",
                    "0");
            boolean soundSet = configurationManager.getShareBoolean(
                    "ignite_sound",
                    true);
            if (soundSet) {
                playIgnBeep(view);
            }
            Vibrator vibrator = (Vibrator) view.getContext().getSystemService(Context.VIBRATOR_SERVICE);
            // Vibrates for 3000 ms on every start request, whether or not the beep setting is on.
            vibrator.vibrate(3000);
            if (equipEntry.isAccredit()) {
                socketAction = new SocketAction(view.getContext(), CommandType.IGNITE_CAR_AUTH, socketType);
                socketAction.addParam(ParamsKeyConstant.KEY_TICKET, equipEntry.authInstrument);
            } else {
                socketAction = new SocketAction(view.getContext(), CommandType.IGNITE_CAR, socketType);
            }
            socketAction.addParam("ignition_duration" , new Integer (igTime));
            socketAction.addParam(ParamsKeyConstant.KEY_TEMPERATURE , new Integer(igTemp));
            socketAction.addParam("ignition_type" ,"02");
        }
        // Common fields are added after the branch so that both stop and start requests carry
        // them.
        socketAction
                .addParam(ParamsKeyConstant.KEY_CTRL_PWD, password);
        socketAction.addParam(ParamsKeyConstant.KEY_CAR_NUM, equipEntry.carNum);
        socketAction.addParam(ParamsKeyConstant.KEY_EQUIP_ID, equipEntry.equipId);
        socketAction.addParam(ParamsKeyConstant.KEY_UUID, accountEntry.uuid);
        socketAction.addParam(ParamsKeyConstant.KEY_USER_NAME, accountEntry.userName);
        // The listener key includes the status, so a stop registers as EngineItem0 and a start
        // with status 1 as EngineItem1.
        socketAction.setSocketActionListener("EngineItem" + getStatus(), socketActionListener);
        protocolManager.submit(socketAction);
        // The loading indicator shown next stays up until a listener callback dismisses it.
        recordTime = System.currentTimeMillis();
        ((ControlButton) loadingBtn).showLoading();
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

    private SocketActionListener socketActionListener = new SocketActionListener() {
        @Override
        public void onSuccess(CommandType cmdType, Map<String, Object> result) {
            errorCountTemp = 0;
            Logger.i("打火熄火返回数据："+cmdType+result);

            ((ControlButton) loadingBtn).dismissLoading();
            // A code of 1 means the command was carried out. getStatus() is read again here, so
            // the toast and the stored ignite status follow the item's status at reply time. Any
            // other code skips the toast but still passes the result to refreshCarStatus.
            int code = (Integer) result.get(ParamsKeyConstant.KEY_CODE);
            long status = getStatus();
            if (code == 1) {
                if (status == 1) {
                    AppUtils.showToastInfo(BaseApplication.getApplication(), "车辆远程启动成功");
                } else {
                    AppUtils.showToastInfo(BaseApplication.getApplication(), "车辆远程熄火成功");
                }
                carStatusManager.setStatusMap(ParamsKeyConstant.IGNITE_STATUS, status);
            }

            carStatusManager.refreshCarStatus(result, true);
        }

        @Override
        public void onFailed(int errorCode, int resetCount, String errMsg) {
            ((ControlButton) loadingBtn).dismissLoading();
            // Error 267 passes the opposite of the current status to onStatusChange, then writes
            // getStatus() into the ignite entry of the status map.
            if (errorCode == 267) { // 刷新一次
                onStatusChange(getStatus() == 1 ? 0 : 1);
                carStatusManager.setStatusMap(ParamsKeyConstant.IGNITE_STATUS, (long)getStatus());
            }
            // Code 1283 goes to checkPwdErrorCount with the remaining reset count instead of a
            // toast. Every other code, including 267, shows errMsg.
            if (errorCode == 1283) {
                checkPwdErrorCount(resetCount, errMsg);
            } else {
                AppUtils.showToastInfo(BaseApplication.getApplication(), errMsg);
            }
        }

        @Override
        public void onFailed(int errorCode, Map<String, Object> result) {
            Logger.i("打火熄火返回数据："+result);
            // Base handling runs first, and the result map is then still applied to the car
            // status.
            super.onFailed(errorCode, result);
            carStatusManager.refreshCarStatus(result , true) ;
        }
    };
    private final float BEEP_VOLUME = 0.75f;
    /**
     * Loads sound_start_btn once, at 0.75 volume on both channels, and replays it on later calls.
     * If loading throws IOException, the player is dropped, this call plays nothing, and the next
     * call tries again.
     */
    private void playIgnBeep(final View view) {
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setOnCompletionListener(pullListener);
            AssetFileDescriptor file = view.getContext().getResources()
                    .openRawResourceFd(R.raw.sound_start_btn);
            try {
                mediaPlayer.setDataSource(file.getFileDescriptor(),
                        file.getStartOffset(), file.getLength());
                // The descriptor is closed right after setDataSource. prepare is synchronous, so
                // start can run directly after this block.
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
    private final MediaPlayer.OnCompletionListener pullListener = new MediaPlayer.OnCompletionListener() {

        public void onCompletion(MediaPlayer mp) {
            // Rewinding on completion lets the next start() play the sound from the beginning.
            mp.seekTo(0);
        }
    };
}
