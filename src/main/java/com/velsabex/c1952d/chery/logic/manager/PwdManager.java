/*
 * Handles the vehicle control password: it asks the user to set one, sends the set-up and
 * forgot-password flows to the SMS code screen, builds socket commands that set or change the
 * password, and shows dialogs after wrong entries. onCreate fetches the three sibling managers, so
 * it must run before any other method. Each command builder sends over the car Wi-Fi socket when
 * that socket is open and otherwise over the platform socket. Passwords are encrypted with the
 * account user name before they are added to a command. After wrong entries, the dialogs count
 * down from five attempts and then offer a service call.
 */
package com.velsabex.c1952d.chery.logic.manager;

import android.content.Context;
import android.view.View;
import android.widget.Button;

import com.velsabex.c1952d.chery.BaseApplication;
import com.velsabex.c1952d.chery.R;
import com.velsabex.c1952d.chery.entry.AccountEntry;
import com.velsabex.c1952d.chery.entry.EquipEntry;
import com.velsabex.c1952d.chery.ui.common.BaseActivity;
import com.velsabex.c1952d.chery.ui.password.SmsCodeVerifyActivity;
import com.velsabex.c1952d.chery.utils.AppUtils;
import com.velsabex.protocol.socket.SocketAction;
import com.velsabex.protocol.socket.SocketActionListener;
import com.velsabex.protocol.socket.client.constant.CommandType;
import com.velsabex.protocol.socket.client.constant.ParamsKeyConstant;
import com.velsabex.protocol.socket.client.constant.SocketType;
import com.velsabex.protocol.thread.Callback;
import com.velsabex.protocol.utils.SaslClientUtils;

import java.util.Map;

public class PwdManager extends BaseManager {

    private ProtocolManager protocolManager;
    private AccountManager accountManager;
    private EquipManager equipManager;
    public static final String TYPE_CTRL_PWD_NONE = "0";
    public static final String TYPE_CTRL_PWD_TEXT = "1";
    public static final String TYPE_CTRL_PWD_GESTURE = "2";

    @Override
    public void onCreate(Context context) {
        // These lookups are the only place the three manager fields are set.
        protocolManager = (ProtocolManager) getManager(context, ProtocolManager.class);
        accountManager = (AccountManager) getManager(context, AccountManager.class);
        equipManager = (EquipManager) getManager(context, EquipManager.class);
    }

    @Override
    public void onDestroy() {
    }

    /**
     * Shows the "password not set" prompt on the activity that is current at call time. Only the
     * confirm button gets a listener, which opens SmsCodeVerifyActivity with type 10 and the
     * equipment as extras.
     */
    public void initCtrlPwd(final EquipEntry settingEquip) {
        String content = context.getString(R.string.hint_common_control_pwd_not_set);
        BaseApplication.getApplication().getCurrentActivity().showAlterDialog("", content, "确定", "取消", new View.OnClickListener[]{new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BaseApplication.getApplication().getCurrentActivity().redirect(SmsCodeVerifyActivity.class, "type", 10, "setting_equip", settingEquip);
            }
        }});
    }

    /**
     * Same prompt on the given activity, with an empty listener for the cancel button.
     */
    public void initCtrlPwd(final BaseActivity context, final EquipEntry settingEquip) {
        String content = context.getString(R.string.hint_common_control_pwd_not_set);
        context.showAlterDialog("", content, "确定", "取消", new View.OnClickListener[]{new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                context.redirect(SmsCodeVerifyActivity.class, "type", 10,"setting_equip",settingEquip);
            }
        },new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        }});

    }

    /**
     * A type equal to "1" (the value of TYPE_CTRL_PWD_TEXT) sends type 12. Any other type,
     * including null, sends 11. Nothing happens when there is no working equipment.
     */
    public void forgetCtrlPwd(BaseActivity context,String type){
        int forgetType = 11;
        if("1".equals(type)){
            forgetType = 12;
        }
        EquipEntry settingEquip = equipManager.getWorkingEquip();
        if(settingEquip != null){
            context.redirect(SmsCodeVerifyActivity.class,"type",forgetType,"setting_equip",settingEquip);
        }
    }

    /**
     * Sends CHANGE_CTL_PWD. No listener is set, so the caller gets no result from this method.
     */
    public void modifyCtrlPwd(String newCtlPwd, String oldPwd, String ctlPwdType, String carNum, String equipId) {
        AccountEntry accountEntry = accountManager.getAccountEntry();
        // The same socket choice appears in every command builder here: car Wi-Fi first, then the
        // platform socket.
        SocketType senderType = protocolManager.isOpen(SocketType.CAR_WIFI_SOCKET) ? SocketType.CAR_WIFI_SOCKET : SocketType.PLATFORM_SOCKET;
        SocketAction action = new SocketAction(context, CommandType.CHANGE_CTL_PWD, senderType);
        // The old password goes under KEY_CTRL_PWD and the new one under KEY_CTRL_PWD_NEW, each
        // encrypted with the same user name.
        action.addParam(ParamsKeyConstant.KEY_CTRL_PWD,SaslClientUtils.encryptCtrlPwd(accountEntry.userName,oldPwd));
        action.addParam(ParamsKeyConstant.KEY_CTRL_PWD_NEW,SaslClientUtils.encryptCtrlPwd(accountEntry.userName,newCtlPwd));
        action.addParam(ParamsKeyConstant.KEY_CTRL_PWD_TYPE, ctlPwdType);
        action.addParam(ParamsKeyConstant.KEY_CAR_NUM, carNum);
        action.addParam(ParamsKeyConstant.KEY_EQUIP_ID, equipId);
        action.addParam(ParamsKeyConstant.KEY_UUID,accountEntry.uuid);
        protocolManager.submit(action);
    }

    /**
     * Works like modifyCtrlPwd, but sends CHANGE_CTL_PWD_AUTH with an extra ticket. It returns
     * without sending when there is no working equipment or no account. The working equipment is
     * only checked; the equipId argument is what gets sent.
     */
    public void modifyCtrlPwdAuth(String newPwd,String oldPwd,String pwdType,String carNum,String equipId,String ticket){
        EquipEntry equipEntry = equipManager.getWorkingEquip();
        AccountEntry accountEntry = accountManager.getAccountEntry();
        if(equipEntry == null || accountEntry == null){
            return;
        }
        accountEntry = accountManager.getAccountEntry();
        SocketType senderType = protocolManager.isOpen(SocketType.CAR_WIFI_SOCKET) ? SocketType.CAR_WIFI_SOCKET : SocketType.PLATFORM_SOCKET;
        SocketAction action = new SocketAction(context, CommandType.CHANGE_CTL_PWD_AUTH, senderType);
        action.addParam(ParamsKeyConstant.KEY_CTRL_PWD, SaslClientUtils.encryptCtrlPwd(accountEntry.userName,oldPwd));
        action.addParam(ParamsKeyConstant.KEY_CTRL_PWD_NEW,SaslClientUtils.encryptCtrlPwd(accountEntry.userName,newPwd));
        action.addParam(ParamsKeyConstant.KEY_CTRL_PWD_TYPE, pwdType);
        action.addParam(ParamsKeyConstant.KEY_CAR_NUM, carNum);
        action.addParam(ParamsKeyConstant.KEY_EQUIP_ID, equipId);
        action.addParam(ParamsKeyConstant.KEY_UUID,accountEntry.uuid);
        action.addParam(ParamsKeyConstant.KEY_TICKET,ticket);
        protocolManager.submit(action);
    }

    /**
     * Sends SET_CTL_PWD with only the new password. callback may be null. On success it receives
     * (null, true); on failure it receives (errorMsg, false).
     */
    public void setCtrlPwd(String pwd, final String type, String carNum, String equipId, final Callback<Void> callback){
        AccountEntry accountEntry = accountManager.getAccountEntry();
        SocketType senderType = protocolManager.isOpen(SocketType.CAR_WIFI_SOCKET) ? SocketType.CAR_WIFI_SOCKET : SocketType.PLATFORM_SOCKET;
        SocketAction action = new SocketAction(context, CommandType.SET_CTL_PWD, senderType);
        action.addParam(ParamsKeyConstant.KEY_CTRL_PWD_NEW, SaslClientUtils.encryptCtrlPwd(accountEntry.userName, pwd));
        action.addParam(ParamsKeyConstant.KEY_CTRL_PWD_TYPE, type);
        action.addParam(ParamsKeyConstant.KEY_CAR_NUM, carNum);
        action.addParam(ParamsKeyConstant.KEY_EQUIP_ID, equipId);
        action.addParam(ParamsKeyConstant.KEY_UUID,accountEntry.uuid);
        action.setSocketActionListener(new SocketActionListener() {
            @Override
            public void onSuccess(CommandType commandType, Map<String, Object> map) {
                if(callback != null){
                    callback.notify(null,true);
                }
            }

            @Override
            public void onFailed(int code, int status, String errorMsg) {
                // Failure code 1285 replaces the server message with "0505" before the callback.
                // All other codes pass errorMsg unchanged.
                if(code == 1285){
                    errorMsg = "0505";
                }
                if(callback != null){
                    callback.notify(errorMsg,false);
                }
            }
        });
        protocolManager.submit(action);
    }

    
    /**
     * Same request as the callback overload, but without a listener.
     */
    public void setCtrlPwd(String pwd, String type, String carNum, String equipId){
        AccountEntry accountEntry = accountManager.getAccountEntry();
        SocketType senderType = protocolManager.isOpen(SocketType.CAR_WIFI_SOCKET) ? SocketType.CAR_WIFI_SOCKET : SocketType.PLATFORM_SOCKET;
        SocketAction action = new SocketAction(context, CommandType.SET_CTL_PWD, senderType);
        action.addParam(ParamsKeyConstant.KEY_CTRL_PWD_NEW, SaslClientUtils.encryptCtrlPwd(accountEntry.userName, pwd));
        action.addParam(ParamsKeyConstant.KEY_CTRL_PWD_TYPE, type);
        action.addParam(ParamsKeyConstant.KEY_CAR_NUM, carNum);
        action.addParam(ParamsKeyConstant.KEY_EQUIP_ID, equipId);
        action.addParam(ParamsKeyConstant.KEY_UUID,accountEntry.uuid);
        protocolManager.submit(action);
    }

    /**
     * 控车密码错误处理
     * @param isAuth   是否为修改控车密码（true 修改控车密码、false 发送控车指令密码错误）
     */
    public void checkPwdWrong(final BaseActivity context,final int errorCount,final String pwdType,final boolean isAuth){
        // Passes isFinish as false, so dialogs from this overload never close the activity.
        checkPwdWrong(context,errorCount,pwdType,isAuth,false);
    }

    /**
     * When errorCount is below 1, no dialog is shown. Example: errorCount 3 shows the retry hint
     * with 5 - 3 = 2 attempts left and a "返回" button. errorCount 5 or more shows the locked
     * message with a "联系客服" button.
     */
    public void checkPwdWrong(final BaseActivity context,final int errorCount,final String pwdType,final boolean isAuth,final boolean isFinish){
        if(errorCount >=1){
            String content;
            String leftBtnTxt;
            if(errorCount >= 5){
                content = context.getString(R.string.hint_ctrl_pwd_error_device_locked);
                leftBtnTxt = "联系客服";
            }else{
                content = context.getString(R.string.hint_ctrl_pwd_error, 5 - errorCount);
                leftBtnTxt = "返回";
            }
            // The change-password flow shows one button, labelled with leftBtnTxt.
            if(isAuth){//修改控车密码
                context.showAlterDialog("",content,leftBtnTxt,null,true,new View.OnClickListener[]{
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Button button = (Button)v;
                                // The branch depends on the button's visible text, so this literal
                                // must match the leftBtnTxt value set above.
                                if(button.getText().equals("联系客服")){//联系客服
                                    contactService(context,isFinish);
                                }else{//返回
                                    if(isFinish){
                                        context.finish();
                                    }
                                }
                            }
                        }
                });
            }else{//发送控车指令密码错误
                // In the command flow, the first button opens forgot-password and the second
                // carries leftBtnTxt.
                context.showAlterDialog("",content,"忘记密码",leftBtnTxt,true,new View.OnClickListener[]{
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The forgot-password screen is started before this activity may
                                // be finished.
                                forgetCtrlPwd(context,pwdType);
                                if(isFinish){
                                    context.finish();
                                }
                            }
                        },
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Button button = (Button)v;
                                // Same label check as the change-password dialog, so the label set
                                // above and this literal must change together.
                                if(button.getText().equals("联系客服")){
                                    contactService(context,isFinish);
                                }else{
                                    if(isFinish){
                                        context.finish();
                                    }
                                }
                            }
                        }
                });
            }
        }
    }

    /**
     * Shows the service number from resources, with dial and back buttons. Both buttons finish the
     * activity only when isFinish is true.
     */
    private void contactService(final BaseActivity context,final boolean isFinish){
        final String tel = context.getString(R.string.about_us_service_num);
        context.showAlterDialog("",
                "客服电话 " + tel,
                "拨打","返回",
                new View.OnClickListener[]{
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Dials from the application's current activity, not from the context
                        // passed in.
                        AppUtils.dial(BaseApplication.getApplication().getCurrentActivity(), tel);
                        if(isFinish){
                            context.finish();
                        }
                    }
                },
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(isFinish){
                            context.finish();
                        }
                    }
                }});

    }
}
