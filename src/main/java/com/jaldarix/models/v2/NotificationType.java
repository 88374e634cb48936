package com.jaldarix.models.v2;

import com.google.gson.annotations.Expose;

/**
 * Type of a notification: code is CHAT_ASK, CHAT_ASKED, CHAT_ACCEPT, CHAT_ACCEPTED or
 * SPHERE_ANNOUNCEMENT.
 */
public class NotificationType {
    @Expose
    private String code;

    public String getCode() {
        return code;
    }
}
