/*
 * Sends commands through a BaseServiceHelper subclass that records each listener callback as a
 * request, code and result triple. Each test then waits until the request is no longer pending and
 * checks that exactly one triple arrived, for that request id. Every test builds a fresh helper on
 * the main looper. Success, failure and cancellation are each followed from the command's onRun to
 * the result code and Result the listener receives.
 */
package com.quadetix.yacose;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.quadetix.yacose.exception.CanceledTaskException;
import com.quadetix.yacose.exception.FailedTaskException;
import com.quadetix.yacose.handler.AbstractCommand;
import com.quadetix.yacose.handler.CommonCommand;
import com.quadetix.yacose.request.Request;
import com.quadetix.yacose.result.Result;
import com.soldevik.host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** A command sent through BaseServiceHelper runs in CommandExecutorService; its Result reaches the listener. */
@RunWith(RobolectricTestRunner.class)
public class CommandServiceTest {

    /**
     * Copies "text" to "echo" in its client data, or throws FailedTaskException when "fail" is
     * set. The success test reads "echo" from the result, so the client data the command changed
     * is what reaches the listener.
     */
    public static class EchoCommand extends CommonCommand<Bundle> {
        public EchoCommand(Context context, Intent intent) {
            super(context, intent);
        }

        @Override
        protected void onRun() throws FailedTaskException {
            if (getClientData().getBoolean("fail")) {
                throw new FailedTaskException("echo failed");
            }
            getClientData().putString("echo", getClientData().getString("text"));
        }
    }

    /**
     * Stays in onRun far longer than resultOf waits (60 s against 5 s), so a result can only come
     * from cancellation. An InterruptedException during the sleep is turned into
     * CanceledTaskException.
     */
    public static class BlockingCommand extends CommonCommand<Bundle> {
        public BlockingCommand(Context context, Intent intent) {
            super(context, intent);
        }

        @Override
        protected void onRun() throws CanceledTaskException {
            try {
                Thread.sleep(60_000);
            } catch (InterruptedException e) {
                throw new CanceledTaskException(e);
            }
        }
    }

    static class Helper extends BaseServiceHelper {
        final List<Object[]> results = new ArrayList<>();

        Helper(Context context) {
            super(context, new Handler(Looper.getMainLooper()));
            // Triples are kept in arrival order, so resultOf can assert that exactly one arrived
            // and read it at index 0.
            addListener((request, code, result) -> results.add(new Object[]{request, code, result}));
        }

        /**
         * The same new id goes into the intent and into runRequest. The tests treat the returned
         * value as the request id, and match isPending, cancelRequest and Request.requestId
         * against it.
         */
        int send(Class<? extends AbstractCommand> command, Bundle data) {
            int id = createId();
            return runRequest(id, createIntent(command, id, data));
        }
    }

    private Helper helper;

    @Before
    public void setUp() {
        helper = new Helper(RuntimeEnvironment.getApplication());
    }

    private Object[] resultOf(int id) {
        // Waits up to 5000 ms for the request to leave the pending state before the recorded
        // results are checked.
        Host.waitFor(() -> !helper.isPending(id), 5000);
        assertEquals(1, helper.results.size());
        Object[] r = helper.results.get(0);
        assertEquals(id, ((Request) r[0]).requestId);
        return r;
    }

    @Test
    public void successCarriesTheCommandsClientData() {
        Bundle data = new Bundle();
        data.putString("text", "hello");
        int id = helper.send(EchoCommand.class, data);
        // The request counts as pending as soon as send returns, before any result is recorded.
        assertTrue(helper.isPending(id));

        Object[] r = resultOf(id);
        assertTrue(((Request) r[0]).forCommand(EchoCommand.class));
        assertEquals(AbstractCommand.RESULT_SUCCESS, r[1]);
        Result<?> result = (Result<?>) r[2];
        assertEquals("hello", ((Bundle) result.clientData).getString("echo"));
        assertNull(result.errorMessage);
    }

    @Test
    public void failureCarriesItsMessage() {
        Bundle data = new Bundle();
        data.putBoolean("fail", true);
        Object[] r = resultOf(helper.send(EchoCommand.class, data));
        assertEquals(AbstractCommand.RESULT_FAILURE, r[1]);
        assertEquals("echo failed", ((Result<?>) r[2]).errorMessage);
    }

    @Test
    public void cancelEndsARunningCommand() {
        int id = helper.send(BlockingCommand.class, new Bundle());
        // Lets the service start the command, so the cancel is made while BlockingCommand is
        // sleeping.
        Host.runServices();
        assertTrue(helper.cancelRequest(id));
        Object[] r = resultOf(id);
        assertEquals(AbstractCommand.RESULT_CANCELED, r[1]);
        assertFalse(helper.isPending(id));
    }
}
