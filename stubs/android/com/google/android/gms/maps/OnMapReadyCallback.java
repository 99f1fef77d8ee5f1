/* Stand-in for the Google Maps Android API (a renderer and host that is not rebuilt here): only the members the app calls. */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
