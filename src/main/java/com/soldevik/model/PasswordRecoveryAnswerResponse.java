/*
 * Response carrying a password string and an email string.
 */
package com.soldevik.model;

public class PasswordRecoveryAnswerResponse extends Response {
    public String password;
    public String email;
}
