/*
 * Holds one company record that Jackson fills through the setters, with plain getters and setters
 * for its ids, names, network settings and default flag. A language list can be set and then
 * queried with hasLanguage, which also works when the list was never set. The class is
 * Serializable, so a record can be stored or passed whole.
 */
package com.daldanix.beem.model.darkside;

import java.io.Serializable;
import java.util.ArrayList;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * Jackson skips input properties that have no matching setter here instead of failing the whole
 * parse.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Company implements Serializable {

    private Long company_id;
    private String company_name;
    private String yammer_network_id;
    private String yammer_name;
    private String yammer_client_id;
    private String yammer_client_secret;
    private Boolean default_company;
    private String chatter_network_id;
    /**
     * Raw list, so hasLanguage's contains() compares by equals against whatever was stored, and a
     * String query matches only String elements.
     */
    public ArrayList languages;

    public Long getCompany_id() {
        return company_id;
    }

    public void setCompany_id(Long company_id) {
        this.company_id = company_id;
    }

    public void setCompany_name(String company_name) {
        this.company_name = company_name;
    }

    public String getCompany_name() {
        return company_name;
    }

    public void setYammer_network_id(String yammer_network_id) {
        this.yammer_network_id = yammer_network_id;
    }

    public String getYammer_network_id() {
        return yammer_network_id;
    }

    public void setYammer_name(String yammer_name) {
        this.yammer_name = yammer_name;
    }

    public String getYammer_name() {
        return yammer_name;
    }

    public void setYammer_client_id(String yammer_client_id) {
        this.yammer_client_id = yammer_client_id;
    }

    public String getYammer_client_id() {
        return yammer_client_id;
    }

    public void setYammer_client_secret(String yammer_client_secret) {
        this.yammer_client_secret = yammer_client_secret;
    }

    public String getYammer_client_secret() {
        return yammer_client_secret;
    }

    public void setDefault_company(Boolean default_company) {
        this.default_company = default_company;
    }

    public Boolean getDefault_company() {
        return default_company;
    }

    public void setChatter_network_id(String chatter_network_id) {
        this.chatter_network_id = chatter_network_id;
    }

    public String getChatter_network_id() {
        return chatter_network_id;
    }

    public void setLanguages(ArrayList languages) { this.languages = languages; }

    /**
     * Returns false when no list was set. Otherwise it returns true only if some element equals
     * the argument, e.g. list ["en","de"] queried with "de" gives true.
     */
    public boolean hasLanguage(String language) {
        if (this.languages != null) {
            return languages.contains(language);
        } else {
            return false;
        }
    }


}
