/*
 * Dialog-styled screen for accepting a vehicle authorization passed in through intent extras.
 * onCreate wraps the common dialog layout with no title bar and reads the extras. It offers
 * accept/decline when the end time is more than 5 seconds away, and otherwise shows an expired
 * message. On confirm it re-checks expiry and saves an EquipEntry built from the extras through
 * EquipManager. Both buttons finish the activity.
 */
package com.velsabex.c1952d.chery.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velsabex.c1952d.chery.R;
import com.velsabex.c1952d.chery.entry.EquipEntry;
import com.velsabex.c1952d.chery.logic.manager.AccountManager;
import com.velsabex.c1952d.chery.logic.manager.EquipManager;
import com.velsabex.c1952d.chery.ui.common.TemplateActivity;

/**
 * 接受授权界面
 */
public class AuthAcceptActivity extends TemplateActivity implements View.OnClickListener {


    private EquipManager equipManager;
    private AccountManager accountManager;

    private String equipId;
    private String cnum;
    private long startTime;
    private long endTime;
    private String controlLvl;
    private String ticket;
    private String plate;
    private String serviceNo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A full-size, centered LinearLayout holds the inflated dialog layout so the activity
        // looks like a floating dialog.
        LinearLayout parentLay = new LinearLayout(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        parentLay.setLayoutParams(params);
        parentLay.setGravity(Gravity.CENTER);
        View containView = View.inflate(this, R.layout.dlg_alter_common, null);
        parentLay.addView(containView);
        setContentView(parentLay);
        hideTilteBar();

        equipManager = getManager(EquipManager.class);
        accountManager = getManager(AccountManager.class);

        Intent intent = getIntent();

        equipId = intent.getStringExtra("equipId");
        cnum = intent.getStringExtra("cnum");
        // Missing time extras become -1, so a missing endTime always takes the expired branch.
        startTime = intent.getLongExtra("startTime", -1);
        endTime = intent.getLongExtra("endTime", -1);
        controlLvl = intent.getStringExtra("controlLvl");
        ticket = intent.getStringExtra("ticket");
        plate = intent.getStringExtra("plate");
        serviceNo = intent.getStringExtra("serviceNo");

        TextView dlgTitle = (TextView) containView.findViewById(R.id.dlg_title);
        dlgTitle.setText("提示");

        containView.findViewById(R.id.btn_cancel).setOnClickListener(this);
        containView.findViewById(R.id.btn_sure).setOnClickListener(this);

        // Authorizations ending within 5000 ms count as expired. In that branch the confirm button
        // keeps its layout text, and its handler only finishes because of the re-check below.
        if (endTime > System.currentTimeMillis() + 5000) {
            TextView content = (TextView) containView.findViewById(R.id.dlg_msg);
            content.setText("您已获得车主的授权，是否确认接受授权");
            Button right = (Button) containView.findViewById(R.id.btn_sure);
            right.setText("接受");
            Button left = (Button) containView.findViewById(R.id.btn_cancel);
            left.setText("拒绝");
        } else {
            TextView content = (TextView) containView.findViewById(R.id.dlg_msg);
            content.setText("您获得的授权已过期，请联系车主重新授权");
            Button button = (Button) containView.findViewById(R.id.btn_cancel);
            button.setText("确定");
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_cancel:
                finish();
                break;
            case R.id.btn_sure:

                // Time passes while the dialog is open; if it appears with 10 s left and the user
                // waits 6 s, nothing is saved.
                if (endTime > System.currentTimeMillis() + 5000) {
                    //添加车辆列表
                    EquipEntry equip = new EquipEntry();
                    // The entry is tied to the logged-in account, and the remaining fields are
                    // copied unchanged from the extras.
                    equip.userName = accountManager.getUserName();
                    equip.carNum = cnum;
                    equip.equipId = equipId;
                    equip.authStartTime = startTime;
                    equip.authEndTime = endTime;
                    equip.ctrlItemStr = controlLvl;
                    equip.authInstrument = ticket;
                    equip.plate = plate;
                    equip.serviceNum = serviceNo;
                    equip.setCtrlPwdType("1");

                    equipManager.addEquipEntry(equip);
                }

                finish();
                break;
        }
    }
}
