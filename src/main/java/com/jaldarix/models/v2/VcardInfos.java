package com.jaldarix.models.v2;

import com.google.gson.annotations.Expose;

/**
 * The card of the person whose QR code was scanned.
 */
public class VcardInfos {
    @Expose
    private User user;

    public User getUser() {
        return user;
    }
}
