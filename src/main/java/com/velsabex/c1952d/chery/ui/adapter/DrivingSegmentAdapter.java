/*
 * Backs a small grid of three text cells showing one driving segment's date, time range and
 * mileage. ItemEnum ties each cell to its index in the list and to its format template from
 * itemsList. initList fills every cell with the "--" placeholder, and setList(DrivingSegmentEntry)
 * overwrites the cells in place from an entry.
 */
package com.velsabex.c1952d.chery.ui.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velsabex.c1952d.chery.R;
import com.velsabex.c1952d.chery.entry.DrivingSegmentEntry;
import com.velsabex.c1952d.chery.ui.common.adapter.ArrayListAdapter;
import com.velsabex.protocol.utils.Logger;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class DrivingSegmentAdapter extends ArrayListAdapter<String> {

	
	/**
	 * Each constant's position is the list index of its cell and itemValue is the matching
	 * template, so the order here must match itemsList.
	 */
	private enum ItemEnum {
		DATE(0),
		TIME(1),
		MILEAGE(2);
		
		public int position;
		public String itemValue;
		
		ItemEnum(int pos) {
			this.position = pos;
			this.itemValue = itemsList[pos];
		}
		
	}
	
	private static String[] itemsList = new String[] {
		"日期：%s",
		"时间：%s",
		"里程：%skm"
	};
	
	private static final String NO_DATA = "--"; 

	public DrivingSegmentAdapter(Context context) {
		super(context);
		initList();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		String item = getItem(position);

		if (convertView == null) {
			// The inflated root is cast straight to TextView, so this layout must be a bare
			// TextView.
			convertView = inflater.inflate(R.layout.item_driving_trajectory_gridview, null);
		}

		((TextView) convertView).setText(item);

		return convertView;
	}

	public void setList(DrivingSegmentEntry drivingSegmentEntry) {
		// First restores the three placeholder rows if the list was replaced with one of a
		// different length, so the set calls below always have valid indexes.
		if (mList.size() != ItemEnum.values().length) {
			initList();
		}

		// A null entry leaves the current rows unchanged.
		if (drivingSegmentEntry != null) {
			ArrayList<String> displayList = getList();
			try {
				displayList.set(ItemEnum.DATE.position, 
						String.format(ItemEnum.DATE.itemValue, drivingSegmentEntry.getDay()));
				String time = drivingSegmentEntry.getStartTime() + " - "
						+ drivingSegmentEntry.getEndTime();
				displayList.set(ItemEnum.TIME.position, 
						String.format(ItemEnum.TIME.itemValue, time));
				String mileagee = drivingSegmentEntry.mileage;
				// Mileage arrives as text in metres and is shown in kilometres with two decimals;
				// for example "1500" becomes "1.50". Text that does not parse shows "--".
				try {
					// 米转换为公里
					mileagee = new DecimalFormat("0.00").format(Double.parseDouble(mileagee) / 1000);
				} catch (Exception e) {
					mileagee = NO_DATA;
					Logger.e(e);
				}
				displayList.set(ItemEnum.MILEAGE.position, 
						String.format(ItemEnum.MILEAGE.itemValue, mileagee));
				
				// The edited list is handed back to the inherited setList so the adapter shows the
				// new rows.
				setList(displayList);

			} catch (Exception e) {
				// Any other failure is logged, and rows already set before it keep their new
				// values.
				Logger.e(e);
			}
		}
	}

	public void initList() {
		ArrayList<String> list = new ArrayList<String>();
		for (ItemEnum itemEnum : ItemEnum.values()) {
			// For example, the mileage cell becomes "里程：--km".
			list.add(String.format(itemEnum.itemValue, NO_DATA));
		}
		setList(list);
		
		setList(list);
	}

	private String convertToDoubleStr(String doubleStr, String pattern) {
		// Returns "--" for null, empty or unparseable input. Otherwise it formats the trimmed
		// number with pattern; for example "3.14159" with "0.00" gives "3.14".
		String tmp = NO_DATA;
		try {
			if (!TextUtils.isEmpty(doubleStr)) {
				DecimalFormat df = new DecimalFormat(pattern);
				tmp = df.format(Double.parseDouble(doubleStr.trim()));
			}
		} catch (Exception e) {
			Logger.e(e);
		}
		return tmp;
	}

}
