/*
 * Sugar ORM record of one glucose reading with its time, meal type, client id and sent flag.
 */
package com.jalvotia.models.tos;

import com.orm.SugarRecord;

import java.util.Date;

public class GlucoseGraph extends SugarRecord {
	public Double glucoseValue;
	public Date dateValue;
	public String mealType;
	public Boolean sentFlag;
	public String clientId;

}
