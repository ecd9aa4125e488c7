/*
 * A Jackson bean for a user's profile. Each underscore-named getter and setter pair binds the JSON
 * property of the same name, unknown keys are skipped, and thumbnails bind as a map of Thumbnail
 * objects. UpdatedUserProfileData extends this class, so a field added here also binds in that
 * answer.
 */
package com.daldanix.beem.model.darkside;

import java.util.Map;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * Another user's profile, as get_other_users_details answers it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class UserDetails {

    private String firstname;
    private String lastname;
    /**
     * Jackson takes the key job_title from getJob_title and setJob_title, so renaming these
     * methods changes the JSON key they bind. The same holds for contact_number.
     */
    private String job_title;
    private String department;
    private String location;
    private String contact_number;
    private String email;
    private String skills;
    /**
     * Each value is bound into a Thumbnail through its setters, under whatever key the JSON uses.
     * It is null when the answer has no thumbnails.
     */
    private Map<String, Thumbnail> thumbnails;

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

    public String getDepartment() {
        return department;
    }

    public void setDepartment(String department) {
        this.department = department;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getContact_number() {
        return contact_number;
    }

    public void setContact_number(String contact_number) {
        this.contact_number = contact_number;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getSkills() {
        return skills;
    }

    public void setSkills(String skills) {
        this.skills = skills;
    }

    public Map<String, Thumbnail> getThumbnails() {
        return thumbnails;
    }

    public void setThumbnails(Map<String, Thumbnail> thumbnails) {
        this.thumbnails = thumbnails;
    }
}
