// Stand-in for the Baidu navigation SDK class BNaviSettingManager, doing just what the app calls.
// The stand-in speaks no guidance and draws no road conditions, so these settings have nothing
// to act on.
package com.baidu.navisdk.adapter;

public class BNaviSettingManager {

    public static void setDayNightMode(int mode) {
    }

    public static void setShowTotalRoadConditionBar(int mode) {
    }

    public static void setVoiceMode(int mode) {
    }

    public static void setPowerSaveMode(int mode) {
    }

    public static void setRealRoadCondition(int mode) {
    }
}
