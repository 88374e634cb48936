package com.jaldarix.models.v2;

import com.google.gson.annotations.Expose;

/**
 * A city with spheres, offered in the city search.
 */
public class TopCity {
    @Expose
    private String city;

    public String getCity() {
        return city;
    }
}
