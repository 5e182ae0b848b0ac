/*
 * Keeps one instance per manager class, keyed by class name, created lazily by reflection on first
 * request and torn down together by destroy. getManager and destroy are synchronized on the
 * factory, so creation is serialized. Nested getManager calls made from inside onCreate on the
 * same thread still get through, because Java monitors are reentrant.
 */
package com.velsabex.c1952d.chery.logic.manager;

import android.content.Context;

import com.velsabex.c1952d.chery.utils.Logger;

import java.lang.reflect.Constructor;
import java.util.Hashtable;

/**
 * 管理器工厂，每个管理器类只有一个实例
 */
public class ManagerFactory {

    private static ManagerFactory instance;

    private final Hashtable<String, BaseManager> managers = new Hashtable<String, BaseManager>();

    private ManagerFactory() {
    }

    public static synchronized ManagerFactory getInstance() {
        if (instance == null) {
            instance = new ManagerFactory();
        }
        return instance;
    }

    /**
     * 获取管理器，不存在时创建。新实例先放入缓存并设置context，再调用onCreate，
     * 因为管理器的onCreate之间会互相获取（循环引用）。已有的实例也换成调用者的context。
     *
     * @param context      交给管理器的context（原样保存，不换成application）
     * @param managerClass 管理器的类
     * @return 管理器实例，无法创建时返回null
     */
    public synchronized BaseManager getManager(Context context,
            Class<? extends BaseManager> managerClass) {
        if (managerClass == null) {
            return null;
        }
        BaseManager manager = managers.get(managerClass.getName());
        if (manager != null) {
            manager.context = context;
            return manager;
        }
        try {
            Constructor<? extends BaseManager> constructor = managerClass
                    .getDeclaredConstructor();
            // setAccessible lets managers declare a private no-argument constructor.
            constructor.setAccessible(true);
            manager = constructor.newInstance();
        } catch (Exception e) {
            Logger.w(e);
            return null;
        }
        manager.context = context;
        managers.put(managerClass.getName(), manager);
        try {
            manager.onCreate(context);
        } catch (RuntimeException e) {
            // onCreate失败的实例不留在缓存里，下次重新创建
            managers.remove(managerClass.getName());
            throw e;
        }
        return manager;
    }

    /**
     * 调用所有管理器的onDestroy并清空缓存
     */
    public synchronized void destroy() {
        for (BaseManager manager : managers.values()) {
            manager.onDestroy();
        }
        // After clear, the next getManager builds fresh instances and calls onCreate again.
        managers.clear();
    }
}
