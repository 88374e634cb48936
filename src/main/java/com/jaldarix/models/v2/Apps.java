package com.jaldarix.models.v2;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;

/**
 * The apps (contact ways and links) of a sphere or a user. Each field name is also the app label,
 * which picks the icon and the intent type (see AppsObject.getType).
 */
public class Apps {
    @Expose
    private String linkedin;
    @Expose
    private String email;
    @Expose
    private String phone;
    @Expose
    private String address;

    public String getLinkedin() {
        return linkedin;
    }

    public String getEmail() {
        return email;
    }

    public String getPhone() {
        return phone;
    }

    public String getAddress() {
        return address;
    }

    /**
     * One AppsObject per app that has a value, label = the JSON name, in field order.
     */
    public ArrayList<AppsObject> toAppsObjects() {
        ArrayList<AppsObject> res = new ArrayList<AppsObject>();
        addApp(res, "linkedin", linkedin);
        addApp(res, "email", email);
        addApp(res, "phone", phone);
        addApp(res, "address", address);
        return res;
    }

    private static void addApp(ArrayList<AppsObject> list, String label, String value) {
        if (value != null && !value.equals("")) {
            AppsObject app = new AppsObject();
            app.setLabel(label);
            app.setValue(value);
            list.add(app);
        }
    }
}
