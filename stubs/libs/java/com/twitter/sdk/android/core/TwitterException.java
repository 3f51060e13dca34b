// Stand-in for Twitter Kit (com.twitter.sdk.android.core): a failed request or sign-in.
package com.twitter.sdk.android.core;

public class TwitterException extends RuntimeException {

    public TwitterException(String detailMessage) {
        super(detailMessage);
    }
}
