/*
 * Response describing a notification type by code, name, description and mutable flag.
 */
package com.soldevik.model;

public class NotificationType extends Response{
	public String code;
	public String name;
	public String description;
	public boolean mutable;
}
