/*
 * Wraps the Android LocationManager to keep a best-known device location and to look up a street
 * address for a location. updateLocationLive lazily creates the manager and a single
 * LocationListener, clears earlier registrations, then registers GPS when it is enabled and the
 * network provider in every case. Each fix is judged by isBetterLocation against currentLocation;
 * accepted fixes replace it and go to the LocationServiceListener. getAddressFromLocation
 * reverse-geocodes on its own thread and reports to the same listener, so callbacks can arrive
 * from that worker thread too.
 */
package de.quataro.amedes.net;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import de.quataro.ui.CustomDialogs;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 *
 * Provides service for set and/or update a device location
 *
 */
public class LocationService {

    /**
     * Receiver for every callback of this class; it may be null, in which case results are only
     * kept and logged.
     */
    private LocationServiceListener listener;
    /**
     * Null until initLocationService runs; stopLocationUpdates and notifyGPSDisabled do nothing
     * while it is null.
     */
    private LocationManager locationManager;
    /**
     * Best fix accepted so far; null until the first fix arrives and never reset afterwards, so it
     * survives stopping and restarting updates.
     */
    private Location currentLocation;
    private LocationListener locationListener;
    private final Context context;
    CustomDialogs dialogs;
    /**
     * With these live values GPS delivers at most one update per second and only after a move of
     * 2000 m; the network provider is given 0 m, so only time throttles it.
     */
    private static final long LOCATION_UPDATE_MIN_INTERVAL_LIVE = 1000; // 1 sec
    private static final float LOCATION_UPDATE_MIN_DISTANCE_LIVE = 2000; // 2000 meter(s)
    private static final long LOCATION_UPDATE_MIN_INTERVAL_BACKGROUND = 5000; // 5 sec
    private static final float LOCATION_UPDATE_MIN_DISTANCE_BACKGROUND = 100; // 100 meters

    public LocationService(Context context, LocationServiceListener listener) {
        this.context = context;
        this.listener = listener;
        dialogs = new CustomDialogs(context);
    }

    /**
     * Get address for location with reverse geocoding (Background thread)
     *
     * @param loc
     * @param context
     * @param handler
     */
    public void getAddressFromLocation(final Location loc, final Context context,
            final Handler handler) {
        // Geocoding can block on network I/O, so it runs on a new thread; the listener is
        // therefore called on that thread, not on the caller's.
        Thread thread = new Thread() {
            @Override
            public void run() {
                Geocoder geocoder = new Geocoder(context, Locale.getDefault());
                String result = null;
                try {
                    // Asks for at most one result; a null or empty list leaves result null and
                    // calls no listener.
                    List<Address> list = geocoder.getFromLocation(
                            loc.getLatitude(), loc.getLongitude(), 1);
                    if (list != null && list.size() > 0) {
                        Address address = list.get(0);
                        // first address line and locality
                        result = address.getAddressLine(0) + ", " + address.getLocality();
                        // LocationService listener
                        if (listener != null) {
                            listener.adressRecived(address);
                        }
                    }
                } catch (IOException e) {
                    Log.e(this.getClass().getName(),
                            "Impossible to connect to Geocoder", e);
                } finally {
                    Log.d(this.getClass().getName(), "getAddressResult" + result);
                }
            }
        };
        thread.start();
    }

    private void initLocationService() {
        // Runs its body only once; later calls keep the existing manager and listener, so repeated
        // starts never create a second listener.
        if (locationManager == null) {
            Log.d(this.getClass().getName(), "Init location manager");
            // Use the LocationManager class to obtain GPS locations
            locationManager = (LocationManager) context
                    .getSystemService(Context.LOCATION_SERVICE);

            Log.d(this.getClass().getName(), "Init location listener");
            // Define a listener that responds to location updates
            locationListener = new LocationListener() {
                @Override
                public synchronized void onLocationChanged(Location location) {
                    Log.d(this.getClass().getName(),
                            "Location changed. Provider: " + location.getProvider());
                    if (isBetterLocation(location, currentLocation)) {
                        Log.d(this.getClass().getName(), "Better location update!");
                        currentLocation = location;
                        if (listener != null) {
                            listener.findBetterLocation(currentLocation);
                        }
                    } else {
                        double lat = location.getLatitude();
                        double lng = location.getLongitude();
                        Log.d(this.getClass().getName(), "No location update for: " + lat
                                + ", " + lng);
                    }
                    // currentLocation cannot be null here: if it was null, isBetterLocation
                    // returned true and it has just been set.
                    double lat = currentLocation.getLatitude();
                    double lng = currentLocation.getLongitude();
                    Log.d(this.getClass().getName(), "Current location: " + lat
                            + ", " + lng);
                }

                @Override
                public void onStatusChanged(String provider, int status,
                        Bundle extras) {
                }

                @Override
                public void onProviderEnabled(String provider) {
                }

                @Override
                public void onProviderDisabled(String provider) {
                }
            };
        }
    }

    /**
     * Removes every provider registration of the shared listener and reports the last accepted
     * fix, which may still be null, to the listener.
     */
    public void stopLocationUpdates() {
        if (locationManager != null) {
            Log.d(this.getClass().getName(), "STOP update location ...");
            locationManager.removeUpdates(locationListener);
            if (listener != null) {
                listener.stopLocationService(currentLocation);
            }
        }
    }

    /**
     * Start location update using GPS and Network provider in background.
     */
    private void updateLocationBackground() {
        Log.d(this.getClass().getName(), "Starting update location in background...");
        initLocationService();

        // Clearing first drops any earlier registration, for example a GPS one left from a
        // previous start when GPS has since been disabled.
        stopLocationUpdates();

        // Register the listener with the Location Manager to receive location updates
        if (locationManager.isProviderEnabled(
                LocationManager.GPS_PROVIDER)) {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                    LOCATION_UPDATE_MIN_INTERVAL_BACKGROUND, LOCATION_UPDATE_MIN_DISTANCE_BACKGROUND,
                    locationListener);
        }
        locationManager.requestLocationUpdates(
                LocationManager.NETWORK_PROVIDER, LOCATION_UPDATE_MIN_INTERVAL_BACKGROUND, 0,
                locationListener);
    }

    /**
     * Update location with minimum of intervals
     */
    public void updateLocationLive() {
        initLocationService();

        // Because this runs on every start, the listener also receives stopLocationService each
        // time updates are restarted.
        stopLocationUpdates();

        // Register the listener with the Location Manager to receive location updates
        if (locationManager.isProviderEnabled(
                LocationManager.GPS_PROVIDER)) {
            Log.d(this.getClass().getName(), "Starting update location live GPS...");
            // requestLocationUpdates without a Looper argument delivers callbacks on the calling
            // thread's Looper, so this must run on a thread that has one, such as the main thread.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                    LOCATION_UPDATE_MIN_INTERVAL_LIVE, LOCATION_UPDATE_MIN_DISTANCE_LIVE,
                    locationListener);
        }
        Log.d(this.getClass().getName(), "Starting update location live NETWORK_PROVIDER...");
        locationManager.requestLocationUpdates(
                LocationManager.NETWORK_PROVIDER, LOCATION_UPDATE_MIN_INTERVAL_LIVE, 0,
                locationListener);
    }

    /**
     * Method notify a user, if a GPS service is not available
     */
    public void notifyGPSDisabled() {
        // Nothing is shown until a start has initialised locationManager, even if GPS is off.
        if (locationManager != null && !locationManager.isProviderEnabled(
                LocationManager.GPS_PROVIDER)) {
            dialogs.showAlert("Warnung!", "Der GPS-Dienst steht zur Zeit nicht zur Verf\ufffdgung oder ist deaktiviert! Bitte aktivieren Sie den Dienst und starten Sie die App neu, um bessere Ergebnisse zu erzielen!");
        }
    }

    /**
     * A fix more than 60 s newer always wins and one more than 60 s older always loses; inside
     * that window any more accurate fix wins. Example: a fix 10 s newer with accuracy 150 m
     * against 50 m gives a delta of 100, so it wins only if it comes from the same provider; at
     * 300 m (delta 250) it loses.
     */
    protected boolean isBetterLocation(Location location,
            Location currentBestLocation) {
        boolean isBetterLocation = false;
        if (currentBestLocation == null) {
            // A new location is always better than no location
            isBetterLocation = true;
        } else {
            // Check whether the new location fix is newer or older
            long timeDelta = location.getTime() - currentBestLocation.getTime();
            boolean isSignificantlyNewer = timeDelta > 60000; // 1 minute
            boolean isSignificantlyOlder = timeDelta < -60000;
            boolean isNewer = timeDelta > 0;
            if (isSignificantlyNewer) {
                isBetterLocation = true;
            } else if (isSignificantlyOlder) {
                isBetterLocation = false;
            } else {
                // The float difference is truncated toward zero, so gaps under 1 m count as equal:
                // 50.4 against 50.0 gives 0, and a newer fix is then accepted.
                int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
                boolean isLessAccurate = accuracyDelta > 0;
                boolean isMoreAccurate = accuracyDelta < 0;
                boolean isSignificantlyLessAccurate = accuracyDelta > 200;

                boolean isFromSameProvider = isSameProvider(location.getProvider(),
                        currentBestLocation.getProvider());

                // Determine location quality using a combination of timeliness and accuracy
                if (isMoreAccurate) {
                    isBetterLocation = true;
                } else if (isNewer && !isLessAccurate) {
                    isBetterLocation = true;
                } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
                    isBetterLocation = true;
                }
            }
        }
        return isBetterLocation;
    }

    /**
     * Null-safe equality: two null providers count as the same, while one null and one non-null
     * count as different.
     */
    private boolean isSameProvider(String provider1, String provider2) {
        if (provider1 == null) {
            return provider2 == null;
        }
        return provider1.equals(provider2);
    }

    /**
     * Callbacks fired by LocationService: findBetterLocation from location updates,
     * stopLocationService from stopLocationUpdates with a possibly null location, and
     * adressRecived from the geocoding thread.
     */
    public interface LocationServiceListener {

        /**
         * Fires by finding better location (from GPS provider or Network provider)
         *
         * @param location
         */
        public void findBetterLocation(Location location);

        /**
         * Fires by stop location service (for GPS, Network ...)
         *
         * @param currentLocation
         */
        public void stopLocationService(Location currentLocation);

        /**
         * Fires by get physical address, when address is received
         *
         * @param address
         */
        public void adressRecived(Address address);
    }
}
