package com.jaldarix.sphere.vars;

/**
 * Feature switches and service settings of the app.
 */
public class GlobalVars {
    // Scan tab (QR code of a person's card)
    public static final boolean QR_CODE_ENABLED = true;
    // Home: event / club / directory tabs above the spheres list
    public static final boolean HOME_CATEGORIES_SPHERES_ENABLED = true;
    // Home list header: logo on the left, city bar, top bar title
    public static final boolean HOME_SPHERES_LIST_HEADER_DISPLAY_LOGO_LEFT = true;
    public static final boolean HOME_SPHERES_LIST_HEADER_FILTERS_BY_CITY_ENABLED = true;
    public static final boolean HOME_SPHERES_LIST_HEADER_DISPLAY_TOPBAR_TITLE = true;
    // Register screen: focus on Facebook instead of LinkedIn
    public static final boolean REGISTER_FOCUS_FACEBOOK_CONNECT = false;

    // XMPP server and domain of the chat, and the client port (setting xmpp.port)
    public static final String XMPP_DOMAIN = "xmpp.service.example";
    public static final int XMPP_PORT = Integer.getInteger("xmpp.port", 5222);

    // LinkedIn web sign-in (OAuth2): app credentials and redirect URI
    public static final String LINKEDIN_CLIENT_ID = "YOUR_LINKEDIN_CLIENT_ID";
    public static final String LINKEDIN_CLIENT_SECRET = "YOUR_LINKEDIN_CLIENT_SECRET";
    public static final String LINKEDIN_REDIRECT_URI = "https://app.service.example/linkedin/callback";
    // Authorization host (setting linkedin.url)
    public static final String LINKEDIN_WWW_URL = System.getProperty("linkedin.url", "https://www.linkedin.com");
    // Profile API host (setting linkedin.url)
    public static final String LINKEDIN_API_URL = System.getProperty("linkedin.url", "https://api.linkedin.com");
}
