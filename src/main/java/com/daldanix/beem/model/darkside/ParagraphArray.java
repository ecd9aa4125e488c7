/*
 * Holds a piece of content and an array of comment strings. It is filled either by initWithDict,
 * which reads a map through BaseDataObject's RequiredString and RequiredArray helpers, or by
 * Jackson through the setters.
 */
package com.daldanix.beem.model.darkside;

import com.daldanix.base.BaseDataObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ParagraphArray extends BaseDataObject {
    private String content;
    private String[] comments_array;

    public ParagraphArray() {
    }

    @Override public void initWithDict(Map dict){
        this.content = RequiredString(dict, "content");

        ArrayList array = RequiredArray(dict, "comments_array");
        // An absent or empty list leaves comments_array null rather than a zero-length array, so
        // readers must check for null. Every element must be a String, or toArray throws
        // ArrayStoreException.
        if ( array != null && array.size() > 0 ) {
            this.comments_array = (String[])array.toArray(new String[array.size()]);
        }
    }

    public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String[] getComments_array() {
		return comments_array;
	}

	public void setComments_array(String[] comments_array) {
		this.comments_array = comments_array;
	}

	@Override
	public String toString() {
		return "ParagraphArray [content=" + content + ", comments_array="
				+ Arrays.toString(comments_array) + "]";
	}

}
