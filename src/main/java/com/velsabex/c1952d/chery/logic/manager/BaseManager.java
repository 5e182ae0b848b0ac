/*
 * Base for the singleton managers. ManagerFactory builds each subclass through its no-argument
 * constructor, sets the shared context field and then calls onCreate. Subclasses reach one another
 * through getManager, which goes back to the same factory.
 */
package com.velsabex.c1952d.chery.logic.manager;

import android.app.ActivityManager;
import android.content.Context;

import com.velsabex.c1952d.chery.utils.AppUtils;

import java.util.List;

/**
 * 所有管理器的基类。实例由ManagerFactory创建，每个类一个实例；context由ManagerFactory
 * 设为最近一次获取时传入的context（第一次在onCreate之前）。
 */
public abstract class BaseManager {

    protected Context context;

    /**
     * 创建后调用一次
     */
    public abstract void onCreate(Context context);

    /**
     * ManagerFactory.destroy时调用
     */
    public abstract void onDestroy();

    /**
     * 获取其他管理器
     */
    @SuppressWarnings("unchecked")
    protected <T extends BaseManager> T getManager(Context context,
            Class<? extends BaseManager> managerClass) {
        return (T) ManagerFactory.getInstance().getManager(context, managerClass);
    }

    /**
     * 当前进程名；系统查不到时返回包名（即主进程名）
     */
    protected String getCurProcessName(Context context) {
        // Matches this process's pid against the running app processes. If the system service or
        // its list is missing, or no entry matches, the package name is returned instead.
        int pid = android.os.Process.myPid();
        ActivityManager am = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am != null ? am
                .getRunningAppProcesses() : null;
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo info : processes) {
                if (info.pid == pid && info.processName != null) {
                    return info.processName;
                }
            }
        }
        return context.getPackageName();
    }

    protected void showToast(String msg) {
        // Uses the context most recently set by ManagerFactory, so the toast goes to whatever
        // context the last caller passed.
        AppUtils.showToastInfo(context, msg);
    }
}
