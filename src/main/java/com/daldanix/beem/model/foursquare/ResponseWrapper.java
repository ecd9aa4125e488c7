/*
 * Jackson binds the venue search answer here. Only response.venues is kept; other keys such as
 * meta are skipped.
 */
package com.daldanix.beem.model.foursquare;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * Foursquare's venue search answer: {"meta": ..., "response": {"venues": [...]}}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ResponseWrapper {

	private Response response;

	public Response getResponse() {
		return response;
	}

	public void setResponse(Response response) {
		this.response = response;
	}

	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class Response {

		/**
		 * Null when the answer has no "venues" key, so check it before iterating.
		 */
		private Venue[] venues;

		public Venue[] getVenues() {
			return venues;
		}

		public void setVenues(Venue[] venues) {
			this.venues = venues;
		}
	}
}
