package com.velsabex.protocol.http;

/**
 * Http请求的回调。
 * 必须以子类形式使用（new ActionListener<Foo>() {...}），ProtocolManager 从子类的泛型参数得到返回数据的类型。
 */
public abstract class ActionListener<T> {

    /**
     * 请求成功
     */
    public abstract void onSuccess(T result);

    /**
     * 请求失败
     */
    public abstract void onFailure(int errorType, String message);
}
