/*
 * Drives a door-lock button: a click builds a lock command from the button's current status, the
 * chosen equipment and the account, and submits it through the protocol manager. One listener
 * handles replies both from that submission and from the two door-lock event types it subscribes
 * to, so results arriving by either route update the same status map and button. Replies carrying
 * a control status are written under the door-lock key and reduced to 0 or 1, and onStatusChange
 * reduces a packed status to the same two values. onDestroy unregisters the listener from the
 * event manager.
 */
package com.velsabex.c1952d.chery.logic.control;

import android.view.View;

import com.velsabex.c1952d.chery.BaseApplication;
import com.velsabex.c1952d.chery.R;
import com.velsabex.c1952d.chery.entry.AccountEntry;
import com.velsabex.c1952d.chery.entry.EquipEntry;
import com.velsabex.c1952d.chery.ui.wedget.ControlButton;
import com.velsabex.c1952d.chery.utils.AppUtils;
import com.velsabex.c1952d.chery.utils.Logger;
import com.velsabex.protocol.socket.SocketAction;
import com.velsabex.protocol.socket.SocketActionListener;
import com.velsabex.protocol.socket.client.constant.CommandType;
import com.velsabex.protocol.socket.client.constant.ParamsKeyConstant;
import com.velsabex.protocol.socket.client.constant.SocketType;

import java.util.Map;

public class CtrlDoorLockItem extends ControlItem {
    /**
     * Kept as a field so the same instance serves submitted actions and event subscriptions and
     * can be removed again in onDestroy.
     */
    private SocketActionListener socketActionListener = new SocketActionListener() {

        @Override
        public void onSuccess(CommandType type, final Map<String, Object> params) {
            // A successful reply clears the inherited errorCountTemp.
            errorCountTemp = 0;
            Logger.i("车锁返回数据：" + type + params);
            ((ControlButton) ctrlBtn).dismissLoading();
            // The status arrives as a decimal string, and new Long throws NumberFormatException if
            // it is missing or not numeric.
            long status = new Long((String) params.get(ParamsKeyConstant.KEY_CTRL_STATUS));
            carStatusManager.setStatusMap(ParamsKeyConstant.DOOR_LOCK_STATUS, status);
            // Collapses the raw value to the button's two states: 0 stays 0, and any other value,
            // such as 3, becomes 1; the toast gets the matching true or false.
            setStatus(status == 0 ? 0 : 1);
            showToast(status != 0);
            carStatusManager.refreshCarStatus(params, true);
        }

        @Override
        public void onFailed(int errCode, Map<String, Object> params) {
            Logger.i("车锁返回数据：" + params);
            // Failure params may lack the status, so it is parsed only when present, while
            // refreshCarStatus runs either way; this overload leaves the loading indicator to the
            // three-argument onFailed.
            if (params.containsKey(ParamsKeyConstant.KEY_CTRL_STATUS)) {
                long status = new Long((String) params.get(ParamsKeyConstant.KEY_CTRL_STATUS));
                carStatusManager.setStatusMap(ParamsKeyConstant.DOOR_LOCK_STATUS, status);
                setStatus(status == 0 ? 0 : 1);
            }
            carStatusManager.refreshCarStatus(params, true);
        }

        @Override
        public void onFailed(int errCode, int errorCount, String msg) {
            ((ControlButton) ctrlBtn).dismissLoading();
            // Code 1283 goes to checkPwdErrorCount with the reply's count; every other code shows
            // msg as a toast.
            if (errCode == 1283) {
                checkPwdErrorCount(errorCount, msg);
            } else {
                // A message containing this phrase is swapped for a fixed shorter text; a null msg
                // skips the check and is passed on unchanged.
                if (msg != null && msg.contains("防盗锁功能已开启"))
                    msg = "防盗锁已开启，无法执行该操作";
                AppUtils.showToastInfo(BaseApplication.getApplication(), msg);
            }
        }
    };


    /**
     * Registers the listener under the view's context, sets the label, icon, off background and
     * off text, then subscribes the listener to both the authorized and plain door-lock events.
     */
    public CtrlDoorLockItem(View view) {
        super(ParamsKeyConstant.DOOR_LOCK_STATUS, view);
        protocolManager.addByContextHash(view.getContext(), socketActionListener);
        ((ControlButton) getButtonView()).setText("车锁");
        ((ControlButton) getButtonView()).setIcon(R.drawable.ic_control_item_chesuo);
        ((ControlButton) getButtonView()).setBackground(R.drawable.ic_btn_5_off);
        ((ControlButton) getButtonView()).setStatusText(getButtonView().getResources().getString(R.string.ctrl_status_off));
        eventManager.addEventListener(CommandType.CAR_DOOR_LOCK_DATA_AUTH.getValue(), socketActionListener);
        eventManager.addEventListener(CommandType.CAR_DOOR_LOCK_DATA.getValue(), socketActionListener);
    }

    @Override
    public void onStatusChange(long status) {
        // Only the first four bytes are checked, so getStatusBytes must return at least four; any
        // zero gives 0, e.g. bytes 1,1,0,1 give 0, while 1,1,1,1 give 1.
        byte[] bytes = getStatusBytes(status);
        boolean allDoorLocked = true;
        if (bytes[0] == 0) {
            allDoorLocked = false;
        }
        if (bytes[1] == 0) {
            allDoorLocked = false;
        }
        if (bytes[2] == 0) {
            allDoorLocked = false;
        }
        if (bytes[3] == 0) {
            allDoorLocked = false;
        }
        if (!allDoorLocked) {
            setStatus(0);
        } else {
            setStatus(1);
        }
    }

    @Override
    public void onDestroy() {
        eventManager.removeEvent(socketActionListener);
    }

    @Override
    public void setStatus(int status) {
        super.setStatus(status);
    }

    @Override
    public void onClick(EquipEntry equip, String pwd, SocketType version, View view) {
        AccountEntry account = accountManager.getAccountEntry();
        // The control byte mirrors the button status: status 0 sends "0" and anything else sends
        // "1", because ctrl + "" turns the byte into its decimal string.
        byte ctrl = getStatus() == 0 ? (byte) 0 : (byte) 1;
        SocketAction action;
        if (equip.isAccredit()) {
            //走指令授权的，添加ticket参数
            action = new SocketAction(view.getContext(), CommandType.CAR_DOOR_LOCK_DATA_AUTH, version);
            action.addParam(ParamsKeyConstant.KEY_TICKET, equip.authInstrument);
        } else {
            //正常交互
            action = new SocketAction(view.getContext(), CommandType.CAR_DOOR_LOCK_DATA, version);
        }
        // These parameters are added for both command variants.
        action.addParam(ParamsKeyConstant.KEY_CTRL, ctrl + "");
        action.addParam(ParamsKeyConstant.KEY_CTRL_PWD, pwd);
        action.addParam(ParamsKeyConstant.KEY_CAR_NUM, equip.carNum);
        action.addParam(ParamsKeyConstant.KEY_EQUIP_ID, equip.equipId);
        action.addParam(ParamsKeyConstant.KEY_UUID, account.uuid);
        action.addParam(ParamsKeyConstant.KEY_USER_NAME, account.userName);
        action.setSocketActionListener(socketActionListener);
        socketActionListener.setKeepListener(true);
        // Loading is shown after submission and is dismissed by onSuccess or by the three-argument
        // onFailed.
        protocolManager.submit(action);
        ((ControlButton) ctrlBtn).showLoading();
    }
}
