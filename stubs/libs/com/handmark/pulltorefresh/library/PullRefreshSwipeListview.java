/*
 * Stand-in for PullRefreshSwipeListview (com.handmark.pulltorefresh.library): a PullToRefreshBase
 * around a SwipeListView, with the members this app's callers use.
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AdapterView;
import android.widget.ListAdapter;

public class PullRefreshSwipeListview extends PullToRefreshBase<SwipeListView> {

    public PullRefreshSwipeListview(Context context) {
        super(context);
    }

    public PullRefreshSwipeListview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected SwipeListView createRefreshableView(Context context, AttributeSet attrs) {
        SwipeListView listView = new SwipeListView(context);
        listView.setId(android.R.id.list);
        return listView;
    }

    public void setAdapter(ListAdapter adapter) {
        getRefreshableView().setAdapter(adapter);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        getRefreshableView().setOnItemClickListener(listener);
    }

    /** Hides the swiped-out right part of the list's row, if one is out. */
    public void hiddenRight() {
        getRefreshableView().hiddenRight();
    }
}
