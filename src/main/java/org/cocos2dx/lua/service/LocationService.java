/*
 * A service that, once started, registers one listener for every enabled location provider and
 * forwards each fix to a single callback. A client binds to get the service instance through
 * LocationServiceBinder and calls setCallback. Each start runs startLocation, which registers only
 * the first time. onDestroy removes the listener and clears the flag so a later instance starts
 * fresh.
 */
package org.cocos2dx.lua.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;

/**
 * Bound and started service that asks LocationManager for updates from every enabled provider and
 * hands each fix to the one callback that is set.
 */
public class LocationService extends Service {
    /**
     * Updates are asked for at most about once a second. A zero distance means updates keep coming
     * even when the device does not move.
     */
    private static final long MIN_TIME_MS = 1000;
    private static final float MIN_DISTANCE_M = 0;

    public interface LocationCallback {
        void onLocation(Location location);
    }

    public class LocationServiceBinder extends Binder {
        public LocationService getService() {
            return LocationService.this;
        }
    }

    private final IBinder mBinder = new LocationServiceBinder();
    private LocationCallback mCallback;
    private LocationManager mLocationManager;
    private boolean mIsLocating = false;

    /**
     * Fixes are delivered on the main looper, as registered. A fix that arrives before setCallback
     * is dropped.
     */
    private final LocationListener mListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            if (mCallback != null) {
                mCallback.onLocation(location);
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Each start (every Lua location request) tries to locate again.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startLocation();
        return super.onStartCommand(intent, flags, startId);
    }

    public void setCallback(LocationCallback callback) {
        mCallback = callback;
    }

    /**
     * Registers once; a later call while updates are coming does nothing.
     */
    @SuppressLint("MissingPermission")
    public void startLocation() {
        if (mIsLocating) {
            return;
        }
        mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (mLocationManager == null) {
            return;
        }
        // getProviders(true) lists only enabled providers. With none enabled, mIsLocating stays
        // false, so the next start tries again.
        for (String provider : mLocationManager.getProviders(true)) {
            try {
                mLocationManager.requestLocationUpdates(provider, MIN_TIME_MS, MIN_DISTANCE_M, mListener, Looper.getMainLooper());
                // Set by the first provider that registers. A provider that throws is logged and
                // the loop goes on to the rest.
                mIsLocating = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onDestroy() {
        if (mLocationManager != null) {
            // removeUpdates detaches the one listener from every provider it was registered with.
            mLocationManager.removeUpdates(mListener);
        }
        mIsLocating = false;
        super.onDestroy();
    }
}
