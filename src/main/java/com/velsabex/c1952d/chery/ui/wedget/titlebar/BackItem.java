/*
 * Builds a title bar back button from the shared text-button layout, with a left arrow icon and
 * the label "返回". A click runs the given listener. When no listener is given, it finishes the
 * Activity that owns the clicked view.
 */
package com.velsabex.c1952d.chery.ui.wedget.titlebar;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.velsabex.c1952d.chery.R;

/**
 * 返回按钮，未指定监听时点击关闭当前Activity
 */
public class BackItem extends TitleBarItem {
    public BackItem(Context context) {
        this(context, null);
    }

    public BackItem(Context context, View.OnClickListener listener) {
        super(context);

        // The default handler casts the view's context to Activity, so an item built without a
        // listener must be inflated with an Activity context.
        if (listener == null) {
            mItemView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    ((Activity) v.getContext()).finish();
                }
            });
        } else {
            mItemView.setOnClickListener(listener);
        }


    }

    @Override
    protected View onCreatView(Context context) {
        View btn = View.inflate(context, R.layout.view_tb_item_text_btn, null);
        ((TextView) btn.findViewById(R.id.tb_text_btn)).setCompoundDrawablesWithIntrinsicBounds(context.getResources().getDrawable(R.drawable.ic_acbar_arrow_left), null, null, null);
        ((TextView) btn.findViewById(R.id.tb_text_btn)).setText("返回");
        return btn;
    }
}
