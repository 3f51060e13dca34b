/*
 * Names the supported social networks, each with its service string.
 */
package com.soldevik.type;

public enum SocialNetwork {
    FACEBOOK("facebook"),
    TWITTER("twitter");

    public final String service;

    private SocialNetwork(String service) {
        this.service = service;
    }
}
