package com.quadetix.yacose.exception;

/**
 * Thrown from a command's run to end it with RESULT_FAILURE; the message becomes
 * {@link com.quadetix.yacose.result.Result#errorMessage}.
 */
public class FailedTaskException extends Exception {

    public FailedTaskException() {
    }

    public FailedTaskException(String message) {
        super(message);
    }

    public FailedTaskException(String message, Throwable cause) {
        super(message, cause);
    }
}
