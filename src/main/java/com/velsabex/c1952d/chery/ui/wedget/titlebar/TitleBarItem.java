/*
 * Base for title bar items. The constructor stores the context, builds the inflater and then asks
 * the subclass for its view through onCreatView. TitleBar adds that view using the params from
 * getLayoutParams.
 */
package com.velsabex.c1952d.chery.ui.wedget.titlebar;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

/**
 * TitleBar中的Item
 */
public abstract class TitleBarItem {

    protected LayoutInflater mInflater;
    protected View mItemView;
    protected Context mContext;

    protected boolean hasList = false;

    public TitleBarItem(Context context) {
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
        // This runs before any subclass field initializers, so onCreatView can rely only on
        // mContext and mInflater.
        mItemView = onCreatView(context);
    }

    public View getItemView(){return mItemView;}

    protected abstract View onCreatView(Context context);

    public LinearLayout.LayoutParams getLayoutParams(){
        return new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
    }

    public boolean centerAll(){
        return false;
    }
}
