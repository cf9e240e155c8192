// Stand-in for com.google.android.gms.maps.model.BitmapDescriptor (play-services-maps): the image of a marker,
// here a drawable resource of the app that the map's renderer draws.
package com.google.android.gms.maps.model;

import android.content.Context;
import android.graphics.drawable.Drawable;

public final class BitmapDescriptor {
    private final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }

    /** Stand-in glue for the renderer in com.google.android.gms.maps (not in the real API). */
    public final Drawable loadDrawable(Context context) {
        return context.getResources().getDrawable(resourceId, context.getTheme());
    }
}
