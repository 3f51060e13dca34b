/*
 * Base class whose single error field lets any subclass carry an ErrorResponse.
 */
package com.soldevik.model;

public class Response {
    public ErrorResponse error;
}
