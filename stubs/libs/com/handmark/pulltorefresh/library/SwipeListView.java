/*
 * Stand-in for SwipeListView (com.handmark.pulltorefresh.library), written from this app's
 * callers: a ListView whose rows hide a "right" part that a swipe to the left brings out.
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A row's right part is the view with the id given to setSwipeRightId, or, when no id is given,
 * the last child of the row's root. It is GONE until the row is swiped to the left; then it is
 * shown and the row scrolls left by its width, so it sits at the row's right edge (rows are
 * expected to be a horizontal LinearLayout: the content filling the width, then the right part).
 * At most one row has its right part out; hiddenRight(), a swipe to the right or a new adapter
 * puts it back.
 */
public class SwipeListView extends ListView {

    private final int touchSlop;
    private boolean swipeAble = true;
    private int swipeRightId = NO_ID;
    /** Adapter position whose right part is out, or INVALID_POSITION. */
    private int rightShownPosition = INVALID_POSITION;
    private float downX;
    private float downY;
    private int downPosition = INVALID_POSITION;
    private boolean swiping;

    public SwipeListView(Context context) {
        this(context, null);
    }

    public SwipeListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /** false stops swipes and hides a right part that is out. */
    public void setSwipeAble(boolean swipeAble) {
        this.swipeAble = swipeAble;
        if (!swipeAble) {
            hiddenRight();
        }
    }

    public void setSwipeRightId(int swipeRightId) {
        this.swipeRightId = swipeRightId;
        updateRows();
    }

    public void hiddenRight() {
        rightShownPosition = INVALID_POSITION;
        updateRows();
    }

    /** The adapter is wrapped so every row it hands out gets its right part shown or hidden. */
    @Override
    public void setAdapter(ListAdapter adapter) {
        rightShownPosition = INVALID_POSITION;
        if (adapter == null) {
            super.setAdapter(null);
            return;
        }
        super.setAdapter(new HeaderViewListAdapter(null, null, adapter) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                showRight(row, position == rightShownPosition);
                return row;
            }
        });
    }

    private void updateRows() {
        int first = getFirstVisiblePosition();
        for (int i = 0; i < getChildCount(); i++) {
            showRight(getChildAt(i), first + i == rightShownPosition);
        }
    }

    private View findRight(View row) {
        if (swipeRightId != NO_ID) {
            return row.findViewById(swipeRightId);
        }
        if (row instanceof ViewGroup && ((ViewGroup) row).getChildCount() > 1) {
            ViewGroup group = (ViewGroup) row;
            return group.getChildAt(group.getChildCount() - 1);
        }
        return null;
    }

    private void showRight(View row, boolean shown) {
        View right = findRight(row);
        if (right == null) {
            return;
        }
        right.setVisibility(shown ? VISIBLE : GONE);
        int width = 0;
        if (shown) {
            ViewGroup.LayoutParams lp = right.getLayoutParams();
            if (lp != null && lp.width > 0) {
                width = lp.width;
            } else {
                int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
                right.measure(unspecified, unspecified);
                width = right.getMeasuredWidth();
            }
        }
        row.scrollTo(width, 0);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return trackSwipe(ev) || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!trackSwipe(ev)) {
            return super.onTouchEvent(ev);
        }
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_UP) {
            if (ev.getX() < downX) {
                rightShownPosition = downPosition;
                updateRows();
            } else {
                hiddenRight();
            }
        }
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            swiping = false;
        }
        return true;
    }

    /**
     * Follows a touch and tells whether it is a swipe: a move wider than the touch slop and wider
     * than it is tall, starting on a row, while swipes are allowed. When a swipe starts, the list's
     * own handling of the touch (tap, long press, scroll) is cancelled.
     */
    private boolean trackSwipe(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                downPosition = pointToPosition((int) downX, (int) downY);
                swiping = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - downX;
                if (!swiping && swipeAble && downPosition != INVALID_POSITION
                        && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(ev.getY() - downY)) {
                    swiping = true;
                    if (getParent() != null) {
                        getParent().requestDisallowInterceptTouchEvent(true);
                    }
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.onTouchEvent(cancel);
                    cancel.recycle();
                }
                break;
            default:
                break;
        }
        return swiping;
    }
}
