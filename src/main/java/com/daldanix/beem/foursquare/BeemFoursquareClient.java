/*
 * Looks up Foursquare venues near a coordinate. It builds a GET URL from a string resource plus
 * query parameters, sends it with the RestTemplate from AbstractSimpleApiBinding and copies the
 * returned venue array into a list. Each outcome is wrapped in a RequestResult: Ok with the
 * venues, NoNetworkConnection when the request cannot reach the server, and OtherError for any
 * other exception. Both failure results carry an empty list, not null.
 */
package com.daldanix.beem.foursquare;

import com.daldanix.beem.commons.AppLogger;
import com.daldanix.beem.connection.AbstractSimpleApiBinding;
import com.daldanix.beem.model.RequestResult;
import com.daldanix.beem.model.RequestResultCodeEnum;
import com.daldanix.beem.model.foursquare.ResponseWrapper;
import com.daldanix.beem.model.foursquare.Venue;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.social.support.URIBuilder;
import org.springframework.web.client.ResourceAccessException;

public class BeemFoursquareClient extends AbstractSimpleApiBinding implements BeemFoursquareClientApi {
	private final static String tag = BeemFoursquareClient.class.getName();
	
	@Override
	public RequestResult<List<Venue>> getVenues(double longitude, double latitude) {
		// Latitude comes first in ll, the reverse of the parameter order; longitude 14.42 with
		// latitude 50.08 gives "50.08,14.42".
		String ll = String.valueOf(latitude) + "," + String.valueOf(longitude);
		
		String clientSecret = "YOUR_FOURSQUARE_CLIENT_SECRET";
		
		// The resource string is joined before formatting, so any percent sign inside it would be
		// read as a format specifier.
		String url = String.format(com.daldanix.beem.settings.AppSettings.ApplicationContext.getString(com.daldanix.beem.R.string.foursquare_venues_url) + "?ll=%1$s&client_id=%2$s&client_secret=%3$s&v=%4$s", 
				ll, "YOUR_FOURSQUARE_CLIENT_ID", clientSecret, "20140328");
		
        URI uri = URIBuilder.fromUri(url).build();
        
        ResponseEntity<ResponseWrapper> venuesResult = null;
		
		try {
			// the client secret is masked so it never reaches the logs
			AppLogger.log_d(tag, String.format("About to find venues, request url: %1$s", url.replace(clientSecret, "***")));
			
			// Sends a GET with empty headers and maps the JSON body onto ResponseWrapper.
			venuesResult = getRestTemplate().exchange(uri, HttpMethod.GET, getRequestEntity(), ResponseWrapper.class);
			
			List<Venue> venues = new ArrayList<Venue>();
			
			// A missing body, response or venue array throws a NullPointerException here, which
			// the generic catch turns into OtherError.
			Venue[] venuesBody = venuesResult.getBody().getResponse().getVenues();
			
			for (int i = 0; i < venuesBody.length; i++) {
				venues.add(venuesBody[i]);
			}
			
			AppLogger.log_d(tag, "Found venues: " + venues.size());
			
			return new RequestResult<List<Venue>>(venues, RequestResultCodeEnum.Ok);
		} catch (ResourceAccessException e) {
			AppLogger.log_e(tag, "internet connection error");
			return new RequestResult<List<Venue>>(new ArrayList<Venue>(), RequestResultCodeEnum.NoNetworkConnection);
		} catch (Exception e) {
			AppLogger.log_e(tag, e.getMessage(), e);
			return new RequestResult<List<Venue>>(new ArrayList<Venue>(), RequestResultCodeEnum.OtherError);
		}
	}
	
	/**
	 * Builds a new entity with no headers and no body for each request.
	 */
	private HttpEntity<?> getRequestEntity() {
		HttpHeaders headers = new HttpHeaders();
		return new HttpEntity<Object>(headers);
	}

}
