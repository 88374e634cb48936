/*
 * Gson model of another user as seen by the current user: an id, nested infos and apps, a chat
 * token, a sphere name, and the block and contact state. Getters and setters pass values straight
 * through.
 */
package com.jaldarix.models.v2;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class User {
	/**
	 * Integer codes 1 for blocking and 0 for unblocking, kept separate from the Boolean isBlocked
	 * read from JSON.
	 */
	static public final int SEND_BLOCK_STATUS = 1;
	static public final int SEND_UNBLOCK_STATUS = 0;
	@Expose
    @SerializedName("id")
    private Integer id;
	@Expose
    @SerializedName("user_infos")
    private UserInfos userInfos;
	@Expose
    @SerializedName("user_apps")
    private Apps userApps;
	@Expose
	@SerializedName("xmpp_token")
	private String xmppToken;
	@Expose
	@SerializedName("sphere_name")
	private String sphereName;
	/**
	 * isBlocked and isContact are wrapper Booleans left null when their keys are missing, so test
	 * for null before unboxing.
	 */
	@Expose
	@SerializedName("is_blocked")
	private Boolean isBlocked;
	@Expose
	@SerializedName("is_contact")
	private Boolean isContact;
	/**
	 * Long rather than long, so a missing date_contact reads as null, not 0.
	 */
	@Expose
	@SerializedName("date_contact")
	private Long dateContact;


	public Integer getId() {
		return id;
	}
	
	public void setId(Integer id) {
		this.id = id;
	}

	public UserInfos getUserInfos() {
		return userInfos;
	}

	public void setUserInfos(UserInfos userInfos) {
		this.userInfos = userInfos;
	}

	public Apps getUserApps() {
		return userApps;
	}

	public void setUserApps(Apps userApps) {
		this.userApps = userApps;
	}

	public String getXmppToken() {
		return xmppToken;
	}

	public void setXmppToken(String xmppToken) {
		this.xmppToken = xmppToken;
	}

	public String getSphereName() {
		return sphereName;
	}

	public void setSphereName(String sphereName) {
		this.sphereName = sphereName;
	}

	public Boolean getIsBlocked() {
		return isBlocked;
	}

	public void setIsBlocked(Boolean isBlocked) {
		this.isBlocked = isBlocked;
	}

	public Boolean getIsContact() {
		return isContact;
	}

	public void setIsContact(Boolean isContact) {
		this.isContact = isContact;
	}

	public Long getDateContact() {
		return dateContact;
	}

	public void setDateContact(Long dateContact) {
		this.dateContact = dateContact;
	}
}
