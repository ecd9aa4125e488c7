package com.daldanix.beem.model.darkside;

import java.io.Serializable;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * One size of an image: {url, width, height}. Bound by Jackson inside LoginData and the profile
 * answers, or built from a decoded map with fromDict.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Thumbnail implements Serializable {

    private String url;
    private Integer width;
    private Integer height;

    public Thumbnail() {}

    public void fromDict(Map map) {
        this.url = (String) map.get("url");
        Number w = (Number) map.get("width");
        Number h = (Number) map.get("height");
        this.width = w == null ? null : w.intValue();
        this.height = h == null ? null : h.intValue();
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public Integer getWidth() {
        return width;
    }

    public void setWidth(Integer width) {
        this.width = width;
    }

    public Integer getHeight() {
        return height;
    }

    public void setHeight(Integer height) {
        this.height = height;
    }
}
