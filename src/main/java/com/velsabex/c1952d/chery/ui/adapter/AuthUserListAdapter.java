/*
 * Shows authorized-user entries as list rows with name, phone, start time and end time. getView
 * inflates the row layout only when no recycled view is given and caches its four text views in a
 * Holder stored as the view's tag. Every call then rebinds the entry's fields, and setList hands
 * new entries to the inherited item storage.
 */
package com.velsabex.c1952d.chery.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velsabex.c1952d.chery.R;
import com.velsabex.c1952d.chery.entry.AuthUserListEntry;
import com.velsabex.c1952d.chery.ui.common.adapter.ArrayListAdapter;

import java.util.ArrayList;

public class AuthUserListAdapter extends ArrayListAdapter<AuthUserListEntry> {

	/**
	 * Created once from the constructor's context and reused for every row inflation.
	 */
	private LayoutInflater mInflater;

	public AuthUserListAdapter(Context context) {
		super(context);
		this.mInflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		AuthUserListEntry itemEntry = getItem(position);
		Holder myHolder;
		// A null convertView means no recycled row exists, so the layout is inflated and its views
		// looked up once; later calls take the Holder from the tag instead of repeating
		// findViewById.
		if (convertView == null) {
			myHolder = new Holder();
			convertView = mInflater
					.inflate(R.layout.item_auth_user_list, null);
			myHolder.tvAuthUserListItemName = (TextView) convertView
					.findViewById(R.id.tv_auth_user_list_item_name);
			myHolder.tvAuthUserListItemPhone = (TextView) convertView
					.findViewById(R.id.tv_auth_user_list_item_phone);
			myHolder.tvAuthUserListItemStartTime = (TextView) convertView
					.findViewById(R.id.tv_auth_user_list_item_start_time);
			myHolder.tvAuthUserListItemEndTime = (TextView) convertView
					.findViewById(R.id.tv_auth_user_list_item_end_time);
			convertView.setTag(myHolder);
		} else {
			myHolder = (Holder) convertView.getTag();
		}
		myHolder.tvAuthUserListItemName.setText(itemEntry.name);
		myHolder.tvAuthUserListItemPhone.setText(itemEntry.phone);
		myHolder.tvAuthUserListItemStartTime.setText(itemEntry.startTime);
		myHolder.tvAuthUserListItemEndTime.setText(itemEntry.endTime);

		return convertView;
	}

	/**
	 * 设置List
	 * 
	 * @param authUserList
	 */
	public void setList(ArrayList<AuthUserListEntry> authUserList) {
		// A null or empty list is ignored, so the current items stay as they are rather than being
		// cleared.
		if (authUserList != null && authUserList.size() >= 1) {
			addItems(authUserList);
		}
	}

	private class Holder {
		private TextView tvAuthUserListItemName;
		private TextView tvAuthUserListItemPhone;
		private TextView tvAuthUserListItemStartTime;
		private TextView tvAuthUserListItemEndTime;
	}

}
