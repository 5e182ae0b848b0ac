/*
 * Sets up a settings screen with two clickable rows and a voice checkbox. Both rows share onClick,
 * which has only a default branch, so clicking them does nothing. The checkbox swaps its
 * background image each time its checked state changes.
 */
package com.velsabex.c1952d.chery.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.velsabex.c1952d.chery.R;
import com.velsabex.c1952d.chery.ui.common.TemplateActivity;

public class RecordSetActivity extends TemplateActivity implements View.OnClickListener {
	private LinearLayout choiceDevice, recordResolutionSet;
	private CheckBox imgVoiceSet;
	private int clickTimes;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_record_set);
		mTitleBar.setTitle("行车记录仪设置");
		initView(); 
	}

	private void initView() {
		choiceDevice = (LinearLayout) findViewById(R.id.chose_device);
		recordResolutionSet = (LinearLayout) findViewById(R.id.set_resolution);
		imgVoiceSet = (CheckBox) findViewById(R.id.voice_set);
		// 设置监听
		choiceDevice.setOnClickListener(this);
		recordResolutionSet.setOnClickListener(this);
		// The background follows the checked flag only on changes; it is not set here for the
		// initial state.
		imgVoiceSet
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton button,
							boolean isClick) {
						if (!isClick) {
							imgVoiceSet.setBackgroundResource(R.drawable.btn_set_off);
						} else {
							imgVoiceSet.setBackgroundResource(R.drawable.btn_set_on);

						}
					}
				});
		clickTimes = 0;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		default:
			break;
		}

	}
	  
}
