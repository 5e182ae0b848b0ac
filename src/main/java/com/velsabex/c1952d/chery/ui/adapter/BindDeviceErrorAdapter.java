/*
 * Lists the results of a device-binding attempt, each row showing the numbered message and a
 * correct or wrong icon.
 */
package com.velsabex.c1952d.chery.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.velsabex.c1952d.chery.R;
import com.velsabex.c1952d.chery.entry.BindDeviceErrorMsgEntry;
import com.velsabex.c1952d.chery.ui.common.adapter.ArrayListAdapter;

/**
 * @描述 绑定终端错误
 * 
 */
public class BindDeviceErrorAdapter extends ArrayListAdapter<BindDeviceErrorMsgEntry>{

	public BindDeviceErrorAdapter(Context context) {
		super(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(convertView == null){
			convertView = inflater.inflate(R.layout.item_list_dlg_register_device_error, null);
		}
		// The text is seq, a dot and content, e.g. seq 2 and content "ok" give "2.ok"; only a
		// success of exactly "1" shows the correct icon, so null or any other value shows the
		// wrong one.
		BindDeviceErrorMsgEntry item = mList.get(position);
		((TextView)convertView.findViewById(R.id.tv_item_list_dlg_register_error_content)).setText(item.seq + "." + item.content);
		((ImageView)convertView.findViewById(R.id.iv_item_list_dlg_register_error_sign)).setImageResource("1".equals(item.success) ? 
				R.drawable.ic_sign_register_info_correct : R.drawable.ic_sign_register_info_wrong);
		return convertView;
	}
}
