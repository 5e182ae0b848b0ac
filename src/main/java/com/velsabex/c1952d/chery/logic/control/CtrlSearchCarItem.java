/*
 * Sends the find-car command and reports the result through toasts; the item has no on/off state,
 * so every status path pins it at 2. A click picks the authorized or plain command, adds the
 * credentials and a fixed control string, sets a 60-second timeout and shows loading on
 * loadingBtn. The listener, also subscribed to both find-car events, dismisses that loading on
 * success or on the three-argument failure.
 */
package com.velsabex.c1952d.chery.logic.control;

import android.view.View;

import com.velsabex.c1952d.chery.BaseApplication;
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

public class CtrlSearchCarItem extends ControlItem {
    private SocketActionListener socketActionListener = new SocketActionListener() {

        @Override
        public void onSuccess(CommandType type, Map<String, Object> params) {
            errorCountTemp = 0;
            Logger.i("声光寻车返回数据：" + type + params);
            ((ControlButton) loadingBtn).dismissLoading();
            // The success toast takes its context from ctrlBtn, while the loading indicator lives
            // on loadingBtn.
            AppUtils.showToastInfo(ctrlBtn.getContext(), "声光寻车操作成功");
        }

        @Override
        public void onFailed(int errCode, Map<String, Object> params) {
            // A failure that carries only params is logged; loading stays until another callback
            // dismisses it.
            Logger.i("声光寻车返回数据：" + params);
        }

        @Override
        public void onFailed(int errCode, int errorCount, String msg) {
            ((ControlButton) loadingBtn).dismissLoading();
            // Code 1283 goes to checkPwdErrorCount; any other code shows msg unchanged.
            if (errCode == 1283) {
                checkPwdErrorCount(errorCount, msg);
            } else {
                AppUtils.showToastInfo(BaseApplication.getApplication(), msg);
            }
        }
    };

    public CtrlSearchCarItem(View view) {
        // The extra constructor argument and the following setStatus both use 2, the only state
        // this item holds.
        super(ParamsKeyConstant.FIND_CAR_STATUS, view, 2);
        setStatus(2);
        eventManager.addEventListener(CommandType.SEARCH_MY_CAR_AUTH.getValue(), socketActionListener);
        eventManager.addEventListener(CommandType.SEARCH_MY_CAR.getValue(), socketActionListener);
    }

    @Override
    public void onStatusChange(long status) {
        // Incoming status values are ignored and the item stays at 2.
        setStatus(2);
    }

    @Override
    public void onDestroy() {
        eventManager.removeEvent(socketActionListener);
    }

    @Override
    public void setStatus(int status) {
        // Whatever value is passed, the parent receives 2, so no caller can change this item's
        // state.
        super.setStatus(2);
    }

    @Override
    public void onClick(EquipEntry equip, String pwd, SocketType version, View view) {
        AccountEntry account = accountManager.getAccountEntry();
        SocketAction action;
        if (equip.isAccredit()) {
            //走指令授权的，添加ticket参数
            action = new SocketAction(view.getContext(), CommandType.SEARCH_MY_CAR_AUTH, version);
            action.addParam(ParamsKeyConstant.KEY_TICKET, equip.authInstrument);
        } else {
            //正常交互
            action = new SocketAction(view.getContext(), CommandType.SEARCH_MY_CAR, version);
        }
        // 60 * 1000L gives a 60000 millisecond timeout for this action.
        action.setTimeout(60 * 1000L);
        action.addParam(ParamsKeyConstant.KEY_CTRL_PWD, pwd);
        action.addParam(ParamsKeyConstant.KEY_CAR_NUM, equip.carNum);
        action.addParam(ParamsKeyConstant.KEY_EQUIP_ID, equip.equipId);
        action.addParam(ParamsKeyConstant.KEY_UUID, account.uuid);
        action.addParam(ParamsKeyConstant.KEY_USER_NAME, account.userName);
        // The control value is a fixed string that does not depend on any state.
        action.addParam(ParamsKeyConstant.KEY_CTRL, "01010101");
        action.setSocketActionListener(socketActionListener);
        socketActionListener.setKeepListener(true);
        protocolManager.submit(action);
        ((ControlButton) loadingBtn).showLoading();
    }
}
