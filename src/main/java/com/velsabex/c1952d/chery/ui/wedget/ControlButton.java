/*
 * A FrameLayout control whose child layout is chosen by a styled type attribute (2, 1 or 3) and
 * inflated in onFinishInflate. Methods that look up btn_bg, view_icon or view_text only work after
 * that inflation. Loading is shown in one of two ways: type 3 runs the icon background's
 * AnimationDrawable, and other types play a flicker animation on the icon. dismissLoading also
 * clears the running control on the shared CarStatusManager.
 */
package com.velsabex.c1952d.chery.ui.wedget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velsabex.c1952d.chery.R;
import com.velsabex.c1952d.chery.logic.manager.CarStatusManager;
import com.velsabex.c1952d.chery.logic.manager.ManagerFactory;

public class ControlButton extends FrameLayout {
	private int type;
	private Drawable icon;
	private String text;
	private boolean isClickable = true;
	private OnClickListener onClickListener;
	private CarStatusManager carStatusManager;
	private Animation alphaAnimation;

	public ControlButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray typed = getContext().obtainStyledAttributes(attrs,
				R.styleable.ControlButtonAttrs);
		// Attributes are read by position in ControlButtonAttrs: 0 is type, 1 is icon and 2 is
		// text. When type is not set it defaults to 1, the common layout.
		type = typed.getInt(0, 1);
		icon = typed.getDrawable(1);
		text = typed.getString(2);
		carStatusManager = (CarStatusManager) ManagerFactory.getInstance()
				.getManager(context, CarStatusManager.class);

		alphaAnimation = AnimationUtils.loadAnimation(context,
				R.anim.flicker_anim);
	}

	public ControlButton(Context context, AttributeSet attrs) {
		// Passes -1 as defStyle to the three-argument constructor.
		this(context, attrs, -1);
	}

	public void startClick() {
		// Fires the listener only if one was stored while the button was not clickable, and passes
		// it the btn_bg view.
		if (onClickListener != null) {
			onClickListener.onClick(findViewById(R.id.btn_bg));
		}
	}

	public int getType() {
		return type;
	}

	@Override
	public void setClickable(boolean clickable) {
		this.isClickable = clickable;
		findViewById(R.id.btn_bg).setClickable(clickable);
	}

	@Override
	public void setOnClickListener(OnClickListener onClickListener) {
		// A listener set while clickable goes straight to btn_bg and is not stored, so startClick
		// will then do nothing. A listener set while not clickable is only stored for startClick.
		// Because of this, setClickable must be called before this method.
		if (isClickable) {
			findViewById(R.id.btn_bg).setOnClickListener(onClickListener);
		} else {
			this.onClickListener = onClickListener;
		}
	}

	public void setSuperOnClickListener(OnClickListener onClickListener) {
		// Attaches the listener to this outer frame instead of to the inner btn_bg view.
		super.setOnClickListener(onClickListener);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// 按钮类型: 2 启动, 1 普通, 3 网格菜单
		if (type == 2) {
			inflate(getContext(), R.layout.view_ctrl_btn_start, this);
		} else if (type == 1) {
			inflate(getContext(), R.layout.view_ctrl_btn_common, this);
			((LinearLayout) findViewById(R.id.btn_bg))
					.setBackgroundDrawable(icon);
			setText(text);
		} else if (type == 3) {
			inflate(getContext(), R.layout.item_grid_drag_menu, this);
			((ImageView) findViewById(R.id.view_icon))
					.setImageDrawable(icon);
			setText(text);
		}
	}

	public void showLoading() {
		// Type 3 casts the icon background to AnimationDrawable and turns off one-shot, so the
		// frames loop until dismissLoading stops them.
		if (type == 3) {
			AnimationDrawable drawable = (AnimationDrawable) findViewById(R.id.view_icon)
					.getBackground();
			drawable.setOneShot(false);
			drawable.start();
		} else {
			startLoading();
		}
	}

	public void dismissLoading() {
		if (type == 3) {
			Drawable background = findViewById(R.id.view_icon).getBackground();
			if (background instanceof AnimationDrawable) {
				((AnimationDrawable) background).stop();
			}
		} else {
			stopLoading();
		}
		// The running control is cleared in both branches, whatever the button type.
		carStatusManager.setRunningControl(null);
	}

	public void startLoading() {
		findViewById(R.id.view_icon).startAnimation(alphaAnimation);
	}

	public void stopLoading() {
		// Cancels the shared animation and then clears it from the icon, so the icon stops
		// flickering right away.
		if (alphaAnimation != null)
			alphaAnimation.cancel();
		findViewById(R.id.view_icon).clearAnimation();
	}

	public void setText(String text) {
		((TextView) findViewById(R.id.view_text)).setText(text);
	}
	
	public void setStatusText(String text) {
		((TextView) findViewById(R.id.view_text_status)).setText(text);
	}
	
	public void setIcon(int res){
		((ImageView) findViewById(R.id.view_icon)).setImageResource(res);
	}
	
	public void setBackground(int res){
		((LinearLayout) findViewById(R.id.btn_bg)).setBackgroundResource(res);
	}
	
	public void setIconStatus(int res){
		((ImageView) findViewById(R.id.view_icon)).setBackgroundResource(res);
	}

	public String getText() {
		return ((TextView) findViewById(R.id.view_text)).getText().toString();
	}
	
	
}
