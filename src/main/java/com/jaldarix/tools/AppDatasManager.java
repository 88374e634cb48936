package com.jaldarix.tools;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.jaldarix.models.v2.User;

/**
 * App datas kept in SharedPreferences: the signed-in user (Gson JSON), the city or GPS position
 * the spheres list is asked for, and a few flags. Tokens live apart, in ApiServiceProvider.
 */
public class AppDatasManager {

    private static final String PREFS_NAME = "AppDatas";

    private static SharedPreferences getPrefs(Context ctx) {
        return ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static void setAppDatas(Context ctx, User user, String key) {
        getPrefs(ctx).edit().putString(key, new Gson().toJson(user)).commit();
    }

    // Doubles are stored as text, read back with Double.valueOf
    public static void setAppDatas(Context ctx, double value, String key) {
        getPrefs(ctx).edit().putString(key, String.valueOf(value)).commit();
    }

    public static void setAppDatas(Context ctx, String value, String key) {
        getPrefs(ctx).edit().putString(key, value).commit();
    }

    public static void setAppDatas(Context ctx, boolean value, String key) {
        getPrefs(ctx).edit().putBoolean(key, value).commit();
    }

    public static void clearAppDatas(Context ctx) {
        getPrefs(ctx).edit().clear().commit();
    }

    /**
     * The stored user, or null when nobody is signed in.
     */
    public static User getUserAppDatas(Context ctx) {
        String json = getPrefs(ctx).getString("user", null);
        if (json == null) {
            return null;
        }
        return new Gson().fromJson(json, User.class);
    }

    /**
     * "GPS", a city name, or "ALL" (the default: no position).
     */
    public static String getDisplaySphere(Context ctx) {
        return getPrefs(ctx).getString("display_sphere_city", "ALL");
    }

    public static Double getGlobalLatitude(Context ctx) {
        return getPositionValue(ctx, "latitude");
    }

    public static Double getGlobalLongitude(Context ctx) {
        return getPositionValue(ctx, "longitude");
    }

    /**
     * The GPS value when "GPS" is displayed, the chosen city's (key + "_city") for a city, null
     * for "ALL".
     */
    private static Double getPositionValue(Context ctx, String key) {
        String display = getDisplaySphere(ctx);
        if (display.equals("ALL")) {
            return null;
        }
        String value = getPrefs(ctx).getString(display.equals("GPS") ? key : key + "_city", null);
        return value == null ? null : Double.valueOf(value);
    }

    public static boolean getMustForceListSpheres(Context ctx) {
        return getPrefs(ctx).getBoolean("force_display_list_spheres", false);
    }

    public static Boolean getProposalMen(Context ctx) {
        return getBooleanOrNull(ctx, "proposal_men");
    }

    public static Boolean getProposalWomen(Context ctx) {
        return getBooleanOrNull(ctx, "proposal_women");
    }

    private static Boolean getBooleanOrNull(Context ctx, String key) {
        SharedPreferences prefs = getPrefs(ctx);
        return prefs.contains(key) ? prefs.getBoolean(key, false) : null;
    }
}
