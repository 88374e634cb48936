package com.jaldarix.models.v2;

/**
 * A contact with the date (epoch seconds) of its last chat message, to sort the chat list.
 */
public class SortUserChat {
    private User user;
    private Long dateLastMsg;

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public Long getDateLastMsg() {
        return dateLastMsg;
    }

    public void setDateLastMsg(Long dateLastMsg) {
        this.dateLastMsg = dateLastMsg;
    }
}
