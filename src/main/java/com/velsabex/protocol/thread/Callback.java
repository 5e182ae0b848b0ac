/*
 * Routes an asynchronous result to onSucceed or onError, depending on a success flag.
 */
package com.velsabex.protocol.thread;

/**
 * 异步操作的回调
 */
public abstract class Callback<T> {

    /**
     * 任务标记，交给执行任务的线程池
     */
    private Object tag;

    protected abstract void onSucceed(T object);

    protected abstract void onError(Object object);

    /**
     * 通知结果：success 为 true 时回调 onSucceed，否则回调 onError
     */
    @SuppressWarnings("unchecked")
    public void notify(Object result, boolean success) {
        if (success) {
            // The cast is unchecked, so a result of another type surfaces as a ClassCastException
            // only where the subclass uses it as T.
            onSucceed((T) result);
        } else {
            onError(result);
        }
    }

    public Object getTag() {
        return tag;
    }
}
