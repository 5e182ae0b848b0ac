/*
 * Shows a full-screen popup that displays the logged-in account's user name and holds fields for
 * an SMS verification code and an optional remote-control password. It also runs a countdown
 * before another code can be requested. The constructor inflates the layout, fills the phone field
 * from the account manager, and sizes the window from the hosting Activity's display. Confirm and
 * send clicks go to the caller's listener, which can read the two public text fields; cancel only
 * dismisses.
 */
package com.velsabex.c1952d.chery.ui.wedget.dialog;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velsabex.c1952d.chery.R;
import com.velsabex.c1952d.chery.logic.manager.AccountManager;
import com.velsabex.c1952d.chery.ui.common.BaseActivity;

public class DeviceManagePopWindow extends PopupWindow {

    private Button btn_confirm;
    private Button btn_cancel;
    private Button btn_send;
    private View mMenuView;
    private TextView mPhoneTV = null;
    public TextView mSmsVerifyCodeTV = null;
    public TextView mRemoteCtrlPwdTV = null;
    private AccountManager mAm;
    private RelativeLayout rl_CtrlPwd = null;
    private Context mContext;

    /**
     * The context must be a BaseActivity, because it is cast for getManager, and also an Activity,
     * because getScreenHight and getStatusBarHeight cast it.
     */
    public DeviceManagePopWindow(Context context, View.OnClickListener itemsOnClick){
        super(context);
        mContext = context;
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mMenuView = inflater.inflate(R.layout.pop_device_manage_dialog, null);
        btn_send = (Button) mMenuView.findViewById(R.id.pop_bt_send);
        btn_confirm = (Button) mMenuView.findViewById(R.id.pop_btn_confirm);
        btn_cancel = (Button) mMenuView.findViewById(R.id.pop_btn_cancel);

        mPhoneTV = (TextView) mMenuView.findViewById(R.id.pop_tv_phone_no);
        mSmsVerifyCodeTV = (TextView) mMenuView.findViewById(R.id.pop_et_identify_code);
        mRemoteCtrlPwdTV = (TextView) mMenuView.findViewById(R.id.pop_et_control_code);

        rl_CtrlPwd = (RelativeLayout) mMenuView.findViewById(R.id.pop_control_code);

        //取消按钮
        btn_cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                //销毁弹出框
                dismiss();
            }
        });
        //设置按钮监听
        btn_confirm.setOnClickListener(itemsOnClick);
        // One listener serves both buttons, so it has to tell them apart by the clicked view, for
        // example by comparing it with getConfirmBtn().
        btn_send.setOnClickListener(itemsOnClick);

        mAm = (AccountManager) ((BaseActivity) mContext)
                .getManager(AccountManager.class);
        mPhoneTV.setText(mAm.getAccountEntry().userName);

        //设置弹出窗体的View
        this.setContentView(mMenuView);
        //设置弹出窗体的宽
        this.setWidth(getScreenHight(false));
        //设置弹出窗体的高
        this.setHeight(getScreenHight(true)-getStatusBarHeight());
        //设置弹出窗体可点击
        this.setFocusable(true);
        //设置弹出窗体动画效果
        this.setAnimationStyle(R.style.AnimBottom);
        //实例化一个半透明的ColorDrawable
        ColorDrawable dw = new ColorDrawable(0xf2021720);
        //设置弹出窗体的背景
        this.setBackgroundDrawable(dw);

        this.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }

    /**
     * Countdown length in one-second ticks. These fields are initialised before the constructor
     * body runs, so the Handler binds to the constructing thread's Looper.
     */
    private final int VERIFY_COUNT = 60;
    private int mVerifyCount = VERIFY_COUNT;
    private Handler mHandler = new Handler();
    private Runnable mVerifyTimer = new Runnable() {

        @Override
        public void run() {
            // Trace from 60: the first tick, one second after setTimeCount, shows 59. Ticks
            // continue while the count stays positive. On the 60th tick the count reaches 0, so it
            // is reset to 60 and the button gets back its enabled default text.
            mVerifyCount--;
            btn_send.setText(mVerifyCount + "秒后重试");

            if (mVerifyCount > 0) {
                mHandler.postDelayed(this, 1000);
            } else {
                mVerifyCount = VERIFY_COUNT;
                btn_send.setText("获取验证码");
                btn_send.setEnabled(true);
            }
        }

    };

    public void setTimeCount() {
        // Disables send until the countdown ends. The first tick is delayed by one second, so the
        // button keeps its current text during that second.
        btn_send.setEnabled(false);
        mHandler.postDelayed(mVerifyTimer, 1000);
    }

    public View getConfirmBtn() {
        return btn_confirm;
    }

    public void showCtrlPwd(boolean isSHowCtrlPwd) {
        if(!isSHowCtrlPwd) {
            rl_CtrlPwd.setVisibility(View.GONE);
        } else {
            rl_CtrlPwd.setVisibility(View.VISIBLE);
        }
    }

    private int getScreenHight(boolean isHeight) {
        DisplayMetrics dm = new DisplayMetrics();
        ((Activity) mContext).getWindowManager().getDefaultDisplay()
                .getMetrics(dm);
        int screenWidth = dm.widthPixels;         // 屏幕宽度（像素）
        int screenHeight = dm.heightPixels;            // 屏幕高度（像素）

        return isHeight ? screenHeight : screenWidth;
    }

    private int getStatusBarHeight() {
        Rect frame = new Rect();
        ((Activity) mContext).getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        // The visible frame's top edge is taken as the status bar height.
        int statusBarHeight = frame.top;

        return statusBarHeight;
    }
}
