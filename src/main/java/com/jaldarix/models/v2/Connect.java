package com.jaldarix.models.v2;

import com.google.gson.annotations.Expose;

/**
 * Answer of a Facebook or LinkedIn connect: the user's token, the user, and register = true when
 * the account was just created.
 */
public class Connect {
    @Expose
    private Token token;
    @Expose
    private User user;
    @Expose
    private Boolean register;

    public Token getToken() {
        return token;
    }

    public User getUser() {
        return user;
    }

    public Boolean getRegister() {
        return register;
    }
}
