/*
 * Lets the user switch four alert notifications on and off with checkboxes whose initial state
 * comes from the account's cached settings. Checking a box sends the change at once; unchecking
 * first asks for confirmation and sends only on "继续". statusChange stores the box id and the value
 * in flight in alterCheckBox and mStatus, and these fields hold only the latest change. The shared
 * response listener uses them to set the box to the requested state on success or back on failure.
 * After a success it also reloads the cached settings.
 */
package com.velsabex.c1952d.chery.ui;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CheckBox;

import com.velsabex.c1952d.chery.R;
import com.velsabex.c1952d.chery.entry.SettingsEntry;
import com.velsabex.c1952d.chery.logic.manager.AccountManager;
import com.velsabex.c1952d.chery.logic.manager.ProtocolManager;
import com.velsabex.c1952d.chery.ui.common.TemplateActivity;
import com.velsabex.c1952d.chery.ui.wedget.titlebar.BackItem;
import com.velsabex.c1952d.chery.ui.wedget.titlebar.TitleBar;
import com.velsabex.protocol.http.ActionListener;
import com.velsabex.protocol.http.HttpAction;
import com.velsabex.protocol.http.client.HttpMethodType;

public class MsgSetActivity extends TemplateActivity implements OnClickListener {

    private ProtocolManager protocolManager;
    private AccountManager accountManager;

    private CheckBox btnCarStatus,btnAlarm,btnAccident,btnTheft;
    /**
     * Id of the checkbox whose change was last submitted; the response listener looks the box up
     * again by this id.
     */
    private int alterCheckBox;
    /**
     * Last submitted value, "1" for on and "0" for off, used to confirm or revert that checkbox.
     */
    private String mStatus;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_msg_set);
        mTitleBar.setTitle(getString(R.string.msg_setting));
        mTitleBar.addItem(new BackItem(this), TitleBar.SIDE_TYPE.LEFT);

        protocolManager = (ProtocolManager) getManager(ProtocolManager.class);
        accountManager = (AccountManager) getManager(AccountManager.class);

        initView();
        initWarnSet();
    }

    private void initView() {
        btnCarStatus = (CheckBox) findViewById(R.id.btn_car_status_warn);
        btnAlarm = (CheckBox) findViewById(R.id.btn_alarm_warn);
        btnAccident = (CheckBox) findViewById(R.id.btn_accident_warn);
        btnTheft = (CheckBox) findViewById(R.id.btn_theft_warn);

            btnCarStatus.setOnClickListener(this);
            btnAlarm.setOnClickListener(this);
            btnAccident.setOnClickListener(this);
            btnTheft.setOnClickListener(this);
    }

    private void initWarnSet() {
        SettingsEntry settingsEntry = accountManager.getSettingsEntry();
        // With no cached settings, the boxes keep their layout defaults and a toast reports it.
        if(settingsEntry == null){
            showToast(getString(R.string.msg_setting_missing_user_setting));
        }else {
            initBtnSet(settingsEntry);
        }
    }

    private void initBtnSet(SettingsEntry settingsEntry) {

        // An empty server value counts as on. Otherwise only "1" means on, so "0" or any other
        // text leaves the box unchecked.
        btnCarStatus.setChecked(settingsEntry.parkingStatusRemind.equals("")?true:settingsEntry.parkingStatusRemind.equals("1"));
        btnAlarm.setChecked(settingsEntry.warningRemind.equals("")?true:settingsEntry.warningRemind.equals("1"));
        btnAccident.setChecked(settingsEntry.accidentRemind.equals("")?true:settingsEntry.accidentRemind.equals("1"));

        btnTheft.setChecked(settingsEntry.breakInRemind.equals("")||settingsEntry.breakInRemind.equals("1"));


    }

    @Override
    public void onClick(final View view) {
        // The CheckBox has already toggled when onClick runs, so isChecked gives the state the
        // user just chose.
        final CheckBox buttonView = (CheckBox) view;
        final String status = buttonView.isChecked() ? "1" : "0";
        final String originalStatus = status;
        final int id = buttonView.getId();
        if(buttonView.isChecked()){
            statusChange(id,status);
        }else{
            // Turning an alert off first shows a confirmation worded in prompt form ("2"). "继续"
            // sends the "0" change, and "取消" undoes the click's toggle.
            showAlterDialog("", getDialogContent(buttonView.getId(),"2"), "继续", "取消", new OnClickListener[]{
                    new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            statusChange(id,status);
                        }
                    },new OnClickListener(){
                        @Override
                        public void onClick(View v) {
                            // In this branch the value is always "0", so cancelling re-checks the
                            // box.
                            if(originalStatus.equals("0")){
                                buttonView.setChecked(true);
                            }else if(originalStatus.equals("1")){
                                buttonView.setChecked(false);
                            }
                        }
                    }
            });
        }



    }

    /**
     * Returns the alert's name plus the closed suffix for "0" or the open suffix for "1". For "2"
     * it returns the prompt string with the name formatted in. An unknown id or any other status
     * returns an empty string.
     */
    private String getDialogContent(int id,String status){
        String msg ;
        switch (id){
            case R.id.btn_car_status_warn:
                msg = getString(R.string.msg_setting_car_status_warn);
                break;
            case R.id.btn_alarm_warn:
                msg = getString(R.string.msg_setting_alarm_warn);
                break;
            case R.id.btn_accident_warn:
                msg = getString(R.string.msg_setting_accident_warn);
                break;
            case R.id.btn_theft_warn:
                msg = getString(R.string.msg_setting_theft_warn);
                break;
            default:
                return "";
        }
        return status.equals("0")?msg+getString(R.string.msg_setting_close):
                status.equals("1")?msg+getString(R.string.msg_setting_open):
                        status.equals("2")?getString(R.string.msg_setting_prompt, msg):"";
    }

    /**
     * Each change uses a new HttpAction that carries only the parameter for this box. The loading
     * dialog is dismissed in either listener callback.
     */
    private void statusChange(int checkBox,String status){
        alterCheckBox = checkBox;
        mStatus = status;
        showLoading("请稍候");
        HttpAction setWarnSetAction = new HttpAction(HttpMethodType.UPDATE_USER_SETTING);
        switch (checkBox) {
            case R.id.btn_car_status_warn:
                setWarnSetAction.putParam("parkingstatusremind", status);
                break;
            case R.id.btn_alarm_warn:
                setWarnSetAction.putParam("warningremind",status);
                break;
            case R.id.btn_accident_warn:
                setWarnSetAction.putParam("accidentremind",status);
                break;
            case R.id.btn_theft_warn:
                setWarnSetAction.putParam("burglaralarmremind",status);
                break;

        }
        setWarnSetAction.setActionListener(setWarnSetListener);
        protocolManager.submit(setWarnSetAction);

    }

    private ActionListener<SettingsEntry> setWarnSetListener = new ActionListener<SettingsEntry>() {
        @Override
        public void onSuccess(SettingsEntry setting) {
            dismissLoading();
            // Sets the box to the value that was sent and toasts the matching open or closed text.
            // It then asks AccountManager to reload the settings, with no callback.
            CheckBox checkBox = (CheckBox) findViewById(alterCheckBox);
            if ("0".equals(mStatus)) {
                checkBox.setChecked(false);
            } else if ("1".equals(mStatus)) {
                checkBox.setChecked(true);
            }
            showToast(getDialogContent(alterCheckBox, mStatus));
            accountManager.loadSettings(null);
        }

        @Override
        public void onFailure(int resultCode, String error) {
            dismissLoading();
            // On failure, the box is set opposite to the value sent, which restores its state from
            // before the click.
            CheckBox checkBox = (CheckBox) findViewById(alterCheckBox);
            if (mStatus.equals("0")) {
                checkBox.setChecked(true);
            } else if (mStatus.equals("1")) {
                checkBox.setChecked(false);
            }
            showToast(getString(R.string.msg_setting_modify_failed));
        }
    };

}
