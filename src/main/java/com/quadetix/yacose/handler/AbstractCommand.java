/*
 * Base for a unit of work run by the executor service: the constructor reads the result receiver,
 * request id, client data and serial flag from the starting intent, a subclass does the work in
 * run, and it reports back through the post methods. Progress can be posted any number of times,
 * reusing one bundle and one Result, while a final success, failure or cancel can be posted only
 * once; a second final post throws. Cancellation shows up as an interrupt of the running thread,
 * which isCanceled and checkCanceled observe.
 */
package com.quadetix.yacose.handler;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.ResultReceiver;

import com.quadetix.yacose.Yacose;
import com.quadetix.yacose.exception.CanceledTaskException;
import com.quadetix.yacose.result.Progress;
import com.quadetix.yacose.result.Result;

/**
 * T is the type of the client data attached to the request; a copy of it returns to listeners
 * inside each final result.
 */
public abstract class AbstractCommand<T extends Parcelable> implements Runnable {

    private static final String TAG = AbstractCommand.class.getSimpleName();

    public static final String EXTRA_RESULT = "com.quadetix.yacose.RESULT";
    public static final String EXTRA_RESULT_RECEIVER = "com.quadetix.yacose.RESULT_RECEIVER";
    /**
     * Use only for identifying the request at your side.
     */
    public static final String EXTRA_CLIENT_DATA = "com.quadetix.yacose.CLIENT_DATA";
    /**
     * Any action performed by the service will be linked to this id
     */
    public static final String EXTRA_REQUEST_ID = "com.quadetix.yacose.REQUEST_ID";

    /**
     * Set by runRequestInSeries; read into serial and used by the service to run the command
     * exclusively.
     */
    public static final String EXTRA_SERIAL_COMMAND = "com.quadetix.yacose.SERIAL_COMMAND";

    /**
     * RESULT_PROGRESS is the only code that can be posted repeatedly; the other three are final.
     */
    public static final int RESULT_SUCCESS = 0;
    public static final int RESULT_FAILURE = -1;
    public static final int RESULT_CANCELED = -2;
    public static final int RESULT_PROGRESS = 1;

    private ResultReceiver resultReceiver;
    /**
     * Created on the first postProgress and reused afterwards, so every progress post sends the
     * same Bundle and Result instance with updated fields.
     */
    private Bundle progressBundle;
    private Result progressResult;

    private Context context;
    private final int requestId;
    private final T clientData;
    private final boolean serial;

    /**
     * Set by the first final post and checked by postRawResult to reject a second success, failure
     * or cancel.
     */
    private boolean isResultPosted = false;
    /**
     * One Result per command, filled in by postFailure and postResult just before it is sent.
     */
    private final Result<T> result = new Result<>();

    /**
     * Can store intent's data.
     * All expensive operations should be moved to <code>run()</code>.
     */
    public AbstractCommand(Context context, Intent intent) {

        this.context = context;

        resultReceiver = intent.getParcelableExtra(EXTRA_RESULT_RECEIVER);
        // Defaults to 0, the helper's DEFAULT_REQUEST_ID, when the intent carries no id.
        requestId = intent.getIntExtra(EXTRA_REQUEST_ID, 0);
        // Without the extra, client data is null and postResult sends null client data too.
        if (intent.hasExtra(EXTRA_CLIENT_DATA)) {
            clientData = intent.getParcelableExtra(EXTRA_CLIENT_DATA);
        } else {
            clientData = null;
        }
        serial = intent.getBooleanExtra(EXTRA_SERIAL_COMMAND, false);
    }

    public final T getClientData() {
        return clientData;
    }

    /**
     * pos and total are passed through unchanged with no range check; for example
     * postProgress("upload", 3, 10) sends currentProgress 3 and totalProgress 10.
     */
    public final void postProgress(String msg, int pos, int total) {

        if (progressBundle == null) {
            progressBundle = new Bundle();
            progressResult = new Result();
            progressResult.progress = new Progress();
            progressBundle.putParcelable(EXTRA_RESULT, progressResult);
        }

        progressResult.progress.progressMessage = msg;
        progressResult.progress.currentProgress = pos;
        progressResult.progress.totalProgress = total;

        postProgressResult();
    }

    private void postProgressResult() {
        // Progress carries the command's own client data object, whereas final results carry a
        // parcel copy.
        progressResult.clientData = clientData;
        postRawResult(RESULT_PROGRESS, progressBundle);
    }

    /**
     * errorMessage may be null, as in the service's fallback failure for commands that posted
     * nothing.
     */
    public final void postFailure(String errorMessage) {
        result.errorMessage = errorMessage;
        postResult(RESULT_FAILURE);
    }


    public final void postSuccess() {
        postResult(RESULT_SUCCESS);
    }

    public final void postCanceled() {
        postResult(RESULT_CANCELED);
    }

    private void postResult(int resultCode) {
        // Copies the client data through a Parcel so the delivered result does not share the
        // object held by this command.
        result.clientData = cloneParcelable(clientData);
        Bundle resultBundle = new Bundle();
        resultBundle.putParcelable(EXTRA_RESULT, result);
        postRawResult(resultCode, resultBundle);
    }

    /**
     * Public so a subclass can send its own bundle, which listeners then see as rawResultBundle;
     * bundle may be null.
     */
    public final void postRawResult(int resultCode, Bundle bundle) {
        if (Yacose.isLoggingEnabled()) {
            StringBuilder msgBuilder = new StringBuilder();
            msgBuilder.append("posting ")
                    .append(toString(resultCode))
                    .append(" for requestCode ")
                    .append(getRequestId());

            if (bundle != null) {
                msgBuilder.append(" with bundle ").append(bundle.toString());
            }
        }

        // Progress still goes out after a final result, but a second final result throws; for
        // example postSuccess followed by postCanceled sends success and then throws
        // RuntimeException.
        if (!isResultPosted || resultCode == RESULT_PROGRESS) {
            // Call the recipient.
            resultReceiver.send(resultCode, bundle);
            if (resultCode != RESULT_PROGRESS) {
                // this prevents any result being posted more than once
                isResultPosted = true;
            }
        } else {
            throw new RuntimeException("Result has already been posted");
        }
    }

    public boolean isResultPosted() {
        return isResultPosted;
    }

    public Context getContext() {
        return context;
    }

    public int getRequestId() {
        return requestId;
    }

    public boolean isSerial() {
        return serial;
    }

    /**
     * Reads the interrupt flag without clearing it, so the service's future.cancel(true) is
     * visible here for as long as the flag stays set.
     */
    protected final boolean isCanceled() {
        return Thread.currentThread().isInterrupted();
    }

    /**
     * Lets a subclass stop at points it chooses; CommonCommand turns the exception into
     * postCanceled.
     */
    protected final void checkCanceled() throws CanceledTaskException {
        if (isCanceled()) {
            throw new CanceledTaskException("Canceled");
        }
    }


    /**
     * Clones parcelable for the case if someone is going to use this same parcelable
     * for another request.
     */
    private T cloneParcelable(T objectToClone) {
        T cloned = null;

        if (objectToClone != null) {
            // Writing the value and reading it back from position 0 builds a new instance through
            // its CREATOR, using the class loader of the object's own class.
            Parcel p = Parcel.obtain();
            try {
                p.writeValue(objectToClone);
                p.setDataPosition(0);
                cloned = (T) p.readValue(objectToClone.getClass().getClassLoader());
            } finally {
                // The pooled Parcel is returned even when writing or reading throws.
                p.recycle();
            }
        }

        return cloned;
    }


    /**
     * Maps a result code to its constant's name for logging; any other value, for example 5, gives
     * RES_UNKNOWN.
     */
    public static String toString(int resultCode) {
        String code;

        switch (resultCode) {
            case RESULT_SUCCESS:
                code = "RESULT_SUCCESS";
                break;
            case RESULT_FAILURE:
                code = "RESULT_FAILURE";
                break;
            case RESULT_PROGRESS:
                code = "RESULT_PROGRESS";
                break;
            case RESULT_CANCELED:
                code = "RESULT_CANCELED";
                break;
            default:
                code = "RES_UNKNOWN";
                break;
        }

        return code;
    }

}
