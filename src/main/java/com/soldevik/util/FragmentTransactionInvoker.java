package com.soldevik.util;

import android.os.Handler;

/**
 * Proxy class to simplify fragment transaction invoking
 */
public abstract class FragmentTransactionInvoker implements Runnable {

    private static final String TAG = FragmentTransactionInvoker.class.getSimpleName();

    private Handler handler;

    /**
     * run() reposts this same instance to the handler after each IllegalStateException, with no
     * retry limit, until onInvokeTransaction completes.
     */
    public FragmentTransactionInvoker(Handler handler) {
        this.handler = handler;
    }

    @Override
    public void run() {
        try {
            onInvokeTransaction();
        } catch (IllegalStateException e) {
            // Retry later through the handler
            handler.post(this);
        }
    }

    /**
     * Perform transaction to update UI.<br>
     * Retried through the handler if it throws {@link IllegalStateException}.
     */
    public abstract void onInvokeTransaction();

}
