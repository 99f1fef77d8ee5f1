/*
 * Webcam overlay for GroupOverlay. Its loadData first calls the provider's download-to-cache step,
 * then returns the provider's loaded list. Every marker uses the same camera icon, and the
 * progress key is "webcam".
 */
package com.selreto.inpocasi.overlays;

import android.app.Application;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;
import com.selreto.inpocasi.R;
import com.selreto.inpocasi.api.WebcamDataProvider;

import java.util.List;

public class WebcamOverlay extends GroupOverlay<WebcamItem> {

    public WebcamOverlay(Application app, GoogleMap map, boolean grouped, int meanDistance, boolean visible, ProgressListener listener) {
        super(app, map, grouped, meanDistance, visible, listener);
    }

    @Override
    protected List<WebcamItem> loadData() {
        // Called inside the regroup's doInBackground, before the list is read, and again on any
        // reload after the data has been emptied.
        WebcamDataProvider.downloadWebcamListToCache(getAplication());
        return WebcamDataProvider.loadData(getAplication());
    }

    protected MarkerOptions createMarkerOptions(WebcamItem data) {
        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.position(data.getLocation());
        // One fixed drawable for every webcam, whatever the item holds.
        markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.ico_cam));
        return markerOptions;
    }

    @Override
    protected String getKey() {
        return "webcam";
    }
}
