/*
 * A non-cancelable progress dialog whose layout holds a spinner, an icon and a message; the
 * constructor looks these views up once. setIosToast swaps the spinner for an icon plus text, and
 * cleanIosToast swaps back. show() calls cleanIosToast after each display, so every reopening
 * starts in spinner mode while keeping the last text.
 */
package com.velsabex.c1952d.chery.ui.views;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velsabex.c1952d.chery.R;

public class IOSStyleProgressDialog extends Dialog {
	private Context context = null;
	private ProgressBar mPb;
	private ImageView mIcon;
	private TextView mText;

	public IOSStyleProgressDialog(Context context) {
		super(context, R.style.IOSStyleProgressDialog);
		this.context = context;
		this.setCancelable(false);
		this.setContentView(R.layout.dlg_ios_style_progressdialog);

		mPb = (ProgressBar) findViewById(R.id.loadingImageView);
		mIcon = (ImageView) findViewById(R.id.view_icon);
		mText = (TextView) findViewById(R.id.id_tv_loadingmsg);
	}

	/**
	 * 设置进度条消息
	 *
	 * @param strMessage
	 *            需要显示的消息
	 */
	public void setMessage(String strMessage) {
		// The view is looked up again here instead of using mText, and the null check makes the
		// call do nothing if the id is not found.
		TextView tvMsg = (TextView) this.findViewById(R.id.id_tv_loadingmsg);

		if (tvMsg != null) {
			tvMsg.setText(strMessage);
		}
	}

	/**
	 * 返回进度条消息
	 */
	public String getMessage() {
		// Returns an empty string when the message view cannot be found.
		String msg = "";
		TextView tvMsg = (TextView) this.findViewById(R.id.id_tv_loadingmsg);
		if (tvMsg != null) {
			msg = tvMsg.getText().toString();
		}

		return msg;
	}

	public void setIosToast(int icon, String text) {
		mIcon.setImageResource(icon);
		mIcon.setVisibility(View.VISIBLE);
		mPb.setVisibility(View.GONE);
		mText.setText(text);
	}

	public void cleanIosToast() {
		mIcon.setVisibility(View.GONE);
		mPb.setVisibility(View.VISIBLE);
	}

	@Override
	public void show() {
		super.show();

		// Runs after super.show() so an icon left by an earlier setIosToast does not carry into a
		// new display.
		cleanIosToast();
	}
}
