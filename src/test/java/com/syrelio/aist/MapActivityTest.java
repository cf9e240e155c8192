/*
 * Checks MapActivity: moving the camera names the address at the centre, confirm passes that
 * address to DetailSource with act set to "to", and the locate button returns to the latest
 * network fix and names its address. The test reuses MainMapTest's map and drag helpers and
 * LocationTest's assertCamera, finding this screen's map under its own fragment tag and container.
 */
package com.syrelio.aist;

import static android.os.Looper.getMainLooper;
import static com.syrelio.aist.LocationTest.assertCamera;
import static com.syrelio.aist.MainMapTest.drag;
import static com.syrelio.aist.MainMapTest.map;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.syrelio.aist.activities.DetailSource;
import com.syrelio.aist.activities.MapActivity;

import org.junit.Test;

/** MapActivity names the map centre's address; confirm opens DetailSource for "to"; the locate button. */
public class MapActivityTest extends AppTest {

    @Test
    public void centreAddressConfirmOpensDetailsForTo() throws Exception {
        // The permission is granted before launch, so no request needs answering in this test.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MapActivity activity = launch(MapActivity.class, null);
        GoogleMap map = map(activity, "MapActivityTag");
        TextView field = activity.findViewById(R.id.source_address);
        map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(50.2442, 136.907), 17)); // улица Машиностроителей, 21
        // A drag of -15 by 20 pixels on this screen's container ends the camera move.
        drag(activity, R.id.mapContainerB, -15, 20);
        waitFor("the address", () -> field.getText().toString().equals("ул. Машиностроителей, 21"));

        activity.findViewById(R.id.btn_confirm_map).performClick();
        Intent details = nextStarted();
        assertEquals(DetailSource.class.getName(), details.getComponent().getClassName());
        Bundle extras = details.getExtras();
        // act and act_from are joined so that one assertion covers both; act_from must be the text
        // "false".
        assertEquals("to false", extras.getString("act") + " " + extras.getString("act_from"));
        // City, street and house are joined with "|" so that a wrong field shows in a single
        // failure message; the expected city carries a district in parentheses.
        assertEquals("Северогорск (Северный)|ул. Машиностроителей|21", extras.getString("source_city") + "|"
                + extras.getString("source_street") + "|" + extras.getString("source_house"));
        assertEquals(String.valueOf(map.getCameraPosition().target.latitude), extras.getString("lat_source"));

        // a fix, then the locate button centres on it and names its address
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(50.2252);
        location.setLongitude(136.898); // улица Строителей, 3
        location.setTime(System.currentTimeMillis());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(location);
        // Idling the main looper delivers the fix before the camera is moved away, so the locate
        // click has a fix to return to.
        shadowOf(getMainLooper()).idle();
        // The camera moves to a different point at zoom 13, so the assertion after the click can
        // pass only if the click recentres the camera on the fix at zoom 17.
        map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(50.24, 136.91), 13));
        activity.findViewById(R.id.button_mylocation_map).performClick();
        assertCamera(map, 50.2252, 136.898);
        // The address field follows the locate click as well, not only a drag.
        waitFor("the fix's address", () -> field.getText().toString().equals("ул. Строителей, 3"));
    }
}
