package com.jaldarix.models.v2;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A user as seen by the current user: the user, their label in the sphere and the chat
 * notification between both (sphereLabel and notification may be null).
 */
public class UserProfile {
    @Expose
    private User user;
    @Expose
    @SerializedName("sphere_label")
    private SphereLabel sphereLabel;
    @Expose
    private Notification notification;

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public SphereLabel getSphereLabel() {
        return sphereLabel;
    }

    public Notification getNotification() {
        return notification;
    }
}
