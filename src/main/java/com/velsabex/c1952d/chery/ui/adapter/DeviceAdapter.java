/*
 * Shows each bound vehicle device as a swipeable list row and sends taps on its right-side buttons
 * to DeviceManageActivity. setList drops expired authorizations and moves the device that
 * EquipManager reports as working to the front. getView then fills a row in a fixed order:
 * setDisplayStatus decides which labels and buttons are visible, initItemView sizes the swipe area
 * from those visibilities and wires the clicks, and each button is tagged with its entry. onClick
 * reads that tag and the button's own text and passes both to the activity, which must be the
 * Context given to the constructor.
 */
package com.velsabex.c1952d.chery.ui.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velsabex.c1952d.chery.R;
import com.velsabex.c1952d.chery.entry.EquipEntry;
import com.velsabex.c1952d.chery.logic.manager.EquipManager;
import com.velsabex.c1952d.chery.ui.DeviceManageActivity;
import com.velsabex.c1952d.chery.ui.common.adapter.ArrayListAdapter;
import com.velsabex.protocol.utils.DateUtils;

import java.util.ArrayList;
import java.util.List;

public class DeviceAdapter extends ArrayListAdapter<EquipEntry> implements View.OnClickListener {
	/**
	 * Fetched once in the constructor; isDefaultEquip asks it for the working device on every
	 * call, so the front-of-list choice and the "当前使用" label follow its current state.
	 */
	private EquipManager equipManager;

	public DeviceAdapter(Context context) {
		super(context);

		equipManager = getManager(EquipManager.class);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		if (convertView == null) {
			// Recycled rows are reused as they are. Every visibility and text below is set in both
			// branches, so nothing from the previous entry carries over.
			convertView = (View) inflater.inflate(R.layout.item_device_manage, null);
		}

		EquipEntry item = (EquipEntry) getItem(position);

		// 设置当前使用的状态
		setDisplayStatus(convertView, item);

		// Must run after setDisplayStatus, because the swipe width is computed from the
		// visibilities it has just set.
		initItemView(convertView);

		// 设置Tag
		convertView.setTag(item);

		// Each button carries the entry so onClick can recover which row was tapped.
		convertView.findViewById(R.id.tv_item_is_set_current).setTag(item);
		convertView.findViewById(R.id.tv_item_authorize).setTag(item);
		convertView.findViewById(R.id.tv_item_forbid).setTag(item);
		convertView.findViewById(R.id.tv_item_is_set_unbind).setTag(item);

		return convertView;
	}

	// 按可见的右侧按钮计算滑出区域的宽度，并设置点击事件
	private void initItemView(View convertView) {
		// 左侧内容占满整行
		LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
		convertView.findViewById(R.id.rl_item_device_manage_left).setLayoutParams(lp1);
		// Width in pixels of the swipe area: 250 for the set-current button plus 150 for each
		// other visible button. A non-working, unauthorized device shows all four buttons, giving
		// 700. The working unauthorized device hides set-current, giving 450. An authorized
		// working device shows none, giving 0.
		int width = 0;
		if (convertView.findViewById(R.id.tv_item_is_set_current).getVisibility() == View.VISIBLE) {
			width += 250;
		}
		if (convertView.findViewById(R.id.tv_item_authorize).getVisibility() == View.VISIBLE) {
			width += 150;
		}
		if (convertView.findViewById(R.id.tv_item_forbid).getVisibility() == View.VISIBLE) {
			width += 150;
		}
		if (convertView.findViewById(R.id.tv_item_is_set_unbind).getVisibility() == View.VISIBLE) {
			width += 150;
		}
		// 在设置好空间，只用显示的宽度占位。
		LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.FILL_PARENT);
		lp2.gravity = 5;
		convertView.findViewById(R.id.swipe_right).setLayoutParams(lp2);

		// 相应区域的点击事件
		convertView.findViewById(R.id.tv_item_is_set_current).setOnClickListener(this);
		convertView.findViewById(R.id.tv_item_authorize).setOnClickListener(this);
		convertView.findViewById(R.id.tv_item_forbid).setOnClickListener(this);
		convertView.findViewById(R.id.tv_item_is_set_unbind).setOnClickListener(this);

		convertView.invalidate();
	}

	/**
	 * 设置当前设备是否是可用状态还是非正常状态的数据
	 * @param convertView
	 * @param item
	 */
	private void setDisplayStatus(View convertView, EquipEntry item) {
		// 当前设置页面
		if (isDefaultEquip(item)) {
			// 设置当前使用的状态
			((TextView) convertView.findViewById(R.id.tv_item_is_current)).setText("当前使用");
			convertView.findViewById(R.id.tv_item_is_current).setVisibility(View.VISIBLE);

			// 隐藏设置为当前使用
			convertView.findViewById(R.id.tv_item_is_set_current).setVisibility(View.GONE);
		} else {// 当前未使用页面
			convertView.findViewById(R.id.tv_item_is_current).setVisibility(View.GONE);
			// 显示设置为当前使用
			convertView.findViewById(R.id.tv_item_is_set_current).setVisibility(View.VISIBLE);
		}

		// 设置车牌号、服务号
		((TextView) convertView.findViewById(R.id.tv_item_car_plate_no)).setText("车牌号：" + getStandardStr(item.plate));
		((TextView) convertView.findViewById(R.id.tv_item_list_device_manage_list_service_no)).setText("服务号：" + getStandardStr(item.serviceNum));

		// 判断设备是否被授权
		if (item.isAccredit()) {
			// 隐藏授权/禁止使用/解绑
			convertView.findViewById(R.id.tv_item_authorize).setVisibility(View.GONE);
			convertView.findViewById(R.id.tv_item_forbid).setVisibility(View.GONE);
			convertView.findViewById(R.id.tv_item_is_set_unbind).setVisibility(View.GONE);
			convertView.findViewById(R.id.tv_item_is_authcar).setVisibility(View.VISIBLE);

			((TextView) convertView.findViewById(R.id.tv_item_list_device_service_date)).setText("授权开始时间：" + DateUtils.longToDateString(item.authStartTime, DateUtils.PATTERN_NORMAL));
			((TextView) convertView.findViewById(R.id.tv_item_list_device_manage_list_dev_no)).setText("授权结束时间：" + DateUtils.longToDateString(item.authEndTime, DateUtils.PATTERN_NORMAL));
		} else {
			// 显示授权/禁止使用/解绑
			convertView.findViewById(R.id.tv_item_authorize).setVisibility(View.VISIBLE);
			convertView.findViewById(R.id.tv_item_forbid).setVisibility(View.VISIBLE);
			convertView.findViewById(R.id.tv_item_is_set_unbind).setVisibility(View.VISIBLE);
			convertView.findViewById(R.id.tv_item_is_authcar).setVisibility(View.GONE);

			((TextView) convertView.findViewById(R.id.tv_item_list_device_service_date)).setText("服务截止日期(含)：" + getStandardStr(item.serviceEndTime));
			((TextView) convertView.findViewById(R.id.tv_item_list_device_manage_list_dev_no)).setText("版本号：" + item.getFullVersion());
		}

	}

	// 若值为空、空白或"null"，显示空字符串，其它情况下显示原值
	private String getStandardStr(String str) {
		// For example "Null" and "   " both become "", while " A1 " is returned with its spaces.
		if (TextUtils.isEmpty(str)) {
			str = "";
		} else if (str.toLowerCase().equals("null") || "".equals(str.trim())) {
			str = "";
		}
		return str;
	}

	@Override
	public void setList(List<EquipEntry> list) {
		// A null or empty input replaces mList with a fresh empty list rather than clearing the
		// old one. Both branches end in notifyDataSetChanged.
		if (list==null||list.size()==0){
			mList = new ArrayList<EquipEntry>(0);
		}else{
			if (mList == null) {
				mList = new ArrayList<EquipEntry>();
			}

			// 如果内容存在删除原有的数据内容
			mList.clear();
			// 当前使用的车排在最前面
			List<EquipEntry> tempList = new ArrayList<EquipEntry>(list);
			// An authorized entry is skipped once authEndTime is earlier than the current clock
			// time; unauthorized entries are never filtered. The rest keep input order, except
			// that the working device is inserted at index 0. If several entries share the working
			// equipId, the last one seen ends up first.
			for (EquipEntry e : tempList) {
				// 已过期的授权车不加入到Adapter里
				if (e.isAccredit() && (e.authEndTime < System.currentTimeMillis())) {
					continue;
				}
				if (isDefaultEquip(e)) {
					mList.add(0, e);
				} else {
					mList.add(e);
				}
			}
		}


		notifyDataSetChanged();

	}

	private boolean isDefaultEquip(EquipEntry equipEntry) {
		// True only when both the entry and the working device exist and their equipId values are
		// equal. A null entry or no working device gives false.
		if (equipEntry != null && equipManager.getWorkingEquip() != null && equipManager.getWorkingEquip().equipId.equals(equipEntry.equipId)) {
			return true;
		}
		return false;
	}

	@Override
	public void onClick(View v) {
		// Only TextView taps are forwarded. The button's visible label is passed as the action
		// name, so the activity tells actions apart by that text. The row's EquipEntry comes from
		// the tag set in getView, and the cast requires mContext to be a DeviceManageActivity.
		if(v instanceof TextView){
			String tag = ((TextView)v).getText().toString();
			((DeviceManageActivity)mContext).swipeItemClick((EquipEntry)v.getTag(), tag);
		}
	}

}
