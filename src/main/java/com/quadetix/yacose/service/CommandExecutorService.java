/*
 * Runs commands received as intents on a thread pool and tracks the ones not yet finished.
 * onStartCommand either cancels a tracked command or instantiates one by reflection from the
 * intent's action and submits it wrapped in a handler runnable. pendingCommands, keyed by request
 * id, is shared between the main thread and the pool threads and guarded by the service's monitor.
 * The wrapper marks the command in progress, waits on AntiSemaphore so serial commands run alone,
 * runs the command, posts a failure if it posted nothing, and removes it. When the last tracked
 * command is removed, stopSelf is scheduled after the shutdown delay, and the next new command
 * removes that scheduled stop.
 */
package com.quadetix.yacose.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.util.SparseArray;

import com.quadetix.yacose.Yacose;
import com.quadetix.yacose.handler.AbstractCommand;

import java.lang.reflect.Constructor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class CommandExecutorService extends Service {

    private static final String TAG = CommandExecutorService.class.getSimpleName();

    /**
     * One minute in milliseconds; used both as the pool's idle keep-alive and as the wait before
     * the service stops itself once nothing is pending.
     */
    private static final int SHUTDOWN_DELAY = 60 * 1000;

    public static final String ACTION_CANCEL = "com.quadetix.yacose.action.CANCEL";

    public static final String EXTRA_CANCEL_PRIOR_PENDING_REQUESTS = "com.quadetix.yacose.CANCEL_PRIOR_PENDING_REQUESTS";

    private ExecutorService executor;
    /**
     * Latest start id; stopSelf(startId) stops the service only if no newer start request has
     * arrived since.
     */
    private int startId;
    /**
     * Commands submitted but not yet finished or canceled; accessed only inside blocks
     * synchronized on the service.
     */
    private SparseArray<CommandInfo> pendingCommands = new SparseArray<>();
    /**
     * Created when the service is instantiated on the main thread, so shutdownRunnable runs on the
     * main thread.
     */
    private Handler handler = new Handler();
    private AntiSemaphore antiSemaphore = new AntiSemaphore();

    @Override
    public void onCreate() {
        super.onCreate();

        executor = onCreateExecutor(getShutdownDelay());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        executor.shutdown();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Subclasses can override this to supply a different pool; the shutdown delay arrives here as
     * the idle keep-alive in milliseconds.
     */
    protected ExecutorService onCreateExecutor(int shutdownDelay) {
        return new ThreadPoolExecutor(6, 16, shutdownDelay, TimeUnit.MILLISECONDS
                , new LinkedBlockingQueue<Runnable>());
    }

    protected int getShutdownDelay() {
        return SHUTDOWN_DELAY;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Kept for shutdownRunnable's stopSelf call.
        this.startId = startId;

        if (ACTION_CANCEL.equals(intent.getAction())) {
            cancelCommand(intent);
        } else {
            enqueueCommand(intent);
        }

        // The system will not recreate the service after it is killed just to deliver a null
        // intent.
        return Service.START_NOT_STICKY;
    }

    private void enqueueCommand(Intent intent) {
        AbstractCommand cmd = createCommand(intent);

        // A null command means the action did not name a class with a public (Context, Intent)
        // constructor; the intent is then dropped.
        if (cmd != null) {

            synchronized (this) {

                boolean cancelPriorRequests
                        = intent.getBooleanExtra(EXTRA_CANCEL_PRIOR_PENDING_REQUESTS, false);

                if (cancelPriorRequests) {
                    int i = 0;
                    while (i < pendingCommands.size()) {
                        CommandInfo commandInfo = pendingCommands.valueAt(i);

                        // Only commands cancelled before their wrapper set inProgress get a
                        // canceled result here and are removed; a running command is only
                        // interrupted, and its wrapper finishes and removes it.
                        if (commandInfo.future.cancel(true) && !commandInfo.inProgress) {
                            commandInfo.cmd.postCanceled();
                            // removal shifts the next entry to index i
                            pendingCommands.remove(pendingCommands.keyAt(i));
                            continue;
                        }
                        i++;
                    }
                }

                // Submitting and registering under the same lock means the wrapper's synchronized
                // lookup cannot run before the entry exists; a second command with the same id
                // replaces the earlier entry.
                Future<?> f = executor.submit(createHandler(cmd, intent.getAction()));
                pendingCommands.put(cmd.getRequestId()
                        , new CommandInfo(f, cmd));

                // Any newly queued command cancels a scheduled stop.
                handler.removeCallbacks(shutdownRunnable);
            }
        }
    }

    private void cancelCommand(Intent intent) {

        // Falls back to 0 when the intent has no id, which cancelRequest does not send because it
        // rejects DEFAULT_REQUEST_ID.
        int requestId = intent.getIntExtra(AbstractCommand.EXTRA_REQUEST_ID
                , 0);

        synchronized (this) {
            final CommandInfo taskInfo = pendingCommands.get(requestId);

            if (taskInfo != null) {
                // this is for the case when we hurry up with cancellation
                // and before it occurs the task has finished,
                // so with this check we don't handle
                // the task as canceled while official result is already posted
                if (taskInfo.future.cancel(true) && !taskInfo.inProgress) {
                    taskInfo.cmd.postCanceled();
                    pendingCommands.remove(requestId);

                    // Cancellation can empty the map, so it schedules the delayed stop just as a
                    // finishing command does.
                    if (pendingCommands.size() == 0) {
                        handler.postDelayed(shutdownRunnable, getShutdownDelay());
                    }
                }
            }
        }

    }

    private Runnable shutdownRunnable = new Runnable() {

        @Override
        public void run() {
            // Runs after getShutdownDelay unless enqueueCommand removes it first because a new
            // command arrived.
            stopSelf(startId);
        }

    };

    private AbstractCommand createCommand(final Intent i) {

        AbstractCommand retVal = null;

        try {
            Class c = Class.forName(i.getAction());
            Constructor con = c.getConstructor(Context.class, Intent.class);
            retVal = (AbstractCommand) con.newInstance(this, i);
        } catch (Throwable thr) {
            // command can't be instantiated; it is skipped
        }

        return retVal;
    }

    private Runnable createHandler(final AbstractCommand cmd, final String action) {

        return new Runnable() {

            @Override
            public void run() {

                boolean permitted = false;

                // do not process the command if it had been canceled
                synchronized (CommandExecutorService.this) {
                    // A cancel that wins the race before inProgress is set interrupts this thread,
                    // posts canceled and removes the entry; returning here keeps the command from
                    // also running, and the lock orders the two steps.
                    if (Thread.currentThread().isInterrupted()) {
                        return;
                    }

                    // From here on a cancel only interrupts the thread; the command's own result,
                    // or the fallback failure below, is what gets posted.
                    pendingCommands.get(cmd.getRequestId()).inProgress = true;
                }

                try {
                    // A serial command takes every permit, so it waits until all running parallel
                    // commands finish and holds off new ones until it releases; a parallel command
                    // takes one permit.
                    antiSemaphore.acquire(cmd.isSerial());
                    permitted = true;

                    //set priority to background to not slow down UI
                    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

                    cmd.run();

                } catch (InterruptedException e) {
                    // May be thrown by Semaphore when calling acquire()
                    cmd.postCanceled();
                } catch (Throwable thr) {
                    // unexpected error; a failure is posted below if no result was posted
                } finally {

                    // Covers a command that returned or threw without a final result; when the
                    // semaphore wait was interrupted, postCanceled above has already set the flag.
                    if (!cmd.isResultPosted()) {
                        cmd.postFailure(null);

                        if (Yacose.isLoggingEnabled()) {
                            String message = "Command " + action
                                    + " hasn't posted up any result, RESULT_FAILURE has been posted manually.";
                        }
                    }

                    synchronized (CommandExecutorService.this) {
                        // Removal and the empty check share the lock with enqueueCommand, so a
                        // command arriving at the same moment is either still counted or cancels
                        // the scheduled stop.
                        pendingCommands.remove(cmd.getRequestId());

                        if (pendingCommands.size() == 0) {
                            handler.postDelayed(shutdownRunnable, getShutdownDelay());
                        }
                    }

                    // Releases only after a successful acquire, which keeps the permit count
                    // balanced when the wait was interrupted.
                    if (permitted) {
                        antiSemaphore.release(cmd.isSerial());
                    }
                }
            }
        };
    }

    /**
     * A fair semaphore with Integer.MAX_VALUE permits used as a reader-writer lock: parallel
     * commands are readers taking one permit each, and a serial command is a writer taking all of
     * them. Fairness makes a waiting serial command hold back parallel commands that arrive after
     * it.
     */
    private static class AntiSemaphore {

        private static final int SIZE = Integer.MAX_VALUE;
        private Semaphore semaphore;

        public AntiSemaphore() {
            semaphore = new Semaphore(SIZE, true);
        }

        public void acquire(boolean serial) throws InterruptedException {
            if (serial) {
                semaphore.acquire(SIZE);
            } else {
                semaphore.acquire();
            }
        }

        public void release(boolean serial) {
            if (serial) {
                semaphore.release(SIZE);
            } else {
                semaphore.release();
            }
        }

    }

    private static class CommandInfo {

        public final Future<?> future;
        public final AbstractCommand cmd;
        /**
         * Set by the wrapper under the service lock when the command starts; after that,
         * cancellation no longer posts a canceled result or removes the entry.
         */
        public boolean inProgress = false;

        public CommandInfo(Future<?> future, AbstractCommand cmd) {
            this.future = future;
            this.cmd = cmd;
        }

    }

}
