/*
 * A toast centered on screen that shows a custom icon-and-message layout; show(int, String) fills
 * both views and then calls the plain Toast show.
 */
package com.velsabex.c1952d.chery.ui.views;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.velsabex.c1952d.chery.R;

public class IOSStyleToast extends Toast {
    private TextView msg;
    private ImageView icon;
	public IOSStyleToast(Context context) {
		super(context);
		View view=View.inflate(context, R.layout.ios_style_toast, null);
		msg = (TextView)view.findViewById(R.id.id_tv_loadingmsg);
		icon = (ImageView)view.findViewById(R.id.view_icon);
		setGravity(Gravity.CENTER,0,0);
		setView(view);
	}
	
	/**
	 * icon is a drawable resource id, passed to setImageResource.
	 */
	public void show(int icon,String msg) {
		this.msg.setText(msg);
		this.icon.setImageResource(icon);
		show();
	}
	

}
