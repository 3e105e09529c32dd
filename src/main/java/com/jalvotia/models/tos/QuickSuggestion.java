/*
 * Sugar ORM record of search suggestions for a client: the typed search text, the suggestions
 * offered, the one selected, a time stamp and a sent flag, with plain accessors only.
 */
package com.jalvotia.models.tos;

import com.orm.SugarRecord;

public class QuickSuggestion extends SugarRecord {
    private String client_id;
    private String suggestions;
    private String search_text;
    private Long timeStamp;
    private Boolean sentFlag;
    private Long id;
    private String selected;

    /**
     * Overrides SugarRecord's id accessors so that getId and setId read and write this class's own
     * id field.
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
        return client_id;
    }

    public void setClientId(String client_id) {
        this.client_id = client_id;
    }

    public String getSuggestions() {
        return suggestions;
    }

    public void setSuggestions(String suggestions) {
        this.suggestions = suggestions;
    }

    public String getSearchText() {
        return search_text;
    }

    public void setSearchText(String search_text) {
        this.search_text = search_text;
    }

    /**
     * Unboxes the Long field, so calling it before setTimeStamp throws NullPointerException.
     */
    public long getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }

    public Boolean getSentFlag() {
        return sentFlag;
    }

    public void setSentFlag(Boolean sentFlag) {
        this.sentFlag = sentFlag;
    }

    public String getSelected() {
        return selected;
    }

    public void setSelected(String selected) {
        this.selected = selected;
    }
}
