package com.jaldarix.models.v2;

import com.google.gson.annotations.Expose;

/**
 * A label a member can take in a sphere.
 */
public class SphereLabel {
    @Expose
    private Integer id;
    @Expose
    private String label;

    public Integer getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }
}
