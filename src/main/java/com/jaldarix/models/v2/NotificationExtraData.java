package com.jaldarix.models.v2;

import com.google.gson.annotations.Expose;

/**
 * What a notification is about: the other user (chat) or the sphere (announcement), may be null.
 */
public class NotificationExtraData {
    @Expose
    private User user;
    @Expose
    private Sphere sphere;

    public User getUser() {
        return user;
    }

    public Sphere getSphere() {
        return sphere;
    }
}
