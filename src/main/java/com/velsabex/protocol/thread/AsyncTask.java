/*
 * Runs doInBackground on one shared cached thread pool; execute returns immediately.
 */
package com.velsabex.protocol.thread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 在线程池中执行的任务，带一个标记
 */
public abstract class AsyncTask<Params, Progress, Result> {

    /**
     * Http请求可能阻塞30秒，所以用可增长的线程池
     */
    private static final ExecutorService POOL = Executors.newCachedThreadPool();

    private final Object tag;

    public AsyncTask(Object tag) {
        this.tag = tag;
    }

    protected abstract Result doInBackground(Params... params);

    protected void onCancelled() {
    }

    @SafeVarargs
    public final AsyncTask<Params, Progress, Result> execute(final Params... params) {
        POOL.execute(new Runnable() {
            @Override
            public void run() {
                // The value doInBackground returns is discarded here, so any delivery of the
                // result has to happen inside doInBackground.
                doInBackground(params);
            }
        });
        // Returning this lets the call be chained after construction.
        return this;
    }
}
