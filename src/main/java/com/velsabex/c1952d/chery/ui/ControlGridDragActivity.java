/*
 * Shows a drag-sortable grid of vehicle control items whose order is stored in configuration as
 * comma-separated CONST names. On each resume, a posted task reads that string into
 * controlItemList and passes it to the adapter. When the user drags an item, the adapter reorders
 * itself, the adapter's string is saved, and a broadcast goes out with isChange true. On pause,
 * the same broadcast goes out with isChange false and nothing saved, unless the screen is moving
 * to one of the two control password screens.
 */
package com.velsabex.c1952d.chery.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.velsabex.c1952d.chery.R;
import com.velsabex.c1952d.chery.logic.manager.CarStatusManager;
import com.velsabex.c1952d.chery.logic.manager.ConfigurationManager;
import com.velsabex.c1952d.chery.logic.manager.EquipManager;
import com.velsabex.c1952d.chery.logic.manager.ProtocolManager;
import com.velsabex.c1952d.chery.ui.adapter.ControlButtonDragAdapter;
import com.velsabex.c1952d.chery.ui.common.TemplateActivity;
import com.velsabex.c1952d.chery.ui.password.ControlPwdGestureActivity;
import com.velsabex.c1952d.chery.ui.password.ControlPwdInputActivity;
import com.velsabex.c1952d.chery.ui.wedget.ControlButton;
import com.velsabex.c1952d.chery.ui.wedget.DragSortGridView;
import com.velsabex.c1952d.chery.ui.wedget.titlebar.BackItem;
import com.velsabex.c1952d.chery.ui.wedget.titlebar.TitleBar;

import java.util.ArrayList;
import java.util.List;

public class ControlGridDragActivity extends TemplateActivity
{
	/**
	 * Broadcast action sent by notifyMenuChanged, with a boolean "isChange" extra that tells
	 * receivers whether the order was just saved.
	 */
	public static final String ACTION_RECEIVER_MENU_ITEM_CHANGED =
			"ControlGridDragActivity.ACTION_RECEIVER_MENU_ITEM_CHANGED";

	private List<ControlButton> mControlItemList;

	private CarStatusManager carStatusManager;

	private ProtocolManager protocolManager;

	private EquipManager equipManager;

	private ConfigurationManager configurationManager;

	private DragSortGridView dragSortGridView;

	private ControlButtonDragAdapter controlButtonDragAdapter;

	/**
	 * Keeps one list instance across resumes; loadMenuItemList clears and refills it each time
	 * before it is handed to the adapter.
	 */
	private ArrayList<CONST> controlItemList;

	public enum CONST
	{

		SHANGDIAN,
		CHECHUANG,
		CHEMEN,
		CHESUO,
		TIANCHUANG,
		WEIXIANG,
		XUNCHE,
		CHELIANGSUODING,
		CHEZAIDAOHANG,
		CHELIANGJIANCE,
		NUANCHE;
	};

	public static String KEY_CONTROL_ITEM_LIST = "key_control_item_list";

	/**
	 * The default order, written as enum names joined by commas:
	 * "CHECHUANG,XUNCHE,CHELIANGSUODING,CHESUO,NUANCHE". The last item gets its name through
	 * string concatenation rather than an explicit toString.
	 */
	public static final String defaultItemList =
			CONST.CHECHUANG.toString() + "," +
					CONST.XUNCHE.toString() + "," +
					CONST.CHELIANGSUODING.toString() + "," +
					CONST.CHESUO.toString() + "," +
					CONST.NUANCHE;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_control_grid_drag);
		mTitleBar.setTitle("功能列表");
		mTitleBar.addItem(new BackItem(this), TitleBar.SIDE_TYPE.LEFT);

		carStatusManager = getManager(CarStatusManager.class);
		protocolManager = getManager(ProtocolManager.class);
		equipManager = getManager(EquipManager.class);
		configurationManager = getManager(ConfigurationManager.class);

		controlButtonDragAdapter = new ControlButtonDragAdapter(this);

		dragSortGridView = (DragSortGridView) findViewById(R.id.drag_view_control_grid);

		dragSortGridView.setAdapter(controlButtonDragAdapter);
		dragSortGridView.setOnItemClickListener(controlButtonDragAdapter);
		// Each completed drag first lets the adapter apply the new order, then saves and
		// broadcasts it.
		dragSortGridView.setOnReorderingListener(new DragSortGridView.OnReorderingListener()
		{
			@Override
			public void onReordering(int[] orderDiy)
			{
				controlButtonDragAdapter.reorder(orderDiy);
				notifyMenuChanged();
			}
		});
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Posting defers the load to a later message on this thread. Rereading configuration on
		// every resume picks up any order saved elsewhere.
		new Handler().post(new Runnable()
		{
			@Override
			public void run()
			{
				loadMenuItemList();
				controlButtonDragAdapter.setList(controlItemList);
			}
		});
	}


	@Override
	protected void onPause()
	{
		super.onPause();
		// No broadcast while moving on to one of the control password screens
		if (!ControlPwdGestureActivity.class.getName().equals(redirectClass)
				&& !ControlPwdInputActivity.class.getName().equals(redirectClass))
		{
			// Tells receivers the screen is leaving without saving a new order.
			notifyMenuChanged(false);
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	private void notifyMenuChanged()
	{
		notifyMenuChanged(true);
	}

	private void notifyMenuChanged(boolean isSaveMenu)
	{
		// Saving before sending means receivers that read the configuration get the new order.
		if (isSaveMenu)
		{
			saveMenuItemList();
		}
		Intent intent = new Intent(ACTION_RECEIVER_MENU_ITEM_CHANGED);
		intent.putExtra("isChange", isSaveMenu);
		sendBroadcast(intent);
	}

	private void loadMenuItemList()
	{
		if (controlItemList == null)
			controlItemList = new ArrayList<CONST>();
		controlItemList.clear();

		// Both a missing key and an empty stored string end up using the default order.
		String order = configurationManager.getShareString(KEY_CONTROL_ITEM_LIST, defaultItemList);
		if (TextUtils.isEmpty(order))
		{
			order = defaultItemList;
		}
		final String[] orderArr = order.split(",");
		for (String item : orderArr)
		{
			// Enum valueOf throws IllegalArgumentException for any token that is not an exact
			// CONST name. Because the split does no trimming, an entry like "A, B" or "A,,B"
			// fails.
			CONST itemID = CONST.valueOf(item);
			controlItemList.add(itemID);
		}
	}

	private void saveMenuItemList()
	{
		// This string must use the same comma-separated enum-name format that loadMenuItemList
		// parses.
		String list = controlButtonDragAdapter.getItemListString();
		configurationManager.putShareString(KEY_CONTROL_ITEM_LIST, list);
	}


	@Override
	public void overridePendingTransition(int enterAnim, int exitAnim)
	{
		// Ignores the requested animations, so every transition this activity asks for uses these
		// two.
		super.overridePendingTransition(
				R.anim.slide_in_from_top,
				R.anim.slide_in_from_bottom);
	}

}
