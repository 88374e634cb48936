package com.jaldarix.models.v2;

import com.google.gson.annotations.Expose;

/**
 * An announcement of a sphere. date is in epoch seconds.
 */
public class SpherePush {
    @Expose
    private String title;
    @Expose
    private String message;
    @Expose
    private Long date;

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public Long getDate() {
        return date;
    }
}
