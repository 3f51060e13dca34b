/*
 * Response describing one submission attribute: name, key, type, value, allowed control values, a
 * length limit and a required flag.
 */
package com.soldevik.model;

public class SubmissionAttribute extends Response {
    public String name;
    public String key;
    public String type;
    public String value;

    public String[] controlValues;

    public int lengthLimit;

    public boolean required;
}
