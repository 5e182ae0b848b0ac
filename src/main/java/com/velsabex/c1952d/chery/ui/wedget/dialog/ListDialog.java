/*
 * Shows a centered dialog that lists string actions, with an optional header view or title text
 * and a fixed cancel row. A private adapter reads the dialog's current actionList, so
 * show(ArrayList) can swap in a new list and refresh it before showing. Item clicks are forwarded
 * to the caller's listener, and then the dialog dismisses itself.
 */
package com.velsabex.c1952d.chery.ui.wedget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.velsabex.c1952d.chery.R;

import java.util.ArrayList;

public class ListDialog extends Dialog implements AdapterView.OnItemClickListener {
    private ClickActionAdapter actionAdapter;
    private ArrayList<String> actionList;
    private AdapterView.OnItemClickListener itemClickListener;
    private ListView listView;

    public ListDialog(Context context, ArrayList<String> actionList, AdapterView.OnItemClickListener onItemClickListener) {
        this(context, actionList, null, onItemClickListener);
    }

    public ListDialog(Context context, ArrayList<String> actionList, View header, AdapterView.OnItemClickListener onItemClickListener) {
        super(context, R.style.TranslucentDialog_Theme_Dialog);
        getWindow().getAttributes().gravity = Gravity.CENTER;
        getWindow().setContentView(R.layout.dlg_list_selector);
        this.actionList = actionList;
        this.itemClickListener = onItemClickListener;
        this.actionAdapter = new ClickActionAdapter();
        this.listView = (ListView) getWindow().findViewById(R.id.dlg_list);
        this.listView.setOnItemClickListener(this);
        // A header view becomes ListView position 0, so the positions passed to the caller's
        // listener are then one higher than the indexes in actionList.
        if(header != null){
            this.listView.addHeaderView(header);
        }
        initCancel();
        this.listView.setAdapter(this.actionAdapter);
    }

    public void setHeader(String header){
        // A null or empty title leaves the title and its divider as the layout defines them.
        if(!TextUtils.isEmpty(header)){
            TextView tvHeader = (TextView) getWindow().findViewById(R.id.tv_dlg_list_default_title);
            tvHeader.setVisibility(View.VISIBLE);
            tvHeader.setText(header);
            getWindow().findViewById(R.id.divider_dlg_list_title).setVisibility(View.VISIBLE);
        }
    }

    private void initCancel(){
        View cancel = getWindow().findViewById(R.id.dlg_cancel);
        ((TextView)cancel).setText("取消");
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }

    public void show(ArrayList<String> actionList) {
        // The adapter keeps no copy of the list and reads this field directly, so replacing it and
        // notifying is enough to redraw.
        this.actionList = actionList;
        this.actionAdapter.notifyDataSetChanged();
        show();
    }

    private class ClickActionAdapter extends BaseAdapter {
        ClickActionAdapter() {
        }

        public int getCount() {
            // actionList must be non-null whenever the list is laid out.
            return ListDialog.this.actionList.size();
        }

        public String getItem(int position) {
            return (String) ListDialog.this.actionList.get(position);
        }

        public long getItemId(int position) {
            return (long) position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // Rows are recycled. The row's root is cast to TextView, so that row layout must
                // be a single TextView.
                convertView = View.inflate(ListDialog.this.getContext(), R.layout.item_long_click_menu, null);
            }
            String item = (String) getItem(position);
            ((TextView) convertView).setText(item);
            convertView.setTag(item);
            return convertView;
        }
    }


    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Without a listener the click is ignored and the dialog stays open. With one, the
        // listener runs before dismiss.
        if (this.itemClickListener != null) {
            this.itemClickListener.onItemClick(parent, view, position, id);
            dismiss();
        }
    }
}
