/*
 * Response carrying a question string and an email string.
 */
package com.soldevik.model;

public class PasswordRecoveryResponse extends Response {
    public String question;
    public String email;
}
