/*
 * Carries a login or sign-up reply in Serializable form so it can travel inside a Bundle. Only
 * status and clientId can be read back; the other fields have setters only.
 */
package com.jalvotia.models.tos;

import java.io.Serializable;

/**
 * Result of a login or sign-up call, handed to the screens in the reply bundle under "data".
 * status is whether the server accepted the credentials.
 */
public class LoginStatusData implements Serializable {
    /**
     * active and trial are written by the caller, but nothing in this class reads them.
     */
    private boolean active;
    private boolean status;
    private boolean trial;
    private String appuserId;
    private String name;
    private String clientId;
    private String emailId;
    private String phoneNo;

    /**
     * The empty constructor lets the caller fill the object one field at a time from the reply.
     */
    public LoginStatusData() {
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isStatus() {
        return status;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }

    public void setTrial(boolean trial) {
        this.trial = trial;
    }

    public void setAppuserId(String appuserId) {
        this.appuserId = appuserId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public void setEmailId(String emailId) {
        this.emailId = emailId;
    }

    public void setPhoneNo(String phoneNo) {
        this.phoneNo = phoneNo;
    }
}
