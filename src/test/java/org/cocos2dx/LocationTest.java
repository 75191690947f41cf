/*
 * Checks the location helper and service under Robolectric's location shadow. In the first test, a
 * started activity registers location listeners, and a simulated fix answers a pending Lua request
 * as JSON whose x is the longitude and y the latitude. A later request is answered at once from
 * the newest fix, and destroying the service removes every listener. In the second test, all
 * providers are off at launch; enabling GPS and then requesting starts the service, whose start
 * command the test delivers itself.
 */
package org.cocos2dx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import java.time.Duration;

import org.cocos2dx.lua.sdk.LocationHelper;
import org.cocos2dx.lua.service.LocationService;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLocationManager;

public class LocationTest extends AppTestBase {

    /**
     * Stamps the fix with the current wall clock and elapsed-realtime clock so that it reads as
     * fresh.
     */
    private static Location fix(double longitude, double latitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLongitude(longitude);
        location.setLatitude(latitude);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    @Test
    public void aFixReachesLuaOnceThenAnswersFromTheCache() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        startFromLauncher();
        ShadowLocationManager device = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        // The count taken after launch is compared later to show that starting again adds no
        // listeners.
        int listeners = device.getLocationUpdateListeners().size();
        assertTrue(listeners > 0);

        // Request 21 stays pending until a fix arrives.
        LocationHelper.getLocation(21);
        assertTrue(lua(21).isEmpty());
        device.simulateLocation(fix(116.4, 39.9));
        JSONObject answer = luaJson(21);
        assertEquals("SUCCEED", answer.getString("result"));
        assertEquals(116.4, answer.getDouble("x"), 1e-9);
        assertEquals(39.9, answer.getDouble("y"), 1e-9);

        // The next fix comes after the service's minimum interval.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        device.simulateLocation(fix(121.5, 31.2));
        // The second fix does not answer request 21 again; request 22 is answered immediately with
        // the newer longitude 121.5.
        assertEquals(1, lua(21).size());
        LocationHelper.getLocation(22);
        assertEquals(121.5, luaJson(22).getDouble("x"), 1e-9);

        // Starting again must not add listeners; onDestroy must remove all of them.
        locationService.startLocation();
        assertEquals(listeners, device.getLocationUpdateListeners().size());
        locationService.onDestroy();
        assertEquals(0, device.getLocationUpdateListeners().size());
    }

    @Test
    public void aRequestLocatesWhenLocationWasOffAtTheStart() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        ShadowLocationManager device = shadowOf(manager);
        for (String provider : manager.getAllProviders()) {
            device.setProviderEnabled(provider, false);
        }
        startFromLauncher();
        // With every provider off, launching registers no listener.
        assertEquals(0, device.getLocationUpdateListeners().size());

        device.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        LocationHelper.getLocation(23);
        // The host hands the started service its start command.
        Intent started = shadowOf(activity).getNextStartedService();
        assertEquals(LocationService.class.getName(), started.getComponent().getClassName());
        // Robolectric records a started service instead of running it, so the start command is
        // passed to the base class's service by hand with start id 1.
        locationService.onStartCommand(started, 0, 1);
        device.simulateLocation(fix(2.35, 48.86));
        JSONObject answer = luaJson(23);
        assertEquals("SUCCEED", answer.getString("result"));
        assertEquals(2.35, answer.getDouble("x"), 1e-9);
    }
}
