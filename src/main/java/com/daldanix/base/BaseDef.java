/*
 * Compile-time settings for the app: the home channel ID, feature switches for tabs, profile
 * editing and invitations, OAuth token key names, and the tab icon addresses. Primitive and String
 * constants here are inlined where they are used, so code that reads them must be recompiled after
 * a change.
 */
package com.daldanix.base;

public class BaseDef {
    public static final String HOME_CHANNEL_ID = "1";
    /**
     * This is a boxed Boolean rather than a primitive, so it is not a compile-time constant. It is
     * read at runtime and unboxed where a boolean is needed.
     */
    public static final Boolean ARTICLE_CELL_SHOULD_BE_SQUARE = false;
    public static final boolean SHOW_JOIN_DATE_IN_EDIT_PROFILE = true;
    public static final boolean CAN_OPEN_ADDRESSBOOK = true;
    public static final boolean CAN_INVITE_COLLEAGUES = true;
    public static final boolean SHOW_VIEW_PROMOTIONS = false;
    public static final boolean CAN_EDIT_EMAIL = true;
    public static final boolean ENABLE_USER_HEADLINE_FOR_UGC = true;
    public static final boolean SHOW_FILTER_CHANNELS = false;
    public static final boolean SHOW_CHANNEL_TREE = false;

    /**
     * This group of switches is all set to false, so any branch guarded by one of them is
     * inactive.
     */
    public static final boolean RENAULT = false;
    public static final boolean FIELDCORE = false;
    public static final boolean PPG = false;
    public static final boolean GAP = false;
    public static final boolean NISSAN = false;
    public static final boolean USES_CERTIFICATE_BASED_AUTHENTICATION = false;
    public static final String BEEM_ACCESS_TOKEN_KEY = "oauth_access_token";
    public static final String BEEM_REFRESH_TOKEN_KEY = "oauth_refresh_token";
    public static final boolean USE_NISSAN_PRODUCTION_SERVER = false;
    public static final String UXCAM_KEY = null;
    public static final boolean HIDE_MY_NETWORKS = true;

    public static final boolean SHOW_GROUP_SUBSCRIPTIONS = false;
    public static final boolean HIDE_FEEDBACK = false;

    public static final boolean SHOW_TAB_HOME = true;
    public static final boolean SHOW_TAB_MAP = false;
    public static final boolean SHOW_TAB_SEARCH = true;

    public static final boolean SHOW_CHANNELS_BAR = true;

    public static final boolean USES_CUSTOM_HOME_ICON = false;
    public static final String TAB_HOME_ICON_URL = "https://static.example/app_icons/ui_icons/icons8-globe.png";

    public static final String TAB_MAP_ICON_URL = "https://static.example/thumbnails/img_5bef3d3fc334d6.39364641_100x100.png";
    public static final String TAB_SEARCH_ICON_URL = "https://static.example/app_icons/ui_icons/icons8-search_filled.png";

    public static final boolean SHOW_EDIT_CHANNELS = false;
}
