// Stand-in for com.google.android.gms.maps.model.Marker (play-services-maps): a marker on the map, made by
// GoogleMap.addMarker; it can be shown or hidden, show its info window (its title) and be removed.
package com.google.android.gms.maps.model;

import android.view.View;

import java.util.Map;

public final class Marker {
    private final MarkerOptions options;
    private final Map<Marker, MarkerOptions> owner;
    private final View mapView;
    private boolean infoWindowShown;

    /**
     * Stand-in glue (the real constructor takes an internal delegate): GoogleMap.addMarker makes each marker with
     * its own copy of the options, the map's marker table and the map's view.
     */
    public Marker(MarkerOptions options, Map<Marker, MarkerOptions> owner, View mapView) {
        this.options = options;
        this.owner = owner;
        this.mapView = mapView;
    }

    public final void remove() {
        owner.remove(this);
        mapView.invalidate();
    }

    public final void setVisible(boolean visible) {
        options.visible(visible);
        mapView.invalidate();
    }

    public final void showInfoWindow() {
        infoWindowShown = true;
        mapView.invalidate();
    }

    public final void hideInfoWindow() {
        infoWindowShown = false;
        mapView.invalidate();
    }

    public final boolean isInfoWindowShown() {
        return infoWindowShown;
    }
}
