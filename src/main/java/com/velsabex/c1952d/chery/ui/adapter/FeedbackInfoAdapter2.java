/*
 * Gives the same chat display as the other feedback adapter, but with a separate holder class per
 * message kind. Type "0" entries are USER and use the right-hand layout; all others are SYSTEM and
 * use the left. getView inflates a view and tags it with the matching holder when it has none,
 * otherwise reads the holder back, then fills content and timestamp. setList merges a batch and
 * re-sorts by timestamp, while insertItemInList adds one entry unsorted.
 */
package com.velsabex.c1952d.chery.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velsabex.c1952d.chery.R;
import com.velsabex.c1952d.chery.entry.FeedbackInfoEntry;
import com.velsabex.c1952d.chery.ui.common.adapter.ArrayListAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class FeedbackInfoAdapter2 extends ArrayListAdapter<FeedbackInfoEntry> {
	private LayoutInflater mInflater;
	
	private final int USER = 0;
	private final int SYSTEM = 1;

	public FeedbackInfoAdapter2(Context context) {
		super(context);
		this.mInflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		UserHolder userHolder = null;
		SystemHolder systemHolder = null;	
		FeedbackInfoEntry itemEntry = null;
		itemEntry = getItem(position);
		// The type decides both which layout to inflate and which holder class to read from a
		// recycled view's tag. The cast holds because getViewTypeCount makes the list recycle
		// views only within the same type.
		int type = getItemViewType(position);
		if (convertView == null) {
			switch (type) {
			case USER:
				userHolder = new UserHolder();
				convertView = mInflater.inflate(R.layout.item_list_chat_right_text, null);
				userHolder.tvUserMassage = (TextView) convertView.findViewById(R.id.tv_item_list_chat_content);
				userHolder.tvUserTime = (TextView) convertView.findViewById(R.id.iv_item_list_chat_time);
				convertView.setTag(userHolder);
				break;
			case SYSTEM:
				systemHolder = new SystemHolder();
				convertView = mInflater.inflate(R.layout.item_list_chat_left_text, null);
				systemHolder.tvSystemMassage = (TextView) convertView.findViewById(R.id.tv_item_list_chat_content);
				systemHolder.tvSystemTime = (TextView) convertView.findViewById(R.id.iv_item_list_chat_time);
				convertView.setTag(systemHolder);
				break;
			}
		} else {
			switch (type) {
			case USER:
				userHolder = (UserHolder) convertView.getTag();
				break;
			case SYSTEM:
				systemHolder =(SystemHolder) convertView.getTag();
				break;
			}
		}
		
		switch (type) {
			case USER:
				// Content and timestamp go to setText directly, so a null value shows an empty
				// field.
				userHolder.tvUserMassage.setText(itemEntry.content);
				userHolder.tvUserTime.setText(itemEntry.timestamp);
				break;
			case SYSTEM:
				systemHolder.tvSystemMassage.setText(itemEntry.content);
				systemHolder.tvSystemTime.setText(itemEntry.timestamp);
				break;
		}
		
		return convertView;
	}


	private class UserHolder {
		private TextView tvUserMassage;
		private TextView tvUserTime;
	}

	private class SystemHolder {
		private TextView tvSystemMassage;
		private TextView tvSystemTime;
	}

	@Override
	public int getItemViewType(int position) {
		FeedbackInfoEntry item = (FeedbackInfoEntry)getItem(position);
		// Type "0" is USER; any other value is SYSTEM.
		return (item.type.equals("0"))? USER:SYSTEM;
	}

	/**
	 * 返回所有的类型的数量.
	 */
	@Override
	public int getViewTypeCount() {
		// Return the number of avaliable value of Type
		return 2;
	}
	
	/**
     * 按照时刻进行排序
     * @param feedbackList
     */
	public void setList(ArrayList<FeedbackInfoEntry> feedbackList) {
		// Null or empty input is ignored. The sort covers the whole mList after the new entries
		// are added and compares timestamp strings lexicographically, so for example "09:00" comes
		// before "10:00".
		if (feedbackList != null && feedbackList.size() >= 1) {
			addItems(feedbackList);
			// 根据时间的先后顺序排序
			Collections.sort(mList, new Comparator<FeedbackInfoEntry>() {
				@Override
				public int compare(FeedbackInfoEntry arg0, FeedbackInfoEntry arg1) {
					return arg0.timestamp.compareTo(arg1.timestamp);
				}
			});
		}
	}
	
	public void insertItemInList(FeedbackInfoEntry feedbackItem){
		// Appended without sorting, so it stays where addItem puts it until the next setList call.
		addItem(feedbackItem);
	}
}
