/*
 * Sugar ORM record for one dietician time slot, with its date span and booked flag.
 */
package com.jalvotia.models.tos;

import com.orm.SugarRecord;

import java.util.Date;

public class DieticianSchedule extends SugarRecord {
	public boolean isBooked;
	public Date date;
	public Date fromTime;
	public Date toTime;
	public Dietician dietician;

}
