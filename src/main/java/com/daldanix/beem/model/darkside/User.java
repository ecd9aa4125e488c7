/*
 * Represents one user built either from a map or by Jackson. The map constructor mirrors the id,
 * job title and avatar URL into the base_ fields inherited from BaseUser. It then derives
 * base_name by passing getName's result through toTitleCase. getName joins the first and last
 * names with fallbacks for missing parts, and toTitleCase rewrites casing word by word.
 */
package com.daldanix.beem.model.darkside;

import com.daldanix.base.BaseUser;

import java.util.Map;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class User extends BaseUser {

    private String user_id;
    private String firstname;
    private String lastname;
    private String job_title;
    private String location;
    private String pic_url;
    private Boolean isHeader = false;
    private String specialHeader; 
    private String email;

    public User() {
    }

    /**
     * Each chained assignment gives the local field and its base_ counterpart the same value.
     * user_id is read with toString(), so a numeric id becomes text, e.g. 42 becomes "42". A
     * missing user_id or pic_url throws NullPointerException, while other missing keys become
     * null.
     */
    public User(Map map) {
        this.base_id = this.user_id = map.get("user_id").toString();
        this.firstname = (String) map.get("firstname");
        this.lastname = (String) map.get("lastname");
        this.base_job_title = this.job_title = (String) map.get("job_title");
        this.location = (String) map.get("location");
        this.base_avatar_url = this.pic_url = ((String) map.get("pic_url")).replace("http://", "https://");
        this.email = (String) map.get("email");

        // Runs after firstname and lastname are set because getName reads them. Later setter calls
        // do not refresh base_name.
        this.base_name = toTitleCase(getName());
    }

    public String getUser_id() {
		return user_id;
	}

	public void setUser_id(String user_id) {
		this.user_id = user_id;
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

	public String getJob_title() {
		return job_title;
	}

	public void setJob_title(String job_title) {
		this.job_title = job_title;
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
		this.pic_url = url.replace("http://", "https://");
	}

	public Boolean getIsHeader() {
		return isHeader;
	}

	public void setIsHeader(Boolean isHeader) {
		this.isHeader = isHeader;
	}

	public String getSpecialHeader() {
		return specialHeader;
	}

	public void setSpecialHeader(String specialHeader) {
		this.specialHeader = specialHeader;
	}

	public String getEmail() { return this.email; }

    /**
     * Falls back in this order: both names joined by one space, then the first name alone, then
     * the last name alone, then "?". An empty string counts as missing, e.g. firstname "Ann" with
     * lastname "" gives "Ann".
     */
    public String getName() {
        String name = "";
        if ( this.firstname != null && this.firstname.length() > 0 && this.lastname != null && this.lastname.length() > 0 ) {
            name = this.firstname + " " + this.lastname;
        } else if ( this.firstname != null && this.firstname.length() > 0 ) {
            name = this.firstname;
        } else if ( this.lastname != null && this.lastname.length() > 0 ){
            name = this.lastname;
        } else {
            name = "?";
        }
        return name;
    }

    /**
     * Converts the first non-whitespace character of each word to title case and lowercases the
     * rest of the word. Only whitespace starts a new word and the spacing is kept, e.g. "mARY
     * o'neil" becomes "Mary  O'neil" and "anne-marie" becomes "Anne-marie". Null returns null.
     */
    public static String toTitleCase(String str) {
        if ( str == null ) return null;
        StringBuilder builder = new StringBuilder(str);
        boolean next = true;
        int len = builder.length();
        char c;
        for ( int i=0;i<len; i++) {
            c = builder.charAt(i);
            // next is true at the start and after each whitespace character, so leading and
            // repeated spaces are copied unchanged until a word begins.
            if ( next ) {
                if ( !Character.isWhitespace(c) ) {
                    builder.setCharAt(i, Character.toTitleCase(c));
                    next = false;
                }
            }
            else if ( Character.isWhitespace(c) ) {
                next = true;
            } else {
                builder.setCharAt(i, Character.toLowerCase(c));
            }
        }
        return builder.toString();
    }

	@Override
	public String toString() {
		return "User [user_id=" + user_id + ", firstname=" + firstname
				+ ", lastname=" + lastname + ", job_title=" + job_title
				+ ", location=" + location + ", pic_url=" + pic_url
				+ ", isHeader=" + isHeader + ", specialHeader=" + specialHeader
				+ "]";
	}


}
