/*
 * Lock control item. It needs no password, refuses vehicles where isAccredit() is true, and after
 * the user confirms it submits a SET_CAR command whose control status comes from the item's
 * current status. One listener is registered with the protocol manager, the event manager and the
 * action. When a reply arrives it hides the button's loading state, shows the result message, and
 * writes the returned status into LOCK_STATUS before refreshing local status. onStatusChange maps
 * the stored lock value back to a button status, inverted.
 */
package com.velsabex.c1952d.chery.logic.control;

import android.view.View;

import com.velsabex.c1952d.chery.BaseApplication;
import com.velsabex.c1952d.chery.R;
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

public class CtrlCarLockItem extends ControlItem {
    /**
     * Handles SET_CAR replies for the lock. A zero control status shows the close message and
     * is written to LOCK_STATUS before the local status is refreshed.
     */
    private SocketActionListener socketActionListener = new SocketActionListener() {
        @Override // com.velsabex.protocol.socket.SocketActionListener
        public void onSuccess(CommandType type, Map<String, Object> map) {
            Logger.i("防盗锁返回数据：" + type + map);
            ((ControlButton) CtrlCarLockItem.this.ctrlBtn).dismissLoading();
            // The reply must hold an Integer under KEY_CTRL_STATUS; a missing key or another type
            // throws here.
            long result = new Long(((Integer) map.get(ParamsKeyConstant.KEY_CTRL_STATUS)).intValue()).longValue();
            CtrlCarLockItem.this.showToast(result == 0);
            CtrlCarLockItem.this.carStatusManager.setStatusMap(ParamsKeyConstant.LOCK_STATUS, Long.valueOf(result));
            CtrlCarLockItem.this.carStatusManager.refreshLocalStatus();
        }

        @Override // com.velsabex.protocol.socket.SocketActionListener
        public void onFailed(int errCode, int errorCount, String message) {
            ((ControlButton) CtrlCarLockItem.this.ctrlBtn).dismissLoading();
            AppUtils.showToastInfo(BaseApplication.getApplication(), message);
        }

        @Override // com.velsabex.protocol.socket.SocketActionListener
        public void onFailed(int errCode, Map<String, Object> map) {
            Logger.i("防盗锁返回数据：" + map);
            // Only logs and then leaves the rest to the default handling.
            super.onFailed(errCode, map);
        }
    };

    public CtrlCarLockItem(View ctrlBtn) {
        super(ParamsKeyConstant.LOCK_STATUS, ctrlBtn);
        // The base class sends LOCK_STATUS items straight to onClick below with a null password,
        // so no password step runs for this item.
        this.notNeedPassword = true;
        // Registered with both managers so SET_CAR replies reach the listener; onDestroy removes
        // the event-manager registration.
        this.protocolManager.addByContextHash(ctrlBtn.getContext(), this.socketActionListener);
        this.eventManager.addEventListener(CommandType.SET_CAR.getValue(), this.socketActionListener);
        ((ControlButton) getButtonView()).setText("防盗锁");
        ((ControlButton) getButtonView()).setIcon(R.drawable.ic_control_item_cheliangsuoding);
        ((ControlButton) getButtonView()).setBackground(R.drawable.ic_btn_4_off);
        ((ControlButton) getButtonView()).setStatusText(getButtonView().getResources().getString(R.string.ctrl_status_off));
    }

    @Override // com.velsabex.c1952d.chery.logic.control.ControlItem
    public void onStatusChange(long status) {
        // Inverted mapping: a stored lock value of 0 gives status 1 (off label), and any other
        // value gives 0 (on label).
        if (status == 0) {
            setStatus(1);
        } else {
            setStatus(0);
        }
    }

    @Override // com.velsabex.c1952d.chery.logic.control.ControlItem
    public void onDestroy() {
        this.eventManager.removeEvent(this.socketActionListener);
    }

    @Override // com.velsabex.c1952d.chery.logic.control.ControlItem
    public void setStatus(int status) {
        super.setStatus(status);
    }

    @Override // com.velsabex.c1952d.chery.logic.control.ControlItem
    public void onClick(final EquipEntry equipEntry, String password, final SocketType socketType, View v) {
        // Checks the working vehicle rather than the equipEntry argument.
        if (this.equipManager.getWorkingEquip().isAccredit()) {
            this.carStatusManager.setRunningControl(null);
            AppUtils.showToastInfo(v.getContext(), "对不起，授权车不能操作防盗锁");
            return;
        }
        String message = v.getContext().getString(R.string.hint_control_car_lock_start);
        // Status 0 picks the no-password hint, and any other status the lock-start hint.
        if (getStatus() == 0) {
            message = v.getContext().getString(R.string.hint_do_ctrl_no_pwd);
        }
        BaseApplication.getApplication().getCurrentActivity().showAlterDialog("", message, "确定", "取消", new View.OnClickListener[]{new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public void onClick(View v2) {
                BaseApplication.getApplication().getCurrentActivity().dismissAlterDialog();
                CtrlCarLockItem.this.startControl(equipEntry, socketType, v2);
            }
        }});
    }

    private void startControl(EquipEntry equipEntry, SocketType socketType, View v) {
        // Marks this item as running first, so checkCtrl rejects other clicks until the running
        // control is cleared.
        this.carStatusManager.setRunningControl(this);
        SocketAction action = new SocketAction(v.getContext(), CommandType.SET_CAR, socketType);
        action.addParam(ParamsKeyConstant.KEY_CAR_ACTION, "01");
        action.addParam(ParamsKeyConstant.KEY_EQUIP_ID, equipEntry.equipId);
        // Example: LOCK_STATUS 0 makes onStatusChange set status 1, so the request carries "1";
        // status 0 sends "0".
        action.addParam(ParamsKeyConstant.KEY_CTRL_STATUS, getStatus() == 0 ? "0" : "1");
        action.addParam(ParamsKeyConstant.KEY_UUID, this.accountManager.getUuid());
        action.setSocketActionListener("CarLock", this.socketActionListener);
        // The listener is marked to be kept; it is the same instance registered with both managers
        // in the constructor.
        this.socketActionListener.setKeepListener(true);
        this.protocolManager.submit(action);
        ((ControlButton) this.ctrlBtn).showLoading();
    }
}
