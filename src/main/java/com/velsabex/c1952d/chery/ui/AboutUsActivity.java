/*
 * Shows the "about" screen with the app version prefixed by "V" and two tappable rows. The service
 * row asks for confirmation in a dialog and then dials the number shown in the layout. The
 * agreement row opens a fixed page in WebActivity with its own title.
 */
package com.velsabex.c1952d.chery.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velsabex.c1952d.chery.R;
import com.velsabex.c1952d.chery.ui.common.TemplateActivity;
import com.velsabex.c1952d.chery.ui.wedget.titlebar.BackItem;
import com.velsabex.c1952d.chery.ui.wedget.titlebar.TitleBar;
import com.velsabex.c1952d.chery.utils.AppUtils;
import com.velsabex.c1952d.chery.utils.PhoneUtils;

public class AboutUsActivity extends TemplateActivity implements View.OnClickListener {
    protected Context mContext;
    private TextView tvServiceNo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        setContentView(R.layout.activity_template_2, R.layout.activity_about_us);
        mTitleBar.setTitle("关于我们");
        mTitleBar.addItem(new BackItem(this), TitleBar.SIDE_TYPE.LEFT);
        initViews();
    }

    private void initViews() {
        TextView tvVersion = (TextView) findViewById(R.id.tv_about_us_version_number);
        RelativeLayout rlServiceNo = (RelativeLayout) findViewById(R.id.rl_about_us_service_no);
        RelativeLayout rlServiceProtocol = (RelativeLayout) findViewById(R.id.rl_about_us_service_protocol);
        rlServiceNo.setOnClickListener(this);
        rlServiceProtocol.setOnClickListener(this);

        // The view is kept in a field because contactService reads the number from its text at tap
        // time, so the dialed number is whatever the layout shows.
        tvServiceNo = (TextView) findViewById(R.id.tv_about_us_phone_no);
        tvVersion.setText("V" + PhoneUtils.getAppVersion());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_about_us_service_no:
                contactService();
                break;
            case R.id.rl_about_us_service_protocol:
                WebActivity.toWebActivity(mContext, "服务协议", "http://agreement.example/serviceagreement/v1/index.html");
                break;
        }
    }

    private void contactService() {
        // The number is final so both dialog click handlers can capture it.
        final String tel = tvServiceNo.getText().toString();
        // The dialog's first button dials and then dismisses; the second only dismisses.
        showAlterDialog("客服电话", tel, "拨打", "返回", null, true, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppUtils.dial(mContext, tel);
                dismissAlterDialog();
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismissAlterDialog();
            }
        });
    }
}
