/*
 * Response carrying an access key ID, a date string and a signature.
 */
package com.soldevik.model;

public class S3AuthorizationHeader extends Response {
    public String accessKeyID;
    public String dateString;
    public String signature;
}
