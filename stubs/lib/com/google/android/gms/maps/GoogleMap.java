// Stand-in for com.google.android.gms.maps.GoogleMap (play-services-maps, which needs Google Play services and
// Google's servers): a small map renderer. It keeps the camera, the markers, the padding, the UiSettings, the
// my-location flag and the marker-click listener in memory, and draws them in its own view (a Web Mercator
// plane of 256 dp tiles at zoom 0, the camera target at the centre of the padded area, each marker's icon at its
// anchor, the title of a marker whose info window is shown). Dragging the view scrolls the camera; a tap on a
// marker goes to the marker-click listener, and when there is none or it returns false the marker shows its info
// window and the camera centres on it, as the real map does.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class GoogleMap {
    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    /** Markers in the order they were added (later ones are drawn on top), each with its own options. */
    final Map<Marker, MarkerOptions> markers = new LinkedHashMap<>();
    final UiSettings uiSettings = new UiSettings();
    final View view;
    CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2, 0, 0);
    boolean myLocationEnabled;
    int paddingLeft, paddingTop, paddingRight, paddingBottom;
    OnMarkerClickListener markerClickListener;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float downX, downY, lastX, lastY;
    private boolean dragging;

    GoogleMap(Context context) {
        view = new View(context) {
            @Override
            protected void onDraw(Canvas canvas) {
                render(canvas);
            }

            @Override
            public boolean onTouchEvent(MotionEvent event) {
                return handleTouch(event);
            }
        };
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public final CameraPosition getCameraPosition() {
        return camera;
    }

    /** The camera reaches the new position at once (there is no animation to watch here). */
    public final void animateCamera(CameraUpdate update) {
        camera = update.applyTo(camera);
        view.invalidate();
    }

    /**
     * Only the position, title, icon, anchor and visibility carry over to the marker, whereas the
     * library's marker also keeps options such as snippet, rotation and alpha.
     */
    public final Marker addMarker(MarkerOptions options) {
        MarkerOptions copy = new MarkerOptions().position(options.getPosition()).title(options.getTitle())
                .icon(options.getIcon()).anchor(options.getAnchorU(), options.getAnchorV())
                .visible(options.isVisible());
        Marker marker = new Marker(copy, markers, view);
        markers.put(marker, copy);
        view.invalidate();
        return marker;
    }

    /**
     * Only the flag is stored: no location dot is drawn and no permission check happens, whereas
     * the library throws a SecurityException when location permission is missing.
     */
    public final void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    /**
     * Of these settings only scroll gestures change anything here, since this view has no zoom
     * controls, compass or zoom gestures, unlike the library's map.
     */
    public final UiSettings getUiSettings() {
        return uiSettings;
    }

    public final void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public final void setPadding(int left, int top, int right, int bottom) {
        paddingLeft = left;
        paddingTop = top;
        paddingRight = right;
        paddingBottom = bottom;
        view.invalidate();
    }

    // --- the renderer ---

    private double worldSize() {
        return 256 * view.getResources().getDisplayMetrics().density * Math.pow(2, camera.zoom);
    }

    private static double mercatorX(double longitude) {
        return (longitude + 180) / 360;
    }

    private static double mercatorY(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    private float centreX() {
        return paddingLeft + (view.getWidth() - paddingLeft - paddingRight) / 2f;
    }

    private float centreY() {
        return paddingTop + (view.getHeight() - paddingTop - paddingBottom) / 2f;
    }

    /** Screen position of a point, in the view's pixels. */
    private float[] toScreen(LatLng point) {
        double size = worldSize();
        return new float[] {
                (float) (centreX() + (mercatorX(point.longitude) - mercatorX(camera.target.longitude)) * size),
                (float) (centreY() + (mercatorY(point.latitude) - mercatorY(camera.target.latitude)) * size)};
    }

    /** Moves the camera target so that the map follows a finger moved by dx, dy pixels. */
    private void scrollBy(float dx, float dy) {
        double size = worldSize();
        double x = mercatorX(camera.target.longitude) - dx / size;
        double y = mercatorY(camera.target.latitude) - dy / size;
        LatLng target = new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y)))), x * 360 - 180);
        camera = new CameraPosition(target, camera.zoom, camera.tilt, camera.bearing);
        view.invalidate();
    }

    private Drawable icon(MarkerOptions options) {
        Drawable icon = options.getIcon() != null ? options.getIcon().loadDrawable(view.getContext()) : null;
        if (icon != null) {
            int width = Math.max(icon.getIntrinsicWidth(), 1);
            int height = Math.max(icon.getIntrinsicHeight(), 1);
            float[] at = toScreen(options.getPosition());
            int left = Math.round(at[0] - options.getAnchorU() * width);
            int top = Math.round(at[1] - options.getAnchorV() * height);
            icon.setBounds(left, top, left + width, top + height);
        }
        return icon;
    }

    /**
     * Draws only a plain background, a tile grid and the markers, ignoring tilt and bearing,
     * whereas the library draws map imagery, tilted and rotated by the camera.
     */
    private void render(Canvas canvas) {
        canvas.drawColor(Color.rgb(0xF2, 0xEF, 0xE9));
        if (camera.target == null) {
            return;
        }
        // tile borders, so that a drag shows
        double size = worldSize();
        double tile = 256 * view.getResources().getDisplayMetrics().density;
        float originX = (float) (centreX() - mercatorX(camera.target.longitude) * size);
        float originY = (float) (centreY() - mercatorY(camera.target.latitude) * size);
        paint.setColor(Color.rgb(0xD6, 0xD2, 0xC8));
        paint.setStrokeWidth(1);
        for (double x = originX + Math.floor(-originX / tile) * tile; x < view.getWidth(); x += tile) {
            canvas.drawLine((float) x, 0, (float) x, view.getHeight(), paint);
        }
        for (double y = originY + Math.floor(-originY / tile) * tile; y < view.getHeight(); y += tile) {
            canvas.drawLine(0, (float) y, view.getWidth(), (float) y, paint);
        }
        for (Map.Entry<Marker, MarkerOptions> entry : new ArrayList<>(markers.entrySet())) {
            MarkerOptions options = entry.getValue();
            if (!options.isVisible() || options.getPosition() == null) {
                continue;
            }
            Drawable icon = icon(options);
            float[] at = toScreen(options.getPosition());
            float top = at[1];
            if (icon != null) {
                icon.draw(canvas);
                top = icon.getBounds().top;
            } else {
                paint.setColor(Color.RED);
                canvas.drawCircle(at[0], at[1], 8 * view.getResources().getDisplayMetrics().density, paint);
            }
            String title = options.getTitle();
            if (entry.getKey().isInfoWindowShown() && title != null && !title.isEmpty()) {
                paint.setTextSize(14 * view.getResources().getDisplayMetrics().scaledDensity);
                float width = paint.measureText(title);
                float pad = 6 * view.getResources().getDisplayMetrics().density;
                paint.setColor(Color.WHITE);
                canvas.drawRect(at[0] - width / 2 - pad, top - paint.getTextSize() - 3 * pad,
                        at[0] + width / 2 + pad, top - pad, paint);
                paint.setColor(Color.BLACK);
                canvas.drawText(title, at[0] - width / 2, top - 2 * pad, paint);
            }
        }
    }

    /**
     * Only one-finger drags and taps are handled, so the library's pinch, double-tap, tilt and
     * rotate gestures do nothing here.
     */
    private boolean handleTouch(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = event.getX();
                downY = lastY = event.getY();
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && Math.hypot(event.getX() - downX, event.getY() - downY)
                        > ViewConfiguration.get(view.getContext()).getScaledTouchSlop()) {
                    dragging = true;
                }
                if (dragging && uiSettings.scrollGesturesEnabled) {
                    scrollBy(event.getX() - lastX, event.getY() - lastY);
                }
                lastX = event.getX();
                lastY = event.getY();
                return true;
            case MotionEvent.ACTION_UP:
                if (!dragging) {
                    tap(event.getX(), event.getY());
                }
                return true;
            default:
                return true;
        }
    }

    private void tap(float x, float y) {
        List<Map.Entry<Marker, MarkerOptions>> entries = new ArrayList<>(markers.entrySet());
        for (int i = entries.size() - 1; i >= 0; i--) {
            MarkerOptions options = entries.get(i).getValue();
            // A marker without an icon is drawn as a circle but can never be tapped, whereas in
            // the library a default marker is clickable.
            Drawable icon = options.isVisible() && options.getPosition() != null ? icon(options) : null;
            if (icon != null && icon.getBounds().contains((int) x, (int) y)) {
                Marker marker = entries.get(i).getKey();
                if (markerClickListener == null || !markerClickListener.onMarkerClick(marker)) {
                    marker.showInfoWindow();
                    animateCamera(CameraUpdateFactory.newLatLngZoom(options.getPosition(), camera.zoom));
                }
                return;
            }
        }
        for (Marker marker : markers.keySet()) {
            marker.hideInfoWindow();
        }
    }
}
