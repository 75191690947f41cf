/*
 * Bridges device location to Lua callbacks by binding to LocationService and keeping the last
 * reported fix in a static field. When bindService connects, the connection installs a listener on
 * the service and starts it. Every non-null fix is cached in mLocation and, if a Lua request is
 * waiting, delivered to it once. getLocation answers at once from the cache when there is one,
 * otherwise records the request as waiting, and in both cases starts the service so fixes keep
 * arriving.
 */
package org.cocos2dx.lua.sdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.location.Location;
import android.os.IBinder;

import java.util.HashMap;
import java.util.Map;

import org.cocos2dx.lua.AppActivity;
import org.cocos2dx.lua.JniCallback;
import org.cocos2dx.lua.service.LocationService;
import org.json.JSONObject;

public class LocationHelper {
    private static final String SUCCEED = "SUCCEED";
    private static final String ERROR = "ERROR";
    private static final String PERMISSION_DENIED = "PERMISSION_DENIED";

    /**
     * Id of the waiting Lua callback, or -1 when none; only one request can wait, so a second
     * getLocation before any fix replaces the first.
     */
    private static int mCallback = -1;
    /**
     * Last fix received from the service; nothing here clears it, so once set, later requests are
     * answered from it.
     */
    private static Location mLocation;

    private final static ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            LocationService.LocationServiceBinder binder = (LocationService.LocationServiceBinder) service;
            LocationService locationService = binder.getService();
            locationService.setCallback(location -> {
                if (location != null) {
                    double x = location.getLongitude();
                    double y = location.getLatitude();
                    mLocation = location;
                    // Ids of 0 or less mean no request is waiting; the reset to -1 makes one fix
                    // answer one request.
                    if (mCallback > 0) {
                        callbackToLua(mCallback, SUCCEED, x, y);
                        mCallback = -1;
                    }
                }
            });
            locationService.startLocation();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    };

    public static void bindService(Context context) {
        Intent intent = new Intent(context, LocationService.class);
        context.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    public static void startService(Context context) {
        Intent intent = new Intent(context, LocationService.class);
        context.startService(intent);
    }

    public static void unbindService(Context context) {
        context.unbindService(mConnection);
    }

    public static void getLocation(int callback) {
        if (callback <= 0) {
            return;
        }
        // Drops any earlier waiting request before this one is answered or registered.
        mCallback = -1;
        AppActivity activity = AppActivity.getInstance();
        if (activity != null) {
            if (mLocation != null) {
                callbackToLua(callback, SUCCEED, mLocation.getLongitude(), mLocation.getLatitude());
            } else {
                // 注册回调函数
                mCallback = callback;
            }
            startService(activity);
        } else {
            // Without an activity the service cannot be started, so the request fails at once with
            // coordinates -1, -1.
            callbackToLua(callback, ERROR, -1, -1);
        }
    }

    /**
     * Sends JSON with keys result, x and y, where callers pass longitude as x and latitude as y.
     */
    public static void callbackToLua(int callback, String status, double x, double y) {
        Map<String, Object> result = new HashMap<>();
        result.put("result", status);
        result.put("x", x);
        result.put("y", y);
        JSONObject object = new JSONObject(result);
        JniCallback.callbackToLua(callback, object.toString());
    }
}
