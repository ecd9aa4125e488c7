/*
 * Stores and reads the app's per-user settings, login tokens, colours and onboarding flags as
 * pairs of static getters and setters over one private SharedPreferences file named by
 * BEEM_PREF_NAME. The preference accessors open that file through the static ApplicationContext,
 * so it must be assigned before any of them runs. Each getter supplies a default when its key is
 * absent, so callers get 0, false, null, an empty string or a fixed colour rather than an error.
 * The earlier setters persist with apply and the later sections with commit. getCompanyId converts
 * an older String form of its value in place, the Company object lives only in a static field, and
 * the certificate check asks KeyChainKeyManager rather than the file.
 */
package com.daldanix.beem.settings;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.daldanix.Def;
import com.daldanix.beem.model.darkside.Company;
import com.daldanix.login.KeyChainKeyManager;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/**
 * All members are static, so every value held here is shared across the whole process rather than
 * per instance.
 */
public class AppSettings {

    /**
     * Name of the single preferences file every accessor opens; changing it would make all
     * previously stored values look absent, so each getter would fall back to its default.
     */
    public static final String BEEM_PREF_NAME = "Beem";
    public static final String PREF_ID_UNSUBSCRIBED_CHANNELS = "UnsubscribedChannelIds";

    private static final String CHATTER_REFRESH_TOKEN = "ChatterRefreshToken";
    private static final String YAMMER_REFRESH_TOKEN = "YammerRefreshToken";

    /**
     * These key names are used as they stand; CAT and CAT_ID are separate entries, so writing one
     * never changes the other.
     */
    private static final String CAT = "CAT";
    private static final String YAT = "YAT";
    private static final String CAT_ID = "CAT_ID";

    /**
     * Every preference accessor dereferences this field, so calling any of them while it is still
     * null throws NullPointerException.
     */
    public static Context ApplicationContext;

    private static final String CHATTER_BASE_URL = "chatterBaseUrl";

    private static final String YAMMER_BASE_URL = "yammerBaseUrl";

    private static final String USER_ID = "UserId";

    private static final String USER_EMAIL = "UserEmail";

    private static final String SESSION_ID = "SessionId";

    private static final String DEVICE_ID = "DeviceId";

    private static final String SENTIMENT_POSITIVE_COLOR = "SentimentPositiveColor";
    /**
     * Stored independently of the entry under SENTIMENT_POSITIVE_COLOR and the WithAlpha entry, so
     * updating one of the three positive int colours does not update the others.
     */
    private static final String SENTIMENT_POSITIVE_COLOR_WITHOUT_TRANSAPRENCY_BITS = "SentimentPositiveColorWithoutTransaprencyBits";

    private static final String SENTIMENT_POSITIVE_COLOR_WTIH_ALPHA = "SentimentPositiveColorWithAlpha";

    private static final String SENTIMENT_POSITIVE_COLOR_HEX_STRING = "SentimentPositiveColorHexString";

    private static final String SENTIMENT_NEGATIVE_COLOR = "SentimentNegativeColor";

    private static final String SENTIMENT_NEGATIVE_COLOR_WTIH_ALPHA = "SentimentNegativeColorWithAlpha";

    private static final String SENTIMENT_NEUTRAL_COLOR = "SentimentNeutralColor";
    private static final String SENTIMENT_NEUTRAL_COLOR_HEX_STRING = "SentimentNeutralColorHexString";

    private static final String COMPANY_ID = "companyId";

    /**
     * Held only in memory and never written to preferences by this class, so it is null until
     * setCompany runs and is lost when the process ends, while the id from setCompanyId survives.
     */
    private static Company company;

    private static final String LOGO_IMAGE_URL = "LogoImageUrl";

    private static final String PROPERTY_APP_VERSION = "AppVersion";
    private static final String PROPERTY_REG_ID = "RegistrationId";

    private static final String TWITTER_OAUTH_TOKEN = "TwitterOauthToken";
    private static final String TWITTER_OAUTH_SECRET = "TwitterOauthTokenSecret";
    private static final String IS_TWITTER_LOGGED_IN = "IsTwitterLoggedIn";
    private static final String TWITTER_USER_NAME = "TwitterUserName";

    /**
     * The default shares its low 24 bits, 9ae251, with the other positive defaults and the
     * hex-string default, but its top byte is 00 rather than ff or aa.
     */
    public static Integer getSentimentPositiveColorWithoutTransaprencyBits() {
        SharedPreferences prefs = ApplicationContext.getSharedPreferences(BEEM_PREF_NAME, Activity.MODE_PRIVATE);
        return prefs.getInt(SENTIMENT_POSITIVE_COLOR_WITHOUT_TRANSAPRENCY_BITS, 0x009ae251);
    }

    /**
     * Takes a boxed Integer, so passing null throws NullPointerException when it is unboxed for
     * putInt. apply updates the in-memory copy at once and writes to disk in the background, so a
     * getter called right after sees the new value.
     */
    public static void setSentimentPositiveColorWithoutTransaprencyBits(Integer sentimentPositiveColor) {
        SharedPreferences.Editor sharedPrefEditor = ApplicationContext.getSharedPreferences(BEEM_PREF_NAME, Activity.MODE_PRIVATE).edit();
        sharedPrefEditor.putInt(SENTIMENT_POSITIVE_COLOR_WITHOUT_TRANSAPRENCY_BITS, sentimentPositiveColor);
        sharedPrefEditor.apply();
    }

    /**
     * A non-zero Def.ONBOARD_COLOR always wins; 0 acts as the "not set" marker, and then the
     * stored positive colour, or its default, is returned instead.
     */
    public static Integer getSentimentOnboardColor() {
        if (Def.ONBOARD_COLOR != 0) {
            return Def.ONBOARD_COLOR;
        }

        return getSentimentPositiveColor();
    }

    /**
     * Default 0xff9ae251 uses top byte ff; the WithAlpha variant keeps the same low bits under aa.
     */
    public static Integer getSentimentPositiveColor() {
        SharedPreferences prefs = ApplicationContext.getSharedPreferences(BEEM_PREF_NAME, Activity.MODE_PRIVATE);
        return prefs.getInt(SENTIMENT_POSITIVE_COLOR, 0xff9ae251);
    }

    public static void setSentimentPositiveColor(Integer sentimentPositiveColor) {
        SharedPreferences.Editor sharedPrefEditor = ApplicationContext.getSharedPreferences(BEEM_PREF_NAME, Activity.MODE_PRIVATE).edit();
        sharedPrefEditor.putInt(SENTIMENT_POSITIVE_COLOR, sentimentPositiveColor);
        sharedPrefEditor.apply();
    }

    public static Integer getSentimentPositiveColorWithAlpha() {
        SharedPreferences prefs = ApplicationContext.getSharedPreferences(BEEM_PREF_NAME, Activity.MODE_PRIVATE);
        // Default 0xaa9ae251 differs from the plain positive default only in its top byte.
        return prefs.getInt(SENTIMENT_POSITIVE_COLOR_WTIH_ALPHA, 0xaa9ae251);
    }

    public static void setSentimentPositiveColorWithAlpha(Integer sentimentPositiveColor) {
        SharedPreferences.Editor sharedPrefEditor = ApplicationContext.getSharedPreferences(BEEM_PREF_NAME, Activity.MODE_PRIVATE).edit();
        sharedPrefEditor.putInt(SENTIMENT_POSITIVE_COLOR_WTIH_ALPHA, sentimentPositiveColor);
        sharedPrefEditor.apply();
    }

    public static String getSentimentPositiveColorHexString() {
        SharedPreferences prefs = ApplicationContext.getSharedPreferences(BEEM_PREF_NAME, Activity.MODE_PRIVATE);
        // Default "#9AE251" spells the same low 24 bits as the int defaults, but the string and
        // the ints live under separate keys, so a caller that changes one colour form must set the
        // other to keep them matching.
        return prefs.getString(SENTIMENT_POSITIVE_COLOR_HEX_STRING, "#9AE251");
    }

    public static void setSentimentPositiveColorHexString(String sentimentPositiveColorHexString) {
        SharedPreferences.Editor sharedPrefEditor = ApplicationContext.getSharedPreferences(BEEM_PREF_NAME, Activity.MODE_PRIVATE).edit();
        sharedPrefEditor.putString(SENTIMENT_POSITIVE_COLOR_HEX_STRING, sentimentPositiveColorHexString);
        sharedPrefEditor.apply();
    }

    /**
     * Negative defaults 0xff45e0c5 and 0xaa45e0c5 share low bits 45e0c5. The negative colour has
     * no hex-string entry, unlike the positive and neutral ones.
     */
    public static Integer getSentimentNegativeColor() {
        SharedPreferences prefs = ApplicationContext.getSharedPreferences(BEEM_PREF_NAME, Activity.MODE_PRIVATE);
        return prefs.getInt(SENTIMENT_NEGATIVE_COLOR, 0xff45e0c5);
    }

    public static void setSentimentNegativeColor(Integer sentimentNegativeColor) {
        SharedPreferences.Editor sharedPrefEditor = ApplicationContext.getSharedPreferences(BEEM_PREF_NAME, Activity.MODE_PRIVATE).edit();
        sharedPrefEditor.putInt(SENTIMENT_NEGATIVE_COLOR, sentimentNegativeColor);
        sharedPrefEditor.apply();
    }

    public static Integer getSentimentNegativeColorWithAlpha() {
        SharedPreferences prefs = ApplicationContext.getSharedPreferences(BEEM_PREF_NAME, Activity.MODE_PRIVATE);
        return prefs.getInt(SENTIMENT_NEGATIVE_COLOR_WTIH_ALPHA, 0xaa45e0c5);
    }

    public static void setSentimentNegativeColorWithAlpha(Integer sentimentNegativeColor) {
        SharedPreferences.Editor sharedPrefEditor = ApplicationContext.getSharedPreferences(BEEM_PREF_NAME, Activity.MODE_PRIVATE).edit();
        sharedPrefEditor.putInt(SENTIMENT_NEGATIVE_COLOR_WTIH_ALPHA, sentimentNegativeColor);
        sharedPrefEditor.apply();
    }

    public static Integer getSentimentNeutralColor() {
        SharedPreferences prefs = ApplicationContext.getSharedPreferences(BEEM_PREF_NAME, Activity.MODE_PRIVATE);
        // Default 0xff6fe18b carries the same low bits as the "#6FE18B" hex-string default below,
        // yet the two are stored and changed separately.
        return prefs.getInt(SENTIMENT_NEUTRAL_COLOR, 0xff6fe18b);
    }

    public static void setSentimentNeutralColor(Integer sentimentNeutralColor) {
        SharedPreferences.Editor sharedPrefEditor = ApplicationContext.getSharedPreferences(BEEM_PREF_NAME, Activity.MODE_PRIVATE).edit();
        sharedPrefEditor.putInt(SENTIMENT_NEUTRAL_COLOR, sentimentNeutralColor);
        sharedPrefEditor.apply();
    }

    public static String getSentimentNeutralColorHexString() {
        SharedPreferences prefs = ApplicationContext.getSharedPreferences(BEEM_PREF_NAME, Activity.MODE_PRIVATE);
        return prefs.getString(SENTIMENT_NEUTRAL_COLOR_HEX_STRING, "#6FE18B");
    }

    public static void setSentimentNeutralColorHexString(String sentimentNeutralColorHexString) {
        SharedPreferences.Editor sharedPrefEditor = ApplicationContext.getSharedPreferences(BEEM_PREF_NAME, Activity.MODE_PRIVATE).edit();
        sharedPrefEditor.putString(SENTIMENT_NEUTRAL_COLOR_HEX_STRING, sentimentNeutralColorHexString);
        sharedPrefEditor.apply();
    }

    /**
     * Returns 0 when nothing is stored, so a stored id of 0 cannot be told apart from an absent
     * one.
     */
    public static Long getUserId() {
        SharedPreferences prefs = ApplicationContext.getSharedPreferences(BEEM_PREF_NAME, Activity.MODE_PRIVATE);
        return prefs.getLong(USER_ID, 0);
    }

    /**
     * Unboxing a null Long throws NullPointerException, so this setter cannot clear the entry.
     */
    public static void setUserId(Long userId) {
        SharedPreferences.Editor sharedPrefEditor = ApplicationContext.getSharedPreferences(BEEM_PREF_NAME, Activity.MODE_PRIVATE).edit();
        sharedPrefEditor.putLong(USER_ID, userId);
        sharedPrefEditor.apply();
    }

    /**
     * Reads the raw value through getAll first because getLong throws ClassCastException when the
     * key holds a String, which the existing String check avoids.
     */
    public static Long getCompanyId() {
        SharedPreferences prefs = ApplicationContext.getSharedPreferences(BEEM_PREF_NAME, Activity.MODE_PRIVATE);

        // the company id may still be stored as a String; otherwise it is stored as a long
        Object value = prefs.getAll().get(COMPANY_ID);
        if (value instanceof String) {
            // change it during runtime to be a long from now on
            Long companyId = Long.parseLong((String) value);
            // Example: a stored "42" is parsed to 42, rewritten as a long here, and returned.
            // apply changes the in-memory map at once, so the next call skips this branch and
            // reads 42 through getLong. A String that is not a number makes Long.parseLong throw
            // NumberFormatException out to the caller.
            setCompanyId(companyId);
            return companyId;
        }

        // Reached when the key is missing, giving 0, or already holds a long.
        return prefs.getLong(COMPANY_ID, 0);
    }

    /**
     * getCompanyId relies on this writing with putLong; if it stored another type, the converted
     * value would not take the getLong path on later reads.
     */
    public static void setCompanyId(Long companyId) {
        SharedPreferences.Editor sharedPrefEditor = ApplicationContext.getSharedPreferences(BEEM_PREF_NAME, Activity.MODE_PRIVATE).edit();
        sharedPrefEditor.putLong(COMPANY_ID, companyId);
        sharedPrefEditor.apply();
    }

    /**
     * Replaces the shared Company reference itself with no persistence, and the stored company id
     * is not updated from it.
     */
    public static void setCompany(Company company) {
        AppSettings.company = company;
    }

    /**
     * May return null if setCompany has not run in this process, even when getCompanyId returns a
     * stored id.
     */
    public static Company getCompany() {
        return company;
    }

    public static Long getSessionId() {
        SharedPreferences prefs = ApplicationContext.getSharedPreferences(BEEM_PREF_NAME, Activity.MODE_PRIVATE);
        // Returns 0 when no session id has been stored.
        return prefs.getLong(SESSION_ID, 0);
    }

    public static void setSessionId(Long sessionId) {
        SharedPreferences.Editor sharedPrefEditor = ApplicationContext.getSharedPreferences(BEEM_PREF_NAME, Activity.MODE_PRIVATE).edit();
        sharedPrefEditor.putLong(SESSION_ID, sessionId);
        sharedPrefEditor.apply();
    }

    public static String getDeviceId() {
        SharedPreferences prefs = ApplicationContext.getSharedPreferences(BEEM_PREF_NAME, Activity.MODE_PRIVATE);
        // Returns null until setDeviceId stores a value, so callers must handle null.
        return prefs.getString(DEVICE_ID, null);
    }

    public static void setDeviceId(String deviceId) {
        SharedPreferences.Editor sharedPrefEditor = ApplicationContext.getSharedPreferences(BEEM_PREF_NAME, Activity.MODE_PRIVATE).edit();
        sharedPrefEditor.putString(DEVICE_ID, deviceId);
        sharedPrefEditor.apply();
    }

    public static String getUserEmail() {
        SharedPreferences prefs = ApplicationContext.getSharedPreferences(BEEM_PREF_NAME, Activity.MODE_PRIVATE);
        // Returns null when no email has been stored.
        return prefs.getString(USER_EMAIL, null);
    }

    public static void setUserEmail(String userEmail) {
        SharedPreferences.Editor sharedPrefEditor = ApplicationContext.getSharedPreferences(BEEM_PREF_NAME, Activity.MODE_PRIVATE).edit();
        sharedPrefEditor.putString(USER_EMAIL, userEmail);
        sharedPrefEditor.apply();
    }

    /**
     * The key "is_hotlogin" is written inline here and again in setIsHotlogin; both literals must
     * stay identical or the flag will always read false.
     */
    public static boolean isHotlogin() {
        SharedPreferences prefs = ApplicationContext.getSharedPreferences(BEEM_PREF_NAME, Activity.MODE_PRIVATE);
        return prefs.getBoolean("is_hotlogin", false);
    }

    public static void setIsHotlogin(boolean isHotLogin) {
        SharedPreferences.Editor sharedPrefEditor = ApplicationContext.getSharedPreferences(BEEM_PREF_NAME, Activity.MODE_PRIVATE).edit();
        sharedPrefEditor.putBoolean("is_hotlogin", isHotLogin);
        sharedPrefEditor.apply();
    }

    public static String getLogoImageUrl() {
        SharedPreferences prefs = ApplicationContext.getSharedPreferences(BEEM_PREF_NAME, Activity.MODE_PRIVATE);
        // Returns null when no logo URL has been stored.
        return prefs.getString(LOGO_IMAGE_URL, null);
    }

    public static void setLogoImageUrl(String logoImageUrl) {
        SharedPreferences.Editor sharedPrefEditor = ApplicationContext.getSharedPreferences(BEEM_PREF_NAME, Activity.MODE_PRIVATE).edit();
        sharedPrefEditor.putString(LOGO_IMAGE_URL, logoImageUrl);
        sharedPrefEditor.apply();
    }

    public static Integer getAppVersion() {
        SharedPreferences prefs = ApplicationContext.getSharedPreferences(BEEM_PREF_NAME, Activity.MODE_PRIVATE);
        // Returns 0 when no app version has been stored, so comparing against a real version code
        // treats the first run as a change.
        return prefs.getInt(PROPERTY_APP_VERSION, 0);
    }

    public static void setAppVersion(Integer appVersion) {
        SharedPreferences.Editor sharedPrefEditor = ApplicationContext.getSharedPreferences(BEEM_PREF_NAME, Activity.MODE_PRIVATE).edit();
        sharedPrefEditor.putInt(PROPERTY_APP_VERSION, appVersion);
        sharedPrefEditor.apply();
    }

    /**
     * Token, secret, login flag and user name are four separate entries written by separate apply
     * calls, so code reading between those calls can see some updated and others not.
     */
    public static String getTwitterOauthToken() {
        SharedPreferences prefs = ApplicationContext.getSharedPreferences(BEEM_PREF_NAME, Activity.MODE_PRIVATE);
        return prefs.getString(TWITTER_OAUTH_TOKEN, null);
    }

    public static void setTwitterOauthToken(String twitterOauthToken) {
        SharedPreferences.Editor sharedPrefEditor = ApplicationContext.getSharedPreferences(BEEM_PREF_NAME, Activity.MODE_PRIVATE).edit();
        sharedPrefEditor.putString(TWITTER_OAUTH_TOKEN, twitterOauthToken);
        sharedPrefEditor.apply();
    }

    public static String getTwitterOauthTokenSecret() {
        SharedPreferences prefs = ApplicationContext.getSharedPreferences(BEEM_PREF_NAME, Activity.MODE_PRIVATE);
        return prefs.getString(TWITTER_OAUTH_SECRET, null);
    }

    public static void setTwitterOauthTokenSecret(String twitterOauthTokenSecret) {
        SharedPreferences.Editor sharedPrefEditor = ApplicationContext.getSharedPreferences(BEEM_PREF_NAME, Activity.MODE_PRIVATE).edit();
        sharedPrefEditor.putString(TWITTER_OAUTH_SECRET, twitterOauthTokenSecret);
        sharedPrefEditor.apply();
    }

    /**
     * The boxed result is never null, because getBoolean falls back to false.
     */
    public static Boolean isTwitterLoggedIn() {
        SharedPreferences prefs = ApplicationContext.getSharedPreferences(BEEM_PREF_NAME, Activity.MODE_PRIVATE);
        return prefs.getBoolean(IS_TWITTER_LOGGED_IN, false);
    }

    /**
     * Passing null throws NullPointerException when it is unboxed for putBoolean.
     */
    public static void setTwitterLoggedIn(Boolean twitterLoggedIn) {
        SharedPreferences.Editor sharedPrefEditor = ApplicationContext.getSharedPreferences(BEEM_PREF_NAME, Activity.MODE_PRIVATE).edit();
        sharedPrefEditor.putBoolean(IS_TWITTER_LOGGED_IN, twitterLoggedIn);
        sharedPrefEditor.apply();
    }

    public static String getTwitterUserName() {
        SharedPreferences prefs = ApplicationContext.getSharedPreferences(BEEM_PREF_NAME, Activity.MODE_PRIVATE);
        return prefs.getString(TWITTER_USER_NAME, null);
    }

    public static void setTwitterUserName(String twitterUserName) {
        SharedPreferences.Editor sharedPrefEditor = ApplicationContext.getSharedPreferences(BEEM_PREF_NAME, Activity.MODE_PRIVATE).edit();
        sharedPrefEditor.putString(TWITTER_USER_NAME, twitterUserName);
        sharedPrefEditor.apply();
    }

    public static String getChatterRefreshToken() {
        SharedPreferences prefs = ApplicationContext.getSharedPreferences(BEEM_PREF_NAME, Activity.MODE_PRIVATE);
        // Returns null when no refresh token has been stored.
        return prefs.getString(CHATTER_REFRESH_TOKEN, null);
    }

    public static void setChatterRefreshToken(String chatterRefreshToken) {
        SharedPreferences.Editor sharedPrefEditor = ApplicationContext.getSharedPreferences(BEEM_PREF_NAME, Activity.MODE_PRIVATE).edit();
        sharedPrefEditor.putString(CHATTER_REFRESH_TOKEN, chatterRefreshToken);
        sharedPrefEditor.apply();
    }

    /**
     * Writes only the CAT entry; CAT_ID is set on its own through setCatId.
     */
    public static void setCAT(String cat) {
        SharedPreferences.Editor sharedPrefEditor = ApplicationContext.getSharedPreferences(BEEM_PREF_NAME, Activity.MODE_PRIVATE).edit();
        sharedPrefEditor.putString(CAT, cat);
        sharedPrefEditor.apply();
    }

    public static String getCAT() {
        SharedPreferences prefs = ApplicationContext.getSharedPreferences(BEEM_PREF_NAME, Activity.MODE_PRIVATE);
        return prefs.getString(CAT, null);
    }

    /**
     * Passing null removes the entry, since SharedPreferences treats a null putString value as a
     * removal; getChatterBaseUrl then returns null.
     */
    public static void setChatterBaseUrl(String chatterBaseUrl) {
        SharedPreferences.Editor sharedPrefEditor = ApplicationContext.getSharedPreferences(BEEM_PREF_NAME, Activity.MODE_PRIVATE).edit();
        sharedPrefEditor.putString(CHATTER_BASE_URL, chatterBaseUrl);
        sharedPrefEditor.apply();
    }

    public static String getChatterBaseUrl() {
        SharedPreferences prefs = ApplicationContext.getSharedPreferences(BEEM_PREF_NAME, Activity.MODE_PRIVATE);
        // A null result means no base URL is stored; nothing here substitutes a built-in address.
        return prefs.getString(CHATTER_BASE_URL, null);
    }

    /**
     * Writes only the YAT entry, independent of the CAT and Yammer base URL entries.
     */
    public static void setYAT(String yat) {
        SharedPreferences.Editor sharedPrefEditor = ApplicationContext.getSharedPreferences(BEEM_PREF_NAME, Activity.MODE_PRIVATE).edit();
        sharedPrefEditor.putString(YAT, yat);
        sharedPrefEditor.apply();
    }

    public static String getYAT() {
        SharedPreferences prefs = ApplicationContext.getSharedPreferences(BEEM_PREF_NAME, Activity.MODE_PRIVATE);
        return prefs.getString(YAT, null);
    }

    public static void setYammerBaseUrl(String yammerBaseUrl) {
        SharedPreferences.Editor sharedPrefEditor = ApplicationContext.getSharedPreferences(BEEM_PREF_NAME, Activity.MODE_PRIVATE).edit();
        sharedPrefEditor.putString(YAMMER_BASE_URL, yammerBaseUrl);
        sharedPrefEditor.apply();
    }

    public static String getYammerBaseUrl() {
        SharedPreferences prefs = ApplicationContext.getSharedPreferences(BEEM_PREF_NAME, Activity.MODE_PRIVATE);
        // Returns null when no Yammer base URL is stored.
        return prefs.getString(YAMMER_BASE_URL, null);
    }

    public static void setCatId(String catId) {
        SharedPreferences.Editor sharedPrefEditor = ApplicationContext.getSharedPreferences(BEEM_PREF_NAME, Activity.MODE_PRIVATE).edit();
        sharedPrefEditor.putString(CAT_ID, catId);
        sharedPrefEditor.apply();
    }

    public static String getCatId() {
        SharedPreferences prefs = ApplicationContext.getSharedPreferences(BEEM_PREF_NAME, Activity.MODE_PRIVATE);
        // Returns null when no CAT_ID has been stored, even if CAT has.
        return prefs.getString(CAT_ID, null);
    }

    /////////////////////////////////////////////////////////////////////////////////
    // Auth options
    /////////////////////////////////////////////////////////////////////////////////

    private static final String KEY_AUTH_ACCESS_TOKEN = "auth_access_token";

    /**
     * Reads a different key from getAccessToken and returns null, not an empty string, when the
     * entry is absent.
     */
    public static String getAuthenticationAccessToken() {
        return ApplicationContext.getSharedPreferences(BEEM_PREF_NAME, Activity.MODE_PRIVATE).getString(KEY_AUTH_ACCESS_TOKEN, null);
    }

    /**
     * commit writes to disk synchronously on the calling thread and returns a success flag, which
     * is ignored here, so a failed write goes unnoticed.
     */
    public static void setAuthenticationAccessToken(String accessToken) {
        ApplicationContext.getSharedPreferences(BEEM_PREF_NAME, Activity.MODE_PRIVATE).edit()
                .putString(KEY_AUTH_ACCESS_TOKEN, accessToken)
                .commit();
    }

    private static final String KEY_AUTH_REFRESH_TOKEN = "auth_refresh_token";

    public static String getAuthenticationRefreshToken() {
        // Returns null when absent, unlike getRefreshToken, which returns an empty string for its
        // own separate key.
        return ApplicationContext.getSharedPreferences(BEEM_PREF_NAME, Activity.MODE_PRIVATE).getString(KEY_AUTH_REFRESH_TOKEN, null);
    }

    public static void setAuthenticationRefreshToken(String refreshToken) {
        ApplicationContext.getSharedPreferences(BEEM_PREF_NAME, Activity.MODE_PRIVATE).edit()
                .putString(KEY_AUTH_REFRESH_TOKEN, refreshToken)
                .commit();
    }

    /**
     * Holds the alias that userHasKnownAuthenticationCertificate looks up through
     * KeyChainKeyManager.
     */
    private static final String KEY_SELECTED_CLIENT_AUTH_CERTIFICATE_ALIAS = "SELECTED_AUTH_CERTIFICATE_ALIAS";

    /**
     * Storing null removes the entry, after which getSelectedAuthCertificateAlias returns null and
     * the certificate check fails before contacting the key manager.
     */
    public static void setSelectedAuthCertificateAlias(String alias) {
        ApplicationContext.getSharedPreferences(BEEM_PREF_NAME, Activity.MODE_PRIVATE).edit()
                .putString(KEY_SELECTED_CLIENT_AUTH_CERTIFICATE_ALIAS, alias)
                .commit();
    }

    public static String getSelectedAuthCertificateAlias() {
        return ApplicationContext.getSharedPreferences(BEEM_PREF_NAME, Activity.MODE_PRIVATE).getString(KEY_SELECTED_CLIENT_AUTH_CERTIFICATE_ALIAS, null);
    }

    /**
     * Returns true only when an alias is stored and the key manager yields both a non-empty
     * certificate chain and a private key for it. A missing alias returns false before any
     * key-manager call, and any exception while building the manager or fetching the chain or key
     * is caught and also gives false, so callers cannot tell a missing certificate from a failed
     * lookup.
     */
    public static Boolean userHasKnownAuthenticationCertificate() {
        String alias = getSelectedAuthCertificateAlias();
        if (alias == null) {
            return false;
        }

        PrivateKey privateKey = null;
        X509Certificate[] certificateChain = null;

        try {
            KeyChainKeyManager km = KeyChainKeyManager.fromAlias(ApplicationContext, alias);
            certificateChain = km.getCertificateChain(alias);
            // The chain is fetched before the key, so if getCertificateChain throws, getPrivateKey
            // is never called.
            privateKey = km.getPrivateKey(alias);

            // A chain of length 0 fails just like a null one; all three conditions must pass
            // before true is returned.
            if (certificateChain == null || certificateChain.length <= 0 || privateKey == null) {
                return false;
            }

            return true;
        } catch (Exception e) {
            return false;
        }
    }


    /**
     * Defaults to false, so a fresh install or cleared app data reads as a first launch.
     */
    private static final String KEY_IS_SUBSEQUENT_LAUNCH = "IS_SUBSEQUENT_LAUNCH";

    public static void setIsSubsequentLaunch(Boolean isSubsequentLaunch) {
        ApplicationContext.getSharedPreferences(BEEM_PREF_NAME, Activity.MODE_PRIVATE).edit()
                .putBoolean(KEY_IS_SUBSEQUENT_LAUNCH, isSubsequentLaunch)
                .commit();
    }

    public static Boolean getIsSubsequentLaunch() {
        return ApplicationContext.getSharedPreferences(BEEM_PREF_NAME, Activity.MODE_PRIVATE).getBoolean(KEY_IS_SUBSEQUENT_LAUNCH, false);
    }


    /**
     * Defaults to false, so the user counts as having no valid access code until true is stored.
     */
    private static final String KEY_HAS_VALID_ACCESS_CODE = "UserHasValidAccessCode";

    public static void setUserHasValidAccessCode(Boolean isValid) {
        ApplicationContext.getSharedPreferences(BEEM_PREF_NAME, Activity.MODE_PRIVATE).edit()
                .putBoolean(KEY_HAS_VALID_ACCESS_CODE, isValid)
                .commit();
    }

    public static Boolean getUserHasValidAccessCode() {
        return ApplicationContext.getSharedPreferences(BEEM_PREF_NAME, Activity.MODE_PRIVATE).getBoolean(KEY_HAS_VALID_ACCESS_CODE, false);
    }

    /**
     * Defaults to false, so consent counts as not given until setConsent(true) is stored.
     */
    private static final String KEY_USER_HAS_GIVEN_CONSENT = "UserHasGivenConsent";

    public static void setConsent(boolean userHasGivenConsent) {
        ApplicationContext.getSharedPreferences(BEEM_PREF_NAME, Activity.MODE_PRIVATE).edit()
                .putBoolean(KEY_USER_HAS_GIVEN_CONSENT, userHasGivenConsent)
                .commit();
    }

    public static boolean getConsent() {
        return ApplicationContext.getSharedPreferences(BEEM_PREF_NAME, Activity.MODE_PRIVATE).getBoolean(KEY_USER_HAS_GIVEN_CONSENT, false);
    }

    /**
     * Defaults to false until the user's acceptance is stored.
     */
    private static final String KEY_USER_HAS_ACCEPTED_TERMS = "UserHasAcceptedTerms";

    public static void setAcceptedTerms(boolean hasAcceptedTerms) {
        ApplicationContext.getSharedPreferences(BEEM_PREF_NAME, Activity.MODE_PRIVATE).edit()
                .putBoolean(KEY_USER_HAS_ACCEPTED_TERMS, hasAcceptedTerms)
                .commit();
    }

    public static boolean getAcceptedTerms() {
        return ApplicationContext.getSharedPreferences(BEEM_PREF_NAME, Activity.MODE_PRIVATE).getBoolean(KEY_USER_HAS_ACCEPTED_TERMS, false);
    }

    /**
     * The flag and the code under KEY_CONTENT_LANGUAGE_SELECTED_CODE are separate entries, so the
     * flag can be true while getLanguageSelectedCode returns null if only setLanguageSelected was
     * called.
     */
    private static final String KEY_CONTENT_LANGUAGE_SELECTED = "CONTENT_LANGUAGE_SELECTED";

    public static void setLanguageSelected(boolean hasChanged) {
        ApplicationContext.getSharedPreferences(BEEM_PREF_NAME, Activity.MODE_PRIVATE).edit()
                .putBoolean(KEY_CONTENT_LANGUAGE_SELECTED, hasChanged)
                .commit();
    }

    public static boolean getLanguageSelected() {
        return ApplicationContext.getSharedPreferences(BEEM_PREF_NAME, Activity.MODE_PRIVATE).getBoolean(KEY_CONTENT_LANGUAGE_SELECTED, false);
    }

    private static final String KEY_CONTENT_LANGUAGE_SELECTED_CODE = "SELECTED_CONTENT_LANGUAGE";

    public static void setLanguageSelectedCode(String code) {
        ApplicationContext.getSharedPreferences(BEEM_PREF_NAME, Activity.MODE_PRIVATE).edit()
                .putString(KEY_CONTENT_LANGUAGE_SELECTED_CODE, code)
                .commit();
    }

    public static String getLanguageSelectedCode() {
        // Returns null when no language code has been stored.
        return ApplicationContext.getSharedPreferences(BEEM_PREF_NAME, Activity.MODE_PRIVATE).getString(KEY_CONTENT_LANGUAGE_SELECTED_CODE, null);
    }

    /**
     * Defaults to false until setChannelsSelected stores true.
     */
    private static final String KEY_VISIBLE_CHANNELS_SELECTED = "VISIBLE_CHANNELS_SELECTED";

    public static void setChannelsSelected(boolean hasChanged) {
        ApplicationContext.getSharedPreferences(BEEM_PREF_NAME, Activity.MODE_PRIVATE).edit()
                .putBoolean(KEY_VISIBLE_CHANNELS_SELECTED, hasChanged)
                .commit();
    }

    public static boolean getChannelsSelected() {
        return ApplicationContext.getSharedPreferences(BEEM_PREF_NAME, Activity.MODE_PRIVATE).getBoolean(KEY_VISIBLE_CHANNELS_SELECTED, false);
    }

    /////////////////////////////////////////////////////////////////////////////////
    // Tour / CoachMarks
    /////////////////////////////////////////////////////////////////////////////////

    public static void setCoachMarkIndex_Article(int coachMarkArticleIndex) {
        // The key literal "CoachMarkIndex_Article" is repeated in the getter; both copies must
        // match.
        ApplicationContext.getSharedPreferences(BEEM_PREF_NAME, Activity.MODE_PRIVATE).edit()
                .putInt("CoachMarkIndex_Article", coachMarkArticleIndex)
                .commit();
    }

    public static int getCoachMarkIndex_Article() {
        // Starts at 0 when nothing is stored.
        return ApplicationContext.getSharedPreferences(BEEM_PREF_NAME, Activity.MODE_PRIVATE).getInt("CoachMarkIndex_Article", 0);
    }

    public static void setCoachMarkIndex_Messages(int coachMarkIndex) {
        ApplicationContext.getSharedPreferences(BEEM_PREF_NAME, Activity.MODE_PRIVATE).edit()
                .putInt("CoachMarkIndex_Messages", coachMarkIndex)
                .commit();
    }

    public static int getCoachMarkIndex_Messages() {
        // Starts at 1 when nothing is stored, unlike the article index, which starts at 0.
        return ApplicationContext.getSharedPreferences(BEEM_PREF_NAME, Activity.MODE_PRIVATE).getInt("CoachMarkIndex_Messages", 1);
    }

    /////////////////////////////////////////////////////////////////////////////////
    // Moderation warning
    private static final String KEY_SHOW_MODERATION_WARNING = "shouldShowModerationWarning";

    /**
     * Defaults to true, so the warning shows until setShowModerationWarning(false) has been
     * stored.
     */
    public static Boolean shouldShowModerationWarning() {
        return ApplicationContext.getSharedPreferences(BEEM_PREF_NAME, Activity.MODE_PRIVATE).getBoolean(KEY_SHOW_MODERATION_WARNING, true);
    }

    public static void setShowModerationWarning(boolean shouldShowModerationWarning) {
        ApplicationContext.getSharedPreferences(BEEM_PREF_NAME, Activity.MODE_PRIVATE).edit()
                .putBoolean(KEY_SHOW_MODERATION_WARNING, shouldShowModerationWarning)
                .commit();
    }

    /////////////////////////////////////////////////////////////////////////////////
    // Auth tokens
    /////////////////////////////////////////////////////////////////////////////////

    public static void setAccessToken(String token) {
        // "BEEM_ACCESS_TOKEN" is a separate entry from the auth_access_token key used by
        // setAuthenticationAccessToken; nothing here keeps the two in step.
        ApplicationContext.getSharedPreferences(BEEM_PREF_NAME, Activity.MODE_PRIVATE).edit()
                .putString("BEEM_ACCESS_TOKEN", token)
                .commit();
    }

    public static String getAccessToken() {
        // Returns an empty string, not null, when absent, so callers must test for emptiness
        // rather than null.
        return ApplicationContext.getSharedPreferences(BEEM_PREF_NAME, Activity.MODE_PRIVATE).getString("BEEM_ACCESS_TOKEN", "");
    }

    public static void setRefreshToken(String refreshToken) {
        ApplicationContext.getSharedPreferences(BEEM_PREF_NAME, Activity.MODE_PRIVATE).edit()
                .putString("BEEM_REFRESH_TOKEN", refreshToken)
                .commit();
    }

    public static String getRefreshToken() {
        // Same empty-string default as getAccessToken, under its own "BEEM_REFRESH_TOKEN" key.
        return ApplicationContext.getSharedPreferences(BEEM_PREF_NAME, Activity.MODE_PRIVATE).getString("BEEM_REFRESH_TOKEN", "");
    }

    /////////////////////////////////////////////////////////////////////////////////
    // Highlights
    /////////////////////////////////////////////////////////////////////////////////

    private static final String KEY_LAST_SEEN_HIGHLIGHT_ID = "LastSeenHighlightId";

    /**
     * The id and the time are written by separate commits, so each is on disk when its own call
     * returns, but a failure between the two calls leaves only one updated.
     */
    public static void setLastSeenHighlightId(long id) {
        ApplicationContext.getSharedPreferences(BEEM_PREF_NAME, Activity.MODE_PRIVATE)
                .edit()
                .putLong(KEY_LAST_SEEN_HIGHLIGHT_ID, id)
                .commit();
    }

    public static long getLastSeenHighlightId() {
        // Returns 0 when no highlight has been recorded.
        return ApplicationContext.getSharedPreferences(BEEM_PREF_NAME, Activity.MODE_PRIVATE).getLong(KEY_LAST_SEEN_HIGHLIGHT_ID, 0);
    }

    private static final String KEY_LAST_SEEN_HIGHLIGHT_TIME = "LastSeenHighlightTime";

    public static void setLastSeenHighlightTime(long time) {
        ApplicationContext.getSharedPreferences(BEEM_PREF_NAME, Activity.MODE_PRIVATE)
                .edit()
                .putLong(KEY_LAST_SEEN_HIGHLIGHT_TIME, time)
                .commit();
    }

    public static long getLastSeenHighlightTime() {
        // Returns 0 when no time has been recorded.
        return ApplicationContext.getSharedPreferences(BEEM_PREF_NAME, Activity.MODE_PRIVATE).getLong(KEY_LAST_SEEN_HIGHLIGHT_TIME, 0);
    }

    //////////////////////////////////////////////////////
    // Video enabled
    /////////////////////////////////////////////////////

    public static void setIsVideoEnabled(boolean enabled) {
        // Uses apply, unlike the neighbouring commit-based sections, so the disk write may finish
        // after this method returns.
        SharedPreferences.Editor sharedPrefEditor = ApplicationContext.getSharedPreferences(BEEM_PREF_NAME, Activity.MODE_PRIVATE).edit();
        sharedPrefEditor.putBoolean("videoEnabled", enabled);
        sharedPrefEditor.apply();
    }

    public static boolean isVideoEnabled() {
        SharedPreferences prefs = ApplicationContext.getSharedPreferences(BEEM_PREF_NAME, Activity.MODE_PRIVATE);
        // Defaults to false until setIsVideoEnabled stores true.
        return prefs.getBoolean("videoEnabled", false);
    }
}
