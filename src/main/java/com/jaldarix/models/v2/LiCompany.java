package com.jaldarix.models.v2;

import com.google.gson.annotations.Expose;

/**
 * Company of a LinkedIn position.
 */
public class LiCompany {
    @Expose
    private String name;

    public String getName() {
        return name;
    }
}
