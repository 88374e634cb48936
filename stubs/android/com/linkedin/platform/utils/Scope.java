// Stand-in for the LinkedIn mobile SDK: the permissions asked for, written as LinkedIn's
// space-separated scope, e.g. "r_basicprofile r_emailaddress".
package com.linkedin.platform.utils;

import android.text.TextUtils;

/**
 * Keeps the permissions passed to build and renders their names as one space-separated string.
 */
public class Scope {

    public static final LIPermission R_BASICPROFILE = new LIPermission("r_basicprofile");
    public static final LIPermission R_EMAILADDRESS = new LIPermission("r_emailaddress");

    public static class LIPermission {
        private final String name;

        public LIPermission(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    private final LIPermission[] permissions;

    private Scope(LIPermission[] permissions) {
        this.permissions = permissions;
    }

    public static Scope build(LIPermission... permissions) {
        return new Scope(permissions);
    }

    @Override
    public String toString() {
        return TextUtils.join(" ", permissions);
    }
}
