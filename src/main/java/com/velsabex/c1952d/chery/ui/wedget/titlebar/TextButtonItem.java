/*
 * Title bar item wrapping a single text button from the text-button layout. The constructor sets
 * its label and listener, and later calls can change the text, add an icon or trigger the click
 * from code.
 */
package com.velsabex.c1952d.chery.ui.wedget.titlebar;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.TextView;

import com.velsabex.c1952d.chery.R;

public class TextButtonItem extends TitleBarItem {

    public static final int LEFT_ICON = 1;
    public static final int RIGHT_ICON = 2;

    public TextButtonItem(Context context, String text, View.OnClickListener listener) {
        super(context);
        mItemView.findViewById(R.id.tb_text_btn).setOnClickListener(listener);
        ((TextView) mItemView.findViewById(R.id.tb_text_btn)).setText(text);
    }

    @Override
    protected View onCreatView(Context context) {
        View v = mInflater.inflate(R.layout.view_tb_item_text_btn, null);
        return v;
    }

    /**
     * Only RIGHT_ICON and LEFT_ICON have an effect; any other type leaves the button unchanged.
     * Each call sets all four compound drawables, so placing an icon on one side clears any icon
     * on the other.
     */
    public void setIcon(int iconId, int type) {
        Resources res = mContext.getResources();

        if (type == RIGHT_ICON) {
            ((TextView) mItemView.findViewById(R.id.tb_text_btn)).setCompoundDrawablesWithIntrinsicBounds(null, null, res.getDrawable(iconId), null);
        } else if (type == LEFT_ICON) {
            ((TextView) mItemView.findViewById(R.id.tb_text_btn)).setCompoundDrawablesWithIntrinsicBounds(res.getDrawable(iconId), null, null, null);
        }
    }

    public void setText(String txt) {
        ((TextView) mItemView.findViewById(R.id.tb_text_btn)).setText(txt);
    }

    public void performClick(){
        mItemView.findViewById(R.id.tb_text_btn).performClick();
    }
}
