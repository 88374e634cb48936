package com.jaldarix.models.v2;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Membership of the current user in a sphere, with the label chosen on entering.
 */
public class UserSphere {
    @Expose
    private Integer id;
    @Expose
    @SerializedName("sphere_label")
    private SphereLabel sphereLabel;

    public Integer getId() {
        return id;
    }

    public SphereLabel getSphereLabel() {
        return sphereLabel;
    }
}
