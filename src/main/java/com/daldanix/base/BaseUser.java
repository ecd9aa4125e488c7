/*
 * Holds a user's name, job title, avatar URL and ID as protected strings with getters. Only the
 * name and ID have public setters; subclasses or same-package code fill in the other two.
 */
package com.daldanix.base;

public class BaseUser {
    protected String base_name;
    protected String base_job_title;
    protected String base_avatar_url;
    protected String base_id;

    public String getBaseName() {
        return base_name;
    }
    public String getBaseJobTitle() {
        return base_job_title;
    }
    public String getBaseAvatarUrl() {
        return base_avatar_url;
    }
    public String getBaseId() {
        return base_id;
    }
    public void setBaseName(String base_name) {
        this.base_name = base_name;
    }
    public void setBaseId(String base_id) {
        this.base_id = base_id;
    }
}
