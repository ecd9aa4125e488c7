/*
 * Shows locations as symbols on a Mapbox map, with a details card for the tapped one and an
 * optional search that filters them. onCreateView wires the views and calls loadMarkers, which
 * waits for the map and its style and creates the SymbolManager. It then downloads the location
 * list from the URL stored under MAP_LOCATIONS_URL with Config.DownloadJson and draws it through
 * loadMap. loadMap rebuilds every symbol from the markers array, so the search callbacks only call
 * it again with a filter. The fragment forwards its lifecycle calls to the MapView.
 */
package com.daldanix.core.pages;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentManager;

import com.google.gson.JsonObject;
import com.mapbox.mapboxsdk.Mapbox;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.Style;
import com.mapbox.mapboxsdk.plugins.annotation.SymbolManager;
import com.mapbox.mapboxsdk.plugins.annotation.SymbolOptions;
import com.daldanix.beem.R;
import com.daldanix.core.json.Config;

import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

public class MapPageFragment extends PageFragment implements SearchView.OnQueryTextListener {

    ConstraintLayout details_card;
    TextView details_address;
    TextView details_city;
    TextView details_country;
    TextView details_region;
    TextView details_type;
    private MapView mapView;
    private MapboxMap mapboxMap;
    private SearchView mapSearch;
    SymbolManager symbolManager;
    View rootView;
    /**
     * Holds the "Items" array of the downloaded JSON and stays null until the download finishes.
     */
    JSONArray markers;
    private FragmentManager fm;


    public void setPager(FragmentManager fm) {
        this.fm = fm;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the map layout.

        String mapBoxKey = getString(R.string.mapbox_access_token);
        // Mapbox is initialised with the access token before the layout holding the MapView is
        // inflated.
        Mapbox.getInstance(getContext(), mapBoxKey);

        rootView = inflater.inflate(R.layout.map_page_fragment, container, false);
        mapView = rootView.findViewById(R.id.mapView);

        details_card = rootView.findViewById(R.id.details_card);
        details_address = rootView.findViewById(R.id.details_address);
        details_city = rootView.findViewById(R.id.details_city);
        details_country = rootView.findViewById(R.id.details_country);
        details_region = rootView.findViewById(R.id.details_region);
        details_type = rootView.findViewById(R.id.details_type);

        // The MapView needs the fragment's lifecycle calls forwarded to it, starting with
        // onCreate; the overrides below forward the rest.
        mapView.onCreate(savedInstanceState);

        mapSearch = rootView.findViewById(R.id.mapSearch);

        mapSearch.setOnQueryTextListener(this);

        // Search is hidden only when nothing is stored for this key; any stored string, "false"
        // included, keeps it visible.
        if (Config.Get(Config.ConfigKey.MAP_LOCATIONS_ENABLE_SEARCH) == null) {
            mapSearch.setVisibility(View.GONE);
        }

        details_address.setOnClickListener(view -> {
            // Handle clicks for details_address
            try {
                // Opens directions to this view's text, which loadMap fills with the location
                // name, URL-encoded. An encoding error or a missing app for the intent is caught
                // and printed.
                String googleMapUrl = "https://www.google.com/maps/dir/?api=1&destination=" + URLEncoder.encode(details_address.getText().toString(), "utf-8");
                Intent mapIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(googleMapUrl));
                startActivity(mapIntent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });

        details_card.setVisibility(View.GONE);

        loadMarkers();

        return rootView;
    }

    private void loadMarkers() {

        // The map, style, symbol manager and download are set up in nested callbacks, so
        // symbolManager and markers stay null until each step finishes.
        mapView.getMapAsync((pMapboxMap) -> {

            mapboxMap = pMapboxMap;

            mapboxMap.addOnMapClickListener((point) -> {

                details_card.setVisibility(View.GONE);

                // Returning false leaves the click unconsumed, so other map click listeners still
                // receive it.
                return false;
            });

            mapboxMap.setStyle(
                    new Style.Builder().fromUri("mapbox://styles/example-account/example-style-id"),
                    (style) -> {


                        symbolManager = new SymbolManager(mapView, mapboxMap, style);

                        symbolManager.addClickListener((symbol) -> {

                            // The data is the JsonObject built in loadMap, so these five keys must
                            // match the ones set there.
                            JsonObject symbolJson = (JsonObject) symbol.getData();

                            String locationName = symbolJson.get("Name").getAsString();
                            String locationType = symbolJson.get("Type").getAsString();
                            String locationCity = symbolJson.get("City").getAsString();
                            String locationCountry = symbolJson.get("Country").getAsString();
                            String locationRegion = symbolJson.get("Region").getAsString();

                            SpannableString title = new SpannableString(locationName);
                            // Underlines the whole name so it reads as a link to the directions.
                            title.setSpan(new UnderlineSpan(), 0, title.length(), 0);

                            details_type.setText(locationType);
                            details_city.setText(locationCity);
                            details_country.setText(locationCountry);
                            details_region.setText(locationRegion);
                            details_address.setText(title);

                            details_card.setVisibility(View.VISIBLE);

                        });

// set non-data-driven properties
                        symbolManager.setIconAllowOverlap(true);
                        // Icons keep facing the screen when the map rotates, and allowing overlap
                        // keeps neighbouring markers from hiding each other.
                        symbolManager.setIconRotationAlignment("viewport");
                        String locationCms = Config.Get(Config.ConfigKey.MAP_LOCATIONS_URL);

                        if (locationCms != null) {

                            new Config.DownloadJson(new Config.DownloadJsonDelegate() {
                                @Override
                                protected void onFinish(JSONObject result) {

                                    try {
                                        // A null result from a failed download makes this throw.
                                        // The exception is printed and the map stays without
                                        // markers.
                                        markers = result.getJSONArray("Items");
                                        loadMap(null);

                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            }).execute(locationCms);

                        }


                    }
            );
        });
    }

    /**
     * filter must be lower case, and onQueryTextSubmit lowers it before calling; null draws every
     * marker. If this runs before the style or download finishes, the null symbolManager or
     * markers throws, the exception is caught, and nothing is drawn.
     */
    final void loadMap(String filter) {

        try {

            // Clears the previous symbols so each call redraws from scratch instead of adding
            // duplicates.
            symbolManager.deleteAll();

            for (int i = 0; i < markers.length(); i++) {

                JSONObject marker = markers.getJSONObject(i);

                // A marker lacking any of these fields throws. Because the try surrounds the loop,
                // markers after it are not drawn, while those before it stay.
                double Latitude = marker.getDouble("Latitude");
                double Longitude = marker.getDouble("Longitude");
                String Name = marker.getString("Name");
                String Type = marker.getString("Type");
                String City = marker.getString("City");
                String Country = marker.getString("Country");
                String Region = marker.getString("Region");

                boolean hide = false;

                if (filter != null) {
                    // A marker is hidden only when none of Name, City, Country and Region contains
                    // the filter; Type is not searched. Example: filter "par" keeps a marker whose
                    // City is "Paris", since "paris" contains "par".
                    if (!Name.toLowerCase().contains(filter) && !City.toLowerCase().contains(filter) && !Country.toLowerCase().contains(filter) && !Region.toLowerCase().contains(filter)) {
                        hide = true;
                    }

                }

                if (!hide) {

                    JsonObject symbolJson = new JsonObject();

                    symbolJson.addProperty("Name", Name);
                    symbolJson.addProperty("Type", Type);
                    symbolJson.addProperty("City", City);
                    symbolJson.addProperty("Country", Country);
                    symbolJson.addProperty("Region", Region);

                    symbolManager.create(
                            new SymbolOptions()
                                    .withLatLng(new LatLng(Latitude, Longitude))
                                    .withData(symbolJson)
                                    .withIconImage("circle-stroked-11")
                                    .withIconSize((float) 2)
                    );
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onStart() {
        super.onStart();
        mapView.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    public void onPause() {
        // Pause and stop reach the MapView before the fragment's own handling, while start and
        // resume reach it after.
        mapView.onPause();
        super.onPause();
    }

    @Override
    public void onStop() {
        mapView.onStop();
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        // symbolManager is null when the style never finished loading. It is released before the
        // MapView it draws on.
        if (symbolManager != null) {
            symbolManager.onDestroy();
        }
        mapView.onDestroy();
        super.onDestroyView();
    }

    @Override
    public boolean onQueryTextSubmit(String s) {
        // Filtering happens only on submit, and returning false lets the SearchView run its
        // default submit action.
        loadMap(s.toLowerCase());

        return false;
    }

    @Override
    public boolean onQueryTextChange(String s) {
        // Clearing the query restores all markers; other text changes do nothing until the next
        // submit.
        if (s == null || s.isEmpty()) {
            loadMap(null);
        }

        return false;
    }

}
