/*
 * Title bar item with one image button: the base constructor inflates the image-button layout,
 * then this constructor sets the drawable and the click listener on its tb_image_btn view.
 */
package com.velsabex.c1952d.chery.ui.wedget.titlebar;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.velsabex.c1952d.chery.R;

public class ImageButtonItem extends TitleBarItem {

    public ImageButtonItem(Context context, int drawableID, View.OnClickListener listener) {
        super(context);
        mItemView.findViewById(R.id.tb_image_btn).setOnClickListener(listener);
        ((ImageView) mItemView.findViewById(R.id.tb_image_btn)).setImageResource(drawableID);
    }

    @Override
    protected View onCreatView(Context context) {
        View v = mInflater.inflate(R.layout.view_tb_item_image_btn, null);
        return v;
    }
}
