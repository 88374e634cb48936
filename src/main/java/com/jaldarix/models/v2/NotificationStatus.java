package com.jaldarix.models.v2;

import com.google.gson.annotations.Expose;

/**
 * Status of a notification: name is "STATUS_NEW" or "STATUS_SAW".
 */
public class NotificationStatus {
    @Expose
    private String name;

    public String getName() {
        return name;
    }
}
