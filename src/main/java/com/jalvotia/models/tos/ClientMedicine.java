/*
 * Holds one prescribed medicine of a client. TwSyncFunctions.syncClientMedicine deletes every row
 * and rebuilds the table from the server's list, so the rows mirror the last list received rather
 * than anything edited on the phone.
 */
package com.jalvotia.models.tos;

import com.orm.SugarRecord;

/**
 * A medicine prescribed to the client, stored through Sugar ORM. medicineFrom and medicineTo are
 * epoch milliseconds; a null medicineTo means the medicine has no end date.
 */
public class ClientMedicine extends SugarRecord {
    private String clientId;
    /**
     * The server's medicine_id, copied as given; the local row id is SugarRecord's own id, not
     * this field.
     */
    private Long medicineId;
    private String medicineName;
    private Long medicineFrom;
    private Long medicineTo;

    public ClientMedicine() {
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public Long getMedicineId() {
        return medicineId;
    }

    public void setMedicineId(Long medicineId) {
        this.medicineId = medicineId;
    }

    public String getMedicineName() {
        return medicineName;
    }

    public void setMedicineName(String medicineName) {
        this.medicineName = medicineName;
    }

    public Long getMedicineFrom() {
        return medicineFrom;
    }

    public void setMedicineFrom(Long medicineFrom) {
        this.medicineFrom = medicineFrom;
    }

    public Long getMedicineTo() {
        return medicineTo;
    }

    public void setMedicineTo(Long medicineTo) {
        this.medicineTo = medicineTo;
    }
}
