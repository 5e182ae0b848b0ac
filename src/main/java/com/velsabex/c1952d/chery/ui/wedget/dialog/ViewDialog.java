/*
 * Base Dialog that centers its window and uses the translucent dialog theme unless a style is
 * given.
 */
package com.velsabex.c1952d.chery.ui.wedget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

import com.velsabex.c1952d.chery.R;

public class ViewDialog extends Dialog {

	private Context mContext;
	
	/**
	 * Field initialisers run right after the Dialog constructor, so the window already exists and
	 * both constructors can set gravity on its attributes.
	 */
	private Window mWindow = getWindow();
	private WindowManager.LayoutParams mWmParams = mWindow.getAttributes();
	
	public ViewDialog(Context context) {
		super(context, R.style.TranslucentDialog_Theme_Dialog);
		mWmParams.gravity = Gravity.CENTER;
		mContext = context;
	}
	
	public ViewDialog(Context context, int styleResId) {
		super(context, styleResId);
		mWmParams.gravity = Gravity.CENTER;
		mContext = context;
	}
	
}
