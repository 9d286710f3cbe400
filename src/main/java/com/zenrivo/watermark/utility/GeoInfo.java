/*
 * Turns the device position into coordinate and address callbacks. locate uses the newest cached
 * fix first and registers a LocationManager listener only when there is none. Every fix goes
 * through onLocation, which posts the coordinates to the main thread and, when an address was
 * asked for, geocodes on the user thread. wantAddress and listening are the shared state: the
 * first decides whether a fix ends the work or starts a lookup, and the second stops listen and
 * stopListening from registering or removing twice.
 */
package com.zenrivo.watermark.utility;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;

import com.zenrivo.watermark.WApplication;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The device's position (LocationManager) and its address (Geocoder). Callbacks run on the main
 * thread; an empty address means failure. After a failure it keeps listening for positions and
 * reports again once an address is found.
 */
public class GeoInfo {

    public interface GeoInfoAddrCallback {
        void AddrReady(String address);
    }

    public interface GeoInfoCoordinateCallback {
        void CoordinateReady(float longitude, float latitude);
    }

    /**
     * Minimum time between updates passed to requestLocationUpdates; with a minimum distance of 0,
     * only this one-minute interval limits how often fixes arrive.
     */
    private static final long RETRY_INTERVAL = 60 * 1000;

    /**
     * Callbacks are kept in registration order, and the same callback can be added twice, in which
     * case it is called twice; each dispatch loops over a copy, so a callback may dequeue itself
     * while being called.
     */
    private final ArrayList<GeoInfoAddrCallback> addrCallbacks = new ArrayList<GeoInfoAddrCallback>();
    private final ArrayList<GeoInfoCoordinateCallback> coordinateCallbacks = new ArrayList<GeoInfoCoordinateCallback>();
    private final LocationManager locationManager =
            (LocationManager) WApplication.wApplication.getSystemService(Context.LOCATION_SERVICE);
    /**
     * Once initAddress sets this it stays true, so every later fix is also geocoded and
     * getCoordinate returns without locating.
     */
    private boolean wantAddress = false;
    /**
     * True while the listener is registered with at least one provider.
     */
    private boolean listening = false;

    private final LocationListener listener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // Fixes from the registered providers arrive on the main looper given in listen.
            onLocation(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    public void enqueueAddrCallback(GeoInfoAddrCallback callback) {
        addrCallbacks.add(callback);
    }

    public void dequeueAddrCallback(GeoInfoAddrCallback callback) {
        addrCallbacks.remove(callback);
    }

    public void enqueueCoordinateCallback(GeoInfoCoordinateCallback callback) {
        coordinateCallbacks.add(callback);
    }

    // Finds the position and its address; reports both.
    public void initAddress() {
        wantAddress = true;
        locate();
    }

    // Finds the position; reports the coordinate.
    public void getCoordinate() {
        // initAddress already reports the coordinate with the address.
        if (wantAddress) {
            return;
        }
        locate();
    }

    private void locate() {
        // A cached fix answers at once, without registering any listener.
        Location last = lastKnownLocation();
        if (last != null) {
            onLocation(last);
        } else if (!listen()) {
            // No position can be had at all.
            if (wantAddress) {
                // When there is neither a cached fix nor a usable provider, address callbacks get
                // "" at once, the same value a failed geocode gives.
                deliverAddress("");
            }
        }
    }

    /**
     * The newest fix any location provider holds, or null (also without location permission).
     * WeatherData asks its weather for this position too.
     */
    static Location lastKnownLocation() {
        LocationManager manager = (LocationManager) WApplication.get().getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            return null;
        }
        Location newest = null;
        // Every provider is asked, enabled or not, and the fix with the latest getTime wins; for
        // example, a network fix taken two minutes ago beats a GPS fix from an hour ago.
        for (String provider : manager.getAllProviders()) {
            try {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                    newest = location;
                }
            } catch (SecurityException e) {
                // no permission for this provider
            } catch (IllegalArgumentException e) {
                // provider gone
            }
        }
        return newest;
    }

    // Asks enabled providers for updates on the main looper; false when none can be used.
    private boolean listen() {
        // Already registered: report success without adding a second registration.
        if (listening) {
            return true;
        }
        try {
            for (String provider : locationManager.getProviders(true)) {
                // The passive provider is skipped because it only relays fixes that other apps
                // asked for.
                if (LocationManager.PASSIVE_PROVIDER.equals(provider)) {
                    continue;
                }
                // All providers share one listener, so the single removeUpdates call in
                // stopListening clears every registration.
                locationManager.requestLocationUpdates(provider, RETRY_INTERVAL, 0, listener,
                        Looper.getMainLooper());
                listening = true;
            }
        } catch (SecurityException e) {
            // Without location permission the result is false, and locate falls back to an empty
            // address.
            return false;
        }
        // False when no provider is enabled or the only enabled one is passive.
        return listening;
    }

    private void stopListening() {
        // The flag is cleared before the removal, so a failed removal still lets listen register
        // again later.
        if (listening) {
            listening = false;
            try {
                locationManager.removeUpdates(listener);
            } catch (SecurityException e) {
            }
        }
    }

    private void onLocation(final Location location) {
        // Narrowing to float keeps about five decimal places for a longitude such as 116.39712,
        // which is enough precision for a watermark.
        final float longitude = (float) location.getLongitude();
        final float latitude = (float) location.getLatitude();
        // Coordinate callbacks get every fix, whether or not an address was asked for.
        AsynchronousHandler.handlerMainThread().post(new Runnable() {
            @Override
            public void run() {
                for (GeoInfoCoordinateCallback callback : new ArrayList<GeoInfoCoordinateCallback>(coordinateCallbacks)) {
                    callback.CoordinateReady(longitude, latitude);
                }
            }
        });
        // A request for the coordinate alone is met by one fix, so listening stops here.
        if (!wantAddress) {
            stopListening();
            return;
        }
        // Geocoder blocks, so it runs on the user thread.
        AsynchronousHandler.handlerUserThread().post(new Runnable() {
            @Override
            public void run() {
                String address = geocode(location);
                // An empty result keeps or restarts listening and a non-empty one stops it; either
                // way the result is then delivered, so address callbacks can first get "" and
                // later a real address.
                if (TextUtils.isEmpty(address)) {
                    // Keep listening; a later position is looked up again.
                    AsynchronousHandler.handlerMainThread().post(new Runnable() {
                        @Override
                        public void run() {
                            // listen runs on the main thread and returns at once if it is already
                            // registered.
                            listen();
                        }
                    });
                } else {
                    AsynchronousHandler.handlerMainThread().post(new Runnable() {
                        @Override
                        public void run() {
                            stopListening();
                        }
                    });
                }
                deliverAddress(address);
            }
        });
    }

    private static String geocode(Location location) {
        // Without a geocoding backend on the device, the lookup fails in the same way as an empty
        // result.
        if (!Geocoder.isPresent()) {
            return "";
        }
        try {
            List<Address> list = new Geocoder(WApplication.wApplication, Locale.getDefault())
                    .getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            if (list == null || list.isEmpty()) {
                return "";
            }
            Address address = list.get(0);
            // The first address line is used when present; otherwise the parts are joined with no
            // separator, so "Ontario" and "Toronto" give "OntarioToronto".
            if (address.getMaxAddressLineIndex() >= 0 && !TextUtils.isEmpty(address.getAddressLine(0))) {
                return address.getAddressLine(0);
            }
            StringBuilder sb = new StringBuilder();
            for (String part : new String[]{address.getAdminArea(), address.getLocality(),
                    address.getSubLocality(), address.getThoroughfare()}) {
                if (!TextUtils.isEmpty(part)) {
                    sb.append(part);
                }
            }
            return sb.toString();
        } catch (Exception e) {
            // Any failure, including the IOException getFromLocation throws when the network is
            // unavailable, becomes the empty string.
            return "";
        }
    }

    private void deliverAddress(final String address) {
        AsynchronousHandler.handlerMainThread().post(new Runnable() {
            @Override
            public void run() {
                for (GeoInfoAddrCallback callback : new ArrayList<GeoInfoAddrCallback>(addrCallbacks)) {
                    callback.AddrReady(address);
                }
            }
        });
    }
}
