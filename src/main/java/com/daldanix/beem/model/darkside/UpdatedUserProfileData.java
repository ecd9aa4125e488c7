package com.daldanix.beem.model.darkside;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * The profile fields the server answers after update_user_profile: another user's fields plus skills.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class UpdatedUserProfileData extends UserDetails {

    private String skills;

    public String getSkills() {
        return skills;
    }

    public void setSkills(String skills) {
        this.skills = skills;
    }
}
