/*
 * Drives a trunk button that only ever sends one control value: a click while the button status is
 * 0 shows a refusal toast and sends nothing, and any other status sends "1" through the authorized
 * or plain command. Replies store the parsed status under the trunk key, and a success also calls
 * refreshLocalStatus. The button itself changes only through onStatusChange, which maps exactly 1
 * to 1 and everything else to 0.
 */
package com.velsabex.c1952d.chery.logic.control;

import android.view.View;

import com.velsabex.c1952d.chery.BaseApplication;
import com.velsabex.c1952d.chery.R;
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

public class CtrlTrunkItem extends ControlItem {
    private SocketActionListener socketActionListener = new SocketActionListener() {

        @Override
        public void onSuccess(CommandType type, Map<String, Object> params) {
            // A successful reply clears the inherited errorCountTemp before the status is handled.
            errorCountTemp = 0;
            ((ControlButton) ctrlBtn).dismissLoading();
            long status = new Long((String) params.get(ParamsKeyConstant.KEY_CTRL_STATUS));
            // The toast always gets false here, whatever status comes back.
            showToast(false);
            // The map is written before refreshLocalStatus, so the refresh runs after the map
            // holds the new value.
            carStatusManager.setStatusMap(ParamsKeyConstant.TRUNK_STATUS, status);
            carStatusManager.refreshLocalStatus();
        }

        @Override
        public void onFailed(int errCode, Map<String, Object> params) {
            // On failure the status is stored only when present; there is no refresh and no
            // dismissal of loading here.
            if (params.containsKey(ParamsKeyConstant.KEY_CTRL_STATUS)) {
                long status = new Long((String) params.get(ParamsKeyConstant.KEY_CTRL_STATUS));
                carStatusManager.setStatusMap(ParamsKeyConstant.TRUNK_STATUS, status);
            }
        }

        @Override
        public void onFailed(int errCode, int errorCount, String msg) {
            ((ControlButton) ctrlBtn).dismissLoading();
            // Code 1283 goes to checkPwdErrorCount; other codes show msg as a toast.
            if (errCode == 1283) {
                checkPwdErrorCount(errorCount, msg);
            } else {
                AppUtils.showToastInfo(BaseApplication.getApplication(), msg);
            }
        }
    };


    public CtrlTrunkItem(View view) {
        super(ParamsKeyConstant.TRUNK_STATUS, view);
        protocolManager.addByContextHash(view.getContext(), socketActionListener);
        ((ControlButton) getButtonView()).setText("尾箱");
        ((ControlButton) getButtonView()).setIcon(R.drawable.ic_control_item_weixiang);
        ((ControlButton) getButtonView()).setStatusText(getButtonView().getResources().getString(R.string.ctrl_status_off));
        eventManager.addEventListener(CommandType.CAR_TRUNK_DATA_AUTH.getValue(), socketActionListener);
        eventManager.addEventListener(CommandType.CAR_TRUNK_DATA.getValue(), socketActionListener);
    }

    @Override
    public void onStatusChange(long status) {
        // Only an exact 1 maps to 1; 0, 2 or any other value maps to 0.
        if (status == 1)
            setStatus(1);
        else
            setStatus(0);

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
        // With status 0 the click ends here: a toast is shown, dismissLoading is called, and no
        // action is built or submitted.
        if (getStatus() == 0) {
            AppUtils.showToastInfo(view.getContext(), "尾箱不能控制关闭");
            ((ControlButton) ctrlBtn).dismissLoading();
            return;
        }
        SocketAction action;
        if (equip.isAccredit()) {
            //走指令授权的，添加ticket参数
            action = new SocketAction(view.getContext(), CommandType.CAR_TRUNK_DATA_AUTH, version);
            action.addParam(ParamsKeyConstant.KEY_TICKET, equip.authInstrument);
        } else {
            //正常交互
            action = new SocketAction(view.getContext(), CommandType.CAR_TRUNK_DATA, version);
        }
        // Always "1", since clicks with status 0 have already returned.
        action.addParam(ParamsKeyConstant.KEY_CTRL, "1");
        action.addParam(ParamsKeyConstant.KEY_CTRL_PWD, pwd);
        action.addParam(ParamsKeyConstant.KEY_CAR_NUM, equip.carNum);
        action.addParam(ParamsKeyConstant.KEY_EQUIP_ID, equip.equipId);
        action.addParam(ParamsKeyConstant.KEY_UUID, account.uuid);
        action.addParam(ParamsKeyConstant.KEY_USER_NAME, account.userName);
        action.setSocketActionListener(socketActionListener);
        socketActionListener.setKeepListener(true);
        // Loading is shown only after a command is actually submitted.
        protocolManager.submit(action);
        ((ControlButton) ctrlBtn).showLoading();
    }
}
