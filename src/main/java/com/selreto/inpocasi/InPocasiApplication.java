/*
 * Process-wide state shared by all activities: an integer-keyed object map for passing objects
 * between screens, the last device location with its listeners, and login data kept in default
 * SharedPreferences. Activities post an object, pass the returned key in an Intent, and later
 * fetch or remove it by that key. setLocation stores the position and at once pushes it to every
 * registered map location listener. saveLogin writes or clears credentials and then tells the
 * login listeners about the new state. The map camera position and zoom also persist in
 * preferences between runs.
 */
package com.selreto.inpocasi;

import android.app.Application;
import android.content.SharedPreferences;
import android.location.Location;
import android.preference.PreferenceManager;

import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.model.LatLng;
import com.selreto.inpocasi.api.InpocasiApi;
import com.selreto.inpocasi.api.MeteoDataProvider;
import com.selreto.inpocasi.api.remote.LoginResponse;
import com.selreto.inpocasi.overlays.MeteoItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class InPocasiApplication extends Application {

    private static final String KEY_REGID = "regid";
    private static final String KEY_USERNAME = "username";
    private static final String KEY_ZOOM = "key_zoom_float";
    private static final String KEY_LAT = "key_lat_d";
    private static final String KEY_LNG = "key_lng_d";

    /**
     * Keys are the sequential integers from postObject. An entry stays until removeObject is
     * called for it, so an object that is never removed stays referenced for the life of the
     * process.
     */
    private HashMap<Integer, Object> communication = new HashMap<Integer, Object>();

    private List<MeteoItem> meteoItems = null;

    private LatLng location;
    private double altitude;
    /**
     * Last key handed out. It starts at 0, so the first posted object gets key 1, and a receiver
     * that reads a missing Intent extra with default 0 finds nothing.
     */
    private int index = 0;

    private List<LocationSource.OnLocationChangedListener> listeners = new ArrayList<LocationSource.OnLocationChangedListener>();

    /** List of registered lister for login event (both directions) */
    private List<LoginListener> loginListeners = new ArrayList<LoginListener>();

    @Override
    public void onCreate() {
        super.onCreate();

        InpocasiApi.init(this);
    }

    /**
     * Post object to temporary communication queue. An integer is returned
     * which you should pass for example through {@link Intent}. On
     * {@link Activity} you can retrieve {@link Object} by passed Integer
     * 
     * @param o
     *            {@link Object} to pass to another {@link Activity}
     * @return {@link Integer}
     */
    public Integer postObject(Object o) {
        index++;
        communication.put(index, o);
        return index;
    }

    public Object getObject(Integer idx) {
        return communication.get(idx);
    }

    public Object removeObject(Integer idx) {
        Object o = communication.get(idx);
        communication.remove(idx);
        return o;
    }

    /**
     * Save position to preferences
     * 
     * @param latLng
     *            {@link LatLng}
     * @param zoom
     *            {@link Float}
     */
    public void savePosition(LatLng latLng, float zoom) {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor edit = prefs.edit();
        // Coordinates are narrowed to float, about seven significant digits, so getSavedPosition
        // reads back a slightly rounded position.
        edit.putFloat(KEY_LAT, (float) latLng.latitude);
        edit.putFloat(KEY_LNG, (float) latLng.longitude);
        edit.putFloat(KEY_ZOOM, zoom);
        edit.commit();
    }

    /**
     * Get position from preferences
     * 
     * @return {@link LatLng}
     */
    public LatLng getSavedPosition() {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(getApplicationContext());
        float lat = prefs.getFloat(KEY_LAT, 49.81f);// Center of Czech Republic
        float lng = prefs.getFloat(KEY_LNG, 15.45f);// Center of Czech Republic
        return new LatLng(lat, lng);
    }

    /**
     * Get zoom
     * 
     * @return {@link Float}
     */
    public float getZoom() {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(getApplicationContext());
        // Zoom defaults to 7 until savePosition has run once.
        return prefs.getFloat(KEY_ZOOM, 7f);
    }

    /**
     * Get current location of device
     * 
     * @return {@link LatLng}
     */
    public LatLng getLocation() {
        return location;
    }

    public void setLocation(LatLng location, double altitude) {
        this.location = location;
        this.altitude = altitude;
        // Listeners are notified on the caller's thread, right after the fields change.
        onLocationChanged(location, altitude);
    }

    private void onLocationChanged(LatLng latLng, double altitude) {
        // A null latLng still produces a notification, with a Location whose latitude, longitude
        // and altitude stay at zero.
        Location location = new Location("GPS");
        if (latLng != null) {
            location.setLatitude(latLng.latitude);
            location.setLongitude(latLng.longitude);
            location.setAltitude(altitude);
        }
        for (LocationSource.OnLocationChangedListener listener : listeners) {
            listener.onLocationChanged(location);
        }
    }

    public void registerLocationListener(
            LocationSource.OnLocationChangedListener l) {
        listeners.add(l);
    }

    public void unregisterLocationListener(
            LocationSource.OnLocationChangedListener l) {
        listeners.remove(l);
    }

    /**
     * Get lis of meteo items
     * 
     * @param forceReload
     *            {@link Boolean}
     * @return {@link List}
     */
    public List<MeteoItem> getMeteoItems(boolean forceReload) {
        // Returns meteoItems when it is set and no reload is forced; otherwise it asks
        // MeteoDataProvider.parse for the TYPE_METEONEWS items. LatestWeatherActivity calls this
        // off the UI thread.
        return (meteoItems == null || forceReload) ? MeteoDataProvider.parse(this, MeteoDataProvider.TYPE_METEONEWS) : meteoItems;
    }

    public boolean isLoggedIn() {
        // Login state comes only from the stored regid; the username is not checked.
        return getRegId() != null;
    }

    public void saveLogin(LoginResponse response) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this)
                .edit();
        // A response counts as a login only when it carries an auth value. A null response, or one
        // without auth, clears both stored fields and reports a logout.
        if (response != null && response.getAuth() != null) {
            editor.putString(KEY_USERNAME, response.getUsername());
            editor.putString(KEY_REGID, response.getAuth());
            editor.commit();

            for (LoginListener l : loginListeners) {
                l.onLoggedIn();
            }
        } else {
            // Putting null for a key removes it from SharedPreferences, so getRegId then returns
            // its null default and isLoggedIn becomes false.
            editor.putString(KEY_USERNAME, null);
            editor.putString(KEY_REGID, null);
            editor.commit();

            for (LoginListener l : loginListeners) {
                l.onLoggedOut();
            }
        }
    }

    public String getUsername() {
        return PreferenceManager.getDefaultSharedPreferences(this).getString(
                KEY_USERNAME, null);
    }

    public String getRegId() {
        return PreferenceManager.getDefaultSharedPreferences(this).getString(
                KEY_REGID, null);
    }

    public double getAltitude() {
        return altitude;
    }

    public void registerLoginListener(LoginListener l) {
        loginListeners.add(l);
    }

    public void unregisterLoginListener(LoginListener l) {
        loginListeners.remove(l);
    }

    /**
     * Callback for saveLogin; listeners run on whatever thread calls saveLogin.
     */
    interface LoginListener {
        public void onLoggedIn();

        public void onLoggedOut();
    }
}
