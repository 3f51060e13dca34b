/*
 * Wraps a server error parsed from a response body, so callers get the parsed error itself.
 */
package com.soldevik.network.core.exception;

import com.soldevik.model.ErrorResponse;

public class ErrorResponseException extends Exception {

	private ErrorResponse errorResponse;

	public ErrorResponseException(ErrorResponse errorResponse) {
		this.errorResponse = errorResponse;
	}

	public ErrorResponse getErrorResponse() {
		return errorResponse;
	}

	/**
	 * Returns the server message only when neither exception nor exceptionName is set; otherwise
	 * returns null.
	 */
	public String extractErrorMessage() {
		return (errorResponse.exception == null) && (errorResponse.exceptionName == null) ? errorResponse.message : null;
	}

}
