// Stand-in for com.google.android.gms.maps.OnMapReadyCallback (play-services-maps): receives the GoogleMap of a
// SupportMapFragment once its view exists.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
