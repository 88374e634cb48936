package com.jaldarix.API;

import com.google.gson.annotations.Expose;

/**
 * An API error, read from an error body {"code": ..., "message": ...} or made from a message.
 */
public class RestError {
    @Expose
    private Integer code;
    @Expose
    private String message;

    public RestError(String message) {
        this.message = message;
    }

    public Integer getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
