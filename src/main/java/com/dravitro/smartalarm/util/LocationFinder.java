/*
 * Gets a coarse, low-power location and hands it to a LocationCallback. requestLocation answers at
 * once with the best enabled provider's last known fix when it is under ten minutes old. Otherwise
 * it asks for a single update and arms a one-minute timeout on the Handler. A real update or a
 * TEMPORARILY_UNAVAILABLE status cancels the timeout, reports (null for the status), and stops
 * listening; the timeout stops listening and reports null. The requesting flag lets stopListening
 * remove the listener only while an update is outstanding, and cancelRequests ends everything
 * without calling back.
 */
package com.dravitro.smartalarm.util;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;

/**
 * Finds the user's location. This might take several seconds, so we
 * use a callback to return the result.
 */
public class LocationFinder {

    private static final String TAG = LocationFinder.class.getSimpleName();

    private static final Criteria CRITERIA = new Criteria();

    private LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            Log.d(TAG, "Got network location update");
            // The pending timeout is removed first so it cannot report null after this real fix.
            handler.removeCallbacksAndMessages(null);
            callback.onLocationFound(location);
            stopListening();
        }

        @Override
        public void onProviderDisabled(String arg0) {
        }

        @Override
        public void onProviderEnabled(String arg0) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            Log.d(TAG, "Network location provider status change: "+status);
            // Only TEMPORARILY_UNAVAILABLE ends the request early, reporting null; other statuses
            // are just logged.
            if (status == LocationProvider.TEMPORARILY_UNAVAILABLE) {
                handler.removeCallbacksAndMessages(null);
                callback.onLocationFound(null);
                stopListening();
            }
        }
    };

    private boolean requesting;

    private final Context context;
    private final LocationCallback callback;

    /**
     * A Handler created without a Looper argument binds to the thread constructing this object, so
     * the timeout runs on that thread.
     */
    private Handler handler = new Handler();

    static {
        CRITERIA.setPowerRequirement(Criteria.POWER_LOW);
        CRITERIA.setAccuracy(Criteria.ACCURACY_COARSE);
        CRITERIA.setCostAllowed(false);
    }

    public LocationFinder(Context context, LocationCallback callback) {

        this.context = context;
        this.callback = callback;
        requesting = false;
    }

    private static boolean isStale(Location location) {
        long elapsedMillis = System.currentTimeMillis() - location.getTime();
        // A fix taken 12 minutes ago gives 720000 ms, at least the 600000 ms limit, so it is
        // stale; one taken 9 minutes ago is reused.
        return elapsedMillis >= 10 * DateUtils.MINUTE_IN_MILLIS;
    }

    public void requestLocation() {
        LocationManager locationManager =
                (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        String bestProvider = locationManager.getBestProvider(CRITERIA, true);
        // With no enabled provider meeting CRITERIA, the callback is not invoked for this request.
        if (TextUtils.isEmpty(bestProvider)) {
            Log.w(TAG, "No available location providers matching criteria.");
        } else {
            Location lastKnownLocation = locationManager.getLastKnownLocation(bestProvider);
            if (lastKnownLocation != null && !isStale(lastKnownLocation)) {
                callback.onLocationFound(lastKnownLocation);
            } else {
                Log.w(TAG, "Stale or missing last-known location; requesting single coarse location update.");
                // Removes the listener left from any earlier request before registering it again,
                // so the one listener object is registered at most once.
                stopListening();
                requesting = true;
                locationManager.requestSingleUpdate(bestProvider, locationListener, null);


                // Force kill if we don't get a location reply
                handler.removeCallbacksAndMessages(null);
                // Any timeout from an earlier request is dropped just above before this one-minute
                // timeout is posted. On expiry, listening stops before the null result is
                // delivered.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Log.e(TAG, "Location request timed out.");
                        stopListening();
                        callback.onLocationFound(null);
                    }
                }, DateUtils.MINUTE_IN_MILLIS);
            }
        }
    }

    public void cancelRequests() {
        handler.removeCallbacksAndMessages(null);
        stopListening();
    }

    private void stopListening() {
        if (requesting) {
            LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            lm.removeUpdates(locationListener);
            requesting = false;
        }
    }


    public interface LocationCallback {
        void onLocationFound(Location location);
    }
}
