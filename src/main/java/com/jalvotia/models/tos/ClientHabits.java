/*
 * Persisted habit row for a client, with name, from and to values, frequency, active and sent
 * flags, and server and habit ids, all reached through getters and setters.
 */
package com.jalvotia.models.tos;

import com.orm.SugarRecord;

public class ClientHabits extends SugarRecord {
	
	/**
	 * This private id backs the overridden getId and setId, so those read and write this field
	 * rather than the inherited one.
	 */
	private Long id;
	private String clientId;
	private String HabitsName;
	private Long habitsFrom;
	private Long habitsTo;
	private Boolean isActive;
	private String frequency;
	private Boolean sentFlag;
	private Long serverId;
	private Long habitId;
	

	
	public ClientHabits() {}
	
	@Override
	public Long getId() {
		return id;
	}
	
	@Override
	public void setId(Long id) {
		this.id = id;
	}
	public String getClientId() {
		return clientId;
	}
	
	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public String getHabitsName() {
		return HabitsName;
	}
	public void setHabitsName(String name) {
		this.HabitsName = name;
	}
	public Long getHabitsFrom() {
		return habitsFrom;
	}
	/**
	 * Parameter names here and in setHabitsTo differ from the fields; the values go straight into
	 * habitsFrom and habitsTo.
	 */
	public void setHabitsFrom(Long scheduleOn) {
		this.habitsFrom = scheduleOn;
	}
	public Long getHabitsTo() {
		return habitsTo;
	}
	public void setHabitsTo(Long habitsDuration) {
		this.habitsTo = habitsDuration;
	}
	public Boolean getActive() {
		return isActive;
	}
	public void setActive(Boolean active) {
		this.isActive = active;
	}

	public String getFrequency() {
		return frequency;
	}
	public void setFrequency(String frequency) {
		this.frequency = frequency;
	}
	public Boolean getSentFlag() {
		return sentFlag;
	}
	public void setSentFlag(Boolean sentFlag) {
		this.sentFlag = sentFlag;
	}
	public Long getServerId() {
		return serverId;
	}
	public void setServerId(Long serverId) {
		this.serverId = serverId;
	}
	
	public Long getHabitId() {
		return habitId;
	}
	public void setHabitId(Long habitId) {
		this.habitId = habitId;
	}
}
