/*
 * Keeps seven formatted status lines for a grid, each shown as a single TextView. Each itemsList
 * template holds one %s, and slot i of the shown list is always built from itemsList[i]. initList
 * fills every slot with "--", setStartTimeAndTimePassed fills slots 0 and 1, and
 * setList(ArrayList<CarRtsStatusEntry>) fills slots 2 to 6 from key/value entries through
 * httpKeyPositionMap.
 */
package com.velsabex.c1952d.chery.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velsabex.c1952d.chery.R;
import com.velsabex.c1952d.chery.entry.CarRtsStatusEntry;
import com.velsabex.c1952d.chery.ui.common.adapter.ArrayListAdapter;
import com.velsabex.c1952d.chery.utils.Logger;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class CarRtsStatusAdapter extends ArrayListAdapter<String> {

	private String[] itemsList = new String[]{
			"开始：%s",
			"时长：%s",
			"里程：%skm",
			"速度：%skm/h",
			"水温：%s°C",
			"转速：%srpm",
			"电压：%sV"
	};

	/**
	 * Maps an entry key to the template slot it fills; keys not in the map are skipped by setList,
	 * and slots 0 and 1 have no key.
	 */
	private Map<String,Integer> httpKeyPositionMap;// 特性串与位置的对应Map
	
	public CarRtsStatusAdapter(Context context) {
		super(context);
		initHttpKeyPosition();
		initList();
	}

	private void initHttpKeyPosition() {
		httpKeyPositionMap = new HashMap<String, Integer>();
		httpKeyPositionMap.put("0005", 2);
		httpKeyPositionMap.put("0006", 3);
		httpKeyPositionMap.put("0007", 4);
		httpKeyPositionMap.put("0009", 5);
		httpKeyPositionMap.put("0010", 6);
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		String item = getItem(position);
		if (convertView == null) {
			// The item layout's root must itself be a TextView, since the inflated view is cast to
			// one directly.
			convertView = inflater.inflate(R.layout.item_driving_trajectory_gridview, null);
		}
		((TextView)convertView).setText(item);
		return convertView;
	}
	
	
	public void setList(ArrayList<CarRtsStatusEntry> analogs) {
		// If the shown list has a different length from the templates, it is reset to placeholders
		// first so list.set(pos) stays in range.
		if(mList.size() != itemsList.length){
			initList();
		}
		if (analogs == null || analogs.size() < 1) {
			return;
		}
		
		String value, key;
		String itemString;
		int pos;
		ArrayList<String> list = getList();
		
		for (CarRtsStatusEntry item : analogs) {
			if(httpKeyPositionMap.containsKey(item.key)){
				key = item.key;
				value = item.value;
				pos = httpKeyPositionMap.get(key);
				if(pos < 0){
					continue;
				}
				
				try{
					// Key "0005" is divided by 1000 and kept to one decimal, "0007" and "0010"
					// keep one decimal, and the rest are whole numbers; e.g. "0005" with value
					// "12340" gives 12.34, shown as "里程：12.3km".
					if(key.equals("0005")){
						value = new DecimalFormat("0.0").format(Double.parseDouble(value)/1000d);//除以1000，保留一位小数
					}else if(key.equals("0007")){
						value = new DecimalFormat("0.0").format(Double.parseDouble(value));//保留一位小数
					}else if(key.equals("0010")){
						value = new DecimalFormat("0.0").format(Double.parseDouble(value));//保留一位小数
					}else{
						value = new DecimalFormat("0").format(Double.parseDouble(value));//整数
					}
				}catch(NumberFormatException e){
					// A non-numeric value such as "abc" shows as "--" inside its label.
					value = "--";
				}catch (Exception e) {
					Logger.e(e);
				}
				itemString = itemsList[pos];
				itemString = String.format(itemString, value);
				list.set(pos, itemString);//设置某项
			}
		}
		
		setList(list);
	}


	/**
	 * 设置起始时间和时长时间
	 * @param fireDateString
	 * @param timePassed
	 */
	public void setStartTimeAndTimePassed(String fireDateString, String timePassed){
		if(mList.size() == 0){
			initList();
		}
		// If either format call fails, both slots fall back to a bare "--" without their labels.
		try {
			String s = String.format(itemsList[0],fireDateString);
			mList.set(0,s);
			
			s = String.format(itemsList[1], timePassed);
			mList.set(1, s);
		} catch (Exception e) {
			e.printStackTrace();
			mList.set(0, "--");
			mList.set(1, "--");
		}
		notifyDataSetChanged();
	}
	
	public void initList(){
		ArrayList<String> list = new ArrayList<String>();
		for(String item: itemsList){
			// Each template gets "--", e.g. "时长：%s" becomes "时长：--".
			list.add(String.format(item, "--"));
		}
		setList(list);
	}
}
