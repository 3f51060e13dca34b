/*
 * Response wrapping a single boolean result alongside the inherited error field.
 */
package com.soldevik.model;

public class ProjectNdaResponse extends Response {
    public boolean result;
}
