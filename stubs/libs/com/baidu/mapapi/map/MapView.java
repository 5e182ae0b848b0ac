// Stand-in for the Baidu map SDK class MapView, doing just what the app calls: a view group
// holding one BaiduMap (overlays and status are kept there, no tiles are drawn) and the
// views pinned onto the map.
package com.baidu.mapapi.map;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class MapView extends ViewGroup {

    private final BaiduMap map = new BaiduMap();

    public MapView(Context context) {
        super(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BaiduMap getMap() {
        return map;
    }

    /** No scale bar is drawn here, so there is nothing to show or hide. */
    public void showScaleControl(boolean show) {
    }

    /** No zoom buttons are drawn here, so there is nothing to show or hide. */
    public void showZoomControls(boolean show) {
    }

    // With no map engine there is nothing to resume, pause or free.
    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measureChildren(widthMeasureSpec, heightMeasureSpec);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * With no map projection, a pinned view stands with its bottom centre on the middle of the
     * map, moved by its yOffset.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int w = child.getMeasuredWidth();
            int h = child.getMeasuredHeight();
            int offset = child.getLayoutParams() instanceof MapViewLayoutParams
                    ? ((MapViewLayoutParams) child.getLayoutParams()).yOffset : 0;
            int left = (r - l - w) / 2;
            int top = (b - t) / 2 - h + offset;
            child.layout(left, top, left + w, top + h);
        }
    }
}
