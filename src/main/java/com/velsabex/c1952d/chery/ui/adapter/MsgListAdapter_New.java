/*
 * Binds message entries to rows that have a content area and a delete area, and shows checkboxes
 * in edit mode. getView tags the delete area with the entry's msgId and routes its clicks through
 * onClick to a listener supplied by the caller. That listener can read the id from the clicked
 * view's tag. The edit flag and each entry's isChecked field decide whether the checkboxes appear
 * and how they are set.
 */
package com.velsabex.c1952d.chery.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velsabex.c1952d.chery.BaseApplication;
import com.velsabex.c1952d.chery.R;
import com.velsabex.c1952d.chery.entry.MsgListEntry_New;
import com.velsabex.c1952d.chery.ui.common.adapter.ArrayListAdapter;

public class MsgListAdapter_New extends ArrayListAdapter<MsgListEntry_New> implements View.OnClickListener {
    private boolean isEditMode = false;
    private View.OnClickListener deleteClickLister;

    public MsgListAdapter_New(Context context) {
        super(context);
    }

    public void setDeleteClickLister(View.OnClickListener deleteClickLister){
        this.deleteClickLister = deleteClickLister;
    }
    
    /**
     * Every call clears all checked flags, whatever the new mode; with an empty or null list it
     * returns before notifying.
     */
    public void setCheckMode(boolean isCheckMode) {
        this.isEditMode = isCheckMode;
        if(mList==null||mList.size()<1){
            return;
        }
        for(MsgListEntry_New item:mList){
            item.isChecked = false;
        }
        this.notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MsgListEntry_New item = mList.get(position);
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_list_msg_new, null);
        }
        //设置每个item的点击宽度
        LinearLayout.LayoutParams linearLp1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        // Layout params are rebuilt on every bind: the content area fills the row, and the delete
        // area is fixed at 300 pixels wide.
        convertView.findViewById(R.id.rl_item_msg_left).setLayoutParams(linearLp1);
        LinearLayout.LayoutParams linearLp2 = new LinearLayout.LayoutParams(300, LinearLayout.LayoutParams.MATCH_PARENT);
        LinearLayout deleteRight = (LinearLayout) convertView.findViewById(R.id.rl_item_msg_right);
        deleteRight.setLayoutParams(linearLp2);
        deleteRight.setOnClickListener(this);
        // Tagging the delete area with msgId tells the delete listener which message was tapped,
        // even on a recycled row.
        deleteRight.setTag(item.msgId);
        
        TextView tvContent = (TextView) convertView.findViewById(R.id.tv_msg_content);
        TextView tvTime = (TextView) convertView.findViewById(R.id.tv_msg_time);
        tvTime.setText(item.collectTime);
        tvContent.setText(item.content);
        if("1".equals(item.isRead)){
            tvContent.setTextColor(BaseApplication.getApplication().getResources().getColor(R.color.msg_read));
        }else{
            tvContent.setTextColor(BaseApplication.getApplication().getResources().getColor(R.color.msg_unread));
        }
        CheckBox cbSelect = (CheckBox) convertView.findViewById(R.id.cb_msg_check);
        cbSelect.setVisibility(isEditMode?View.VISIBLE:View.GONE);
        // Outside edit mode the checkbox is hidden and its checked state is left as it was.
        if(isEditMode){
            cbSelect.setChecked(item.isChecked);
        }
        ImageView ivIcon = (ImageView) convertView.findViewById(R.id.iv_msg_icon);
        // Five types have their own icons; an unknown or null type falls back to the system icon.
        if ("warningremind".equals(item.type)) {
            ivIcon.setBackgroundResource(R.drawable.ic_msg_warnning);
        }else if("accidentremind".equals(item.type)){
            ivIcon.setBackgroundResource(R.drawable.ic_msg_accident);
        }else if("parkingstatusremind".equals(item.type)){
            ivIcon.setBackgroundResource(R.drawable.ic_msg_fire);
        }else if("burglaralarmremind".equals(item.type)){
            ivIcon.setBackgroundResource(R.drawable.ic_msg_window);
        }else if("keyalarmremind".equals(item.type)){
            ivIcon.setBackgroundResource(R.drawable.ic_msg_key);
        }else{
            ivIcon.setBackgroundResource(R.drawable.ic_msg_sys);
        }

        convertView.setTag(item);
        
        return convertView;
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        // Only the delete area is handled, and the listener is optional.
        if(viewId==R.id.rl_item_msg_right){
            if(deleteClickLister!=null){
                deleteClickLister.onClick(v);
            }
        }
    }

}
