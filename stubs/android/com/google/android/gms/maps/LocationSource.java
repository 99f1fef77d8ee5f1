/* Stand-in for the Google Maps Android API (a renderer and host that is not rebuilt here): only the members the app calls. */
package com.google.android.gms.maps;

import android.location.Location;

public interface LocationSource {
    interface OnLocationChangedListener {
        void onLocationChanged(Location location);
    }
}
