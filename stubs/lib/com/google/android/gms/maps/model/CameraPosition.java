// Stand-in for com.google.android.gms.maps.model.CameraPosition (play-services-maps): where the map's camera
// points (target), its zoom level, tilt and bearing; built with CameraPosition.Builder.
package com.google.android.gms.maps.model;

public final class CameraPosition {
    public final LatLng target;
    public final float zoom;
    public final float tilt;
    public final float bearing;

    /**
     * Unlike the Maps SDK, which rejects a null target or a tilt outside 0 to 90 and wraps bearing
     * into 0 to 360, this stub keeps each argument as given.
     */
    public CameraPosition(LatLng target, float zoom, float tilt, float bearing) {
        this.target = target;
        this.zoom = zoom;
        this.tilt = tilt;
        this.bearing = bearing;
    }

    public static final class Builder {
        private LatLng target;
        private float zoom;
        private float tilt;
        private float bearing;

        public Builder() {
        }

        public final Builder target(LatLng location) {
            target = location;
            return this;
        }

        public final Builder zoom(float zoom) {
            this.zoom = zoom;
            return this;
        }

        public final Builder tilt(float tilt) {
            this.tilt = tilt;
            return this;
        }

        public final Builder bearing(float bearing) {
            this.bearing = bearing;
            return this;
        }

        public final CameraPosition build() {
            return new CameraPosition(target, zoom, tilt, bearing);
        }
    }
}
