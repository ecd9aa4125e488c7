/*
 * Shows nearby venues as chips, driven by the fused location provider of Google Play services. The
 * host must call onStart and onStop to connect and disconnect the client, and must forward
 * permission results to onRequestPermissionsResult. Once the client is connected and a location
 * permission is held, the last known fix and then updates about every 5 seconds pass through
 * onLocationChanged. That method starts a venue lookup only when the coordinates differ from the
 * stored ones, and the result replaces the chips through setChipList, which keeps the user's
 * current selection.
 */
package com.daldanix.compose;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.util.AttributeSet;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.plumillonforge.android.chipview.Chip;
import com.plumillonforge.android.chipview.ChipView;
import com.daldanix.beem.R;
import com.daldanix.beem.asynch.tasks.GetFoursquareVenuesTask;
import com.daldanix.beem.base.AbstractActivity;
import com.daldanix.beem.model.GetFoursquareVenuesTaskParam;
import com.daldanix.beem.model.GetFoursquareVenuesTaskResult;

import java.util.List;

public class LocationChipView extends ChipView implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener {

    // Constants
    private static final int LOCATION_CODE = 1;

    // Attributes
    private AbstractActivity m_context;

    private GoogleApiClient m_googleApiClient;
    private LocationRequest m_locationRequest;

    /**
     * Last fix that started a lookup; it is null until the first non-null fix, so the first fix
     * always starts one.
     */
    Location m_currentLocation;

    // Construct
    public LocationChipView(Context context) {
        super(context);
        init(context, null);
    }

    public LocationChipView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public LocationChipView(Context context, AttributeSet attrs, int defaultStyle) {
        super(context, attrs, defaultStyle);
        init(context, attrs);
    }

    // init
    private void init(Context context, AttributeSet attrs) {
        // The view must be inflated with an AbstractActivity context; any other context throws
        // ClassCastException here.
        m_context = (AbstractActivity)context;

        // The client is only built here; connecting is left to onStart.
        GoogleApiClient.Builder builder = new GoogleApiClient.Builder(context);
        builder.addApi(LocationServices.API);
        builder.addConnectionCallbacks(this);
        builder.addOnConnectionFailedListener(this);

        // Google api client
        m_googleApiClient = builder.build();
    }

    // Start
    public void onStart () {
        m_googleApiClient.connect();
    }

    public void onStop () {
        if (m_googleApiClient.isConnected()) {
            // While connected, updates are removed before disconnecting.
            LocationServices.FusedLocationApi.removeLocationUpdates(m_googleApiClient, this);
            m_googleApiClient.disconnect();
        } else {
            // A client still connecting is stopped too, so it cannot start updates after the stop.
            m_googleApiClient.disconnect();
        }
    }

    // Set permissions on request
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case LOCATION_CODE:
                // Only the first result is checked, matching the single permission requested in
                // onConnected; reconnecting runs onConnected again, which now finds the permission
                // and starts updates.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    m_googleApiClient.reconnect();
                break;
        }
    }

    // Overrides
    @Override
    public void onConnected(Bundle connectionHint) {
        // A request is made only when neither fine nor coarse location is granted; either one is
        // enough to start updates.
        if ((ActivityCompat.checkSelfPermission(m_context, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) &&
                (ActivityCompat.checkSelfPermission(m_context, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
            // The dialog only informs the user; the permission request below is made whether or
            // not it is shown.
            if (ActivityCompat.shouldShowRequestPermissionRationale(m_context, android.Manifest.permission.ACCESS_FINE_LOCATION)) {
                AlertDialog.Builder alertbox = new AlertDialog.Builder(m_context);
                alertbox.setMessage(R.string.error_location);
                alertbox.setPositiveButton(R.string.ok, null);
                alertbox.create().show();
            }
            ActivityCompat.requestPermissions(m_context,
                    new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                    LOCATION_CODE);
        }
        else {
            // getLastLocation can return null when no fix is known; onLocationChanged ignores
            // null, so the first lookup then waits for an update.
            onLocationChanged(LocationServices.FusedLocationApi.getLastLocation(m_googleApiClient));
            m_locationRequest = LocationRequest.create();
            m_locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            // The interval is in milliseconds.
            m_locationRequest.setInterval( 5000 );
            LocationServices.FusedLocationApi.requestLocationUpdates(m_googleApiClient, m_locationRequest, this);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        if (location == null)
            return;

        // Coordinates are compared exactly, so a fix with the same latitude and longitude but a
        // different time or accuracy does not repeat the lookup.
        if ((m_currentLocation == null) || (location.getLatitude() != m_currentLocation.getLatitude()) || (location.getLongitude() != m_currentLocation.getLongitude())) {
            m_currentLocation = location;
            // A new task starts for each changed fix; its parameter takes longitude first, then
            // latitude.
            new GetFoursquareVenuesTask(m_context) {
                @Override
                protected void onPostExecute(GetFoursquareVenuesTaskResult result) {
                    List<Chip> chips = result.getVenues();
                    LocationChipView.this.setChipList(chips);
                    LocationChipView.this.hideLoading();
                }
            }.execute(new GetFoursquareVenuesTaskParam(m_currentLocation.getLongitude(), m_currentLocation.getLatitude()));
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
    }

    @Override
    public void setChipList(List<Chip> list) {
        // The selection is read before the list is replaced so that it survives a refresh.
        Chip selectedChip = getSelectedChip();
        if (selectedChip == null) {
            super.setChipList(list);
            return;
        }

        // Chips are matched by text, not identity: when the new list has a chip with the same
        // text, that new chip becomes the selected one.
        for (Chip chip : list) {
            if (chip.getText().equals(selectedChip.getText())) {
                super.setChipList(list);
                setSelectedChip(chip);
                return;
            }
        }

        // Otherwise the old selected chip is inserted at the front of the given list itself, which
        // changes the caller's list; for example, venues [B, C] with A selected become [A, B, C]
        // with A still selected.
        list.add(0, selectedChip);
        super.setChipList(list);
        setSelectedChip(selectedChip);
    }

    // Helpers
    private void showLoading() {

    }

    private void hideLoading() {

    }
}
