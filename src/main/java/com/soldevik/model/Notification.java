/*
 * Response holding one notification's text fields, its type and phase codes, create and expire
 * dates, and fresh and read flags.
 */
package com.soldevik.model;

import java.util.Date;

public class Notification extends Response{

	public String code;
	public String name;
	public String text;
	public String typeCode;
	public String phaseCode;
	public String item;
	public String image;
	public Date 	createDate;
	public Date 	expireDate;
	public boolean fresh;
	public boolean read;

}
