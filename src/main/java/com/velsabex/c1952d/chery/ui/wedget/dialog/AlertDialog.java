/*
 * Builds a centered alert dialog with an optional title, a message area and up to two buttons, all
 * from one fixed layout. The constructors inflate that layout and hide the title and both buttons,
 * so each appears only once its setter is called. Content is placed in two steps: setView stores
 * an optional custom view, and setContent then puts either that view or a default text view into
 * the content container. The cancel button dismisses the dialog until the two-argument
 * setNegativeButton replaces its listener.
 */
package com.velsabex.c1952d.chery.ui.wedget.dialog;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velsabex.c1952d.chery.R;

/**
 * 通用弹出对话框类
 */
public class AlertDialog extends ViewDialog {
    private Context mContext;

    private TextView mTitleTv;//对话框标题
    private TextView mContentTv;//对话框内容
    private Button mConfirmBt;//确认按钮
    private Button mCancelBt;//取消按钮
    private View alertView = null;//对话框内容为View

    public AlertDialog(Context ctx) {
        super(ctx);
        mContext = ctx;
        initDialog();
    }

    public AlertDialog(Context ctx, int style) {
        super(ctx, style);
        mContext = ctx;
        initDialog();
    }

    /**
     * 初始化对话框窗口基本框架
     */
    private void initDialog() {
        // 设置对话框布局
        this.setContentView(R.layout.dlg_alter_common);
        // 标题
        mTitleTv = (TextView) this.findViewById(R.id.dlg_title);
        mTitleTv.setVisibility(View.GONE);
        // 确定按钮
        mConfirmBt = (Button)this.findViewById(R.id.btn_sure);
        mConfirmBt.setVisibility(View.GONE);
        // 取消按钮
        mCancelBt = (Button)this.findViewById(R.id.btn_cancel);
        mCancelBt.setVisibility(View.GONE);
        // 取消按钮监听器
        mCancelBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This is the default cancel action. The two-argument setNegativeButton overwrites
                // it, and after that cancel dismisses only if the new listener does so.
                AlertDialog.this.dismiss();
            }
        });
    }

    /**
     * 设置对话框内容
     *
     * @param showView
     * @param msg
     */
    private void setMessageLayout(View showView, String msg) {
        // 显示内容布局
        LinearLayout changeContentLayout = (LinearLayout) this.findViewById(R.id.change_content_layout);
        // 如果显示内容View为空
        if (showView == null) {
            //显示内容布局中已有子View
            if (changeContentLayout.getChildCount() > 0) {
                // Both branches swap only the first child, and only when the container already
                // holds one; with an empty container nothing is added. Here the old child is
                // replaced by a freshly inflated default text view, so mContentTv always refers to
                // the latest one.
                changeContentLayout.removeViewAt(0);
                //初始化新的显示内容View
                View view = LayoutInflater.from(mContext).inflate(R.layout.dlg_alter_default, null);
                //改变显示内容
                mContentTv = (TextView) view.findViewById(R.id.dlg_msg);
                //显示内容文字
                mContentTv.setText(msg);
                changeContentLayout.addView(view);
            }
            //如果显示内容不为空
        } else {
            //若显示内容View不在该布局中
            if (!changeContentLayout.equals(showView.getParent())) {
                //显示内容布局中已有子View
                if (changeContentLayout.getChildCount() > 0) {
                    // Reached only when showView is not already a child of this container, so
                    // repeated setContent calls with the same view leave it in place instead of
                    // adding it again.
                    changeContentLayout.removeViewAt(0);
                    changeContentLayout.addView(showView);
                }
            }
        }
    }

    /**
     * 移除标题
     */
    private void removeTitleLayout() {
        LinearLayout changeTitleLayout = (LinearLayout) this.findViewById(R.id.change_title_layout);
        changeTitleLayout.setVisibility(View.GONE);
    }

    /**
     * 设置标题
     *
     * @param title
     */
    public void setTitle(String title) {
        // A null or zero-length title hides the whole title container rather than showing an empty
        // bar.
        if (TextUtils.isEmpty(title) || title == null) {
            removeTitleLayout();
        } else {
            LinearLayout changeTitleLayout = (LinearLayout) this.findViewById(R.id.change_title_layout);
            changeTitleLayout.setVisibility(View.VISIBLE);
            mTitleTv.setVisibility(View.VISIBLE);
            mTitleTv.setText(title);
        }
    }

    @Override
    public void show() {
        // This guard means a second show() while the dialog is visible does not call Dialog.show
        // again.
        if(!isShowing()){
            super.show();
        }
    }

    public void setView(View view) {
        // The view is only stored here and takes effect on the next setContent call, so setView
        // must come first.
        alertView = view;
    }

    /*
     * 设置对话框内容
     * message
     */
    public void setContent(String message) {
        setMessageLayout(alertView, message);
    }

    /**
     * 设置确认按钮
     *
     * @param msg
     * @param vl
     */
    public void setPositiveButton(String msg, View.OnClickListener vl) {
        mConfirmBt.setVisibility(View.VISIBLE);
        mConfirmBt.setText(msg);
        // The confirm listener belongs to the caller alone; nothing here dismisses the dialog
        // after a confirm click.
        mConfirmBt.setOnClickListener(vl);
    }

    /**
     * 设置取消按钮
     */
    public void setNegativeButton(String msg) {
        mCancelBt.setVisibility(View.VISIBLE);
        // Keeps the dismissing listener installed in initDialog.
        mCancelBt.setText(msg);
    }
    /**
     *
     * 设置取消按钮
     *
     */
    public void setNegativeButton(String msg, View.OnClickListener vl) {
        mCancelBt.setVisibility(View.VISIBLE);
        mCancelBt.setText(msg);
        mCancelBt.setOnClickListener(vl);
    }

    /**
     * 获取取消按钮
     *
     * @return
     */
    public Button getCancelButton() {
        return mCancelBt;
    }

    /**
     * 获取确认按钮
     *
     * @return
     */
    public Button getConfirmButton() {
        return mConfirmBt;
    }
}
