/*
 * Runs an Executable on an AsyncTask's background thread and reports the outcome to a Callback. On
 * success the callback gets the result; on failure it gets the thrown exception or a fixed failure
 * message. The helper starts the task itself and returns it.
 */
package com.velsabex.protocol.thread;

import android.annotation.SuppressLint;

public class ThreadHelper {
    /**
     * 在线程池中执行操作并回调结果
     *
     * @param executable 操作的具体回调
     * @param listener   操作的回调
     */
    @SuppressWarnings("unchecked")
    @SuppressLint("NewApi")
    public static AsyncTask<Void, Object, Object> executeInQThreadPool(final Executable<?> executable, final Callback<?> listener) {
        // The listener's tag goes to the task's constructor; a null listener gives a null tag.
        AsyncTask<Void, Object, Object> task = new AsyncTask<Void, Object, Object>(listener != null ? listener.getTag() : null) {

            @Override
            protected Object doInBackground(Void... params) {
                if (executable != null) {
                    Object result = null;
                    try {
                        // An exception from execute is caught and becomes the result, so the
                        // listener receives it through notify(e, false). A null result counts as
                        // success.
                        result = executable.execute();
                    } catch (Exception e) {
                        e.printStackTrace();
                        result = e;
                    }
                    // 通知回调
                    if (listener != null) {
                        if (result != null && result instanceof Exception) {
                            ((Callback<Object>) listener).notify(result, false);
                        } else {
                            // If the success notification itself throws, the listener is notified
                            // a second time, now as a failure with the fixed message.
                            try {
                                ((Callback<Object>) listener).notify(result, true);
                            } catch (Exception e) {
                                e.printStackTrace();
                                ((Callback<Object>) listener).notify("操作失败", false);
                            }
                        }
                    }
                }
                // The method always returns null; the outcome reaches the caller only through the
                // callback, which here runs on the background thread.
                return null;
            }

            @Override
            protected void onCancelled() {
                super.onCancelled();
            }
        };
        // If starting the task throws, the listener gets the failure message and the task that
        // never started is still returned.
        try {
            task.execute();
        } catch (Exception e) {
            e.printStackTrace();
            if (listener != null) {
                ((Callback<Object>) listener).notify("操作失败", false);
            }
        }
        return task;
    }

}
