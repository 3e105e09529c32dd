/*
 * Records one medicine ticked as taken. The sync uploads the rows not yet sent and stores the
 * server id that the reply gives for each local id. On download it skips any entry whose medicine
 * name and medicineDoneOn pair already exists on the phone.
 */
package com.jalvotia.models.tos;

import com.orm.SugarRecord;

/**
 * A Sugar ORM record for one medicine ticked as taken on a day (medicineDoneOn, epoch
 * milliseconds), with flags for sending and removal.
 */
public class LoggedMedicine extends SugarRecord {
    private String clientId;
    private String medicineName;
    private Long medicineId;
    private Long medicineDoneOn;
    /**
     * Boxed, so a null value counts as unsent: the sync tests Boolean.TRUE.equals rather than the
     * raw value.
     */
    private Boolean sentFlag;
    /**
     * Also boxed; upload sends null as false through Boolean.TRUE.equals.
     */
    private Boolean isRemoved;
    /**
     * Id of the row on the server, filled from the upload reply matched by local id; it keeps its
     * old value when the reply lists no match.
     */
    private Long serverId;

    public LoggedMedicine() {
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getMedicineName() {
        return medicineName;
    }

    public void setMedicineName(String medicineName) {
        this.medicineName = medicineName;
    }

    public Long getMedicineId() {
        return medicineId;
    }

    public void setMedicineId(Long medicineId) {
        this.medicineId = medicineId;
    }

    public Long getMedicineDoneOn() {
        return medicineDoneOn;
    }

    public void setMedicineDoneOn(Long medicineDoneOn) {
        this.medicineDoneOn = medicineDoneOn;
    }

    public Boolean getSentFlag() {
        return sentFlag;
    }

    public void setSentFlag(Boolean sentFlag) {
        this.sentFlag = sentFlag;
    }

    /**
     * Named getRemoved, not isRemoved, like LoggedHabits; the column is IS_REMOVED.
     */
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
