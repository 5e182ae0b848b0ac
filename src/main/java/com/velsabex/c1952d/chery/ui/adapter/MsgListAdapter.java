/*
 * Binds message entries to list rows and runs a selection mode in which rows can be checked and
 * then marked read or deleted through the protocol manager. getView fills each row and registers
 * the adapter for clicks and long presses. The row's tag holds its MsgEntry, which onClick and
 * onLongClick read back. Checked state lives on each entry's isChecked flag, so the helpers that
 * build id strings or count selections all scan mList. Each kind of network request reuses one
 * HttpAction, whose listener is taken from the public listener field when the action is first
 * built.
 */
package com.velsabex.c1952d.chery.ui.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velsabex.c1952d.chery.R;
import com.velsabex.c1952d.chery.entry.MsgEntry;
import com.velsabex.c1952d.chery.logic.manager.ProtocolManager;
import com.velsabex.c1952d.chery.ui.MsgDetailActivity;
import com.velsabex.c1952d.chery.ui.common.BaseActivity;
import com.velsabex.c1952d.chery.ui.common.adapter.ArrayListAdapter;
import com.velsabex.c1952d.chery.ui.wedget.titlebar.TextButtonItem;
import com.velsabex.protocol.http.ActionListener;
import com.velsabex.protocol.http.HttpAction;
import com.velsabex.protocol.http.client.HttpMethodType;

public class MsgListAdapter extends ArrayListAdapter<MsgEntry> implements View.OnClickListener, View.OnLongClickListener{

    /**
     * When false, getView clears every bound item's checked flag and hides the checkboxes.
     */
    private boolean isCheckMode = false;
    private ProtocolManager protocolManager ;
    /**
     * Created on the first delete and reused afterwards; each call overwrites its msgids
     * parameter.
     */
    private HttpAction msgDeleteHttp;
    private HttpAction msgReadSetHttp;
    private TextButtonItem titleEditItem;
    /**
     * Must be assigned before the first delete or mark-read request, because the listener is
     * attached only when the matching HttpAction is first created.
     */
    public ActionListener<String> msgDeleteHttpListener;
    public ActionListener<String> msgReadSetHttpListener;

    public MsgListAdapter(Context context) {
        super(context);
        protocolManager = (ProtocolManager)getManager(ProtocolManager.class);
    }
    
    public void setTitleEditItem(TextButtonItem titleEditItem){
        this.titleEditItem = titleEditItem;
    }

    public void setCheckMode(boolean isCheckMode) {
        this.isCheckMode = isCheckMode;
        // Leaving check mode clears all flags without a separate refresh, so the notify below
        // redraws the list once.
        if(!isCheckMode){
            setAllItemChecked(false,false);
        }
        this.notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MsgEntry item = mList.get(position);
        // Click and long-click listeners are attached only to freshly inflated rows; recycled rows
        // keep the ones they already have.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_list_msg, null);
            convertView.setOnClickListener(this);
            convertView.setOnLongClickListener(this);
        }
        
        TextView tvContent = (TextView) convertView.findViewById(R.id.tv_msg_content);
        TextView tvTime = (TextView) convertView.findViewById(R.id.tv_msg_time);
        tvTime.setText(item.collectTime);
        tvContent.setText(item.content);
        // isRead is compared as a string: "1" gets the read color, and anything else, including
        // null, gets the other color.
        if("1".equals(item.isRead)){
            tvContent.setTextColor(mContext.getResources().getColor(R.color.text_color_msg_read));
        }else{
            tvContent.setTextColor(mContext.getResources().getColor(R.color.text_color_common_light));
        }
        CheckBox cbSelect = (CheckBox) convertView.findViewById(R.id.iv_msg_check);
        if(!isCheckMode){
            item.isChecked = false;
        }
        updateItemView(convertView, item.isChecked);
        cbSelect.setVisibility(isCheckMode?View.VISIBLE:View.GONE);
        ImageView ivIcon = (ImageView) convertView.findViewById(R.id.iv_msg_icon);
        // Any type not listed, or a null type, falls back to the system message icon.
        if ("warningremind".equals(item.type)) {
            ivIcon.setBackgroundResource(R.drawable.ic_msg_warnning);
        }else if("accidentremind".equals(item.type)){
            ivIcon.setBackgroundResource(R.drawable.ic_msg_accidentre);
        }else if("parkingstatusremind".equals(item.type)){
            ivIcon.setBackgroundResource(R.drawable.ic_msg_window);
        }else if("burglaralarmremind".equals(item.type)){
            ivIcon.setBackgroundResource(R.drawable.ic_msg_fire);
        }else{
            ivIcon.setBackgroundResource(R.drawable.ic_msg_sys);
        }

        // The tag is refreshed on every bind so that a recycled row's click handlers act on the
        // entry it now shows.
        convertView.setTag(item);
        
        // The checkbox does not take touches itself, so taps reach the row and msgItemClick
        // toggles the flag.
        cbSelect.setClickable(false);
        return convertView;
    }
    
    /**
     * Outside check mode it restores the selector background and leaves the checkbox alone; in
     * check mode it syncs the checkbox and shades checked rows grey.
     */
    private void updateItemView(View v,boolean isChecked){
        RelativeLayout left = (RelativeLayout)v.findViewById(R.id.rl_item_msg_left);
        if(!isCheckMode){
            left.setBackgroundResource(R.drawable.bg_list_selector);
        }else{
            CheckBox cb = (CheckBox)v.findViewById(R.id.iv_msg_check);
            cb.setChecked(isChecked);
            if(isChecked){
                left.setBackgroundColor(mContext.getResources().getColor(R.color.bg_grey));
            }else{
                left.setBackgroundColor(mContext.getResources().getColor(R.color.transparent));
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btn_msg_all_select:
            selectAll();
            break;
        case R.id.btn_msg_read_set:
            setMsgRead();
            break;
        case R.id.btn_msg_delete:
            deleteItems();
            break;
        case R.id.ll_msg_item_view:
            msgItemClick(v);
            break;
        default:
            break;
        }
    }

    private void msgItemClick(View v){
        MsgEntry item = (MsgEntry) v.getTag();
        // In check mode a tap toggles selection; otherwise an unread ("0") message is marked read
        // on the server using its id alone, and the detail screen opens with the entry.
        if(isCheckMode){
            if(item!=null){
                item.isChecked = !item.isChecked;
                updateItemView(v, item.isChecked);
            }
        }else{
            if("0".equals(item.isRead)){
                setMsgRead(item.msgId);
            }
            ((BaseActivity) mContext).redirect(MsgDetailActivity.class, "MsgData", item);
        }
    }

    private void selectAll(){
        if(mList==null||mList.size()<1){
            return;
        }
        // Toggles the selection: with 5 rows and 3 checked, 5 != 3 gives true and all become
        // checked; with all 5 checked the result is false and all are cleared.
        boolean isAllChecked = mList.size() != getCheckedCount();
        for(MsgEntry item:mList){
            item.isChecked = isAllChecked;
        }
        notifyDataSetChanged();
    }

    private void setMsgRead(){
        ((BaseActivity) mContext).showLoading("请稍候");
        // Only checked entries that are still unread contribute ids, so a selection of
        // already-read messages yields an empty string.
        String ids = getUnreadIds();
        setMsgRead(ids);
    }
    
    private void setMsgRead(String ids){
        // There is nothing to send, so the selection is cleared, the list is redrawn and the
        // loading indicator is closed here, since no request is made.
        if(TextUtils.isEmpty(ids)){
            setAllItemChecked(false,true);
            ((BaseActivity) mContext).dismissLoading();
        }else{
        if(msgReadSetHttp==null){
            msgReadSetHttp = new HttpAction(HttpMethodType.SET_MSG_READ);
            msgReadSetHttp.setActionListener(msgReadSetHttpListener);
        }
        msgReadSetHttp.putParam("msgids", ids);
        protocolManager.submit(msgReadSetHttp);
        }
    }

    private void deleteItems() {
        String ids = getCheckedIds();
        deleteItems(ids);
    }

    private void deleteItems(String ids) {
        // An empty selection sends nothing and shows no loading indicator.
        if (!TextUtils.isEmpty(ids)) {
            ((BaseActivity) mContext).showLoading("删除中");
            if(msgDeleteHttp==null){
                msgDeleteHttp = new HttpAction(HttpMethodType.DELETE_MSG);
                msgDeleteHttp.setActionListener(msgDeleteHttpListener);
            }
            msgDeleteHttp.putParam("msgids", ids);
            protocolManager.submit(msgDeleteHttp);
        }
    }


    @Override
    public boolean onLongClick(View v) {
        // Marks the pressed row checked and then, if not already in check mode, triggers the title
        // edit item as if it were tapped; returning true consumes the long press so no click
        // follows.
        MsgEntry item = (MsgEntry) v.getTag();
        if(item!=null){
            item.isChecked = true;
            updateItemView(v,item.isChecked);
        }
        if(!isCheckMode&&titleEditItem!=null){
            titleEditItem.performClick();
        }
        return true;
    }
    
    public String getCheckedIds(){
        // Joins the ids of checked entries with commas: ids 12 and 34 build ",12,34", and deleting
        // the first character gives "12,34"; no selection gives "".
        StringBuilder sb = new StringBuilder();
        if(mList==null||mList.size()<1){
            return "";
        }
        for(MsgEntry item:mList){
            if(item.isChecked){
                sb.append(",");
                sb.append(item.msgId);
            }
        }
        if(sb.length()>0){
            sb.deleteCharAt(0);
        }
        return sb.toString();
    }
    
    private int getCheckedCount(){
        int checkCount = 0;
        if(mList==null||mList.size()<1){
            return checkCount;
        }
        for(MsgEntry item:mList){
            if(item.isChecked){
                checkCount++;
            }
        }
        return checkCount;
    }
    
    private String getUnreadIds(){
        StringBuilder sb = new StringBuilder();
        if(mList==null||mList.size()<1){
            return "";
        }
        for(MsgEntry item:mList){
            if(item.isChecked&&"0".equals(item.isRead)){
                sb.append(",");
                sb.append(item.msgId);
            }
        }
        if(sb.length()>0){
            sb.deleteCharAt(0);
        }
        return sb.toString();
    }


    /**
     * Passing isUpdate as false lets a caller batch the redraw, as setCheckMode does.
     */
    private void setAllItemChecked(boolean isChecked,boolean isUpdate){
        if(mList==null||mList.size()<1){
            return;
        }
        for(MsgEntry item:mList){
            item.isChecked = isChecked;
        }
        if(isUpdate){
            notifyDataSetChanged();
        }
    }
}
