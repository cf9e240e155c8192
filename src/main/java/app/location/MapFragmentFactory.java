/*
 * Builds the map fragment from the stored "mapType" setting. Every branch returns a MapFragment.
 * Any value other than "google" is first overwritten with "google", so later reads match.
 */
package app.location;

import android.content.Context;

import androidx.fragment.app.Fragment;

import app.helper.OrderPrefs;
import app.location.map.MapFragment;

public class MapFragmentFactory {
    public static Fragment create (Context context) {
        Fragment fragment;

        OrderPrefs settings = new OrderPrefs(context);
        String mapType = settings.readValue("mapType");
        switch (mapType) {
            case "google":
                fragment = MapFragment.newInstance();
                break;
            default:
                settings.writeValue("mapType", "google");
                fragment = MapFragment.newInstance();
        }

        return fragment;
    }
}
