package com.daldanix.beem.model.foursquare;

import com.plumillonforge.android.chipview.Chip;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * A Foursquare venue, shown as a location chip under its name.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Venue implements Chip {

	private String name;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String getText() {
		return name;
	}
}
