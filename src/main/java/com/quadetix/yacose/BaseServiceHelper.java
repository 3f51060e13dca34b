/*
 * Sends commands to a command-executing service as intents and routes their results back to
 * registered listeners. A subclass builds an intent with createIntent, which attaches a
 * ResultReceiver bound to the helper's handler, then starts it with runRequest or
 * runRequestInSeries, which record the intent in pendingRequests under its request id. When the
 * service replies, the receiver looks the id up in pendingRequests, removing it on any code other
 * than progress, unwraps the Result from the bundle and passes it to each current listener.
 * cancelRequest starts the service with a cancel action, but only for ids still pending.
 */
package com.quadetix.yacose;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.os.ResultReceiver;

import com.quadetix.yacose.handler.AbstractCommand;
import com.quadetix.yacose.request.Request;
import com.quadetix.yacose.result.Result;
import com.quadetix.yacose.service.CommandExecutorService;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Base class to send {@link com.quadetix.yacose.handler.AbstractCommand AbstractCommand}'s
 * to be executed in background thread. Receives and "transforms" results from commands
 * for pre-registered listeners.
 * <p/>
 * The methods <code>createIntent()</code>, <code>runRequest()</code>,
 * <code>runRequestInSeries()</code> should be used to send commands and to get unique request ids.
 * To register request result listener use the <code>addListener()</code> method.
 */
public class BaseServiceHelper {

    /**
     * Called through the ResultReceiver made in createIntent for results of any request sent by
     * this helper, so each listener has to filter by request id or by Request.forCommand itself.
     */
    public static interface OnServiceResultListener {

        void onServiceResult(Request request, int resultCode, Result result);
    }

    /**
     * Reserved id that cancelRequest refuses; the counter starts at REQUEST_ID_MIN_VALUE, so the
     * ids handed out are 1000, 1001 and so on, well clear of this value.
     */
    public static final int DEFAULT_REQUEST_ID = 0;
    public static final int REQUEST_ID_MIN_VALUE = 1000;

    /**
     * Shared by all threads calling createId; getAndIncrement hands out each value once.
     */
    private final AtomicInteger idCounter = new AtomicInteger(REQUEST_ID_MIN_VALUE);
    private final CopyOnWriteArrayList<OnServiceResultListener> currentListeners = new CopyOnWriteArrayList<>();
    /**
     * Maps a request id to the intent sent for it. An entry lives from runRequest until a final
     * (non-progress) result arrives, and it is what isPending and cancelRequest check.
     */
    private final ConcurrentHashMap<Integer, Intent> pendingRequests = new ConcurrentHashMap<>();

    private final Context context;
    private final Handler handler;
    private final Class<? extends CommandExecutorService> serviceClass;

    /**
     * Every intent built by this helper targets the library's own CommandExecutorService.
     */
    public BaseServiceHelper(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
        this.serviceClass = CommandExecutorService.class;
    }

    /**
     * Lets a subclass of CommandExecutorService, for example one that overrides onCreateExecutor,
     * receive the intents.
     */
    public BaseServiceHelper(Context context
            , Handler handler
            , Class<? extends CommandExecutorService> serviceClass) {
        this.context = context;
        this.handler = handler;
        this.serviceClass = serviceClass;
    }

    public void addListener(OnServiceResultListener listener) {
        currentListeners.add(listener);
    }

    public void removeListener(OnServiceResultListener listener) {
        currentListeners.remove(listener);
    }

    public boolean isPending(int requestId) {
        return pendingRequests.containsKey(requestId);
    }

    /**
     * Returns 1000 on the first call, 1001 on the next, and so on; the same id must be given to
     * both createIntent and runRequest for one request.
     */
    protected int createId() {
        return idCounter.getAndIncrement();
    }

    /**
     * The intent is stored before the service starts, because the receiver drops any result whose
     * id has no entry; the id returned is the one passed in.
     */
    protected int runRequest(int requestId, Intent request) {
        pendingRequests.put(requestId, request);
        context.startService(request);

        return requestId;
    }

    /**
     * Marks the command as serial, so the service runs it with no other command alongside, and
     * tells the service whether to cancel commands still waiting before this one is queued.
     */
    protected int runRequestInSeries(int requestId, Intent request, boolean willCancelPendingRequests) {
        request.putExtra(AbstractCommand.EXTRA_SERIAL_COMMAND, true);
        request.putExtra(CommandExecutorService.EXTRA_CANCEL_PRIOR_PENDING_REQUESTS, willCancelPendingRequests);
        return runRequest(requestId, request);
    }

    /**
     * The command class name becomes the intent action, from which the service instantiates the
     * command by reflection. The anonymous receiver captures requestId, so it must match the id
     * later passed to runRequest.
     */
    protected Intent createIntent(Class<? extends AbstractCommand> commandClass
            , final int requestId
            , Parcelable clientData) {

        Intent intent = new Intent(context, serviceClass);
        intent.setAction(commandClass.getName());
        intent.putExtra(AbstractCommand.EXTRA_CLIENT_DATA, clientData);
        intent.putExtra(AbstractCommand.EXTRA_REQUEST_ID, requestId);
        intent.putExtra(AbstractCommand.EXTRA_RESULT_RECEIVER, new ResultReceiver(handler) {

            @Override
            protected void onReceiveResult(int resultCode, Bundle rawResult) {
                final Intent originalIntent;
                // Progress leaves the entry in place while success, failure or cancel removes it,
                // so only the first final result for an id reaches listeners; later ones find no
                // entry and are dropped.
                if (resultCode != AbstractCommand.RESULT_PROGRESS) {
                    originalIntent = pendingRequests.remove(requestId);
                } else {
                    originalIntent = pendingRequests.get(requestId);
                }
                if (originalIntent == null) {
                    return;
                }
                // Client data is read back from the stored intent rather than from the result
                // bundle.
                final Parcelable clientData = originalIntent.getParcelableExtra(AbstractCommand.EXTRA_CLIENT_DATA);
                final Request request = new Request(requestId
                        , originalIntent.getAction()
                        , clientData
                        , originalIntent);

                Result result = null;
                if (rawResult != null) {
                    // The result classes belong to the app, so the bundle needs the app class
                    // loader before getParcelable can unparcel them.
                    rawResult.setClassLoader(context.getClassLoader());
                    result = rawResult.getParcelable(AbstractCommand.EXTRA_RESULT);
                }
                // A fresh Result is used when the bundle is null or holds none, so listeners do
                // not receive a null result.
                if (result == null) {
                    result = new Result();
                }
                // Keeps the raw bundle so listeners can read extras that a command sent through
                // postRawResult.
                result.rawResultBundle = rawResult;

                // Iterates a snapshot, so listeners added or removed during delivery do not affect
                // this result.
                for (OnServiceResultListener listener : currentListeners) {
                    listener.onServiceResult(request, resultCode, result);
                }
            }
        });

        return intent;
    }

    private Intent prepareCancelIntent(int requestId) {
        Intent cancelIntent = new Intent(context, serviceClass);
        cancelIntent.setAction(CommandExecutorService.ACTION_CANCEL);
        cancelIntent.putExtra(AbstractCommand.EXTRA_REQUEST_ID, requestId);

        return cancelIntent;
    }

    /**
     * Returns true only when the cancel intent was sent. If the command is already running, the
     * service only interrupts it, and the command's own result is what arrives.
     */
    public boolean cancelRequest(int requestId) {
        boolean result = false;

        if (requestId != DEFAULT_REQUEST_ID && isPending(requestId)) {
            context.startService(prepareCancelIntent(requestId));
            result = true;
        }

        return result;
    }

}
