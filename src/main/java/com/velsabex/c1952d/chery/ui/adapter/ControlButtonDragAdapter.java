/*
 * Backs a draggable grid of car control buttons, one cell per CONST value. For a new cell, getView
 * wires its ControlButton to CarStatusManager through setCtrlBtn and shows loading if that control
 * is the one currently running. Taps on a cell go through onItemClick, which starts the button's
 * click. reorder rearranges the items by a supplied index array, and getItemListString gives the
 * current order as a comma-separated string.
 */
package com.velsabex.c1952d.chery.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import com.velsabex.c1952d.chery.R;
import com.velsabex.c1952d.chery.logic.control.ControlItem;
import com.velsabex.c1952d.chery.logic.manager.CarStatusManager;
import com.velsabex.c1952d.chery.ui.ControlGridDragActivity.CONST;
import com.velsabex.c1952d.chery.ui.common.BaseActivity;
import com.velsabex.c1952d.chery.ui.common.adapter.ArrayListAdapter;
import com.velsabex.c1952d.chery.ui.wedget.ControlButton;
import com.velsabex.protocol.socket.client.constant.CommandType;
import com.velsabex.protocol.socket.client.constant.ParamsKeyConstant;

import java.util.ArrayList;

public class ControlButtonDragAdapter extends ArrayListAdapter<CONST> implements AdapterView.OnItemClickListener {

	private CarStatusManager carStatusManager = (CarStatusManager) getManager(CarStatusManager.class);

	/**
	 * Turns off direct clicks on the button, then registers it with the manager under a command
	 * type chosen by the enum value; XUNCHE passes 3 where the others pass 0. The navigation case
	 * only sets text and a toast listener and, like the default case, returns null, so getView
	 * does no status work for it.
	 */
	private ControlItem setCtrlBtn(final ControlButton controlButton, final CONST index) {
		ControlItem item = null;
		controlButton.setClickable(false);

		switch (index) {
		case SHANGDIAN:// 上电
			item = carStatusManager.registerControlItem(controlButton, CommandType.CAR_POWER_ON, 0);
			break;

		case CHECHUANG:// 车窗
			item = carStatusManager.registerControlItem(controlButton, CommandType.CAR_WINDOWS_DATA, 0);
			break;

		case CHEMEN:// 车门
			item = carStatusManager.registerControlItem(controlButton, CommandType.CAR_STATUS_REQUEST, 0);
			break;

		case CHESUO:// 车锁
			item = carStatusManager.registerControlItem(controlButton, CommandType.CAR_DOOR_LOCK_DATA, 0);
			break;

		case WEIXIANG:// 尾箱
			item = carStatusManager.registerControlItem(controlButton, CommandType.CAR_TRUNK_DATA, 0);
			break;

		case XUNCHE:// 寻车
			item = carStatusManager.registerControlItem(controlButton, CommandType.SEARCH_MY_CAR, 3);
			break;

		case CHELIANGSUODING:// 车辆锁定
			item = carStatusManager.registerControlItem(controlButton, CommandType.SET_CAR, 0);
			break;

		case NUANCHE:// 空调
			item = carStatusManager.registerControlItem(controlButton, CommandType.WORM_CAR, 0);
			break;

		case CHEZAIDAOHANG:// 车载导航
			controlButton.setText("车辆导航");
			controlButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					((BaseActivity)mContext).showToast("车辆导航");
				}
			});
			break;
		default:
			break;
		}
		return item;
	}
	
	public ControlButtonDragAdapter(Context context) {
		super(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CONST item = getItem(position);

		if(convertView == null){
			convertView = inflater.inflate(R.layout.item_control_btn_drag, parent, false);
		}
		
		// Wiring runs only when position equals the parent's current child count, so a repeated
		// getView call for a position that is already a child skips registration and returns the
		// view as is.
		if(parent.getChildCount() == position){
			final LinearLayout layout = (LinearLayout) convertView.findViewById(R.id.layout_ctrl_btn_item);
			final ControlButton ctrlBtn = (ControlButton) layout.findViewById(R.id.item_control_btn);
			ControlItem controlItem = setCtrlBtn(ctrlBtn, item);
			if(controlItem != null){
				// 刷新车辆状态
				carStatusManager.refreshLocalStatus(false);

				// 判断按钮是否开始loading状态
				if (carStatusManager.getRunningControl() != null && controlItem.getControlType().equals(carStatusManager.getRunningControl().getControlType())) {
					// For these two control types the loading spinner goes on the item's loading
					// button; otherwise it goes on its main button view.
					if (controlItem.getControlType().equals(ParamsKeyConstant.FIND_CAR_STATUS) || controlItem.getControlType().equals(ParamsKeyConstant.WINDOWS_STATUS)) {
						((ControlButton) controlItem.getLoadingBtn()).showLoading();
					} else {
						((ControlButton) controlItem.getButtonView()).showLoading();
					}
				}
				// Cells after index 3 are unregistered again right after registration, passing
				// their control type and 3.
				if(position > 3){
					carStatusManager.unregisterControlItem(controlItem.getControlType(), 3);
				}
			}
		}
		
		return convertView;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		final ControlButton ctrlBtn = (ControlButton) view.findViewById(R.id.item_control_btn);
		ctrlBtn.startClick();
	}
	
	/**
	 * 重新排序, 规则由外部指定
	 * @param orderData
	 */
	public void reorder(int[] orderData) {
		// A null array, or one whose length differs from the item count, leaves the order
		// unchanged and only refreshes.
		if(orderData == null || getCount() != orderData.length){
			notifyDataSetChanged();
			return;
		}
		
		ArrayList<CONST> newItemList = new ArrayList<CONST>();
		// orderData[i] is the old index of the item placed at i; e.g. items [A,B,C] with {2,0,1}
		// become [C,A,B]. Duplicates are not checked, so {0,0,1} gives [A,A,B].
		for (int i = 0; i < orderData.length; i++) {
			try {
				newItemList.add(i, mList.get(orderData[i]));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		mList.clear();
		mList.addAll(newItemList);
		notifyDataSetChanged();
	}
	
	public String getItemListString(){
		String listStr = "";
		// An empty list gives ""; otherwise each item's toString() is joined with commas, e.g.
		// [A,B] gives "A,B".
		if(mList == null || mList.size() < 1){
			return listStr;
		}else{
			listStr = mList.get(0).toString();
			for (int i = 1; i < mList.size(); i++) {
				listStr += "," + mList.get(i).toString();
			}
		}
		return listStr;
	}
}
