/*
 * Holds the code, message and exception details that a Response's error field carries.
 */
package com.soldevik.model;

public class ErrorResponse {
    public String code;
    public String message;
    public String exception;
    public String exceptionName;
}
