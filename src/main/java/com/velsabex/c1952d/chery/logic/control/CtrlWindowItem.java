/*
 * Drives the window button: a click sends 0 or 1 taken from mTpye, which setTpye sets, rather than
 * from the button status, using the authorized or plain command with a 60-second timeout. Both
 * failure and success replies that carry a status store it under the windows key, and a reported 0
 * is first replaced with a fixed constant. The inherited isClose decides both the toast on success
 * and the button state in onStatusChange.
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

public class CtrlWindowItem extends ControlItem {
    /**
     * 0 makes onClick send "0", and any other value sends "1"; it stays 0 until setTpye is called
     * and keeps its value across clicks.
     */
    private int mTpye = 0 ;//开窗标志
    private SocketActionListener socketActionListener = new SocketActionListener() {

        @Override
        public void onSuccess(CommandType type, Map<String, Object> params) {
            errorCountTemp = 0;
            ((ControlButton) loadingBtn).dismissLoading();
            long status = new Long((String) params.get(ParamsKeyConstant.KEY_CTRL_STATUS));
            if (status == 0) {
                // A reported 0 is swapped for this constant before isClose and storage, so replies
                // never write 0 under WINDOWS_STATUS.
                status = -84215046L;
            }
            showToast(isClose(status));
            carStatusManager.setStatusMap(ParamsKeyConstant.WINDOWS_STATUS, status);
        }

        @Override
        public void onFailed(int errCode, Map<String, Object> params) {
            if (params.containsKey(ParamsKeyConstant.KEY_CTRL_STATUS)) {
                long status = new Long((String) params.get(ParamsKeyConstant.KEY_CTRL_STATUS));
                if (status == 0) {
                    // The failure path applies the same substitution so both paths store identical
                    // values.
                    status = -84215046L;
                }
                carStatusManager.setStatusMap(ParamsKeyConstant.WINDOWS_STATUS, status);
            }
        }

        @Override
        public void onFailed(int errCode, int errorCount, String msg) {
            ((ControlButton) loadingBtn).dismissLoading();
            // Code 1283 goes to checkPwdErrorCount; other codes show msg as a toast.
            if (errCode == 1283) {
                checkPwdErrorCount(errorCount, msg);
            } else {
                AppUtils.showToastInfo(BaseApplication.getApplication(), msg);
            }
        }
    };

    public CtrlWindowItem(View view) {
        super(ParamsKeyConstant.WINDOWS_STATUS, view);
        protocolManager.addByContextHash(view.getContext(), socketActionListener);
        eventManager.addEventListener(CommandType.CAR_WINDOWS_DATA_AUTH.getValue(), socketActionListener);
        eventManager.addEventListener(CommandType.CAR_WINDOWS_DATA.getValue(), socketActionListener);
    }

    @Override
    public void onStatusChange(long status) {
        // isClose true gives button status 1, and false gives 0.
        if (isClose(status)) {
            setStatus(1);
        } else {
            setStatus(0);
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
        if (getStatus() == 0) {
        }
        // For example, setTpye(2) makes ctrl 1, so KEY_CTRL is sent as "1"; after setTpye(0) it is
        // sent as "0".
        byte ctrl = mTpye ==0 ? (byte) 0 : (byte) 1;
        SocketAction action;
        if (equip.isAccredit()) {
            //走指令授权的，添加ticket参数
            action = new SocketAction(view.getContext(), CommandType.CAR_WINDOWS_DATA_AUTH, version);
            action.addParam(ParamsKeyConstant.KEY_TICKET, equip.authInstrument);
        } else {
            //正常交互
            action = new SocketAction(view.getContext(), CommandType.CAR_WINDOWS_DATA, version);
        }
        // Sets a 60000 millisecond timeout for this action.
        action.setTimeout(60 * 1000L);
        action.addParam(ParamsKeyConstant.KEY_CTRL, ctrl + "");
        action.addParam(ParamsKeyConstant.KEY_CTRL_PWD, pwd);
        action.addParam(ParamsKeyConstant.KEY_CAR_NUM, equip.carNum);
        action.addParam(ParamsKeyConstant.KEY_EQUIP_ID, equip.equipId);
        action.addParam(ParamsKeyConstant.KEY_UUID, account.uuid);
        action.addParam(ParamsKeyConstant.KEY_USER_NAME, account.userName);
        action.setSocketActionListener(socketActionListener);
        socketActionListener.setKeepListener(true);
        // Loading is shown on loadingBtn after submission and dismissed by onSuccess or by the
        // three-argument onFailed.
        protocolManager.submit(action);
        ((ControlButton) loadingBtn).showLoading();
    }

    /**
     * Call this before onClick to choose the control value sent on the next clicks.
     */
    public void setTpye(int tpye) {
        mTpye = tpye;
    }
}
