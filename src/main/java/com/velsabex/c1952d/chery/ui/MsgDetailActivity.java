/*
 * Shows one message passed in the intent under "MsgData": its date, its indented content, and an
 * icon chosen by its type string.
 */
package com.velsabex.c1952d.chery.ui;

import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.velsabex.c1952d.chery.R;
import com.velsabex.c1952d.chery.entry.MsgEntry;
import com.velsabex.c1952d.chery.ui.common.TemplateActivity;
import com.velsabex.c1952d.chery.ui.wedget.titlebar.BackItem;
import com.velsabex.c1952d.chery.ui.wedget.titlebar.TitleBar;

public class MsgDetailActivity extends TemplateActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_template_2, R.layout.activity_msg_detail);
        mTitleBar.setTitle("消息详情");
        mTitleBar.addItem(new BackItem(this), TitleBar.SIDE_TYPE.LEFT);
        // With no extra, or one of another type, the cast yields null or throws; when null, the
        // views keep their layout defaults.
        MsgEntry msgEntry = (MsgEntry) getIntent().getSerializableExtra("MsgData");
        if (msgEntry != null) {
            ((TextView) findViewById(R.id.tv_msg_detail_date)).setText(msgEntry.collectTime);
            // Two full-width spaces indent the first line of the content.
            String content = "　　" + msgEntry.content;
            ((TextView) findViewById(R.id.tv_msg_detail_content)).setText(content);
            ImageView imgIcon = (ImageView) findViewById(R.id.iv_msg_detail_icon);
            // Calling equals on the literal keeps a null type safe; it falls through to the system
            // icon.
            if("warningremind".equals(msgEntry.type)) {
                // 故障预警
                imgIcon.setBackgroundResource(R.drawable.ic_msg_warnning);
            } else if("accidentremind".equals(msgEntry.type)) {
                // 事故提醒
                imgIcon.setBackgroundResource(R.drawable.ic_msg_accident);
            } else if("parkingstatusremind".equals(msgEntry.type)) {
                // 车窗开启提醒
                imgIcon.setBackgroundResource(R.drawable.ic_msg_window);
            } else if("burglaralarmremind".equals(msgEntry.type)) {
                // 防盗报警提醒
                imgIcon.setBackgroundResource(R.drawable.ic_msg_fire);
            } else {
                // Any type not matched above, including null, gets the generic system icon.
                imgIcon.setBackgroundResource(R.drawable.ic_msg_sys);
            }
        }
    }

}
