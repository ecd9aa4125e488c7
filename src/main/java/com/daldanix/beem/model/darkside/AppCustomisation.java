/*
 * A Jackson bean for a company's brand settings. Jackson derives each JSON property name from its
 * getter and setter, so getColour_pos binds "colour_pos". Keys the class does not know are
 * skipped, and absent ones leave their field null.
 */
package com.daldanix.beem.model.darkside;

import java.io.Serializable;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * A company's brand: the three sentiment colours as "#RRGGBB" and the logo URLs by size.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AppCustomisation implements Serializable {

    private String colour_pos;
    private String colour_mid;
    private String colour_neg;
    /**
     * Stays null when the answer has no "logo" key, so check it before looking up a size.
     */
    private Map<String, String> logo;

    public String getColour_pos() {
        return colour_pos;
    }

    public void setColour_pos(String colour_pos) {
        this.colour_pos = colour_pos;
    }

    public String getColour_mid() {
        return colour_mid;
    }

    public void setColour_mid(String colour_mid) {
        this.colour_mid = colour_mid;
    }

    public String getColour_neg() {
        return colour_neg;
    }

    public void setColour_neg(String colour_neg) {
        this.colour_neg = colour_neg;
    }

    public Map<String, String> getLogo() {
        return logo;
    }

    public void setLogo(Map<String, String> logo) {
        this.logo = logo;
    }
}
