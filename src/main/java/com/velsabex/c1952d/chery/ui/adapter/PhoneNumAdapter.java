/*
 * Shows each string in the list as the text of one row.
 */
package com.velsabex.c1952d.chery.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velsabex.c1952d.chery.R;
import com.velsabex.c1952d.chery.ui.common.adapter.ArrayListAdapter;

public class PhoneNumAdapter extends ArrayListAdapter<String>{

    public PhoneNumAdapter(Context context) {
        super(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        String item = getItem(position);
        // The cast below requires the inflated layout's root view to be a TextView; otherwise it
        // throws a ClassCastException.
        if(convertView == null){
            convertView = inflater.inflate(R.layout.item_list_dlg_phone_num, null);
        }
        ((TextView)convertView).setText(item);
        return convertView;
    }
}
