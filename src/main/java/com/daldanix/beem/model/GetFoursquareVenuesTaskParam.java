/*
 * Holds the point a venue search runs for; both coordinates are fixed at construction and only
 * read afterward.
 */
package com.daldanix.beem.model;

/**
 * Longitude comes first, as in BeemFoursquareClientApi.getVenues.
 */
public class GetFoursquareVenuesTaskParam {

	private double lon;
	private double lat;

	public GetFoursquareVenuesTaskParam(double lon, double lat) {
		this.lon = lon;
		this.lat = lat;
	}

	public double getLon() {
		return lon;
	}

	public double getLat() {
		return lat;
	}
}
