/*
 * Sugar ORM record of a pushed notification's action, message, time and seen flag. The
 * three-argument constructor starts it unseen, dated from value in epoch milliseconds.
 */
package com.jalvotia.models.tos;

import com.orm.SugarRecord;

import java.util.Date;

public class GCMNotification extends SugarRecord {

	public String action;
	public String msg;
	public Date date;
	public boolean isSeen;

	public GCMNotification() {
	}

	public GCMNotification(String action, String msg, long value) {
		this.isSeen = false;
		this.action = action;
		this.msg = msg;
		this.date = new Date(value);
	}

}
