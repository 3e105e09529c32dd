/*
 * Holds one habit in the client's habit list. TwSyncFunctions uploads the rows whose sentFlag is
 * false, and adds a server habit only when no local row has the same habitName, so the name serves
 * as the matching key between phone and server.
 */
package com.jalvotia.models.tos;

import com.orm.SugarRecord;

/**
 * A habit the client created, stored through Sugar ORM (columns CLIENT_ID, HABIT_NAME, ...).
 * habitStatus is whether the habit is ticked in the client's list.
 */
public class Habits extends SugarRecord {
    private String clientId;
    private String habitName;
    private boolean habitStatus;
    /**
     * Copied from created_by on download and sent back unchanged on upload; nothing here checks
     * its value.
     */
    private String createdBy;
    /**
     * False until syncCreatedAndAssignedHabits has posted the row; rows added from the server's
     * list are saved with true, so they are not sent back.
     */
    private boolean sentFlag;

    public Habits() {
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getHabitName() {
        return habitName;
    }

    public void setHabitName(String habitName) {
        this.habitName = habitName;
    }

    public boolean getHabitStatus() {
        return habitStatus;
    }

    public void setHabitStatus(boolean habitStatus) {
        this.habitStatus = habitStatus;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    public boolean getSentFlag() {
        return sentFlag;
    }

    public void setSentFlag(boolean sentFlag) {
        this.sentFlag = sentFlag;
    }
}
