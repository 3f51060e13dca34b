/*
 * Response pairing a notification type code with a boolean muted flag.
 */
package com.soldevik.model;

public class NotificationSubscription extends Response {
	public String notificationTypeCode;
	public boolean muted;

}
