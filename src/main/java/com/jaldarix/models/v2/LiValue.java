package com.jaldarix.models.v2;

import com.google.gson.annotations.Expose;

/**
 * One LinkedIn position; only its company is read.
 */
public class LiValue {
    @Expose
    private LiCompany company;

    public LiCompany getCompany() {
        return company;
    }
}
