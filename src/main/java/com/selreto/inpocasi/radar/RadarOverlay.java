/*
 * Downloads a series of radar frames, places each as a hidden ground overlay over a fixed map
 * rectangle, and shows one frame at a time by index. reload builds a queue of frames for the
 * current mode, and one async task per frame downloads its image to the cache directory off the
 * main thread. onPostExecute then moves the frame into the time-sorted list, recomputes the
 * current and boundary indexes, notifies the listener and adds the overlay. setProgress toggles
 * visibility so that only the selected frame can show. The Germany and lightning flags are read
 * when the queue is built, so set them before reload.
 */
package com.selreto.inpocasi.radar;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.os.Build;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.selreto.inpocasi.Const;
import com.selreto.inpocasi.InPocasiApplication;
import com.selreto.inpocasi.utils.JKLog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;

public class RadarOverlay {

    private final GoogleMap map;
    private final LatLngBounds bounds;
    /**
     * Index into radarImages of the frame chosen for display.
     */
    private int pos = 0;
    /**
     * Index of the last observed frame before the first prediction; it is updated only when a
     * prediction frame is in the list.
     */
    private int brPos = 0;
    /**
     * Minutes between consecutive frames, and also the boundary each timestamp is floored to.
     */
    int TIME_BASE = 10;
    /**
     * Holds the added overlays, keyed by their map id.
     */
    private HashMap<String, GroundOverlay> overlayMap = new HashMap<String, GroundOverlay>();
    /**
     * Downloaded frames, kept sorted by timestamp; pos and brPos are indexes into this list.
     */
    private final List<RadarImage> radarImages = new LinkedList<RadarImage>();
    /**
     * Frames created but not yet delivered; entries are removed by equality on timestamp and kind.
     */
    private List<RadarImage> radarImageQueue = new LinkedList<RadarImage>();
    private final InPocasiApplication app;
    private AndroidHttpClient client;
    private final ExecutorService executor;
    private boolean visible = true;
    private boolean germany = false;
    private boolean showFlashes;

    public RadarOverlay(InPocasiApplication app, GoogleMap map, LatLngBounds bounds) {
        this.map = map;
        this.app = app;
        this.client = AndroidHttpClient.newInstance("Android");
        // Four worker threads let up to four frame downloads run at once on newer platforms.
        this.executor = Executors.newFixedThreadPool(4);
        this.bounds = bounds;
    }

    public RadarOverlay(InPocasiApplication app, GoogleMap map) {
        // Fixed bounds that every overlay image is stretched over.
        this(app, map, new LatLngBounds(new LatLng(48.047, 11.267), new LatLng(51.4668,
                        19.638)
        ));
    }

    public boolean isGermany() {
        return germany;
    }

    public void setGermany(boolean germany) {
        this.germany = germany;
    }

    public static interface RadarListener {
        /**
         * Receives the selected index, the last observed index and the number of loaded frames.
         */
        public void radarImagesCountChanged(int pos, int brPos, int max);
    }

    private RadarListener radarListener;

    public void setRadarListener(RadarListener radarListener) {
        this.radarListener = radarListener;
        // Reports the current state at once, but only in plain mode; in the Germany or lightning
        // modes the listener hears nothing until the next frame arrives.
        if (radarListener != null && !isGermany() && !showFlashes)
            radarListener.radarImagesCountChanged(pos, brPos, radarImages.size());
    }

    public int getProgress() {
        return pos;
    }

    public void setVisible(boolean v) {
        this.visible = v;
        // Reapplies the current index so the selected overlay takes on the new visibility.
        setProgress(pos);
    }

    /**
     * Hides every visible overlay except the one at the given index, and shows or hides that one
     * according to the visible flag. Returns that frame's minute timestamp, or 0 when the index is
     * out of range or the frame has no overlay yet.
     */
    public long setProgress(int pos) {
        this.pos = pos;
        long timeM = 0;
        for (int i = 0; i < radarImages.size(); i++) {
            RadarImage img = radarImages.get(i);
            if (img.groundOverlay != null && img.groundOverlay.isVisible() && i != pos) {
                img.groundOverlay.setVisible(false);
            } else if (img.groundOverlay != null && i == pos) {
                img.groundOverlay.setVisible(visible);
                timeM = img.timeM;
            }
        }
        return timeM;
    }

    public void setShowFlashes(boolean showFlashes) {
        this.showFlashes = showFlashes;
    }

    public void reload() {
        // Removes every current overlay from the map and empties both lists, then rebuilds the
        // queue and starts downloads for the current mode.
        this.radarImageQueue.clear();
        for (RadarImage r : radarImages)
            if (r.groundOverlay != null)
                r.groundOverlay.remove();
        this.radarImages.clear();
        createQueue();
        startQueue();
    }

    public void cleanUp() {
        this.radarImages.clear();
        this.overlayMap.clear();
        // Call this last: the client and the pool it closes are shared by every download task.
        this.client.close();
        this.executor.shutdown();
    }

    @SuppressWarnings({"unchecked", "deprecation"})
    private void startQueue() {
        // Starts one task per queued frame. From Honeycomb on the tasks run on the four-thread
        // pool; earlier platforms use the plain execute.
        for (RadarImage r : radarImageQueue)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                new RadarAsyncTask().executeOnExecutor(executor, r);
            } else {
                new RadarAsyncTask().execute(r);
            }
    }

    private void createQueue() {

        // Germany mode takes precedence over lightning mode, and only plain mode also queues
        // prediction frames. Each mode queues RAIN_COUNT observed frames, with index 0 the newest.
        if (isGermany()) {
            for (int i = 0; i < Const.Radar.RAIN_COUNT; i++) {
                RadarImage r = new RadarImage();
                r.uri = URI.create("http://www.radar-data.example/data/dwd_radar/" + i + "_r_de.png");
                r.type = RadarImage.RADAR_GERMANY;
                r.timeM = getTimeM(i);
                this.radarImageQueue.add(r);
            }
        } else if (showFlashes) {
            for (int i = 0; i < Const.Radar.RAIN_COUNT; i++) {
                RadarImage r = new RadarImage();
                r.uri = URI.create("http://www.radar-data.example/data/chmi/" + i + "_b.png");
                r.type = RadarImage.RADAR_FLASH;
                r.timeM = getTimeM(i);
                this.radarImageQueue.add(r);
            }
        } else {
            for (int i = 0; i < Const.Radar.RAIN_COUNT; i++) {
                RadarImage r = new RadarImage();
                r.uri = URI.create("http://www.radar-data.example/data/chmi/" + i + "_r.png");
                r.type = RadarImage.RADAR;
                r.timeM = getTimeM(i);
                this.radarImageQueue.add(r);
            }

            for (int i = 0; i < Const.Radar.PRED_COUNT; i++) {
                RadarImage r = new RadarImage();
                r.uri = URI.create("http://www.radar-data.example/data/chmi/pred_" + i + ".png");
                r.type = RadarImage.RADAR_PRED;
                // Predictions get negative offsets, so pred_0 lands one step after the newest
                // observed frame and pred_1 two steps after.
                r.timeM = getTimeM(-i - 1);
                this.radarImageQueue.add(r);
            }
        }
    }

    /**
     * Floors the time four minutes ago to a TIME_BASE-minute boundary, then steps back TIME_BASE
     * minutes per index. Example: at 12:37 the base is 12:30, counted as minutes since the epoch.
     * Index 2 then gives 12:10 and index -1 gives 12:40.
     */
    private long getTimeM(int i) {
        return TimeUtils.getTimeBASEM(System.currentTimeMillis() - 4 * 60 * 1000,
                TIME_BASE) - TIME_BASE * i;
    }

    class RadarAsyncTask extends AsyncTask<RadarImage, Void, RadarImage> {

        private final String TAG = RadarAsyncTask.class.getSimpleName();

        /**
         * Downloads the frame into the cache directory as timestamp-kind.png and returns the same
         * object. On any failure, including a non-200 status, the file path is cleared so that
         * onPostExecute skips the frame.
         */
        @Override
        protected RadarImage doInBackground(RadarImage... params) {
            HttpResponse res = null;
            BufferedOutputStream bos = null;
            try {
                JKLog.d(TAG, "Downloading: " + params[0].uri);
                HttpGet get = new HttpGet(params[0].uri);
                res = client.execute(get);
                // An error answer is no frame; the catch below marks it failed.
                if (res.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                    throw new IOException("HTTP " + res.getStatusLine().getStatusCode());
                }
                // Naming the file by timestamp and kind keeps frames of different modes for the
                // same time apart.
                params[0].file = new File(app.getCacheDir(), params[0].timeM + "-" + params[0]
                        .type + ".png").getAbsolutePath();

                InputStream content = res.getEntity().getContent();
                BufferedInputStream bis = new BufferedInputStream(content, 4096);
                bos = new BufferedOutputStream(new FileOutputStream(params[0].file), 4096);
                byte[] buffer = new byte[4096];
                int len = 0;
                // read returns -1 at the end of the stream, which ends the loop; a zero-length
                // read writes nothing.
                while (len >= 0) {
                    len = bis.read(buffer);
                    if (len > 0) {
                        bos.write(buffer, 0, len);
                    }
                }
                try {
                    bos.flush();
                    bos.close();
                    bis.close();
                } catch (Exception e) {
                    JKLog.e("Close Exception: " + e.getMessage());
                }
            } catch (Exception e) {
                JKLog.e("Download Exception: " + e.getMessage());
                if (bos != null) {
                    try {
                        bos.close();
                    } catch (Exception closing) {
                        JKLog.e("Close Exception: " + closing.getMessage());
                    }
                }
                params[0].file = null;
            } finally {
                // Consuming the entity releases the shared client's connection for the next
                // download, whether or not the body was read.
                if (res != null) {
                    try {
                        res.getEntity().consumeContent();
                    } catch (Exception e) {
                        JKLog.e("Consume Exception: " + e.getMessage());
                    }
                }
            }
            return params[0];
        }

        @Override
        protected void onPostExecute(RadarImage s) {
            super.onPostExecute(s);
            if (s.file != null) {
                int i = 0;
                synchronized (radarImages) {
                    radarImageQueue.remove(s);
                    radarImages.add(s);
                    Collections.sort(radarImages);
                    // Scans for the first prediction: brPos becomes the index just before it, and
                    // pos lands there too. Example: with six observed frames and two predictions,
                    // the first prediction is at 6, so brPos = pos = 5. With no prediction the
                    // loop ends at the list size, so pos picks the newest frame and brPos keeps
                    // its old value.
                    i = 0;
                    for (RadarImage rI : radarImages) {
                        if (rI.type == RadarImage.RADAR_PRED) {
                            brPos = i - 1;
                            break;
                        }
                        i++;
                    }
                    pos = i > 0 ? i - 1 : 0;
                    if (radarListener != null)
                        radarListener.radarImagesCountChanged(pos, brPos, radarImages.size());
                    // i is reused as the attempt counter for the overlay loop below.
                    i = 0;
                }
                while (i < 3) {
                    try {
                        File file = new File(s.file);
                        JKLog.d("Ground URL: " + s.uri);
                        JKLog.d("Ground overlay file: - exists: " + file.exists() + " - canRead: "
                                + file
                                .canRead() + " - size: " + file.length());
                        // The map call can throw, so it is retried; the method returns as soon as
                        // it succeeds.
                        GroundOverlay overlay = map.addGroundOverlay(createOptions(s));
                        s.groundOverlay = overlay;
                        overlayMap.put(overlay.getId(), overlay);
                        return;
                    } catch (Exception e) {
                        JKLog.e(i + ". Ground overlay problem: " + e.getMessage());
                        i++;
                    }
                }
            }
        }

        /**
         * Stretches the image over the fixed bounds and starts it hidden, so only setProgress
         * decides which frame shows. The decoded bitmap is recycled once the descriptor has been
         * built from it.
         */
        private GroundOverlayOptions createOptions(RadarImage s) {
            GroundOverlayOptions options = new GroundOverlayOptions();
            options.positionFromBounds(bounds);
            options.visible(false);
            Bitmap bitmap = BitmapFactory.decodeFile(s.file);
            if(bitmap == null)
                JKLog.e(s.file);
            options.image(BitmapDescriptorFactory.fromBitmap(bitmap));
            bitmap.recycle();
            return options;
        }
    }
}
