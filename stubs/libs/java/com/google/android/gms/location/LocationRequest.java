// Stand-in for com.google.android.gms.location.LocationRequest (play-services-location; see GoogleApiClient):
// how often FusedLocationApi asks the platform's LocationManager for locations, and from which providers.
package com.google.android.gms.location;

public final class LocationRequest {
    /** The GPS provider as well as the network provider. */
    public static final int PRIORITY_HIGH_ACCURACY = 100;
    /** The default: the network provider only. */
    private static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

    private int mPriority = PRIORITY_BALANCED_POWER_ACCURACY;
    private long mInterval = 3600000;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setPriority(int priority) {
        mPriority = priority;
        return this;
    }

    /** The wished-for time between locations, in milliseconds. */
    public LocationRequest setInterval(long millis) {
        mInterval = millis;
        return this;
    }

    boolean isHighAccuracy() {
        return mPriority == PRIORITY_HIGH_ACCURACY;
    }

    long getInterval() {
        return mInterval;
    }
}
