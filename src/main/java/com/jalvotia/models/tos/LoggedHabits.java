/*
 * Persists one habit log entry per row through Sugar ORM: who logged it, which habit by id and
 * name, when, flags for sending and removal, and a server id, all reached through plain getters
 * and setters.
 */
package com.jalvotia.models.tos;

import com.orm.SugarRecord;

public class LoggedHabits extends SugarRecord {
    private Long id;
    private String clientId;
    private String HabitsName;
    private Long habitsId;
    private Long habitsDoneOn;
    /**
     * These are wrapper types, so a row not yet marked sent or removed can hold null rather than
     * false, and callers must handle null when unboxing.
     */
    private Boolean sentFlag;
    private Boolean isRemoved;
    private Long serverId;

    /**
     * Overridden so the id pair reads and writes the id field declared in this class.
     */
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

    public void setHabitsName(String HabitsName) {
        this.HabitsName = HabitsName;
    }

    public Long getHabitsId() {
        return habitsId;
    }

    public void setHabitsId(Long habitsId) {
        this.habitsId = habitsId;
    }

    public Long getHabitsDoneOn() {
        return habitsDoneOn;
    }

    public void setHabitsDoneOn(Long habitsDoneOn) {
        this.habitsDoneOn = habitsDoneOn;
    }

    public Boolean getSentFlag() {
        return sentFlag;
    }

    public void setSentFlag(Boolean sentFlag) {
        this.sentFlag = sentFlag;
    }

    public Boolean getRemoved() {
        return isRemoved;
    }

    public void setRemoved(Boolean removed) {
        isRemoved = removed;
    }

    public Long getServerId() {
        return serverId;
    }

    public void setServerId(Long serverId) {
        this.serverId = serverId;
    }
}
