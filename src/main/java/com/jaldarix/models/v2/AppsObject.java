/*
 * Holds one labelled contact entry, a label and a value, and derives the entry's kind from the
 * label.
 */
package com.jaldarix.models.v2;

public class AppsObject {

	private static final String ERROR = "error";
	private static final String APPS_TYPE_EMAIL = "email";
	private static final String APPS_TYPE_PHONE = "phone";
	private static final String APPS_TYPE_URL = "url";
	private static final String APPS_TYPE_ADDRESS = "address";

	private String label;
	private String value;
	private String type;

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	/**
	 * The kind comes from label, not from the type field. A null label gives "error", and "email",
	 * "phone" and "address" return themselves. Any other label falls back to "url". Matching is
	 * case-sensitive, so "Phone" yields "url".
	 */
	public String getType() {
		String res;
		if (this.label == null)
			res = AppsObject.ERROR;
		else if (this.label.equals(AppsObject.APPS_TYPE_EMAIL))
			res = AppsObject.APPS_TYPE_EMAIL;
		else if (this.label.equals(AppsObject.APPS_TYPE_PHONE))
			res = AppsObject.APPS_TYPE_PHONE;
		else if (this.label.equals(AppsObject.APPS_TYPE_ADDRESS))
			res = AppsObject.APPS_TYPE_ADDRESS;
		else {
			res = AppsObject.APPS_TYPE_URL;
			}
		return res;
	}

}
