/*
 * Turns AbstractCommand into a template in which a subclass implements onRun and signals the
 * outcome by returning or throwing: a normal return posts success, CanceledTaskException posts
 * canceled, and FailedTaskException posts failure with the exception's message.
 */
package com.quadetix.yacose.handler;

import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;

import com.quadetix.yacose.Yacose;
import com.quadetix.yacose.exception.CanceledTaskException;
import com.quadetix.yacose.exception.FailedTaskException;

public abstract class CommonCommand<T extends Parcelable> extends AbstractCommand<T> {

    private static final String TAG = CommonCommand.class.getSimpleName();

    /**
     * Can store intent's data.
     * All expensive operations should be moved to <code>onRun()</code>.
     */
    public CommonCommand(Context mContext, Intent mIntent) {
        super(mContext, mIntent);
    }

    /**
     * Must not post its own final result, because run posts one afterwards and a second final post
     * throws.
     */
    protected abstract void onRun() throws CanceledTaskException, FailedTaskException;

    @Override
    public void run() {
        try {
            onRun();
            postSuccess();
        } catch (CanceledTaskException e) {
            postCanceled();
            if (Yacose.isLoggingEnabled()) {
                String message = "Task canceled | requestId " + getRequestId();
            }
        } catch (FailedTaskException e) {
            postFailure(e.getMessage());
            if (Yacose.isLoggingEnabled()) {
                String message = "Task failed | requestId " + getRequestId();
            }
        }
    }

}
