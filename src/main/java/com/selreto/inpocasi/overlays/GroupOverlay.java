/*
 * Shows a set of located items on a Google map as markers and thins them out so that nearby
 * markers do not pile up on screen. Each time the view moves far enough or the whole-number zoom
 * changes, setBoundsAndZoom starts a RegroupAsync task. The task loads the items through the
 * subclass's loadData if none are held yet. It then keeps the items inside a widened area and
 * drops any item that falls too close on screen to one already kept. It sends marker changes
 * through publishProgress, so that onProgressUpdate is the step that touches the map and fills
 * markersMap for getItemById. The progress listener is told when each run starts and ends, using
 * the subclass's getKey.
 */
package com.selreto.inpocasi.overlays;

import android.app.Application;
import android.graphics.Point;
import android.net.http.AndroidHttpClient;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.selreto.inpocasi.fragments.WeatherMapFragment;
import com.selreto.inpocasi.utils.AsyncParallel;
import com.selreto.inpocasi.utils.JKLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public abstract class GroupOverlay<T extends GroupOverlay.LocationInterface> implements WeatherMapFragment.BoundsAndZoomListener {

    private final GoogleMap map;
    /**
     * Stored squared so that it can be compared with the squared pixel distance from distance()
     * without taking a root. For example, 40 becomes 1600.
     */
    private final int meanDistance;
    private final AndroidHttpClient client;
    private final Application app;
    private final ProgressListener progressListener;

    private boolean grouped = true;
    /**
     * Markers currently on the map, kept so that they can be removed before a regroup or on hide.
     */
    private List<Marker> markers = new ArrayList<Marker>();
    /**
     * Maps a marker id to the item it was made from. It is filled and cleared only in
     * onProgressUpdate and cleanUp.
     */
    private HashMap<String, T> markersMap = new HashMap<String, T>();
    /**
     * Loaded once and reused by every later regroup. After cleanUp empties it, the next regroup
     * calls loadData again.
     */
    private List<T> data = new ArrayList<T>();
    private boolean visible = true;
    /**
     * True only while loadData runs. setBoundsAndZoom starts no new task then, but it still
     * updates lastBounds and projection, which the running task reads once loading ends.
     */
    private boolean loading = false;
    /**
     * The visible area widened by createBounds, not the raw map bounds.
     */
    private LatLngBounds lastBounds;
    private int lastZoom;
    private GroupOverlay<T>.RegroupAsync task;
    private Projection projection;

    public GroupOverlay(Application app, GoogleMap map, boolean grouped, int meanDistance, boolean visible, ProgressListener listener) {
        this.map = map;
        this.app = app;
        this.grouped = grouped;
        this.visible = visible;
        this.meanDistance = meanDistance * meanDistance;
        this.progressListener = listener;
        client = AndroidHttpClient.newInstance("Android");
    }

    public Application getAplication() {
        return app;
    }

    /**
     * Clearing data makes any later regroup reload the items from loadData.
     */
    public void cleanUp() {
        removeAllFromMap();
        client.close();
        markersMap.clear();
        data.clear();
    }

    @Override
    public void setBoundsAndZoom(LatLngBounds bounds, float zoom) {
        // Regroups on the first call, on a change of whole-number zoom, or when either visible
        // corner leaves the widened area. Panning within that area at the same zoom does nothing.
        if (lastBounds == null || lastZoom != (int) zoom || !lastBounds.contains(bounds.northeast) || !lastBounds.contains(bounds.southwest)) {
            lastBounds = createBounds(bounds);
            lastZoom = (int) zoom;
            // Captured here so the task can turn item locations into screen pixels for the current
            // view.
            projection = map.getProjection();
            // While hidden, no task starts; setVisible(true) regroups later with the stored
            // bounds.
            if (visible && !loading) {
                // A cancelled task checks isCancelled inside its loops and returns early, so its
                // partial markers do not outlast the new run.
                if (task != null) task.cancel(true);
                task = new RegroupAsync();
                task.execute();
            }
        }
    }

    protected abstract List<T> loadData();

    protected abstract String getKey();

    /**
     * Returns null for ids that are not in the current run's markers.
     */
    public T getItemById(String markerId) {
        return markersMap.get(markerId);
    }

    public interface LocationInterface {
        public LatLng getLocation();
    }

    class RegroupAsync extends AsyncParallel<Void, Object, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressListener.startProgress(getKey());
        }

        @Override
        protected Void doInBackground(Void... params) {
            List<T> list = null;

            // A null result from loadData leaves data empty, so the next regroup tries to load
            // again.
            if (data.isEmpty()) {
                // load data
                loading = true;
                JKLog.d("Loading markers.");
                List<T> tempData = loadData();
                if (tempData != null) {
                    data.addAll(tempData);
                }
                loading = false;
            }
            if (list == null) {
                JKLog.d("Cropping markers: " + data.size());
                list = new LinkedList<T>();
                ArrayList<T> tempData = new ArrayList<T>();
                T item;
                // Crops to the widened bounds first, so that grouping only compares items near the
                // view.
                for (Iterator<T> iter = data.iterator(); iter.hasNext(); ) {
                    item = iter.next();
                    if (lastBounds.contains(item.getLocation())) {
                        tempData.add(item);
                    }
                    if (isCancelled() || !visible) {
                        return null;
                    }
                }
                JKLog.d("Grouping markers: " + tempData.size());
                // regroup markers
                T cluster;
                // Greedy thinning in data order: an item is kept only if its squared pixel
                // distance to every item already kept is at least meanDistance. With 1600, items
                // at x = 0, 30 and 50 pixels on one row give: 0 kept, 30 dropped (900), 50 kept
                // (2500 from 0).
                while (!tempData.isEmpty()) {
                    boolean add = true;
                    item = tempData.remove(0);
                    for (Iterator<T> iterator = list.iterator(); iterator.hasNext(); ) {
                        cluster = iterator.next();
                        if (distance(projection, item, cluster) < meanDistance) {
                            add = false;
                            break;
                        }
                        if (isCancelled() || !visible) {
                            return null;
                        }
                    }
                    if (add) {
                        list.add(item);
                    }
                }
                JKLog.d("Grouped markers: " + list.size());
            }
            // erase all
            publishProgress();
            // create markeroptions
            if (visible) {
                for (T item : list) {
                    MarkerOptions options = createMarkerOptions(item);
                    // Each publish carries the options and their item, so that onProgressUpdate
                    // can record the item under the new marker's id.
                    publishProgress(options, item);
                    if (isCancelled() || !visible) {
                        // Removes the markers this run had already added before it was cancelled
                        // or hidden.
                        publishProgress();
                        return null;
                    }
                }
            }
            return null;
        }

        private double distance(Projection projection, T item, T cluster) {
            Point p1 = projection.toScreenLocation(item.getLocation());
            Point p2 = projection.toScreenLocation(cluster.getLocation());
            // Squared pixel distance. For example, points (0,0) and (3,4) give 25.
            return Math.pow((p1.x - p2.x), 2) + Math.pow((p1.y - p2.y), 2);

        }

        @Override
        protected void onProgressUpdate(Object... values) {
            super.onProgressUpdate(values);
            // No values means clear everything; two values with non-null options mean add one
            // marker; any other shape is ignored.
            if (values == null || values.length==0) {
                // erase all
                for(Marker marker : markers) {
                    marker.remove();
                }
                markers.clear();
                markersMap.clear();
            } else if (values.length == 2 && values[0] != null) {
                Marker marker = map.addMarker((MarkerOptions) values[0]);
                markers.add(marker);
                // The id comes from the marker the map just created, which is why the item is
                // stored here and not in doInBackground.
                markersMap.put(marker.getId(), (T) values[1]);
            }
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            progressListener.endProgress(getKey());
        }
    }

    protected abstract MarkerOptions createMarkerOptions(T data);

    /**
     * Widens the bounds by one full span on each side, giving three times the height and width.
     * For example, lat 50–51 and lng 14–16 become lat 49–52 and lng 12–18.
     */
    private LatLngBounds createBounds(LatLngBounds latLngBounds) {
        double latSW = latLngBounds.southwest.latitude - (latLngBounds.northeast.latitude - latLngBounds.southwest.latitude);
        double lngSW = latLngBounds.southwest.longitude - (latLngBounds.northeast.longitude - latLngBounds.southwest.longitude);
        double latNE = latLngBounds.northeast.latitude + (latLngBounds.northeast.latitude - latLngBounds.southwest.latitude);
        double lngNE = latLngBounds.northeast.longitude + (latLngBounds.northeast.longitude - latLngBounds.southwest.longitude);
        return new LatLngBounds(new LatLng(latSW, lngSW), new LatLng(latNE, lngNE));
    }

    public void setVisible(boolean visible) {
        if (visible != this.visible) {
            this.visible = visible;
            if (visible) {
                // Regroups with the last bounds, in place of a regroup still running. Hiding only
                // removes markers and keeps the loaded data.
                if (task != null) task.cancel(true);
                task = new RegroupAsync();
                task.execute();
            } else {
                removeAllFromMap();

            }
        }
    }

    /**
     * Only the map markers go; loaded data stays, so showing again needs no reload.
     */
    public void removeAllFromMap() {
        for (Marker marker : markers) {
            marker.remove();
        }
        markers.clear();
    }

}
