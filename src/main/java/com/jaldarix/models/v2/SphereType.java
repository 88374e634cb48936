package com.jaldarix.models.v2;

import com.google.gson.annotations.Expose;

/**
 * Type of a sphere: name is "event_pro", "event_club" or "annuaire".
 */
public class SphereType {
    @Expose
    private String name;

    public String getName() {
        return name;
    }
}
