/*
 * Holds one chat line. The five-argument constructor builds a message to save, and the empty
 * constructor is the one Sugar ORM needs to load rows.
 */
package com.jalvotia.models.tos;

import com.orm.SugarRecord;

import java.util.Date;

/**
 * A chat message with the coach, stored through Sugar ORM and ordered by TIME_STAMP. The fields
 * are public because the chat screen fills them directly.
 */
public class Message extends SugarRecord {
    public String fromName;
    public String message;
    /**
     * Set by the caller to mark which side wrote the line; the getter keeps the name isSelf.
     */
    public boolean isSelf;
    public Date timeStamp;
    /**
     * Free-form extra text stored as given; nothing in this class parses it.
     */
    public String metadata;

    public Message() {
    }

    public Message(String fromName, String message, boolean isSelf, Date timeStamp, String metadata) {
        this.fromName = fromName;
        this.message = message;
        this.isSelf = isSelf;
        this.timeStamp = timeStamp;
        this.metadata = metadata;
    }

    public String getFromName() {
        return fromName;
    }

    public String getMessage() {
        return message;
    }

    public boolean isSelf() {
        return isSelf;
    }

    public Date getTimeStamp() {
        return timeStamp;
    }

    public String getMetadata() {
        return metadata;
    }
}
