/*
 * Stores one pending task per row through Sugar ORM: two content strings (content and contentHi),
 * an action, the action taken and a sent flag, each read and written through plain accessors.
 */
package com.jalvotia.models.tos;

import com.orm.SugarRecord;

public class PendingTask extends SugarRecord {
    private Long id;
    private String content;
    private String contentHi;
    private String action;
    private String actionTaken;
    /**
     * A Boolean wrapper, so an unset flag is null rather than false.
     */
    private Boolean sentFlag;

    /**
     * Overridden so id reads and writes go through the id field declared here.
     */
    @Override
    public Long getId() {
        return id;
    }

    @Override
    public void setId(Long id) {
        this.id = id;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getContentHi() {
        return contentHi;
    }

    public void setContentHi(String contentHi) {this.contentHi = contentHi;}

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getActionTaken() {
        return actionTaken;
    }

    public void setActionTaken(String actionTaken) {
        this.actionTaken = actionTaken;
    }

    public Boolean getSentFlag() {
        return sentFlag;
    }

    public void setSentFlag(Boolean sentFlag) {
        this.sentFlag = sentFlag;
    }
}
