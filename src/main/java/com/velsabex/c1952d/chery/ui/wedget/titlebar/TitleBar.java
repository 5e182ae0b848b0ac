/*
 * Title bar layout holding three LinearLayout containers (left, center and right), which are found
 * by id once inflation finishes. addItem appends an item's view to one side and makes that
 * container visible, and removeBySide empties one side. setTitle puts a single-line centered
 * TextView into the center container, creating it on first use and reusing it afterwards. Every
 * method reads the containers, so calls must come after onFinishInflate.
 */
package com.velsabex.c1952d.chery.ui.wedget.titlebar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velsabex.c1952d.chery.R;

/**
 * titlebar类
 * <p/>
 * <ul>
 * <li>在左、中、右添加item</li>
 * <li>移除某一侧的item</li>
 * <li>设置title</li>
 * </ul>
 */
public class TitleBar extends RelativeLayout {

    public enum SIDE_TYPE{
        LEFT, CENTER, RIGHT
    }

    public interface OnTitleBarClickListener {
        public void onLeftButtonClick();

        public void onRightButtonClick();
    }

    private LinearLayout leftButtonLay;
    private LinearLayout rightButtonLay;
    private LinearLayout centerLay;

    public TitleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Only the child views are removed; the container keeps whatever visibility it already had.
     */
    public void removeBySide(SIDE_TYPE position) {
        switch (position) {
            case LEFT:
                leftButtonLay.removeAllViews();
                break;
            case CENTER:
                centerLay.removeAllViews();
                break;
            case RIGHT:
                rightButtonLay.removeAllViews();
                break;
        }
    }

    /**
     * Items whose getItemView returns null are skipped. Each view is appended after the views
     * already on that side, using the item's own LinearLayout params.
     */
    public void addItem(TitleBarItem item, SIDE_TYPE position){
        if(item.getItemView() != null){
            switch (position) {
                case LEFT:
                    leftButtonLay.addView(item.getItemView(), item.getLayoutParams());
                    leftButtonLay.setVisibility(VISIBLE);
                    break;
                case CENTER:
                    centerLay.addView(item.getItemView(), item.getLayoutParams());
                    // Setting LEFT_OF and RIGHT_OF to anchor 0 clears those rules, so the center
                    // container is no longer bound between the side containers and can span the
                    // bar's width.
                    if(item.centerAll()){
                        RelativeLayout.LayoutParams lp = (LayoutParams) centerLay.getLayoutParams();
                        lp.addRule(RelativeLayout.LEFT_OF, 0);
                        lp.addRule(RelativeLayout.RIGHT_OF, 0);
                    }
                    centerLay.setVisibility(VISIBLE);
                    break;
                case RIGHT:
                    rightButtonLay.addView(item.getItemView(), item.getLayoutParams());
                    rightButtonLay.setVisibility(VISIBLE);
                    break;
            }
        }
    }

    public void setTitle(int titleRid) {
        setTitle(getContext().getString(titleRid));
    }

    public void setTitle(CharSequence titleRid) {
        TextView txtTitle;
        // When the center container already holds children, its first child is taken as the title
        // view and must be a TextView.
        if (centerLay.getChildCount() == 0) {
            txtTitle = new TextView(getContext());
            txtTitle.setGravity(Gravity.CENTER);
            txtTitle.setTextAppearance(getContext(), R.style.Text_View_TitleBar);
            txtTitle.setSingleLine(true);
            txtTitle.setPadding(getResources().getDimensionPixelSize(R.dimen.titlebar_text_padding), getResources().getDimensionPixelOffset(R.dimen.title_bottom_padding), getResources().getDimensionPixelSize(R.dimen.titlebar_text_padding), getResources().getDimensionPixelOffset(R.dimen.title_bottom_padding));
            centerLay.addView(txtTitle);
            // A newly created title clears the same side anchors as a centerAll item, so it is not
            // confined between the side containers.
            RelativeLayout.LayoutParams lp = (LayoutParams) centerLay.getLayoutParams();
            lp.addRule(RelativeLayout.LEFT_OF, 0);
            lp.addRule(RelativeLayout.RIGHT_OF, 0);
        } else {
            txtTitle = (TextView) centerLay.getChildAt(0);
        }
        txtTitle.setText(titleRid);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        leftButtonLay = (LinearLayout) findViewById(R.id.leftButtonLay);
        rightButtonLay = (LinearLayout) findViewById(R.id.rightButtonLay);
        centerLay = (LinearLayout) findViewById(R.id.centerLay);
    }

}
