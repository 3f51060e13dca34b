/*
 * Marks an interrupted call. It has no status code and message id 0, so callers check the type
 * instead.
 */
package com.soldevik.network.core.exception;

public class InterruptedCommunicationException extends CommunicationException {

    public InterruptedCommunicationException() {
        super(null, 0);
    }

    public InterruptedCommunicationException(Throwable throwable) {
        super(null, 0, throwable);
    }

}
