/*
 * Stand-in for the SlidingMenu library's SlidingMenu (com.jeremyfeinstein.slidingmenu.lib),
 * written from this app's callers (MainActivity): a view that holds the activity's content above
 * a menu on the left. The menu comes out at once, without a sliding animation.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * The menu (behind) fills the width less the behind offset. When it shows, the content moves to
 * the right by the menu's width and the shadow is drawn along the content's left edge; when the
 * content shows, the menu is GONE. With TOUCHMODE_MARGIN a drag to the right that starts at the
 * left edge of the content opens the menu, and a touch on the visible strip of content closes it.
 */
public class SlidingMenu extends FrameLayout {

    /** The menu is on the left: the only mode there is here. */
    public static final int LEFT = 0;
    /** The content can be dragged only from its left edge. */
    public static final int TOUCHMODE_MARGIN = 0;
    /** attachToActivity moves the whole window (title included) above the menu. */
    public static final int SLIDING_WINDOW = 0;

    /** Width of the left edge that starts a drag, in dp. */
    private static final int MARGIN_DP = 48;

    private final FrameLayout behind;
    private final FrameLayout above;
    private final int touchSlop;
    private final int margin;
    private int shadowWidth;
    private Drawable shadowDrawable;
    private boolean menuShowing;
    private float downX;
    private float downY;
    private boolean draggingOpen;
    private boolean closingOnTouch;

    public SlidingMenu(Context context) {
        super(context);
        behind = new FrameLayout(context);
        behind.setVisibility(GONE);
        above = new FrameLayout(context);
        addView(behind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(above, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        margin = (int) (MARGIN_DP * context.getResources().getDisplayMetrics().density);
        setWillNotDraw(false);
    }

    /** Only LEFT is used: the menu is always on the left. */
    public void setMode(int mode) {
    }

    /** Only TOUCHMODE_MARGIN is used: the drag always starts at the left edge. */
    public void setTouchModeAbove(int touchMode) {
    }

    public void setShadowWidthRes(int resId) {
        shadowWidth = getResources().getDimensionPixelSize(resId);
        invalidate();
    }

    public void setShadowDrawable(int resId) {
        shadowDrawable = getContext().getResources().getDrawable(resId, getContext().getTheme());
        invalidate();
    }

    /**
     * The fade darkens the menu part way through a slide; this menu jumps between closed and
     * fully open, so there is nothing to fade.
     */
    public void setFadeDegree(float degree) {
    }

    /**
     * Moves the window's content (the decor view's child) into this view and puts this view in
     * its place, so the menu lies beside the whole window.
     */
    public void attachToActivity(Activity activity, int slideStyle) {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        View decorChild = decor.getChildAt(0);
        decor.removeView(decorChild);
        above.addView(decorChild, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        decor.addView(this, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** Inflates the menu from a layout. */
    public void setMenu(int layoutResId) {
        behind.removeAllViews();
        LayoutInflater.from(getContext()).inflate(layoutResId, behind, true);
    }

    /** How much of the content stays in sight while the menu shows, in px. */
    public void setBehindOffset(int offset) {
        ((LayoutParams) behind.getLayoutParams()).rightMargin = offset;
        behind.requestLayout();
    }

    /** Shows the menu when the content shows, and the content when the menu shows. */
    public void toggle() {
        setMenuShowing(!menuShowing);
    }

    private void setMenuShowing(boolean showing) {
        menuShowing = showing;
        behind.setVisibility(showing ? VISIBLE : GONE);
        above.setTranslationX(showing ? behind.getWidth() : 0);
        invalidate();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        above.setTranslationX(menuShowing ? behind.getWidth() : 0);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (menuShowing && shadowDrawable != null && shadowWidth > 0) {
            int edge = (int) (above.getLeft() + above.getTranslationX());
            shadowDrawable.setBounds(edge - shadowWidth, above.getTop(), edge, above.getBottom());
            shadowDrawable.draw(canvas);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return trackTouch(ev) || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean mine = trackTouch(ev);
        int action = ev.getActionMasked();
        if (mine && action == MotionEvent.ACTION_UP) {
            setMenuShowing(draggingOpen);
        }
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            draggingOpen = false;
            closingOnTouch = false;
        }
        // A touch at the left edge that no child took is kept, so it can still become a drag.
        boolean edgeDown = action == MotionEvent.ACTION_DOWN && !menuShowing && downX <= margin;
        return mine || edgeDown || super.onTouchEvent(ev);
    }

    /**
     * Tells whether this view takes the touch: a touch on the content strip while the menu
     * shows (to close it), or, while the content shows, a drag to the right from the left edge
     * that has gone past the touch slop (to open it).
     */
    private boolean trackTouch(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                draggingOpen = false;
                closingOnTouch = menuShowing && downX >= behind.getWidth();
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - downX;
                if (!menuShowing && !draggingOpen && downX <= margin
                        && dx > touchSlop && dx > Math.abs(ev.getY() - downY)) {
                    draggingOpen = true;
                }
                break;
            default:
                break;
        }
        return draggingOpen || closingOnTouch;
    }
}
