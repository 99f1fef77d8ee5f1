/*
 * Immutable map marker for one webcam, handed to the group overlay through its location interface.
 * The nested builder gathers the parsed fields one setter at a time, and create turns them into an
 * item: name becomes the title and description the snippet.
 */
package com.selreto.inpocasi.overlays;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;

/**
 * Webcam marker: its id names the preview image, the title is the webcam's name and the snippet
 * its HTML description.
 */
public class WebcamItem implements GroupOverlay.LocationInterface {

    private final int id;
    private final LatLng latLng;
    private final String title;
    private final String snippet;
    /**
     * Target of the webcam's link; it stays null when the builder never received one.
     */
    private final String url;

    public WebcamItem(int id, LatLng latLng, String title, String snippet, String url) {
        this.id = id;
        this.latLng = latLng;
        this.title = title;
        this.snippet = snippet;
        this.url = url;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public String getUrl() {
        return url;
    }

    public LatLng getLocation() {
        return latLng;
    }

    public static class Builder {

        private int id;
        /**
         * Latitude and longitude start at zero, so an item whose coordinates were never set is
         * placed at 0,0 rather than failing.
         */
        private double lat = 0;
        private double lon = 0;
        private String name;
        private String description;
        private String url;

        /**
         * Builds from whatever has been set so far; each call makes a new item with a new LatLng,
         * so the builder can be reused.
         */
        public WebcamItem create(Context ctx) {
            return new WebcamItem(id, new LatLng(lat, lon), name, description, url);
        }

        public void setId(int id) {
            this.id = id;
        }

        public void setLat(double lat) {
            this.lat = lat;
        }

        public void setLon(double lon) {
            this.lon = lon;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public void setUrl(String url) {
            this.url = url;
        }
    }
}
