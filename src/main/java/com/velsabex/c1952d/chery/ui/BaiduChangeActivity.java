/*
 * Forwards the "MsgData" serializable extra to MsgDetailActivity_New and finishes at once, so this
 * activity never shows a screen of its own.
 */
package com.velsabex.c1952d.chery.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.velsabex.c1952d.chery.entry.MsgListEntry_New;
import com.velsabex.c1952d.chery.ui.common.TemplateActivity;

/**
 * @desc 将收到的消息数据转交给消息详情界面
 */
public class BaiduChangeActivity extends TemplateActivity {
    private Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;

        Intent intent = new Intent(mContext, MsgDetailActivity_New.class);

        Bundle bl = new Bundle();
        // The new object is replaced right away by the extra; when the extra is absent, null is
        // what gets forwarded.
        MsgListEntry_New msgdata = new MsgListEntry_New();
        msgdata = (MsgListEntry_New) this.getIntent().getSerializableExtra("MsgData");
        bl.putSerializable("MsgData", msgdata);

        intent.putExtras(bl);
        mContext.startActivity(intent);

        finish();
    }

}
