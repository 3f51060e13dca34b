package com.quadetix.yacose.exception;

/**
 * Thrown from a command's run to end it with RESULT_CANCELED.
 */
public class CanceledTaskException extends Exception {

    public CanceledTaskException() {
    }

    public CanceledTaskException(String message) {
        super(message);
    }

    public CanceledTaskException(Throwable cause) {
        super(cause);
    }
}
