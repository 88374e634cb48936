/*
 * Gson target for one notification, with no setters, so Gson alone fills it. Fields without
 * @SerializedName are read by their own names, and the others come from the snake_case names
 * sub_title, notification_type and extra_data. status, notificationType and extraData are nested
 * objects that hold the status name, the type code and the related user or sphere, and any member
 * missing from the JSON stays null.
 */
package com.jaldarix.models.v2;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A notification of the current user (chat request, chat accepted, sphere announcement...).
 * date is in epoch seconds.
 */
public class Notification {
    @Expose
    private Integer id;
    @Expose
    private String title;
    @Expose
    @SerializedName("sub_title")
    private String subTitle;
    @Expose
    private String message;
    @Expose
    private String picture;
    @Expose
    private Long date;
    @Expose
    private NotificationStatus status;
    @Expose
    @SerializedName("notification_type")
    private NotificationType notificationType;
    @Expose
    @SerializedName("extra_data")
    private NotificationExtraData extraData;

    public Integer getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getSubTitle() {
        return subTitle;
    }

    public String getMessage() {
        return message;
    }

    public String getPicture() {
        return picture;
    }

    public Long getDate() {
        return date;
    }

    public NotificationStatus getStatus() {
        return status;
    }

    public NotificationType getNotificationType() {
        return notificationType;
    }

    public NotificationExtraData getExtraData() {
        return extraData;
    }
}
