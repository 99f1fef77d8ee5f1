/* Stand-in for the Google Maps Android API (a renderer and host that is not rebuilt here): only the members the app calls. */
package com.google.android.gms.maps.model;

import java.util.Collection;

public final class GroundOverlay {
    private final String id;
    private final Collection<GroundOverlay> owner;
    private boolean visible;

    public GroundOverlay(String id, GroundOverlayOptions options, Collection<GroundOverlay> owner) {
        this.id = id;
        this.owner = owner;
        this.visible = options.visible;
    }

    public String getId() {
        return id;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void remove() {
        owner.remove(this);
    }
}
