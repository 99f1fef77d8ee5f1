/*
 * A map item holding a location, an icon name and a map of string parameters, built through
 * Builder. Builder gathers the coordinates, icon and parameters, and create passes them into a new
 * item. GroupOverlay reads the item's location, and overlays read its parameters and icon.
 */
package com.selreto.inpocasi.overlays;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;

import java.util.HashMap;

public class MeteoItem implements GroupOverlay.LocationInterface {

    /**
     * Parameter keys for addParam and getParam; TemperatureOverlay reads the TEMPERATURE entry.
     */
    public static final String TEMPERATURE = "teplota";
    public static final String CITY = "mesto";
    public static final String SENT_BY = "zaslal";
    public static final String TIME = "cas";
    public static final String PHOTO = "obr";

    private final LatLng latLng;
    private final String title;
    private String icon;
    private String image;
    /**
     * Replaced whole by setParams. The Builder passes its own map, so the item and the builder
     * share one map object.
     */
    private HashMap<String, String> params = new  HashMap<String, String>();

    public MeteoItem(LatLng latLng, String title, String snippet) {
        this.latLng = latLng;
        this.title = title;
    }

    public String getTitle() {
        return "";
    }

    public String getSnippet() {
        return "";
    }

    public void setParams(HashMap<String, String> params) {
        this.params = params;
    }

    /**
     * Returns null when the key was never added.
     */
    public String getParam(String key) {
        return params.get(key);
    }

    public LatLng getLocation() {
        return latLng;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getIcon() {
        return icon;
    }

    public String getImage() {
        return image;
    }

    public static class Builder {

        /**
         * Coordinates default to 0 when the setters are not called.
         */
        private double lat = 0;
        private double lon = 0;
        private String icon;
        private HashMap<String, String> params = new HashMap<String, String>();

        /**
         * The icon may be null when setIcon was not called; TemperatureOverlay then gives no icon.
         */
        public MeteoItem create(Context ctx) {
            String name = "";
            String description = "";
            MeteoItem marker = new MeteoItem(new LatLng(lat, lon), name, description);
            marker.setParams(params);
            marker.setIcon(icon);
            return marker;
        }

        private String stripTags(String text) {
            // Turns br tags written with a slash into newlines, then deletes every other tag. For
            // example, "a<br />b<br>c<i>d</i>" becomes "a\nbcd", because the plain br has no slash
            // and is only deleted.
            return text == null ? null : text.replaceAll("<br[ ]*/>", "\n").replaceAll("<[^>]+>", "");
        }

        public double getLon() {
            return lon;
        }

        public void setLon(double lon) {
            this.lon = lon;
        }

        public double getLat() {
            return lat;
        }

        public void setLat(double lat) {
            this.lat = lat;
        }

        public void addParam(String key, String value) {
            params.put(key, value);
        }

        public void setIcon(String icon) {
            this.icon = icon;
        }
    }
}
