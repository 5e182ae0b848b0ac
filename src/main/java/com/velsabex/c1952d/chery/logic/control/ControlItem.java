/*
 * Base class for one vehicle control button. Each item binds itself to its View as tag and click
 * listener. A click runs a fixed sequence of checks before the command reaches the subclass:
 * checkCtrl validates the working vehicle, the car Wi-Fi socket is chosen when open (otherwise the
 * platform socket), and owner permissions, repair mode and the hood-open flag are applied.
 * checkFixBeforeControl then picks confirmation, the default password, no password or an
 * asynchronous password fetch. Each path ends in the abstract onClick(EquipEntry, String,
 * SocketType, View), usually after marking this item as the car status manager's running control,
 * which blocks other items until it is cleared.
 */
package com.velsabex.c1952d.chery.logic.control;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.velsabex.c1952d.chery.BaseApplication;
import com.velsabex.c1952d.chery.R;
import com.velsabex.c1952d.chery.entry.EquipEntry;
import com.velsabex.c1952d.chery.logic.manager.AccountManager;
import com.velsabex.c1952d.chery.logic.manager.CarStatusManager;
import com.velsabex.c1952d.chery.logic.manager.ConfigurationManager;
import com.velsabex.c1952d.chery.logic.manager.EquipManager;
import com.velsabex.c1952d.chery.logic.manager.ManagerFactory;
import com.velsabex.c1952d.chery.logic.manager.ProtocolManager;
import com.velsabex.c1952d.chery.logic.manager.PwdManager;
import com.velsabex.c1952d.chery.ui.fragments.CarStatusFragment;
import com.velsabex.c1952d.chery.ui.wedget.ControlButton;
import com.velsabex.c1952d.chery.utils.AppUtils;
import com.velsabex.c1952d.chery.utils.CheckUtils;
import com.velsabex.protocol.event.EventManager;
import com.velsabex.protocol.socket.client.constant.ParamsKeyConstant;
import com.velsabex.protocol.socket.client.constant.SocketType;
import com.velsabex.protocol.thread.Callback;
import com.velsabex.protocol.utils.ConvertUtils;

import java.io.Serializable;

/**
 * Serializable and also its own click listener; the constructor wires it to the button, so
 * creating an item is enough for clicks to start this flow.
 */
public abstract class ControlItem implements Serializable, View.OnClickListener {
    /**
     * Status key this item controls; checkCtrl and checkFixBeforeControl compare it with
     * TRUNK_STATUS and LOCK_STATUS to pick special handling.
     */
    private String controlType;
    /**
     * When true, checkFixBeforeControl skips password and confirmation and calls the subclass
     * onClick with a null password.
     */
    protected boolean cantControl;
    protected View ctrlBtn;
    protected ConfigurationManager configurationManager;
    protected EventManager eventManager;
    protected AccountManager accountManager;
    protected EquipManager equipManager;
    protected CarStatusManager carStatusManager;
    protected ProtocolManager protocolManager;
    /**
     * Display code set through setStatus; subclasses read it to decide what to send, and setStatus
     * maps 1 and 0 to the off and on labels.
     */
    private int status;
    /**
     * When true, startControl passes an empty password instead of fetching one, and the
     * default-password branches are taken even when no default password is stored.
     */
    protected boolean notNeedPassword = false;
    protected View loadingBtn = null;
    /**
     * Shared by every item; holds the last wrong-password count so checkPwdErrorCount notifies
     * PwdManager only when the count changes or reaches 5.
     */
    public static int errorCountTemp = 0;

    /**
     * Sends the actual command. The password is null on the cantControl and lock paths, empty when
     * notNeedPassword is set, and the default or fetched password otherwise.
     */
    public abstract void onClick(EquipEntry equipEntry, String password, SocketType socketType, View view);

    public abstract void onDestroy();

    /**
     * Receives the raw status value for this item's key; subclasses convert it into a setStatus
     * code.
     */
    public abstract void onStatusChange(long status);

    public String getControlType() {
        return this.controlType;
    }

    public void setLoadingBtn(View btn) {
        this.loadingBtn = btn;
    }

    public View getLoadingBtn() {
        return this.loadingBtn;
    }

    public ControlItem(String controlType, View ctrlBtn) {
        this(controlType, ctrlBtn, 0);
    }

    public ControlItem(String controlType, View ctrlBtn, int status) {
        this.status = status;
        this.ctrlBtn = ctrlBtn;
        // The tag lets code holding only the View find this item, and the listener sends every
        // click to onClick(View) below; ctrlBtn must be non-null, since these calls and the
        // manager lookups use it.
        this.ctrlBtn.setTag(this);
        this.ctrlBtn.setOnClickListener(this);
        this.controlType = controlType;
        this.eventManager = EventManager.getEventManager(BaseApplication.getApplication());
        this.configurationManager = (ConfigurationManager) ManagerFactory.getInstance().getManager(ctrlBtn.getContext(), ConfigurationManager.class);
        this.protocolManager = (ProtocolManager) ManagerFactory.getInstance().getManager(ctrlBtn.getContext(), ProtocolManager.class);
        this.equipManager = (EquipManager) ManagerFactory.getInstance().getManager(ctrlBtn.getContext(), EquipManager.class);
        this.carStatusManager = (CarStatusManager) ManagerFactory.getInstance().getManager(ctrlBtn.getContext(), CarStatusManager.class);
        this.accountManager = (AccountManager) ManagerFactory.getInstance().getManager(ctrlBtn.getContext(), AccountManager.class);
    }

    public View getButtonView() {
        return this.ctrlBtn;
    }

    @Override // android.view.View.OnClickListener
    public void onClick(View v) {
        SocketType socketType;
        BaseApplication app = BaseApplication.getApplication();
        // May be null for a guest; checkCtrl reports that before any field of equipEntry is read.
        final EquipEntry equipEntry = this.equipManager.getWorkingEquip();
        // Any open custom dialog is closed first, even when the click is then dropped as a double
        // click.
        BaseApplication.getApplication().getCurrentActivity().dismissCustomDialog();
        // Checks run in order and the first failure shows its toast and stops; a fast repeat click
        // is dropped without a message.
        if (!CheckUtils.isFastDoubleClick() && checkCtrl(equipEntry)) {
            if (this.protocolManager.isOpen(SocketType.CAR_WIFI_SOCKET)) {
                socketType = SocketType.CAR_WIFI_SOCKET;
            } else {
                socketType = SocketType.PLATFORM_SOCKET;
            }
            // Example: Wi-Fi open but direct control not granted. If 4G control is granted and the
            // platform socket is open, the command moves to the platform; otherwise the running
            // control is cleared and the not-authorised toast is shown.
            if (socketType == SocketType.CAR_WIFI_SOCKET && !equipEntry.canDirectControl()) {
                if (!equipEntry.can4GControl() || !this.protocolManager.isOpen(SocketType.PLATFORM_SOCKET)) {
                    this.carStatusManager.setRunningControl(null);
                    AppUtils.showToastInfo(app, "车主未授权控制权限");
                    return;
                }
                socketType = SocketType.PLATFORM_SOCKET;
            } else if (socketType == SocketType.PLATFORM_SOCKET && !equipEntry.can4GControl()) {
                this.carStatusManager.setRunningControl(null);
                AppUtils.showToastInfo(app, "车主未授权控制权限");
                return;
            }
            final SocketType finalSocketType = socketType;
            // Repair mode: only a Wi-Fi command may continue, and only after the user confirms.
            // Over the platform it shows a toast when that socket is open and otherwise returns
            // with no message.
            if (CarStatusFragment.forbidControl) {
                if (finalSocketType == SocketType.CAR_WIFI_SOCKET) {
                    String message = "[维修模式]已开启，请确保操作安全。是否继续操作？";
                    BaseApplication.getApplication().getCurrentActivity().showAlterDialog("提示", message, "继续", "取消", new View.OnClickListener[]{new View.OnClickListener() {
                        @Override // android.view.View.OnClickListener
                        public void onClick(View v2) {
                            ControlItem.this.checkFixBeforeControl(equipEntry, finalSocketType, v2);
                        }
                    }});
                    return;
                } else if (this.protocolManager.isOpen(SocketType.PLATFORM_SOCKET)) {
                    BaseApplication.getApplication().getCurrentActivity().showToast("[维修模式]已开启，无法远程控制车辆。请连接车载WIFI或使用车钥匙控制车辆 ");
                    return;
                } else {
                    return;
                }
            }
            // The hood-open flag is stored per vehicle under car_hood_open followed by the
            // equipment id, and defaults to false.
            boolean carHoodOpenStatus = this.configurationManager.getShareBoolean("car_hood_open" + equipEntry.equipId, false);
            if (carHoodOpenStatus) {
                // The prompt depends on whether the Wi-Fi socket is open, not on finalSocketType,
                // so it also appears when the command was moved to the platform.
                if (this.protocolManager.isOpen(SocketType.CAR_WIFI_SOCKET)) {
                    String message2 = "发动机舱盖开启，请确保操作安全。是否继续操作？";
                    BaseApplication.getApplication().getCurrentActivity().showAlterDialog("提示", message2, "继续", "取消", new View.OnClickListener[]{new View.OnClickListener() {
                        @Override // android.view.View.OnClickListener
                        public void onClick(View v2) {
                            ControlItem.this.checkFixBeforeControl(equipEntry, finalSocketType, v2);
                        }
                    }});
                    return;
                } else {
                    checkFixBeforeControl(equipEntry, finalSocketType, v);
                    return;
                }
            }
            checkFixBeforeControl(equipEntry, finalSocketType, v);
        }
    }

    /**
     * Returns true when a command may start; each refusal shows a toast. The null check must come
     * first so later branches can read equipEntry, and the running-control check stops a second
     * item while another command is active.
     */
    private boolean checkCtrl(EquipEntry equipEntry) {
        BaseApplication app = BaseApplication.getApplication();
        if (equipEntry == null) {
            AppUtils.showToastInfo(app, app.getString(R.string.hint_guest_cannot_do_this));
            return false;
        } else if (equipEntry.isAccredit() && equipEntry.authStartTime != null && equipEntry.authStartTime.longValue() > System.currentTimeMillis()) {
            AppUtils.showToastInfo(app, "车辆授权未到生效时间");
            return false;
        } else if (this.carStatusManager.getRunningControl() != null) {
            AppUtils.showToastInfo(app, "其他指令正在运行，请稍候");
            return false;
        } else if (!this.protocolManager.isOpen(SocketType.CAR_WIFI_SOCKET) && !this.protocolManager.isOpen(SocketType.PLATFORM_SOCKET)) {
            this.carStatusManager.setRunningControl(null);
            AppUtils.showToastInfo(app, app.getString(R.string.hint_equip_outline));
            return false;
        } else if (equipEntry == null || equipEntry.isUnknown()) {
            this.carStatusManager.setRunningControl(null);
            AppUtils.showToastInfo(app, app.getString(R.string.hint_car_status_no_update));
            return false;
        } else if (!ParamsKeyConstant.TRUNK_STATUS.equals(getControlType()) || !this.carStatusManager.getStatus().containsKey(ParamsKeyConstant.TRUNK_STATUS)) {
            return true;
        } else {
            // A stored trunk value of 0 blocks the command with a cannot-close toast; any other
            // value lets it through. The map value must be a Long or the cast throws.
            if (((Long) this.carStatusManager.getStatus().get(ParamsKeyConstant.TRUNK_STATUS)).intValue() != 0) {
                return true;
            }
            AppUtils.showToastInfo(app, "尾箱不能控制关闭");
            return false;
        }
    }

    /**
     * Trunk items always ask for confirmation first. Lock and cantControl items go straight to the
     * subclass with a null password. Other items use the default password or no password,
     * confirming unless only the platform socket is open, or else fetch a password through
     * startControl.
     */
    private void checkFixBeforeControl(final EquipEntry equipEntry, final SocketType socketType, View v) {
        if (ParamsKeyConstant.TRUNK_STATUS.equals(getControlType())) {
            BaseApplication.getApplication().getCurrentActivity().showAlterDialog("", BaseApplication.getApplication().getString(R.string.hint_control_car_trunk_open), "确定", "取消", new View.OnClickListener[]{new View.OnClickListener() {
                @Override // android.view.View.OnClickListener
                public void onClick(View v2) {
                    if (ControlItem.this.cantControl) {
                        ControlItem.this.onClick(equipEntry, null, socketType, ControlItem.this.ctrlBtn);
                    } else {
                        SocketType socketTypeFinal = socketType;
                        // A stored default password or notNeedPassword skips the password request.
                        if (!TextUtils.isEmpty(ControlItem.this.equipManager.getDefaultPassword()) || ControlItem.this.notNeedPassword) {
                            ControlItem.this.runNoPasswordControl(v2, equipEntry, socketTypeFinal);
                        } else {
                            ControlItem.this.startControl(v2, equipEntry, socketTypeFinal);
                        }
                    }
                }
            }});
        } else if (ParamsKeyConstant.LOCK_STATUS.equals(getControlType())) {
            onClick(equipEntry, null, socketType, this.ctrlBtn);
        } else if (this.cantControl) {
            onClick(equipEntry, null, socketType, this.ctrlBtn);
        } else {
            final SocketType socketTypeFinal = socketType;
            if (!TextUtils.isEmpty(this.equipManager.getDefaultPassword()) || this.notNeedPassword) {
                // Example: Wi-Fi closed and platform open runs the command at once; with Wi-Fi
                // open the user must confirm first.
                if (!this.protocolManager.isOpen(SocketType.CAR_WIFI_SOCKET) && this.protocolManager.isOpen(SocketType.PLATFORM_SOCKET)) {
                    runNoPasswordControl(v, equipEntry, socketTypeFinal);
                } else {
                    BaseApplication.getApplication().getCurrentActivity().showAlterDialog("提示", "请您确认是否执行此次操作？", "确定", "取消", new View.OnClickListener[]{new View.OnClickListener() {
                        @Override // android.view.View.OnClickListener
                        public void onClick(View v2) {
                            ControlItem.this.runNoPasswordControl(v2, equipEntry, socketTypeFinal);
                        }
                    }});
                }
            } else {
                startControl(v, equipEntry, socketTypeFinal);
            }
        }
    }

    /**
     * Marks this item as running, then sends with the default password if one is stored. Otherwise
     * it reaches startControl, which sends an empty password when notNeedPassword is set.
     */
    private void runNoPasswordControl(View v, EquipEntry equipEntry, final SocketType finalSocketType) {
        this.carStatusManager.setRunningControl(this);
        if (!TextUtils.isEmpty(this.equipManager.getDefaultPassword())) {
            onClick(equipEntry, this.equipManager.getDefaultPassword(), finalSocketType, this.ctrlBtn);
        } else {
            startControl(v, equipEntry, finalSocketType);
        }
    }

    /**
     * With notNeedPassword the command goes out at once with an empty password. Otherwise the
     * password is fetched asynchronously, and the item is marked as running only when the password
     * arrives, so an error leaves no running control set.
     */
    private void startControl(final View v, final EquipEntry equipEntry, final SocketType finalSocketType) {
        if (this.notNeedPassword) {
            this.carStatusManager.setRunningControl(this);
            onClick(equipEntry, "", finalSocketType, this.ctrlBtn);
            return;
        }
        this.equipManager.getPassword(equipEntry, new Callback<String>() {
            @Override
            protected void onSucceed(String password) {
                ControlItem.this.carStatusManager.setRunningControl(ControlItem.this);
                ControlItem.this.onClick(equipEntry, password, finalSocketType, ControlItem.this.ctrlBtn);
            }

            @Override
            protected void onError(Object error) {
                // The error is shown by its toString text and nothing else is reset.
                AppUtils.showToastInfo(v.getContext(), error.toString());
            }
        });
    }

    // Closed when each of the first four status bytes lies within 0..3
    protected boolean isClose(long status) {
        // Java bytes are signed, so a byte of 0x80 or more reads as negative and counts as open.
        // Example: 0x01020300 gives 1, 2, 3, 0 and is closed, while 0x04000000 fails on the first
        // byte.
        byte[] cmd = getStatusBytes(status);
        boolean isClosed = true;
        for (int i = 0; i < 4; i++) {
            isClosed = isClosed && cmd[i] >= 0 && cmd[i] <= 3;
        }
        return isClosed;
    }

    // Left-pads the hex form of the status to 8 digits before converting it to bytes
    protected byte[] getStatusBytes(long status) {
        // Long.toHexString writes a negative status as 16 digits, and values above 0xffffffff also
        // get no padding. Example: 0x203 becomes 00000203.
        String netHex = Long.toHexString(status);
        StringBuilder zeros = new StringBuilder();
        for (int i = 0; i < 8 - netHex.length(); i++) {
            zeros.append(0);
        }
        return ConvertUtils.hexStringToBytes(String.valueOf(zeros.toString()) + netHex);
    }

    /**
     * Status text changes only for ControlButton types 1 and 3: 1 shows the off label, 0 the on
     * label, and any other value clears the text. Other views only store the value.
     */
    public void setStatus(int status) {
        this.status = status;
        if ((getButtonView() instanceof ControlButton) && ((ControlButton) getButtonView()).getType() == 1) {
            if (status == 1) {
                ((ControlButton) getButtonView()).setStatusText(getButtonView().getResources().getString(R.string.ctrl_status_off));
            } else if (status == 0) {
                ((ControlButton) getButtonView()).setStatusText(getButtonView().getResources().getString(R.string.ctrl_status_on));
            } else {
                ((ControlButton) getButtonView()).setStatusText("");
            }
        }
        if ((getButtonView() instanceof ControlButton) && ((ControlButton) getButtonView()).getType() == 3) {
            if (status == 1) {
                ((ControlButton) getButtonView()).setStatusText(getButtonView().getResources().getString(R.string.ctrl_status_off));
            } else if (status == 0) {
                ((ControlButton) getButtonView()).setStatusText(getButtonView().getResources().getString(R.string.ctrl_status_on));
            } else {
                ((ControlButton) getButtonView()).setStatusText("");
            }
        }
    }

    public int getStatus() {
        return this.status;
    }

    /**
     * Only a ControlButton shows the message. The button's own text is put into the start-success
     * string, or into the close-success string when isOff is true.
     */
    public void showToast(boolean isOff) {
        if (this.ctrlBtn instanceof ControlButton) {
            Context context = this.ctrlBtn.getContext();
            String ctrlTxt = ((ControlButton) this.ctrlBtn).getText();
            String info = context.getString(R.string.hint_control_car_start_success, ctrlTxt);
            if (isOff) {
                info = context.getString(R.string.hint_control_car_close_success, ctrlTxt);
            }
            AppUtils.showToastInfo(context, info);
        }
    }

    /**
     * A pwdCount below 1 means no count was given, so one is derived from failCause. For the
     * entered-password message, the second-to-last character is read as a digit and subtracted
     * from 5 (a 3 there gives 2). The try-tomorrow and consecutive-errors messages give 5, and
     * anything else gives 0. A non-digit there makes parseInt throw NumberFormatException.
     */
    protected void checkPwdErrorCount(int pwdCount, String failCause) {
        if (pwdCount < 1) {
            if (failCause != null && failCause.contains("您输入的控制密码")) {
                String count = failCause.substring(failCause.length() - 2, failCause.length() - 1);
                pwdCount = 5 - Integer.parseInt(count);
            } else if (failCause != null && (failCause.contains("请明天再试") || failCause.contains("已连续输错"))) {
                pwdCount = 5;
            } else {
                pwdCount = 0;
            }
        }
        // A count of 0 resets the shared counter. A new count, or any count of 5 or more, is
        // stored and passed to PwdManager with the vehicle's password type and isAccredit flag.
        // The same count below 5 is not passed on again, and with no working vehicle the counter
        // is updated but nothing is shown.
        if (pwdCount < 1) {
            errorCountTemp = 0;
        } else if (errorCountTemp != pwdCount || pwdCount >= 5) {
            errorCountTemp = pwdCount;
            PwdManager pwdManager = (PwdManager) ManagerFactory.getInstance().getManager(this.ctrlBtn.getContext(), PwdManager.class);
            EquipEntry workingEquip = this.equipManager.getWorkingEquip();
            if (workingEquip != null) {
                pwdManager.checkPwdWrong(BaseApplication.getApplication().getCurrentActivity(), pwdCount, workingEquip.getCtrlPwdType(), workingEquip.isAccredit());
            }
        }
    }
}
