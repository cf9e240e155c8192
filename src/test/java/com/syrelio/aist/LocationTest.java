/*
 * Drives MainActivity through the fine-location permission flow and through simulated network
 * fixes, then checks the map camera, the address field and toasts. Each test starts the screen
 * with MainMapTest.startMain and reaches its map with MainMapTest.map. fix feeds a location to the
 * shadow LocationManager, and assertCamera checks where the camera ended; MapActivityTest reuses
 * assertCamera. In two tests the permission is answered through the activity's own request, and in
 * one it is granted to the app before launch, so no answer is delivered.
 */
package com.syrelio.aist;

import static com.syrelio.aist.MainMapTest.map;
import static com.syrelio.aist.MainMapTest.startMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.syrelio.aist.activities.MainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

/** The location permission request and its answers; network fixes centre the map and name the address. */
public class LocationTest extends AppTest {

    @Test
    public void grantedPermissionFixCentresMapAndNamesAddress() throws Exception {
        MainActivity main = startMain();
        // startMain is expected to have asked for the permission already, and the last recorded
        // request supplies the request code that the answer must echo.
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);
        // The grant is made on the shadow application before the answer is delivered, so any
        // permission check the activity makes inside onRequestPermissionsResult already sees it.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});

        fix(50.2302, 136.902); // улица Ленина, 5
        TextView field = main.findViewById(R.id.source_address);
        // The address is awaited with waitFor instead of being read at once, so the lookup may
        // finish after fix returns.
        waitFor("the address", () -> field.getText().toString().equals("ул. Ленина, 5"));
        GoogleMap map = map(main, "FragMainTag");
        assertCamera(map, 50.2302, 136.902);

        // the locate button centres on the last fix again
        map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(50.24, 136.91), 13));
        // The camera is first moved to another point at zoom 13, so the following assertCamera can
        // pass only if the click brings the camera back to the last fix at zoom 17.
        main.findViewById(R.id.button_mylocation_main).performClick();
        assertCamera(map, 50.2302, 136.902);
    }

    @Test
    public void refusedPermissionShowsItsMessage() {
        MainActivity main = startMain();
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        // No grant is made in this test, so the answer is a plain denial.
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(main.getString(R.string.permissions_request_loc_rejected), toast());
        // An empty listener list shows that the refusal left no location updates registered.
        assertTrue(shadowOf(main.getSystemService(LocationManager.class)).getLocationUpdateListeners().isEmpty());
    }

    /** Permission held at start: a fix outside the city box centres the map there but names no address. */
    @Test
    public void fixOutsideTheCityShowsMessage() throws Exception {
        // The permission is granted before launch, so no request answer is delivered in this test.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity main = startMain();
        // 50.30 lies north of the city box's upper edge, 50.25182, which MainMapTest probes.
        fix(50.30, 136.95);
        waitFor("the message", () -> MainMapTest.OUTSIDE.equals(toast()));
        assertCamera(map(main, "FragMainTag"), 50.30, 136.95);
        // The field keeps its placeholder, which shows that no address was named for the outside
        // fix.
        assertEquals("определяется…", ((TextView) main.findViewById(R.id.source_address)).getText().toString());
    }

    /** A network-provider fix, as the phone's location service gives it. */
    void fix(double lat, double lon) {
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        // A new Location has time 0, so stamping it with the current time makes the fix a fresh
        // one.
        location.setTime(System.currentTimeMillis());
        // The shadow hands the fix to the listeners registered on the LocationManager, so it
        // reaches an activity only after that activity has asked for updates.
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(location);
    }

    static void assertCamera(GoogleMap map, double lat, double lon) {
        CameraPosition camera = map.getCameraPosition();
        // Latitude, longitude and zoom are joined into one string so that a single assertion
        // reports all three, for example "50.2302 136.902 17.0". The zoom must be exactly 17.0,
        // and the coordinates must match their double text digit for digit.
        assertEquals(lat + " " + lon + " 17.0", camera.target.latitude + " " + camera.target.longitude + " " + camera.zoom);
    }
}
