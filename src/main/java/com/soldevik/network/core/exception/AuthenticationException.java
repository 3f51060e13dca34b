/*
 * Checked exception raised when an operation needs a logged-in user and none is present.
 */
package com.soldevik.network.core.exception;

public class AuthenticationException extends Exception {

    public AuthenticationException(String detailMessage) {
        super(detailMessage);
    }

    public AuthenticationException() {
        super();
    }

}
