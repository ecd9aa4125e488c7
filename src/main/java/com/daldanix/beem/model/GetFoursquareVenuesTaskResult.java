package com.daldanix.beem.model;

import com.plumillonforge.android.chipview.Chip;

import java.util.List;

/**
 * The venues found, as chips for the location chip view.
 */
public class GetFoursquareVenuesTaskResult {

	private List<Chip> venues;

	public List<Chip> getVenues() {
		return venues;
	}

	public void setVenues(List<Chip> venues) {
		this.venues = venues;
	}
}
