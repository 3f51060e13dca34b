/*
 * Response carrying a token string, an alias and a nested UserResponse.
 */
package com.soldevik.model;

public class LoginResponse extends Response {
    public String token;
    public String alias;
    public UserResponse user;
}
