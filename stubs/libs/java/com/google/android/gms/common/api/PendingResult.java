// Stand-in for Google Play services (com.google.android.gms): a result computed on await or in the background.
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;

public final class PendingResult<R extends Result> {

    private final Callable<R> work;

    public PendingResult(Callable<R> work) {
        this.work = work;
    }

    /** Computes the result on the calling thread. */
    public R await() {
        try {
            return work.call();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Computes the result on a background thread and hands it to callback on the main thread. */
    public void setResultCallback(final ResultCallback<? super R> callback) {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            final R result = await();
            main.post(() -> callback.onResult(result));
        }, "PendingResult").start();
    }
}
