/*
 * Response describing one asset by description, url, type and a forMobile flag.
 */
package com.soldevik.model;

public class ProjectAsset extends Response {
    public String description;
    public String url;
    public String type;

    public boolean forMobile;
}
