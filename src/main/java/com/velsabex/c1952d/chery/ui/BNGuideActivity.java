/*
 * Shows a single centered text view describing the route start node passed in the launching
 * intent, built in code without a layout file.
 */
package com.velsabex.c1952d.chery.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import com.baidu.navisdk.adapter.BNRoutePlanNode;
import com.velsabex.c1952d.chery.baidumap.BaiduNavigation;

/**
 * @desc 导航引导界面，显示BaiduNavigation传来的路线起点
 */
public class BNGuideActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // BaiduNavigation hands over only the start node, under ROUTE_PLAN_NODE.
        BNRoutePlanNode node = (BNRoutePlanNode) getIntent()
                .getSerializableExtra(BaiduNavigation.ROUTE_PLAN_NODE);

        TextView guideView = new TextView(this);
        guideView.setGravity(Gravity.CENTER);
        guideView.setText(getGuideText(node));
        setContentView(guideView);
    }

    /**
     * Builds lines in order: the heading, then name and description if present, then longitude and
     * latitude. A missing node yields a fallback message instead.
     */
    private String getGuideText(BNRoutePlanNode node) {
        if (node == null) {
            return "没有导航路线";
        }
        StringBuilder text = new StringBuilder("导航起点");
        if (node.getName() != null) {
            text.append("\n").append(node.getName());
        }
        if (node.getDescription() != null) {
            text.append("\n").append(node.getDescription());
        }
        // Coordinates are appended as the raw doubles the node returns, without formatting.
        text.append("\n经度：").append(node.getLongitude());
        text.append("\n纬度：").append(node.getLatitude());
        return text.toString();
    }
}
