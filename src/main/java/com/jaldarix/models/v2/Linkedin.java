/*
 * Gson target for the LinkedIn profile answer, with each field matched by its own camelCase name,
 * so renaming a field stops it from being read. pictureUrls and positions are nested objects, and
 * any member absent from the answer stays null. Only accessToken has a setter: the sign-in sets it
 * after parsing, so the object written back as JSON carries the profile and the token together.
 */
package com.jaldarix.models.v2;

import com.google.gson.annotations.Expose;

/**
 * LinkedIn profile (v1 people/~ JSON, camelCase names). accessToken is not part of that JSON: the
 * web sign-in sets it before handing the object back.
 */
public class Linkedin {
    @Expose
    private String id;
    @Expose
    private String firstName;
    @Expose
    private String lastName;
    @Expose
    private String headline;
    @Expose
    private String summary;
    @Expose
    private String emailAddress;
    @Expose
    private String publicProfileUrl;
    @Expose
    private LiPictureUrls pictureUrls;
    @Expose
    private LiPositions positions;
    /**
     * No profile JSON fills this field; it is null until setAccessToken is called.
     */
    @Expose
    private String accessToken;

    public String getId() {
        return id;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getHeadline() {
        return headline;
    }

    public String getSummary() {
        return summary;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public String getPublicProfileUrl() {
        return publicProfileUrl;
    }

    public LiPictureUrls getPictureUrls() {
        return pictureUrls;
    }

    public LiPositions getPositions() {
        return positions;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }
}
