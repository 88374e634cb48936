/*
 * Gson target for a user's profile, with no setters, so it is read-only once parsed. The names
 * user_url, job_society and profil_picture are mapped with @SerializedName, the other fields use
 * their own names, and absent ones stay null.
 */
package com.jaldarix.models.v2;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Profile of a user. userUrl is the user's public id, also the XMPP login.
 */
public class UserInfos {
    /**
     * Values of gender, also sent as the gender form field.
     */
    public static final String GENDER_MEN = "men";
    public static final String GENDER_WOMEN = "women";
    @Expose
    @SerializedName("user_url")
    private String userUrl;
    /**
     * fullname is a separate field from the server; it is not built here from firstname and
     * lastname.
     */
    @Expose
    private String fullname;
    @Expose
    private String firstname;
    @Expose
    private String lastname;
    @Expose
    private String job;
    @Expose
    @SerializedName("job_society")
    private String jobSociety;
    @Expose
    private String resume;
    @Expose
    @SerializedName("profil_picture")
    private String profilPicture;
    /**
     * Compare it with GENDER_MEN or GENDER_WOMEN rather than with literal strings.
     */
    @Expose
    private String gender;

    public String getUserUrl() {
        return userUrl;
    }

    public String getFullname() {
        return fullname;
    }

    public String getFirstname() {
        return firstname;
    }

    public String getLastname() {
        return lastname;
    }

    public String getJob() {
        return job;
    }

    public String getJobSociety() {
        return jobSociety;
    }

    public String getResume() {
        return resume;
    }

    public String getProfilPicture() {
        return profilPicture;
    }

    public String getGender() {
        return gender;
    }
}
