/*
 * Checked exception for a failed exchange. It carries a string resource id for a user-facing
 * message and, when one was received, the HTTP status.
 */
package com.soldevik.network.core.exception;

public class CommunicationException extends Exception {

    /**
     * Null when no HTTP status was received, as with timeouts and I/O errors; otherwise it holds
     * the status the server returned.
     */
    private final Integer httpStatusCode;
    private final int errorMessageId;

    public CommunicationException(Integer httpStatusCode, int errorMessageId) {
        this.httpStatusCode = httpStatusCode;
        this.errorMessageId = errorMessageId;
    }

    public CommunicationException(Integer httpStatusCode, int errorMessageId, Throwable throwable) {
        super(throwable);
        this.httpStatusCode = httpStatusCode;
        this.errorMessageId = errorMessageId;
    }

    public Integer getHttpStatusCode() {
        return httpStatusCode;
    }

    public int getErrorMessageId() {
        return errorMessageId;
    }

}
