/*
 * Gson model of a sphere as sent by the server. It carries nested type and apps objects, users,
 * pushes, labels, the current user's link to the sphere, two custom buttons, a location and text
 * sections. Fields map to snake_case keys through @SerializedName. Fields without that annotation,
 * such as address or latitude, use the field name as the key. @Expose only limits which fields are
 * read when Gson is built to require it, and getters and setters pass values straight through.
 */
package com.jaldarix.models.v2;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class Sphere {
	@Expose
    private Integer id;
	@Expose
    private String name;
	@Expose
    @SerializedName("sphere_type")
    private SphereType sphereType;
	@Expose
    @SerializedName("sphere_apps")
    private Apps sphereApps;
	@Expose
    @SerializedName("cover")
    private String cover;
	/**
	 * Kept as Long, so a missing date reads as null rather than 0.
	 */
	@Expose
    @SerializedName("date_start")
    private Long dateStart;
	@Expose
    @SerializedName("date_end")
    private Long dateEnd;
	/**
	 * Wrapper Booleans stay null when the key is absent, so unboxing isPrivate or isMember into a
	 * boolean throws a NullPointerException; check for null first.
	 */
	@Expose
    @SerializedName("is_private")
    private Boolean isPrivate;
	@Expose
    @SerializedName("is_member")
    private Boolean isMember;
	/**
	 * Starts empty, so a response without this key yields an empty list rather than null.
	 */
	@Expose
    @SerializedName("sphere_users")
    private List<SphereUser> sphereUsers = new ArrayList<SphereUser>();
	/**
	 * needPassword and hasAccess default to false when the key is missing, unlike isPrivate and
	 * isMember.
	 */
	@Expose
	@SerializedName("need_password")
    private Boolean needPassword = false;
	@Expose
	@SerializedName("has_access")
    private Boolean hasAccess = false;
	/**
	 * Unlike sphereUsers, this stays null when the key is missing, so callers of getSpherePushs
	 * must check for null.
	 */
	@Expose
	@SerializedName("sphere_pushs")
    private List<SpherePush> spherePushs = null;
	/**
	 * No initializer, so this is also null when absent; the same holds for userSphere and members.
	 */
	@Expose
	@SerializedName("sphere_labels")
	private List<SphereLabel> sphereLabels;
	@Expose
	@SerializedName("user_sphere")
	private UserSphere userSphere;
	/**
	 * Each custom button is a label paired with the URL two fields below it. Either one may be
	 * null independently of the other.
	 */
	@Expose
	@SerializedName("custom_button1_label")
	private String customButton1Label;
	@Expose
	@SerializedName("custom_button1_url")
	private String customButton1Url;
	@Expose
	@SerializedName("custom_button2_label")
	private String customButton2Label;
	@Expose
	@SerializedName("custom_button2_url")
	private String customButton2Url;

	@Expose
	private String address;
	/**
	 * latitude and longitude are Doubles, so they are null when the server sends no location
	 * rather than 0.0.
	 */
	@Expose
	private Double latitude;
	@Expose
	private Double longitude;

	@Expose
	private String resume;
	@Expose
	private String program;
	@Expose
	private String partner;
	@Expose
	private List<UserProfile> members;


	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public SphereType getSphereType() {
		return sphereType;
	}

	public void setSphereType(SphereType sphereType) {
		this.sphereType = sphereType;
	}

	public Apps getSphereApps() {
		return sphereApps;
	}

	public void setSphereApps(Apps sphereApps) {
		this.sphereApps = sphereApps;
	}

	public String getCover() {
		return cover;
	}

	public void setCover(String cover) {
		this.cover = cover;
	}

	public Long getDateStart() {
		return dateStart;
	}

	public void setDateStart(Long dateStart) {
		this.dateStart = dateStart;
	}

	public Long getDateEnd() {
		return dateEnd;
	}

	public void setDateEnd(Long dateEnd) {
		this.dateEnd = dateEnd;
	}

	public Boolean getIsPrivate() {
		return isPrivate;
	}

	public void setIsPrivate(Boolean isPrivate) {
		this.isPrivate = isPrivate;
	}

	public Boolean getIsMember() {
		return isMember;
	}

	public void setIsMember(Boolean isMember) {
		this.isMember = isMember;
	}

	public List<SphereUser> getSphereUsers() {
		return sphereUsers;
	}

	public void setSphereUsers(List<SphereUser> sphereUsers) {
		this.sphereUsers = sphereUsers;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public Double getLatitude() {
		return latitude;
	}

	public void setLatitude(Double latitude) {
		this.latitude = latitude;
	}

	public Double getLongitude() {
		return longitude;
	}

	public void setLongitude(Double longitude) {
		this.longitude = longitude;
	}

	public String getResume() {
		return resume;
	}

	public void setResume(String resume) {
		this.resume = resume;
	}

	public String getProgram() {
		return program;
	}

	public void setProgram(String program) {
		this.program = program;
	}

	public String getPartner() {
		return partner;
	}

	public void setPartner(String partner) {
		this.partner = partner;
	}

	public List<UserProfile> getMembers() {
		return members;
	}

	public void setMembers(List<UserProfile> members) {
		this.members = members;
	}

	public Boolean getNeedPassword() {
		return needPassword;
	}

	public void setNeedPassword(Boolean needPassword) {
		this.needPassword = needPassword;
	}

	public Boolean getHasAccess() {
		return hasAccess;
	}

	public void setHasAccess(Boolean hasAccess) {
		this.hasAccess = hasAccess;
	}

	public List<SpherePush> getSpherePushs() {
		return spherePushs;
	}

	public void setSpherePushs(List<SpherePush> spherePushs) {
		this.spherePushs = spherePushs;
	}

	public List<SphereLabel> getSphereLabels() {
		return sphereLabels;
	}

	public void setSphereLabels(List<SphereLabel> sphereLabels) {
		this.sphereLabels = sphereLabels;
	}

	public UserSphere getUserSphere() {
		return userSphere;
	}

	public void setUserSphere(UserSphere userSphere) {
		this.userSphere = userSphere;
	}

	public String getCustomButton1Label() {
		return customButton1Label;
	}

	public void setCustomButton1Label(String customButton1Label) {
		this.customButton1Label = customButton1Label;
	}

	public String getCustomButton1Url() {
		return customButton1Url;
	}

	public void setCustomButton1Url(String customButton1Url) {
		this.customButton1Url = customButton1Url;
	}

	public String getCustomButton2Label() {
		return customButton2Label;
	}

	public void setCustomButton2Label(String customButton2Label) {
		this.customButton2Label = customButton2Label;
	}

	public String getCustomButton2Url() {
		return customButton2Url;
	}

	public void setCustomButton2Url(String customButton2Url) {
		this.customButton2Url = customButton2Url;
	}

}
