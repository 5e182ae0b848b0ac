/*
 * Edits the low four bits of the first byte of a control-level array with four checkboxes.
 * initView reads bits 0 to 3 into the boxes. finish, which back also reaches, rebuilds byte 0 from
 * the boxes, sets byte 1 to 0x1F and returns the array through backActivityResult. Any bits above
 * bit 3 in byte 0 are lost on return.
 */
package com.velsabex.c1952d.chery.ui;

import android.os.Bundle;
import android.widget.CheckBox;

import com.velsabex.c1952d.chery.R;
import com.velsabex.c1952d.chery.ui.common.TemplateActivity;
import com.velsabex.c1952d.chery.ui.wedget.titlebar.BackItem;
import com.velsabex.c1952d.chery.ui.wedget.titlebar.TitleBar;

/**
 * 授权设置界面
 */
public class AuthoritySettingActivity extends TemplateActivity {
    public static final int GET_CONTROL_VALUE_BYTES = 100;
    private byte[] controlLevelBytes;
    private CheckBox btnRemoteControl;
    private CheckBox btnWifiDirControl;
    private CheckBox btnFootMarkOntime;
    private CheckBox btnOldFootMark;
    private int[] firstByte;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_authority_setting);
        controlLevelBytes = getIntent().getByteArrayExtra("controlLevelBytes");
        initView();
    }

    @Override
    public void onBackPressed() {
        // Back goes straight to finish, so the packed result is always set before leaving.
        finish();
    }

    @Override
    public void finish() {
        loadDate();
        // Each slot holds 0 or its bit value, so summing them ORs the bits; remote control plus
        // on-time footmark gives 1 + 4 = 5.
        controlLevelBytes[0] = (byte) (firstByte[0] + firstByte[1] + firstByte[2] + firstByte[3]);
        // Byte 1 is always overwritten with 31, meaning bits 0 to 4 set, whatever value came in.
        controlLevelBytes[1] = (byte) (16 + 8 + 4 + 2 + 1);
        backActivityResult("controlLevelBytes", controlLevelBytes);
        super.finish();
    }

    private void loadDate() {
        if (btnRemoteControl.isChecked()) {
            firstByte[0] = 1;
        } else {
            firstByte[0] = 0;
        }
        if (btnWifiDirControl.isChecked()) {
            firstByte[1] = (0x2);
        } else {
            firstByte[1] = (0);
        }
        if (btnFootMarkOntime.isChecked()) {
            firstByte[2] = (0x4);
        } else {
            firstByte[2] = (0);
        }
        if (btnOldFootMark.isChecked()) {
            firstByte[3] = (0x8);
        } else {
            firstByte[3] = (0);
        }
    }

    private void initView() {
        btnRemoteControl = (CheckBox) findViewById(R.id.btn_remote_control);
        btnWifiDirControl = (CheckBox) findViewById(R.id.btn_wifi_dir_control);
        btnFootMarkOntime = (CheckBox) findViewById(R.id.btn_footmart_ontime);
        btnOldFootMark = (CheckBox) findViewById(R.id.btn_old_footmark);

        // Each box tests one bit of byte 0; an incoming 0x05 checks remote control and on-time
        // footmark only.
        btnRemoteControl.setChecked(((controlLevelBytes[0] >> 0) & 0x01) == 0x01 ? true : false);
        btnWifiDirControl.setChecked(((controlLevelBytes[0] >> 1) & 0x01) == 0x01 ? true : false);
        btnFootMarkOntime.setChecked(((controlLevelBytes[0] >> 2) & 0x01) == 0x01 ? true : false);
        btnOldFootMark.setChecked(((controlLevelBytes[0] >> 3) & 0x01) == 0x01 ? true : false);

        // firstByte is created here, so finish depends on initView having run in onCreate.
        firstByte = new int[4];
        mTitleBar.setTitle("授权功能");
        mTitleBar.addItem(new BackItem(this), TitleBar.SIDE_TYPE.LEFT);
    }
}
