package com.daldanix.beem.model.darkside;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * The profile fields the server answers after update_user_profile: the same fields as another user's.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class UpdatedUserProfileData extends UserDetails {
}
