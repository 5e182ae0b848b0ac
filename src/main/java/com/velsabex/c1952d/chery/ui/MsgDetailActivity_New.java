/*
 * Shows the detail of a MsgListEntry_New passed under "MsgData", using a single layout instead of
 * the two-layout template, and maps one more message type, "keyalarmremind", to its own icon.
 */
package com.velsabex.c1952d.chery.ui;

import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.velsabex.c1952d.chery.R;
import com.velsabex.c1952d.chery.entry.MsgListEntry_New;
import com.velsabex.c1952d.chery.ui.common.TemplateActivity;
import com.velsabex.c1952d.chery.ui.wedget.titlebar.BackItem;
import com.velsabex.c1952d.chery.ui.wedget.titlebar.TitleBar;

public class MsgDetailActivity_New extends TemplateActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_msg_detail_new);
        mTitleBar.setTitle("消息详情");
        mTitleBar.addItem(new BackItem(this), TitleBar.SIDE_TYPE.LEFT);
        // If the extra is missing, the null check below leaves the layout unchanged.
        MsgListEntry_New msgEntry = (MsgListEntry_New) getIntent().getSerializableExtra("MsgData");
        if (msgEntry != null) {
            ((TextView) findViewById(R.id.tv_msg_detail_date)).setText(msgEntry.collectTime);
            // Two full-width spaces indent the first line of the content.
            String content = "　　" + msgEntry.content;
            ((TextView) findViewById(R.id.tv_msg_detail_content)).setText(content);
            ImageView imgIcon = (ImageView) findViewById(R.id.iv_msg_detail_icon);
            // Literal-first equals keeps a null type safe; unknown or null types get ic_msg_sys.
            if("warningremind".equals(msgEntry.type)) {
                // 故障预警
                imgIcon.setBackgroundResource(R.drawable.ic_msg_warnning);
            } else if("accidentremind".equals(msgEntry.type)) {
                // 事故提醒
                imgIcon.setBackgroundResource(R.drawable.ic_msg_accident);
            } else if("parkingstatusremind".equals(msgEntry.type)) {
                // 车窗开启提醒
                imgIcon.setBackgroundResource(R.drawable.ic_msg_fire);
            } else if("burglaralarmremind".equals(msgEntry.type)) {
                // 防盗报警提醒
                imgIcon.setBackgroundResource(R.drawable.ic_msg_window);
            } else if("keyalarmremind".equals(msgEntry.type)) {
                // 钥匙报警提醒
                imgIcon.setBackgroundResource(R.drawable.ic_msg_key);
            } else {
                imgIcon.setBackgroundResource(R.drawable.ic_msg_sys);
            }
        }
    }

}
