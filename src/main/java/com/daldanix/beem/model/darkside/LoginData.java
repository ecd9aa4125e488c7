/*
 * Carries the state returned for a logged-in user: profile fields, counters, feature flags,
 * tokens, companies, messages and promotions, filled in by Jackson through the setters. Several
 * setters do more than store a value. The token setters also push the value to AppSettings,
 * setPic_url forces https, setUser_type maps an integer code to AccountType, and setRussian may
 * build a table of per-operation hosts. checkHostForOp reads that table so callers can swap the
 * host used for a given operation. A few getters turn null into a default.
 */
package com.daldanix.beem.model.darkside;

import com.daldanix.beem.settings.AppSettings;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * Payload fields with no setter here are skipped during binding rather than raising an error.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class LoginData implements Serializable {

    private String firstname;
    private String lastname;
    private String location;
    private String pic_url;
    private Integer sentiment_rating;
    private Integer positive_sentiment;
    private Integer negative_sentiment;
    private Integer follower_count;
    private Integer comment_count;
    private Integer points;
    private Integer russian;
    /**
     * Maps an operation name to a replacement host. It stays null until setRussian or setOphosts
     * fills it, and while it is null checkHostForOp returns every host unchanged.
     */
    private Map<String, String> ophosts = null;
    private Map<Long, FeedSource> feed_source_object;
    private Long session_id;
    private Long company_id;
    private Long user_id;
    private Boolean user_auth;
    private Integer video_enabled;
    private Integer beem_it_enabled;
    private Integer sentiment_buttons_enabled;
    private int user_type;
    private String min_mandatory_ios_app_version;
    private String job_title;
    private String job_title_since_date;
    private String department;
    private String contact_number;
    private String skills;
    private Map<String, Thumbnail> thumbnails;
    private String access_token;
    public String on_login_url;
    private String refresh_token;
    private Number token_expires_in;
    private String email;
    /**
     * Written only by setUser_type, so it stays null if that setter never runs.
     */
    public AccountType accountType;
    public Boolean web_mode;
    public String web_mode_url;
    private Message[] messages;
    private Company[] companies;
    private String chatter_user_id;
    private AppCustomisation app_customisation;
    public Highlight highlight;
    public Promotion[] promotions;
    public ArrayList translation_languages;
    public Promotion promotion;

    /**
     * Walks promotions in order and returns true at the first element whose getSeen() is false. A
     * null array, an empty array or an array where every promotion is seen gives false. Each
     * element must be non-null because it is dereferenced.
     */
    public boolean hasAnUnseenPromotion() {
        if ( promotions != null ) {
            for ( Promotion p : promotions ) {
                if ( !p.getSeen() ) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Constants listed in the order of the integer codes setUser_type maps: 0 is Pending through 4
     * Vanilla, and AccountType_None covers any other code.
     */
    public enum AccountType {
        AccountType_Pending,
        AccountType_NoDash,
        AccountType_Guest,
        AccountType_Full,
        AccountType_Vanilla,
        AccountType_None
    }

    /**
     * Jackson needs this no-argument constructor to create the object before it calls the setters.
     */
    public LoginData() {}

    public void fromDict(@SuppressWarnings("rawtypes") Map map) {
    }

    public void setWeb_mode(Boolean web_mode) {
        this.web_mode = web_mode;
    }

    public void setWeb_mode_url( String web_mode_url ) {
        this.web_mode_url = web_mode_url;
    }

    public String getFirstname() {
        return firstname;
    }

    public void setFirstname(String firstname) {
        this.firstname = firstname;
    }

    public String getLastname() {
        return lastname;
    }

    public void setLastname(String lastname) {
        this.lastname = lastname;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getPic_url() {
        return pic_url;
    }

    public void setPic_url(String url) {
        this.pic_url = url == null ? null : url.replace("http://", "https://");
    }

    public Integer getSentiment_rating() {
        return sentiment_rating;
    }

    public void setSentiment_rating(Integer sentiment_rating) {
        this.sentiment_rating = sentiment_rating;
    }

    public Integer getPositive_sentiment() {
        return positive_sentiment;
    }

    public void setPositive_sentiment(Integer positive_sentiment) {
        this.positive_sentiment = positive_sentiment;
    }

    public Integer getNegative_sentiment() {
        return negative_sentiment;
    }

    public void setNegative_sentiment(Integer negative_sentiment) {
        this.negative_sentiment = negative_sentiment;
    }

    public Integer getFollower_count() {
        return follower_count;
    }

    public void setFollower_count(Integer follower_count) {
        this.follower_count = follower_count;
    }

    public Integer getComment_count() {
        return comment_count;
    }

    public void setComment_count(Integer comment_count) {
        this.comment_count = comment_count;
    }

    public Integer getPoints() {
        return points;
    }

    public void setPoints(Integer points) {
        this.points = points;
    }

    public Integer getRussian() {
        return this.russian;
    }

    public void setRussian(Integer russian) { 
        this.russian = russian; 
        // The null check comes first so that the comparison with 0 never unboxes a null. The table
        // is built only for a non-null, non-zero value when no table exists yet. A table already
        // set through setOphosts is kept, a second call does not rebuild it, and a later 0 or null
        // leaves an existing table in place.
        if (russian != null && russian != 0 && ophosts == null ) {
            // Three operation names are pointed at the same replacement host. Every other
            // operation keeps the caller's host in checkHostForOp.
            ophosts = new HashMap<>();
            ophosts.put("update_user_profile","https://api-ru.service.example/api/v4/");
            ophosts.put("add_comment", "https://api-ru.service.example/api/v4/");
            ophosts.put("add_community_article","https://api-ru.service.example/api/v4/");
        }    
    }

    /**
     * Returns the map itself, so changes a caller makes to it affect later checkHostForOp results.
     */
    public Map<String,String> getOphosts() { return this.ophosts; }
    public void setOphosts( Map<String,String> ophosts) { this.ophosts = ophosts; }

    public Map<Long, FeedSource> getFeed_source_object() {
        return feed_source_object;
    }

    public void setFeed_source_object(Map<Long, FeedSource> feed_source_object) {
        this.feed_source_object = feed_source_object;
    }

    public Long getSession_id() {
        return session_id;
    }

    public void setSession_id(Long session_id) {
        this.session_id = session_id;
    }

    public void setAccess_token( String access_token ){
        // AppSettings is updated before the field, so binding a LoginData from JSON also stores
        // the token as a side effect. A null token is passed on unchanged.
        AppSettings.setAccessToken(access_token);
        this.access_token = access_token;
    }

    public String getAccess_token() {
        return this.access_token;
    }

    public void setRefresh_token( String refresh_token ){
        // Same pattern as setAccess_token: AppSettings receives the refresh token whenever this
        // setter runs, including during JSON binding.
        AppSettings.setRefreshToken(refresh_token);
        this.refresh_token = refresh_token;
    }

    public String getRefresh_token() {
        return this.refresh_token;
    }

    /**
     * Typed as Number, so Jackson can bind an integer or a decimal of any size without a
     * conversion step here.
     */
    public void setToken_expires_in( Number token_expires_in ){
        this.token_expires_in = token_expires_in;
    }

    public Number getToken_expires_in() {
        return this.token_expires_in;
    }

    public Long getCompany_id() {
        return company_id;
    }

    public void setCompany_id(Long company_id) {
        this.company_id = company_id;
    }

    public Long getUser_id() {
        return user_id;
    }

    public void setUser_id(Long user_id) {
        this.user_id = user_id;
    }

    public Boolean getUser_auth() {
        // A flag that was never set reads as false, so this getter never returns null.
        if ( this.user_auth != null ) { return this.user_auth; }
        return false;
    }

    public void setUser_auth(Boolean user_auth) {
        this.user_auth = user_auth;
    }

    public Integer getVideo_enabled() {
        return video_enabled;
    }

    public void setVideo_enabled(Integer video_enabled) {
        this.video_enabled = video_enabled;
    }

    public Integer getBeem_it_enabled() {
        return beem_it_enabled;
    }

    public void setBeem_it_enabled(Integer beem_it_enabled) {
        this.beem_it_enabled = beem_it_enabled;
    }

    public String getMin_mandatory_ios_app_version() {
        return min_mandatory_ios_app_version;
    }

    public void setMin_mandatory_ios_app_version(String min_mandatory_ios_app_version) {
        this.min_mandatory_ios_app_version = min_mandatory_ios_app_version;
    }

    public AppCustomisation getApp_customisation() {
        return this.app_customisation;
    }

    public void setApp_customisation( AppCustomisation app_customisation ) {
        this.app_customisation = app_customisation;
    }

    public Integer getSentiment_buttons_enabled() {
        return sentiment_buttons_enabled;
    }

    public void setSentiment_buttons_enabled(Integer sentiment_buttons_enabled) {
        this.sentiment_buttons_enabled = sentiment_buttons_enabled;
    }

    @Override
    public String toString() {
        // The text leaves out the tokens, email, companies, promotions and the host table.
        return "LoginData [firstname=" + firstname + ", lastname=" + lastname
                + ", location=" + location + ", pic_url=" + pic_url
                + ", sentiment_rating=" + sentiment_rating
                + ", positive_sentiment=" + positive_sentiment
                + ", negative_sentiment=" + negative_sentiment
                + ", follower_count=" + follower_count + ", comment_count="
                + comment_count + ", points=" + points
                + ", feed_source_object="
                + feed_source_object + ", session_id="
                + session_id + ", company_id=" + company_id + ", user_id="
                + user_id + ", user_auth=" + user_auth
                + ", beem_it_enabled=" + beem_it_enabled
                + ", sentiment_buttons_enabled=" + sentiment_buttons_enabled
                + ", min_mandatory_ios_app_version="
                + min_mandatory_ios_app_version
                + ", app_customisation=" + app_customisation
                + ", messages=" + Arrays.toString(messages)
                + ", job_title=" + job_title
                + ", job_title_since_date=" + job_title_since_date
                + ", department=" + department
                + ", contact_number=" + contact_number
                + ", skills=" + skills
                + ", thumbnails=" + thumbnails + "]";
    }

    public Message[] getMessages() {
        return messages;
    }

    public void setMessages(Message[] messages) {
        this.messages = messages;
    }

    public String getJob_title() {
        return job_title;
    }

    public void setJob_title( String job_title ) {
        this.job_title = job_title;
    }

    public String getJob_title_since_date() {
        return job_title_since_date;
    }

    public String getDepartment() {
        return department;
    }

    public void setDepartment( String department ) {
        this.department = department;
    }

    public String getContact_number() {
        return contact_number;
    }

    public void setContact_number( String contact_number ) {
        this.contact_number = contact_number;
    }

    public String getSkills() {
        return skills;
    }

    public void setSkills( String skills ) {
        this.skills = skills;
    }

    public Map<String, Thumbnail> getThumbnails() {
        return thumbnails;
    }

    public void setThumbnails( Map<String, Thumbnail> thumbnails ) {
        this.thumbnails = thumbnails;
    }

    public void setEmail( String email ){ this.email = email; }

    public String getEmail() { return this.email; }

    public String getChatter_user_id(){
        // Null becomes the empty string, so callers can compare or concatenate without a null
        // check.
        if ( this.chatter_user_id == null ) { return ""; }
        return this.chatter_user_id;
    }

    public void setChatter_user_id( String id ) {
        this.chatter_user_id = id;
    }

    public Company[] getCompanies() {
        return this.companies;
    }

    public void setCompanies( Company[] companies ) {
        this.companies = companies;
    }

    /**
     * Returns the enum that setUser_type derived, not an int code. It is null if that setter never
     * ran.
     */
    public AccountType getUser_type() {
        return this.accountType;
    }

    /**
     * Turns the integer code from the payload into AccountType, e.g. 3 gives AccountType_Full,
     * while 7 or -1 fall to the default and give AccountType_None.
     */
    public void setUser_type( int userType ) {
        switch (userType) {
            case 0:
                this.accountType = AccountType.AccountType_Pending;
                break;
            case 1:
                this.accountType = AccountType.AccountType_NoDash;
                break;
            case 2:
                this.accountType = AccountType.AccountType_Guest;
                break;
            case 3:
                this.accountType = AccountType.AccountType_Full;
                break;
            case 4:
                this.accountType = AccountType.AccountType_Vanilla;
                break;
            default:
                this.accountType = AccountType.AccountType_None;
                break;
        }
    }

    /**
     * Returns the table's host for this operation type when there is one, else the host passed in.
     * For example, after setRussian builds the table, type add_comment returns the mapped host,
     * and any type not in the table returns the argument unchanged, including a null host.
     */
    public String checkHostForOp( String host, String type ) {
        if ( ophosts != null && ophosts.containsKey(type)) {
            host = ophosts.get(type);
        }
        return host;
    }
}
