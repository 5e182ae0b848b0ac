/*
 * Lets the user reorder grid items by long-pressing one and releasing it over another cell. The
 * pressed item is hidden while a translucent snapshot of it follows the finger. The view only
 * reports the new order through OnReorderingListener and never changes the adapter, so the
 * listener must reorder the data and refresh the adapter. Touch coordinates are captured in
 * dispatchTouchEvent, the long click starts the drag, onInterceptTouchEvent and onTouchEvent take
 * over the gesture while dragging, and dispatchDraw paints the snapshot above the children.
 */
package com.velsabex.c1952d.chery.ui.wedget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import java.util.ArrayList;

/**
 * 可拖动排序的GridView：长按拿起一项，拖到另一格松开后通过OnReorderingListener给出新顺序。
 * 单击仍交给setOnItemClickListener设置的监听器。
 */
public class DragSortGridView extends GridView {

    public interface OnReorderingListener {
        /**
         * @param order 新顺序，order[新位置] = 原位置，例如{2,0,1}表示原第3项移到了最前
         */
        void onReordering(int[] order);
    }

    private OnReorderingListener onReorderingListener;
    /** 被拿起的项的位置，INVALID_POSITION表示没有在拖动 */
    private int dragPosition = INVALID_POSITION;
    private Bitmap dragBitmap;
    /** 手指相对被拿起项左上角的偏移 */
    private float offsetX, offsetY;
    /**
     * Latest touch position, updated before every dispatch, so startDrag and the snapshot drawing
     * use where the finger is now.
     */
    private float touchX, touchY;
    private final Paint dragPaint = new Paint();

    public DragSortGridView(Context context) {
        this(context, null);
    }

    public DragSortGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Alpha 180 of 255 draws the snapshot partly transparent.
        dragPaint.setAlpha(180);
        setOnItemLongClickListener(new OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                startDrag(view, position);
                // Returning true consumes the long press, so no item click follows it.
                return true;
            }
        });
    }

    public void setOnReorderingListener(OnReorderingListener listener) {
        this.onReorderingListener = listener;
    }

    private void startDrag(View view, int position) {
        // Bitmap.createBitmap rejects a zero width or height, so views not yet laid out do not
        // start a drag.
        if (view.getWidth() <= 0 || view.getHeight() <= 0) {
            return;
        }
        dragPosition = position;
        dragBitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(dragBitmap));
        // Example: a finger at (150,220) over a cell whose left and top are (100,200) gives an
        // offset of (50,20). The snapshot is then drawn at the finger minus (50,20) and stays
        // under the finger at the same spot.
        offsetX = touchX - view.getLeft();
        offsetY = touchY - view.getTop();
        view.setPressed(false);
        // The view is hidden rather than removed, so the grid layout keeps its empty slot while
        // the snapshot moves.
        view.setVisibility(View.INVISIBLE);
        invalidate();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        touchX = ev.getX();
        touchY = ev.getY();
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // 拖动中的事件都由onTouchEvent处理
        return dragPosition != INVALID_POSITION || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (dragPosition == INVALID_POSITION) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getAction()) {
            case MotionEvent.ACTION_MOVE:
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                // pointToPosition gives INVALID_POSITION when the finger is released outside every
                // cell, which cancels the reorder.
                stopDrag(ev, pointToPosition((int) ev.getX(), (int) ev.getY()));
                break;
            case MotionEvent.ACTION_CANCEL:
                stopDrag(ev, INVALID_POSITION);
                break;
        }
        // Every event of a drag is consumed here, so GridView neither scrolls nor clicks during
        // it.
        return true;
    }

    /**
     * 放下：落在另一格时把拿起的项移到该格，其余项依次顺移
     */
    private void stopDrag(MotionEvent ev, int dropPosition) {
        int from = dragPosition;
        dragPosition = INVALID_POSITION;
        dragBitmap = null;
        // 拖动中可能重新布局过，所以把所有子项都恢复显示
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setVisibility(View.VISIBLE);
        }
        // 让GridView结束这次触摸（清除按下状态）
        MotionEvent cancel = MotionEvent.obtain(ev);
        cancel.setAction(MotionEvent.ACTION_CANCEL);
        super.onTouchEvent(cancel);
        cancel.recycle();
        invalidate();

        // Releasing outside the grid, on the original cell, or with no listener ends the drag
        // without a callback.
        if (dropPosition == INVALID_POSITION || dropPosition == from || onReorderingListener == null) {
            return;
        }
        ArrayList<Integer> indexes = new ArrayList<Integer>();
        for (int i = 0; i < getAdapter().getCount(); i++) {
            indexes.add(i);
        }
        // remove(int) removes by index, and since indexes[i] equals i at this point, it removes
        // item from. Example: with 4 items, from 0 and drop 2, [0,1,2,3] becomes [1,2,3], and
        // inserting 0 at index 2 gives the order {1,2,0,3}.
        indexes.remove(from);
        indexes.add(dropPosition, from);
        int[] order = new int[indexes.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = indexes.get(i);
        }
        onReorderingListener.onReordering(order);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Drawn after the children, so the snapshot sits above them.
        super.dispatchDraw(canvas);
        if (dragBitmap != null) {
            canvas.drawBitmap(dragBitmap, touchX - offsetX, touchY - offsetY, dragPaint);
        }
    }
}
