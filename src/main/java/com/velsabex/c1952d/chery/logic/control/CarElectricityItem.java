/*
 * Control item for the car power button that sends power-on or power-off commands over the socket
 * protocol and tracks POWER_STATUS. onClick picks the command from the current status and the
 * equipment's accredit flag, submits it through protocolManager and shows a loading state. The
 * shared socketActionListener hides the loading state again and, on success or on error code 271,
 * writes the new status to carStatusManager. The listener is registered for all four power
 * commands at construction and removed in onDestroy.
 */
package com.velsabex.c1952d.chery.logic.control;

import android.view.View;

import com.velsabex.c1952d.chery.BaseApplication;
import com.velsabex.c1952d.chery.entry.AccountEntry;
import com.velsabex.c1952d.chery.entry.EquipEntry;
import com.velsabex.c1952d.chery.ui.wedget.ControlButton;
import com.velsabex.c1952d.chery.utils.AppUtils;
import com.velsabex.protocol.socket.SocketAction;
import com.velsabex.protocol.socket.SocketActionListener;
import com.velsabex.protocol.socket.client.constant.CommandType;
import com.velsabex.protocol.socket.client.constant.ParamsKeyConstant;
import com.velsabex.protocol.socket.client.constant.SocketType;

import java.util.Map;

/**
 * 车辆电控制器项目
 */
public class CarElectricityItem extends ControlItem {

    public CarElectricityItem(View ctrlBtn) {
        super(ParamsKeyConstant.POWER_STATUS, ctrlBtn);
        // The socketActionListener field initializer has already run once super() returns, so the
        // four registrations (the plain and authorized on and off commands) receive a non-null
        // listener.
        eventManager.addEventListener(CommandType.CAR_POWER_OFF.getValue(), socketActionListener);
        eventManager.addEventListener(CommandType.CAR_POWER_OFF_AUTH.getValue(), socketActionListener);
        eventManager.addEventListener(CommandType.CAR_POWER_ON.getValue(), socketActionListener);
        eventManager.addEventListener(CommandType.CAR_POWER_ON_AUTH.getValue(), socketActionListener);
    }

    @Override
    public void onStatusChange(long status) {
        // Any value other than 1 is treated as off, so 2 or -1 both give status 0.
        if (status == 1) {
            setStatus(1);
        } else setStatus(0);
    }

    @Override
    public void onDestroy() {
        eventManager.removeEvent(socketActionListener);
    }

    @Override
    public void setStatus(int status) {
        super.setStatus(status);
        ControlButton electBtn = (ControlButton) getButtonView();
        // The label names the action a press will perform: status 0 offers power-on, 1 offers
        // power-off, and any other value keeps the previous text.
        if (status == 0) {
            electBtn.setText("车辆上电");
        } else if (status == 1) {
            electBtn.setText("车辆下电");
        }
    }

    @Override
    public void onClick(EquipEntry equipEntry, String password, final SocketType socketType, View view) {
        AccountEntry accountEntry = accountManager.getAccountEntry();
        SocketAction action;
        // Status 1 means powered, so a press sends a power-off; authorized equipment uses the
        // _AUTH command and adds its authInstrument as the ticket.
        if (getStatus() == 1) {
            if (equipEntry.isAccredit()) {
                action = new SocketAction(view.getContext(), CommandType.CAR_POWER_OFF_AUTH, socketType);
                action.addParam(ParamsKeyConstant.KEY_TICKET, equipEntry.authInstrument);
            } else
                action = new SocketAction(view.getContext(), CommandType.CAR_POWER_OFF, socketType);
        } else {
            if (equipEntry.isAccredit()) {
                action = new SocketAction(view.getContext(), CommandType.CAR_POWER_ON_AUTH, socketType);
                action.addParam(ParamsKeyConstant.KEY_TICKET, equipEntry.authInstrument);

            } else
                action = new SocketAction(view.getContext(), CommandType.CAR_POWER_ON, socketType);
            // Only power-on commands, plain or authorized, carry power_duration, set to 60.
            action.addParam("power_duration", 60);
        }
        action.addParam(ParamsKeyConstant.KEY_CTRL_PWD, password);
        action.addParam(ParamsKeyConstant.KEY_CAR_NUM, equipEntry.carNum);
        action.addParam(ParamsKeyConstant.KEY_EQUIP_ID, equipEntry.equipId);
        action.addParam(ParamsKeyConstant.KEY_UUID, accountEntry.uuid);
        action.addParam(ParamsKeyConstant.KEY_USER_NAME, accountEntry.userName);
        action.setSocketActionListener(socketActionListener);
        protocolManager.submit(action);
        ((ControlButton) ctrlBtn).showLoading();
    }

    private SocketActionListener socketActionListener = new SocketActionListener() {
        @Override
        public void onSuccess(CommandType type, Map<String, Object> params) {
            // A success resets the inherited errorCountTemp to 0 before the result code is
            // checked.
            errorCountTemp = 0;
            ((ControlButton) ctrlBtn).dismissLoading();
            int result = (Integer) params.get(ParamsKeyConstant.KEY_CODE);
            // Code 1 means the command took effect. The new status is the opposite of the current
            // one, for example 1 becomes 0; it is written to carStatusManager, which hands it on to
            // the registered buttons.
            if (result == 1) {

                long status = getStatus();
                if (status == 1)//发送下电成功
                    status = 0;
                else//发送上电成功
                    status = 1;
                carStatusManager.setStatusMap(ParamsKeyConstant.POWER_STATUS, status);
                carStatusManager.refreshLocalStatus();
            }
        }

        @Override
        public void onFailed(int errCode, int errorCount, String msg) {
            ((ControlButton) ctrlBtn).dismissLoading();
            // For code 271 the status is inverted locally, for example 1 goes to 0 through
            // onStatusChange, and that new value is then stored in carStatusManager; unlike
            // onSuccess, refreshLocalStatus is not called.
            if (errCode == 271) {
                onStatusChange(getStatus() == 1 ? 0 : 1);
                carStatusManager.setStatusMap(ParamsKeyConstant.POWER_STATUS, (long) getStatus());
            }
            if (errCode == 1283) {
                checkPwdErrorCount(errorCount, msg);//控制密码错误
            } else {
                AppUtils.showToastInfo(BaseApplication.getApplication(), msg);
            }
        }
    };
}
