/*
 * Stand-in for the pull-to-refresh library's PullToRefreshBase (com.handmark.pulltorefresh.library),
 * written from this app's callers only: modes, the two listener kinds, onRefreshComplete(),
 * getRefreshableView() and setScrollingWhileRefreshingEnabled(). There is no pull animation: a
 * refresh starts through setRefreshing(...) and a plain text row shows while it runs.
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A vertical layout that holds the refreshable view between a header row (shown while a refresh
 * from the start runs) and a footer row (shown while a refresh from the end runs).
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    /**
     * Which ends may start a refresh. As a refresh direction, PULL_FROM_START is a pull down and
     * PULL_FROM_END a pull up.
     */
    public enum Mode {
        DISABLED, PULL_FROM_START, PULL_FROM_END, BOTH;

        boolean permits(Mode from) {
            return this == BOTH || this == from;
        }
    }

    /** Told of every refresh, whichever end it came from. */
    public interface OnRefreshListener<V extends View> {
        void onRefresh(PullToRefreshBase<V> refreshView);
    }

    /** Told separately of a pull down (from the start) and a pull up (from the end). */
    public interface OnRefreshListener2<V extends View> {
        void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

        void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
    }

    private final T refreshableView;
    private final TextView headerView;
    private final TextView footerView;
    private Mode mode = Mode.PULL_FROM_START;
    private OnRefreshListener<T> onRefreshListener;
    private OnRefreshListener2<T> onRefreshListener2;
    private boolean refreshing;
    private boolean scrollingWhileRefreshingEnabled;

    public PullToRefreshBase(Context context) {
        this(context, null);
    }

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        headerView = createStateView(context, "正在刷新…");
        refreshableView = createRefreshableView(context, attrs);
        footerView = createStateView(context, "正在加载…");
        addView(headerView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(refreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
        addView(footerView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /** Builds the view this layout refreshes; called once from the constructor. */
    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    private static TextView createStateView(Context context, String text) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setGravity(android.view.Gravity.CENTER);
        int padding = (int) (10 * context.getResources().getDisplayMetrics().density);
        view.setPadding(0, padding, 0, padding);
        view.setVisibility(GONE);
        return view;
    }

    public final T getRefreshableView() {
        return refreshableView;
    }

    public final void setMode(Mode mode) {
        this.mode = mode;
    }

    public final void setOnRefreshListener(OnRefreshListener<T> listener) {
        onRefreshListener = listener;
        onRefreshListener2 = null;
    }

    public final void setOnRefreshListener(OnRefreshListener2<T> listener) {
        onRefreshListener2 = listener;
        onRefreshListener = null;
    }

    /** false (the default) keeps touches away from the refreshable view while a refresh runs. */
    public final void setScrollingWhileRefreshingEnabled(boolean enabled) {
        scrollingWhileRefreshingEnabled = enabled;
    }

    public final boolean isRefreshing() {
        return refreshing;
    }

    /** Starts a refresh as a pull down would. */
    public final void setRefreshing() {
        setRefreshing(Mode.PULL_FROM_START);
    }

    /**
     * Starts a refresh as a pull from the given end (PULL_FROM_START or PULL_FROM_END) would: only
     * when the mode allows that end and no refresh is running. The listener is told at once.
     */
    public final void setRefreshing(Mode from) {
        if (refreshing || !mode.permits(from)) {
            return;
        }
        refreshing = true;
        boolean fromStart = from == Mode.PULL_FROM_START;
        (fromStart ? headerView : footerView).setVisibility(VISIBLE);
        if (onRefreshListener != null) {
            onRefreshListener.onRefresh(this);
        } else if (onRefreshListener2 != null) {
            if (fromStart) {
                onRefreshListener2.onPullDownToRefresh(this);
            } else {
                onRefreshListener2.onPullUpToRefresh(this);
            }
        }
    }

    /** Ends the running refresh and hides its row. */
    public final void onRefreshComplete() {
        refreshing = false;
        headerView.setVisibility(GONE);
        footerView.setVisibility(GONE);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (refreshing && !scrollingWhileRefreshingEnabled) {
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (refreshing && !scrollingWhileRefreshingEnabled) {
            return true;
        }
        return super.onTouchEvent(event);
    }
}
