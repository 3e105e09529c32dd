/*
 * Sugar ORM record for a dietician; getDieticianSchedule finds schedule rows whose DIETICIAN
 * column equals this record's own id.
 */
package com.jalvotia.models.tos;

import com.orm.SugarRecord;

import java.util.List;

public class Dietician extends SugarRecord {

	public String name;
	public String serverId;

	public Client client;

	public List<DieticianSchedule> getDieticianSchedule() {
		return DieticianSchedule.find(DieticianSchedule.class,
				"DIETICIAN = ?", String.valueOf(this.getId()) + "");

	}
}
