/*
 * Drives the running app through its AppTest helpers to check what the user sees: toasts for a
 * wrong password, a network failure and incomplete forms, dialogs that stay open after a failed
 * call, the Continue button's follow-up action, and the bundled webcam list used when the server
 * is down. It also tests GroupOverlay directly through a recording subclass: items too close
 * together on screen are thinned, items outside the view are dropped, and hiding then showing an
 * overlay while its data loads lays one set of markers. Each stop of the stub server is paired
 * with ensureRunning in a finally block, so later steps and tests find it up.
 */
package com.selreto.inpocasi;

import static host.Launcher.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.AsyncTask;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.selreto.inpocasi.fragments.LoginFragment;
import com.selreto.inpocasi.fragments.SendWeatherFragment;
import com.selreto.inpocasi.overlays.GroupOverlay;
import com.selreto.inpocasi.overlays.MeteoItem;
import com.selreto.inpocasi.overlays.ProgressListener;
import com.selreto.inpocasi.overlays.WebcamDetailActivity;

import host.StubServer;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

/** What the user sees when a call fails, and the rules the map's layers rest on. */
public class UiRulesTest extends AppTest {

    @Test
    public void accountDialogsShowServerTextAndNetworkErrors() throws Exception {
        String name = user("err");
        register(name, "right");
        click(header().findViewById(R.id.btn_login));
        type(R.id.ed_username, name);
        type(R.id.ed_password, "wrong");
        // With the wrong password the server's refusal becomes a toast, the dialog stays open for
        // another try, and getRegId stays null.
        click(inDialog(R.id.btn_login));
        waitToast("Wrong name or password.");
        assertTrue(dialog().getDialog().isShowing());
        assertNull(app.getRegId());

        StubServer.stop();
        try {
            // The right password this time, but with no server to answer, the failure is reported
            // as a network error and not as a wrong password.
            type(R.id.ed_password, "right");
            click(inDialog(R.id.btn_login));
            waitToast("Network error");
        } finally {
            StubServer.ensureRunning();
        }

        // The registration form is sent with no email typed, so it is refused with this text.
        click(inDialog(R.id.btn_registration));
        type(R.id.ed_username, user("reg"));
        type(R.id.ed_password, "pw");
        click(inDialog(R.id.btn_register));
        waitToast("Fill in the name, email and password.");
    }

    @Test
    public void continueRunsOnlyTheFollowUpAction() throws Exception {
        click(header().findViewById(R.id.btn_login));
        // Opened from the header, Continue has no follow-up action and only closes the dialog.
        click(inDialog(R.id.btn_continue));
        assertNull(dialog());

        click(main.findViewById(R.id.btn_add_weather));
        assertTrue(dialog() instanceof LoginFragment);
        // Opened from add-weather, Continue skips the login and runs the follow-up, which opens
        // the report form.
        click(inDialog(R.id.btn_continue));
        assertTrue(dialog() instanceof SendWeatherFragment);
    }

    @Test
    public void reportWithoutTemperatureShowsServerText() throws Exception {
        loggedIn(user("nothermo"));
        click(main.findViewById(R.id.btn_add_weather));
        assertTrue(dialog() instanceof SendWeatherFragment);
        type(R.id.ed_location, "Plzeň");
        // A town is given but no temperature, so the report is refused and the form stays open.
        click(inDialog(R.id.btn_send));
        waitToast("Fill in the town and the temperature.");
        assertTrue(dialog().getDialog().isShowing());
    }

    @Test
    public void webcamsFallBackToBundledListWhenServerIsDown() throws Exception {
        StubServer.stop();
        try {
            // The webcam layer is switched on while the server is down, so its items must come
            // from the bundled list.
            layer(R.id.ib_layer_cam);
        } finally {
            StubServer.ensureRunning();
        }
        tap(50.0755, 14.4378); // webcam 101 of res/xml/webcams.xml
        // The tap has to land on that webcam's marker and open its detail screen under the bundled
        // title.
        assertEquals("Praha - Staré Město", open(WebcamDetailActivity.class).getSupportActionBar().getTitle().toString());
    }

    /** Records the items that a regroup turns into markers. */
    static class Recording extends GroupOverlay<MeteoItem> {
        final List<MeteoItem> items;
        /**
         * Synchronized because the regroup may add to it from a worker thread while the test
         * thread reads it.
         */
        final List<MeteoItem> shown = Collections.synchronizedList(new ArrayList<MeteoItem>());

        Recording(Application app, GoogleMap map, List<MeteoItem> items, ProgressListener listener) {
            // The 50 matches the 50 px thinning distance that the test below relies on.
            super(app, map, true, 50, true, listener);
            this.items = items;
        }

        @Override
        protected List<MeteoItem> loadData() {
            return items;
        }

        @Override
        protected String getKey() {
            return "recording";
        }

        @Override
        protected MarkerOptions createMarkerOptions(MeteoItem data) {
            // Every item the regroup keeps passes through here in order, so shown records exactly
            // the markers that were laid.
            shown.add(data);
            return new MarkerOptions().position(data.getLocation());
        }
    }

    @Test
    public void groupOverlayThinsByScreenDistanceAndCropsToBounds() throws Exception {
        MeteoItem praha = new MeteoItem(new LatLng(50.0755, 14.4378), "", "");
        MeteoItem next = new MeteoItem(new LatLng(50.0755, 14.4478), "", "");
        MeteoItem brno = new MeteoItem(new LatLng(49.1951, 16.6068), "", "");
        final AtomicInteger done = new AtomicInteger();
        GoogleMap googleMap = map.getMap();
        // Counts finished loads: each setBoundsAndZoom below ends with one endProgress, and the
        // waits key on that count.
        ProgressListener counting = new ProgressListener() {
            public void startProgress(String key) {
            }

            public void endProgress(String key) {
                done.incrementAndGet();
            }
        };
        Recording overlay = new Recording(app, googleMap, List.of(praha, next, brno), counting);
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(49.8, 15.5), 7));
        // Under the stub projection at zoom 7 the world is 256 × 2^7 = 32,768 px per density unit
        // wide, so 0.01° of longitude is about 0.9 px, far under 50, while Brno is still in view.
        overlay.setBoundsAndZoom(googleMap.getProjection().getVisibleRegion().latLngBounds, 7);
        waitFor(() -> done.get() == 1);
        // 0.01 degrees is under 50 px at zoom 7: the later of the two close items goes.
        assertEquals(List.of(praha, brno), overlay.shown);

        overlay.shown.clear();
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(praha.getLocation(), 14));
        // At zoom 14 the world is 256 × 2^14 = 4,194,304 px per density unit wide, so the same
        // 0.01° is about 116 px, over 50.
        overlay.setBoundsAndZoom(googleMap.getProjection().getVisibleRegion().latLngBounds, 14);
        waitFor(() -> done.get() == 2);
        // Far apart on the screen at zoom 14, and Brno lies outside the padded bounds.
        assertEquals(List.of(praha, next), overlay.shown);

        // Hidden and shown again while its data loads: one regroup lays the markers.
        CountDownLatch loading = new CountDownLatch(1), loaded = new CountDownLatch(1);
        // loadData blocks until the test releases it, which holds the overlay in its loading
        // state.
        Recording slow = new Recording(app, googleMap, List.of(praha, next), counting) {
            @Override
            protected List<MeteoItem> loadData() {
                loading.countDown();
                try {
                    loaded.await();
                } catch (InterruptedException e) {
                    // cancelled
                }
                return items;
            }
        };
        slow.setBoundsAndZoom(googleMap.getProjection().getVisibleRegion().latLngBounds, 14);
        // Waits until the load has begun, so the hide and show below happen during it.
        loading.await();
        slow.setVisible(false);
        slow.setVisible(true);
        loaded.countDown();
        CountDownLatch regrouped = new CountDownLatch(1);
        // The test counts on the overlay's load and regroup running on AsyncTask's serial
        // executor: this task runs after them, so once it counts down the markers have been laid.
        AsyncTask.SERIAL_EXECUTOR.execute(regrouped::countDown);
        regrouped.await();
        // Each item appears exactly once, so the hide and show during the load did not trigger a
        // second regroup.
        assertEquals(List.of(praha, next), slow.shown);
    }
}
