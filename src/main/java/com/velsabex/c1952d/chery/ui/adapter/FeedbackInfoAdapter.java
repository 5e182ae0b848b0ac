/*
 * Shows feedback messages as a chat list, with type "0" messages in the right-hand bubble layout
 * and all others on the left. getItemViewType picks the layout. getView inflates it once per
 * recycled row and caches its two TextViews in a Holder. setList adds a batch and then sorts
 * everything by timestamp.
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

public class FeedbackInfoAdapter extends ArrayListAdapter<FeedbackInfoEntry> {
	private LayoutInflater mInflater;
	private final int LEFT_TEXT = 0;
	private final int RIGHT_TEXT = 1;

	public FeedbackInfoAdapter(Context context) {
		super(context);
		this.mInflater = LayoutInflater.from(context);
	}

	 @Override
	 public int getViewTypeCount() {
		 // Two layouts, so the list only recycles a row into a position of the same type, and the
		 // Holder always matches the inflated layout.
		 return 2;
	 }

	 @Override
	 public int getItemViewType(int position) {
		 FeedbackInfoEntry item = getItem(position);
		 // Type "0" maps to RIGHT_TEXT; any other value maps to LEFT_TEXT.
		 return (item.type.equals("0")) ? RIGHT_TEXT : LEFT_TEXT;
	 }
	 
	 @Override
	 public View getView(int position, View convertView, ViewGroup parent) {
		 FeedbackInfoEntry item  = getItem(position);
		 int type = getItemViewType(position);
		 Holder holder = null;
		 if (convertView == null) {
		 holder = new Holder();
		 switch (type) {
		 	case LEFT_TEXT:
			 	convertView = mInflater.inflate(R.layout.item_list_chat_left_text, null);
				holder.msg = (TextView) convertView.findViewById(R.id.tv_item_list_chat_content);
				holder.time = (TextView) convertView.findViewById(R.id.iv_item_list_chat_time);
				break;
			case RIGHT_TEXT:
				convertView = mInflater.inflate(R.layout.item_list_chat_right_text, null);
				holder.msg = (TextView) convertView.findViewById(R.id.tv_item_list_chat_content);
				holder.time = (TextView) convertView.findViewById(R.id.iv_item_list_chat_time);
				break;
			}
			convertView.setTag(holder);
		 } else {
			holder = (Holder) convertView.getTag();
		 }
		FeedbackInfoEntry msg = getItem(position);
		// Concatenating with an empty string turns a null content or timestamp into the text
		// "null" instead of passing null to setText.
		holder.msg.setText("" +msg.content);		
		holder.time.setText("" +msg.timestamp);
			 
		return convertView;
	 }
	 
	private class Holder {
		private TextView msg;
		private TextView time;
	}
	 
	/**
     * 按照时刻进行排序
     * @param analogs
     */
	public void setList(ArrayList<FeedbackInfoEntry> analogs) {
		// Null or empty input leaves the list unchanged. Otherwise the whole mList, old and new
		// entries alike, is re-sorted. Timestamps are compared as strings, so the order is
		// lexicographic.
		if (analogs != null && analogs.size() >= 1) {
			addItems(analogs);
			// 根据时间的先后顺序排序
			Collections.sort(mList, new Comparator<FeedbackInfoEntry>() {
				@Override
				public int compare(FeedbackInfoEntry arg0, FeedbackInfoEntry arg1) {
					return arg0.timestamp.compareTo(arg1.timestamp);
				}
			});
		}
	}
	
	public void insertList(FeedbackInfoEntry analogs){
		// Added as is, without re-sorting.
		addItem(analogs);
	}
}
