/*
 * Shows the weather map, and once the map is ready, init sets up its controls, restores the camera
 * from the application object and passes my-location fixes to it. init also builds the radar,
 * webcam, temperature and meteo-news overlays. Camera changes fan out to the overlays in
 * listeners, marker clicks open the matching item in WeatherMapActivity, and LayersController
 * toggles overlay visibility through onChange. The instance is retained, so init runs again with
 * each new map and first cleans up the previous overlays. The camera is saved on pause, the map
 * type preference is applied on resume, and every overlay is cleaned up on destroy.
 */
package com.selreto.inpocasi.fragments;

import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.selreto.inpocasi.Const;
import com.selreto.inpocasi.InPocasiApplication;
import com.selreto.inpocasi.PreferenceActivity;
import com.selreto.inpocasi.R;
import com.selreto.inpocasi.WeatherMapActivity;
import com.selreto.inpocasi.api.MeteoDataProvider;
import com.selreto.inpocasi.controller.LayersController;
import com.selreto.inpocasi.overlays.ProgressListener;
import com.selreto.inpocasi.overlays.TemperatureOverlay;
import com.selreto.inpocasi.overlays.WebcamOverlay;
import com.selreto.inpocasi.radar.RadarOverlay;

import java.util.ArrayList;
import java.util.List;

public class WeatherMapFragment extends SupportMapFragment implements LayersController.LayerListener, ProgressListener {
	
	/**
	 * Created once and kept across view rebuilds; it holds the layer choices read in init and
	 * onChange.
	 */
	private LayersController layersController;
	private RadarOverlay radarOverlay, radarOverlayFlashes, radarOverlayGermany;
	private WebcamOverlay webcamOverlay;
	private TemperatureOverlay meteoNewsOverlay, temperatureOverlay;
	/**
	 * Overlays that are told the visible bounds and zoom on each camera change; every init empties
	 * and refills it.
	 */
	private List<BoundsAndZoomListener> listeners = new ArrayList<WeatherMapFragment.BoundsAndZoomListener>();
	private InPocasiApplication app;
	private SharedPreferences prefs;
	
	@Nullable
	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		setRetainInstance(true);
		View v = super.onCreateView(inflater, container, savedInstanceState);
		app = (InPocasiApplication) getActivity().getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// Created only when absent, so the retained instance keeps its layer choices.
		if(layersController == null)
			layersController = new LayersController(this);
		
		return v;
	}
	@Override
	public void onViewCreated(@Nullable View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// init runs for each map that becomes ready, including the one made after a rotation.
		getMapAsync(new OnMapReadyCallback() {
			
			@Override
			public void onMapReady(GoogleMap googleMap) {
				init(googleMap);
				
			}
		});
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if(getMap() != null){
			// retrieve preference
			getMap().setMapType(prefs.getInt("map_tile", PreferenceActivity.MAP) == PreferenceActivity.MAP ? GoogleMap.MAP_TYPE_NORMAL : GoogleMap.MAP_TYPE_SATELLITE);
		}
	}
	
	@Override
	public void onDestroy() {
		// Each overlay is checked for null because init never runs if no map became ready.
		if(radarOverlay != null)
			radarOverlay.cleanUp();
		if(radarOverlayFlashes != null)
			radarOverlayFlashes.cleanUp();
		if(radarOverlayGermany != null)
			radarOverlayGermany.cleanUp();
		if(webcamOverlay != null)
			webcamOverlay.cleanUp();
		if(meteoNewsOverlay != null)
			meteoNewsOverlay.cleanUp();
		if(temperatureOverlay != null)
			temperatureOverlay.cleanUp();
		if(getMap() != null)
			getMap().clear();
		super.onDestroy();
	}
	
	@Override
	public void onPause() {
		if(getMap() != null){
			// save map position
			float zoom = getMap().getCameraPosition().zoom;
		    app.savePosition(getMap().getCameraPosition().target, zoom);
		}
		super.onPause();
	}
	
	private void init(GoogleMap googleMap){
		googleMap.setMyLocationEnabled(true);
		// The built-in location button is hidden; goToUserLocation provides the move to the user's
		// position.
		googleMap.getUiSettings().setMyLocationButtonEnabled(false);
		googleMap.getUiSettings().setZoomControlsEnabled(false);
		googleMap.setPadding(0, 0, 0, getResources().getDimensionPixelSize(R.dimen.google_logo));
		
		// Without a saved position the map keeps its default camera.
		if (app.getSavedPosition() != null) {
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(app.getSavedPosition(), app.getZoom()));
        }
		
		googleMap.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {
			@Override
			public void onMyLocationChange(Location location) {
				app.setLocation(new LatLng(location.getLatitude(), location.getLongitude()), location.getAltitude());
			}
		});
		
		// The retained instance runs init again with each new map, as after a rotation: the old
		// map's overlays are cleaned up and stop listening first.
		if (webcamOverlay != null) {
			// All six overlays are assigned in the same pass of init, so a non-null webcamOverlay
			// means the others exist too.
			radarOverlay.cleanUp();
			radarOverlayFlashes.cleanUp();
			radarOverlayGermany.cleanUp();
			webcamOverlay.cleanUp();
			temperatureOverlay.cleanUp();
			meteoNewsOverlay.cleanUp();
			// The old overlays are dropped from listeners so that only the new map's overlays get
			// camera updates.
			listeners.clear();
		}
		radarOverlay = new RadarOverlay(app, googleMap);
		radarOverlay.reload();
		// The host activity must implement RadarListener, or this cast throws.
		radarOverlay.setRadarListener((RadarOverlay.RadarListener)getActivity());
		
		radarOverlayFlashes = new RadarOverlay(app, googleMap);
		radarOverlayFlashes.setShowFlashes(true);
		// Only the flash radar follows a layer toggle here; the main radar and the Germany radar
		// get no setVisible call.
		radarOverlayFlashes.setVisible(layersController.isFlashRadar());
		radarOverlayFlashes.reload();
		
		// Limited to a box with its south-west corner at (46.528, 3.842) and its north-east corner
		// at (55.097, 15.729).
		radarOverlayGermany = new RadarOverlay(app, googleMap, new LatLngBounds(new LatLng(46.528, 3.842), new LatLng(55.097, 15.729)));
		radarOverlayGermany.setGermany(true);
		radarOverlayGermany.reload();
		
		// The int argument is 50 scaled by scaledDensity, so a screen with scaledDensity 2.0 gives
		// 100 pixels.
		webcamOverlay = new WebcamOverlay(app, googleMap, true, (int)(50 * app.getResources().getDisplayMetrics().scaledDensity), layersController.isWebcams(), this);
		listeners.add(webcamOverlay);
		
		temperatureOverlay = new TemperatureOverlay(app, googleMap, true, (int)(50 * app.getResources().getDisplayMetrics().scaledDensity), layersController.isTemperature(), MeteoDataProvider.TYPE_TEMPERATURE, this);
		listeners.add(temperatureOverlay);
		
		meteoNewsOverlay = new TemperatureOverlay(app, googleMap, true, (int)(50 * app.getResources().getDisplayMetrics().scaledDensity), layersController.isMeteoNews(), MeteoDataProvider.TYPE_METEONEWS, this);
		listeners.add(meteoNewsOverlay);
		
		googleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener()
        {
            @Override
            public void onCameraChange (CameraPosition cameraPosition)
            {
                // tell the overlays to set their bounds and zoom
                for (BoundsAndZoomListener l : listeners)
                {
                    // Each listener gets the same visible bounds and zoom, in the order the
                    // listeners were added.
                    l.setBoundsAndZoom(googleMap.getProjection().getVisibleRegion().latLngBounds, cameraPosition.zoom);
                }
            }
        });
		
		googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener()
        {
            @Override
            public boolean onMarkerClick(final Marker marker)
            {
                // show the overlay item belonging to the clicked marker
            	if (getActivity() instanceof WeatherMapActivity) {
            		// The marker id is looked up in the webcams, then the temperatures, then the
            		// meteo news, and the first match is shown; returning false lets the map's
            		// default marker-click handling run as well.
            		if(webcamOverlay.getItemById(marker.getId()) != null)
            			((WeatherMapActivity) getActivity()).showItem(webcamOverlay.getItemById(marker.getId()));
            		else if(temperatureOverlay.getItemById(marker.getId()) != null)
            			((WeatherMapActivity) getActivity()).showItem(temperatureOverlay.getItemById(marker.getId()));
            		else if(meteoNewsOverlay.getItemById(marker.getId()) != null)
            			((WeatherMapActivity) getActivity()).showItem(meteoNewsOverlay.getItemById(marker.getId()));
            		
                }
                return false;
            }
        });
		
		((WeatherMapActivity) getActivity()).initLayers();
	}
	
	public RadarOverlay getRadarOverlay(){
		return radarOverlay;
	}
	
	public void goToUserLocation(){
		// Does nothing until both a map and a known location exist, then animates to
		// Const.MARKER_ZOOM.
		if(getMap() != null && app.getLocation() != null){
			getMap().animateCamera(CameraUpdateFactory.newLatLngZoom(app.getLocation(), Const.MARKER_ZOOM));
		}
	}
	
	public WebcamOverlay getWebcamOverlay(){
		return webcamOverlay;
	}
	
	/**
	 * Called when the layer choices change. It applies the four toggles to overlays that init must
	 * already have created, then passes the change on to the activity if the activity also
	 * listens.
	 */
	@Override
	public void onChange() {
		// set visibility
		webcamOverlay.setVisible(layersController.isWebcams());
		temperatureOverlay.setVisible(layersController.isTemperature());
		meteoNewsOverlay.setVisible(layersController.isMeteoNews());
		radarOverlayFlashes.setVisible(layersController.isFlashRadar());
		if (getActivity() instanceof LayersController.LayerListener) {
			((LayersController.LayerListener)getActivity()).onChange();
        }
	}
	public LayersController getLayersController(){
		return layersController;
	}
	public RadarOverlay getRadarOverlayFlashes() {
		return radarOverlayFlashes;
	}
	public RadarOverlay getRadarOverlayGermany() {
		return radarOverlayGermany;
	}
	/**
	 * Before init there is no radar, so the listener is dropped; after init it replaces the one
	 * set there.
	 */
	public void setRadarListener(RadarOverlay.RadarListener listener){
		if(radarOverlay != null)
			radarOverlay.setRadarListener(listener);
	}
	/**
	 * The key passes through unchanged; with no WeatherMapActivity host, such as while detached,
	 * the progress call is ignored.
	 */
	@Override
	public void startProgress(String key) {
		if (getActivity() instanceof WeatherMapActivity) {
            ((WeatherMapActivity) getActivity()).showProgress(key);
        }
	}
	@Override
	public void endProgress(String key) {
		if (getActivity() instanceof WeatherMapActivity) {
            ((WeatherMapActivity) getActivity()).hideProgress(key);
        }
	}
	
	/**
	 * Implemented by the webcam and temperature overlays that init adds to listeners.
	 */
	public interface BoundsAndZoomListener
    {
        public void setBoundsAndZoom (LatLngBounds bounds, float zoom);
    }
}
