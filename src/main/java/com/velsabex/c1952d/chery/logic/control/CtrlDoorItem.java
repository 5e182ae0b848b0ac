/*
 * Door status item that only displays state. cantControl makes the base class send every click
 * straight to onClick, which shows a cannot-control toast and hides loading. onStatusChange treats
 * the door as open when any status byte is zero, and setStatus adds door-closed or door-not-closed
 * text on top of the base labels.
 */
package com.velsabex.c1952d.chery.logic.control;

import android.view.View;

import com.velsabex.c1952d.chery.entry.EquipEntry;
import com.velsabex.c1952d.chery.logic.manager.CarStatusManager;
import com.velsabex.c1952d.chery.logic.manager.ManagerFactory;
import com.velsabex.c1952d.chery.ui.wedget.ControlButton;
import com.velsabex.c1952d.chery.utils.AppUtils;
import com.velsabex.protocol.socket.client.constant.ParamsKeyConstant;
import com.velsabex.protocol.socket.client.constant.SocketType;

public class CtrlDoorItem extends ControlItem {
    /**
     * Shadows the inherited field; both are fetched from ManagerFactory with the same context.
     */
    private CarStatusManager carStatusManager;

    public CtrlDoorItem(View ctrlBtn) {
        super(ParamsKeyConstant.DOOR_STATUS, ctrlBtn);
        this.cantControl = true;
        this.carStatusManager = (CarStatusManager) ManagerFactory.getInstance().getManager(ctrlBtn.getContext(), CarStatusManager.class);
    }

    @Override // com.velsabex.c1952d.chery.logic.control.ControlItem
    public void onStatusChange(long status) {
        // Unlike isClose, every byte is checked and any zero byte means a door is open. Example:
        // 0x01010101 is closed (status 0), while 0x01000101 is open (status 1).
        byte[] cmd = getStatusBytes(status);
        boolean isClose = true;
        for (byte state : cmd) {
            if (state == 0) {
                isClose = false;
                break;
            }
        }
        if (isClose) {
            setStatus(0);
        } else {
            setStatus(1);
        }
    }

    @Override // com.velsabex.c1952d.chery.logic.control.ControlItem
    public void onDestroy() {
    }

    @Override // com.velsabex.c1952d.chery.logic.control.ControlItem
    public void setStatus(int status) {
        super.setStatus(status);
        // Casts without a type check, so the button must be a ControlButton.
        ControlButton door = (ControlButton) getButtonView();
        if (status == 0) {
            door.setText("车门已关");
        } else {
            door.setText("车门未关");
        }
    }

    @Override // com.velsabex.c1952d.chery.logic.control.ControlItem
    public void onClick(EquipEntry equipEntry, String password, SocketType socketType, View v) {
        AppUtils.showToastInfo(v.getContext(), "车门不能控制");
        ((ControlButton) this.ctrlBtn).dismissLoading();
    }
}
