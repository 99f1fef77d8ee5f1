/* Stand-in for the Google Maps Android API (a renderer and host that is not rebuilt here): only the members the app calls. */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the camera, the markers and the ground overlays; draws no tiles. Camera moves are
 * reported to the camera-change listener on the main thread, a tap near a marker on the map view
 * goes to the marker-click listener, and with my-location on, the device's GPS fixes go to the
 * my-location listener.
 */
public final class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    private static final int TAP_RADIUS_DP = 24;

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMyLocationChangeListener {
        void onMyLocationChange(Location location);
    }

    private final View view;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<Marker>();
    private final List<GroundOverlay> groundOverlays = new ArrayList<GroundOverlay>();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2);
    private int mapType = MAP_TYPE_NORMAL;
    private int nextId = 0;
    private OnCameraChangeListener cameraChangeListener;
    private OnMarkerClickListener markerClickListener;
    private OnMyLocationChangeListener myLocationChangeListener;
    private LocationListener locationListener;

    GoogleMap(View view) {
        this.view = view;
    }

    public void moveCamera(CameraUpdate update) {
        camera = update.position;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (cameraChangeListener != null) {
                    cameraChangeListener.onCameraChange(camera);
                }
            }
        });
    }

    /**
     * The real animateCamera moves the camera over time; this stub jumps at once, as moveCamera
     * does, and posts the same callback.
     */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public Projection getProjection() {
        return new Projection(camera, view.getWidth(), view.getHeight(),
                view.getResources().getDisplayMetrics().density);
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setMapType(int type) {
        mapType = type;
        view.setBackgroundColor(type == MAP_TYPE_SATELLITE ? 0xFF3B4A2F : 0xFFE8E4D8);
    }

    public int getMapType() {
        return mapType;
    }

    /** The stand-in draws no logo, so there is nothing to keep clear. */
    public void setPadding(int left, int top, int right, int bottom) {
    }

    public void setMyLocationEnabled(boolean enabled) {
        LocationManager manager = (LocationManager) view.getContext().getSystemService(Context.LOCATION_SERVICE);
        if (locationListener != null) {
            manager.removeUpdates(locationListener);
            locationListener = null;
        }
        if (enabled) {
            locationListener = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    if (myLocationChangeListener != null) {
                        myLocationChangeListener.onMyLocationChange(location);
                    }
                }
            };
            try {
                manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener, Looper.getMainLooper());
            } catch (SecurityException e) {
                locationListener = null;
            }
        }
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
        myLocationChangeListener = listener;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker("m" + nextId++, options, markers);
        markers.add(marker);
        return marker;
    }

    public GroundOverlay addGroundOverlay(GroundOverlayOptions options) {
        GroundOverlay overlay = new GroundOverlay("go" + nextId++, options, groundOverlays);
        groundOverlays.add(overlay);
        return overlay;
    }

    public void clear() {
        markers.clear();
        groundOverlays.clear();
    }

    /** A tap on the map view goes to the nearest marker within the tap radius, if any. */
    void onTap(float x, float y) {
        Projection projection = getProjection();
        float radius = TAP_RADIUS_DP * view.getResources().getDisplayMetrics().density;
        Marker nearest = null;
        double best = radius * radius;
        for (Marker marker : new ArrayList<Marker>(markers)) {
            Point p = projection.toScreenLocation(marker.getPosition());
            double d = (p.x - x) * (p.x - x) + (p.y - y) * (p.y - y);
            if (d <= best) {
                best = d;
                nearest = marker;
            }
        }
        if (nearest != null && markerClickListener != null) {
            markerClickListener.onMarkerClick(nearest);
        }
    }
}
