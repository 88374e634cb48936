package com.jaldarix.models.v2;

import com.google.gson.annotations.Expose;

/**
 * App settings from the server: terms URL and contact email.
 */
public class Settings {
    @Expose
    private String cgu;
    @Expose
    private String email;

    public String getCgu() {
        return cgu;
    }

    public String getEmail() {
        return email;
    }
}
