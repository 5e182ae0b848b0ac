/*
 * Sets up the control screen by attaching the title bar with a back item and handing five button
 * views to CarStatusManager, each paired with the CommandType it stands for. The three managers
 * are fetched from the TemplateActivity base in onCreate. After the buttons are registered, the
 * manager is asked to refresh its local status.
 */
package com.velsabex.c1952d.chery.ui;

import android.os.Bundle;
import android.view.View;

import com.velsabex.c1952d.chery.R;
import com.velsabex.c1952d.chery.logic.manager.CarStatusManager;
import com.velsabex.c1952d.chery.logic.manager.EquipManager;
import com.velsabex.c1952d.chery.logic.manager.ProtocolManager;
import com.velsabex.c1952d.chery.ui.common.TemplateActivity;
import com.velsabex.c1952d.chery.ui.wedget.titlebar.BackItem;
import com.velsabex.c1952d.chery.ui.wedget.titlebar.TitleBar;
import com.velsabex.protocol.socket.client.constant.CommandType;

public class ControlGridActivity extends TemplateActivity implements View.OnClickListener
{
	private CarStatusManager carStatusManager;

	private ProtocolManager protocolManager;

	private EquipManager equipManager;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_control_grid);
		mTitleBar.setTitle("功能列表");
		mTitleBar.addItem(new BackItem(this), TitleBar.SIDE_TYPE.LEFT);

		// All three managers come from the base class's getManager lookup, so this has to run
		// after super.onCreate.
		carStatusManager = getManager(CarStatusManager.class);
		protocolManager = getManager(ProtocolManager.class);
		equipManager = getManager(EquipManager.class);

		// Each registration pairs one button from the layout with one CommandType, so
		// setContentView must already have inflated these ids.
		carStatusManager.registerControlItem(findViewById(R.id.btn_car_window), CommandType.CAR_WINDOWS_DATA);
		carStatusManager.registerControlItem(findViewById(R.id.btn_car_lock), CommandType.CAR_DOOR_LOCK_DATA);
		carStatusManager.registerControlItem(findViewById(R.id.btn_car_trunk), CommandType.CAR_TRUNK_DATA);
		carStatusManager.registerControlItem(findViewById(R.id.btn_car_search), CommandType.SEARCH_MY_CAR);
		carStatusManager.registerControlItem(findViewById(R.id.btn_lock_car), CommandType.SET_CAR);
		// Runs only after all five registrations, so the refresh happens with every button already
		// handed to the manager.
		carStatusManager.refreshLocalStatus();
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		}
	}


}
