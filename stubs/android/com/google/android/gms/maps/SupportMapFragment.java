/* Stand-in for the Google Maps Android API (a renderer and host that is not rebuilt here): only the members the app calls. */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/** A support fragment whose view is a plain map view backed by one GoogleMap. */
public class SupportMapFragment extends Fragment {
    private GoogleMap map;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = new View(inflater.getContext()) {
            @Override
            public boolean onTouchEvent(MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    map.onTap(event.getX(), event.getY());
                }
                return true;
            }
        };
        map = new GoogleMap(view);
        map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        return view;
    }

    /** Hands the map to the callback on the main thread once the view exists. */
    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map);
            }
        });
    }

    public GoogleMap getMap() {
        return map;
    }
}
