// Stand-in for the Baidu push SDK class CustomPushNotificationBuilder, doing just what the app
// calls: it holds the layout, view ids, flags and icons of a custom push notification.
package com.baidu.android.pushservice;

public class CustomPushNotificationBuilder {

    final int layoutId;
    final int iconViewId;
    final int titleViewId;
    final int textViewId;
    int notificationFlags;
    int notificationDefaults;
    int statusbarIcon;
    int layoutDrawable;

    public CustomPushNotificationBuilder(int layoutId, int iconViewId, int titleViewId, int textViewId) {
        this.layoutId = layoutId;
        this.iconViewId = iconViewId;
        this.titleViewId = titleViewId;
        this.textViewId = textViewId;
    }

    public void setNotificationFlags(int flags) {
        notificationFlags = flags;
    }

    public void setNotificationDefaults(int defaults) {
        notificationDefaults = defaults;
    }

    public void setStatusbarIcon(int icon) {
        statusbarIcon = icon;
    }

    public void setLayoutDrawable(int drawable) {
        layoutDrawable = drawable;
    }
}
