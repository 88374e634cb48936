/*
 * Plain holder of one stored chat message with no Gson annotations, filled and read only through
 * its setters and getters. Every field is boxed, so each one stays null until it is set, and a
 * caller that unboxes isMine, isNew or date must set it first.
 */
package com.jaldarix.models.v2;

/**
 * One chat message of the local store (not an API model). jid is the contact's bare JID, date is
 * in epoch seconds.
 */
public class ChatMessage {
    private Integer id;
    private String stanzaId;
    private Boolean isMine;
    private String jid;
    private String message;
    private Boolean isNew;
    /**
     * Seconds, not milliseconds: compare it with System.currentTimeMillis() / 1000, and multiply
     * it by 1000 before building a java.util.Date.
     */
    private Long date;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getStanzaId() {
        return stanzaId;
    }

    public void setStanzaId(String stanzaId) {
        this.stanzaId = stanzaId;
    }

    public Boolean getIsMine() {
        return isMine;
    }

    public void setIsMine(Boolean isMine) {
        this.isMine = isMine;
    }

    public String getJid() {
        return jid;
    }

    public void setJid(String jid) {
        this.jid = jid;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Boolean getIsNew() {
        return isNew;
    }

    public void setIsNew(Boolean isNew) {
        this.isNew = isNew;
    }

    public Long getDate() {
        return date;
    }

    public void setDate(Long date) {
        this.date = date;
    }
}
