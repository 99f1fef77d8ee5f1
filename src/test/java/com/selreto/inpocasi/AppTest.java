/*
 * Shared base for the app's Robolectric tests. Before each test it launches the main activity and
 * keeps handles on that activity, its application and its map fragment. Its helpers click, tap,
 * type, wait on the main looper or read private fields by reflection, so each test drives the app
 * only through what a user touches.
 */
package com.selreto.inpocasi;

import static host.Launcher.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.DialogFragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.google.android.gms.maps.model.LatLng;
import com.selreto.inpocasi.api.InpocasiApi;
import com.selreto.inpocasi.fragments.WeatherMapFragment;
import com.selreto.inpocasi.overlays.MeteoItem;
import com.selreto.inpocasi.radar.RadarImage;
import com.selreto.inpocasi.radar.RadarOverlay;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** Starts the app as Android starts it; helpers that drive it through its views. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTest {

    ActivityController<? extends Activity> controller;
    WeatherMapActivity main;
    InPocasiApplication app;
    WeatherMapFragment map;

    @Before
    public void launch() throws Exception {
        // A fresh launch before each test, so no test sees views left by another; the cast assumes
        // the launcher starts the weather map screen.
        controller = host.Launcher.launch();
        main = (WeatherMapActivity) controller.get();
        app = (InPocasiApplication) main.getApplication();
        map = (WeatherMapFragment) main.getSupportFragmentManager().findFragmentById(R.id.fragment_map);
    }

    static List<String> texts(View v) {
        return host.Launcher.texts(v, new ArrayList<String>());
    }

    static void click(View v) {
        v.performClick();
        // Running the main looper until idle lets work posted by the click, such as fragment
        // transactions or adapter updates, finish before the caller checks the result.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Lets the drawer slide: it moves only while frames are drawn, so the looper runs in frame steps between draws. */
    void slide() {
        View root = main.getWindow().getDecorView();
        // The canvas matches the window's size so that the whole root is drawn each frame; 60
        // steps of 16 ms give the drawer close to a second to move.
        android.graphics.Canvas canvas = new android.graphics.Canvas(
                android.graphics.Bitmap.createBitmap(root.getWidth(), root.getHeight(), android.graphics.Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 60; i++) {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(16));
            root.draw(canvas);
        }
    }

    void menu(String tag) {
        ListView lv = (ListView) main.findViewById(R.id.lv_menu);
        for (int i = 0; i < lv.getCount(); i++) {
            Object o = lv.getItemAtPosition(i);
            // The type check skips rows that are not menu entries.
            if (o instanceof MenuAdapter.DrawerMenuItem && tag.equals(((MenuAdapter.DrawerMenuItem) o).tag)) {
                lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i);
                return;
            }
        }
        // An unknown tag fails the test, with the tag as the message.
        throw new AssertionError(tag);
    }

    /** The drawer's profile header. */
    View header() {
        ListView lv = (ListView) main.findViewById(R.id.lv_menu);
        return lv.getAdapter().getView(0, null, lv);
    }

    Intent nextStarted() {
        // Each call takes the next started intent off the shadow's queue, so a second call sees
        // the following start, not the same one.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertNotNull("no activity started", intent);
        return intent;
    }

    <T extends Activity> T open(Class<T> type) {
        Intent intent = nextStarted();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // Building from the captured intent gives the new activity the same extras and data the
        // app sent.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    DialogFragment dialog() {
        // Idling first commits a dialog that the app showed through a pending transaction; without
        // it, the lookup by the "dialog" tag could return null.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("dialog");
    }

    View inDialog(int id) {
        return dialog().getDialog().findViewById(id);
    }

    /** Taps the dialog's button, then the user closes the dialog before the answer comes. */
    void tapAndClose(int button) {
        DialogFragment open = dialog();
        inDialog(button).performClick();
        open.dismiss();
        // Running pending transactions removes the dismissed fragment at once, so no dialog is
        // attached when the request's answer arrives.
        main.getSupportFragmentManager().executePendingTransactions();
        // Clearing toasts means a later waitToast can match only a toast shown after the close.
        ShadowToast.reset();
    }

    void type(int id, String text) {
        ((EditText) inDialog(id)).setText(text);
    }

    void waitToast(String text) throws Exception {
        // Succeeds once the latest toast's text equals the wanted text, so an earlier toast with
        // the same text that was not reset would also satisfy it.
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Turns a layer on with its button and waits until its markers are on the map. */
    void layer(int button) throws Exception {
        click(main.findViewById(button));
        waitFor(() -> main.findViewById(R.id.progress).getVisibility() == View.GONE);
    }

    void tap(double lat, double lng) {
        // The map's projection turns the coordinate into a screen point; only an ACTION_UP event
        // at that point is sent to the map view.
        Point p = map.getMap().getProjection().toScreenLocation(new LatLng(lat, lng));
        map.getView().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, p.x, p.y, 0));
    }

    static String user(String prefix) {
        // The nanosecond clock suffix makes each name distinct, so a new registration does not
        // repeat an account made earlier.
        return prefix + System.nanoTime();
    }

    void register(String name, String password) {
        // The e-mail is built from the name, so later steps can derive it the same way.
        assertTrue(InpocasiApi.getInstance().register(name, name + "@mail.example", password).isSuccess());
    }

    void loggedIn(String name) {
        register(name, "pw");
        // Stores the server's login answer as the app would after a dialog login, without going
        // through the UI.
        app.saveLogin(InpocasiApi.getInstance().login(name, "pw"));
    }

    void fix(double lat, double lng, double altitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAltitude(altitude);
        // The fix carries the current time; idling afterwards lets location listeners on the main
        // looper receive it.
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE)).simulateLocation(location);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    static Object field(Object o, String name) {
        try {
            // Only fields declared on the object's own runtime class are found, not inherited
            // ones; any reflection failure fails the test.
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The radar frames an overlay has loaded, in its order. */
    @SuppressWarnings("unchecked")
    static List<RadarImage> frames(RadarOverlay overlay) {
        // Copies the overlay's list, so the returned list does not change while loads keep adding
        // frames.
        return new ArrayList<RadarImage>((List<RadarImage>) field(overlay, "radarImages"));
    }

    /** The radar frames whose ground overlays the map shows. */
    static int shownFrames(RadarOverlay overlay) {
        int shown = 0;
        for (RadarImage image : frames(overlay)) {
            // A frame counts only when its ground overlay exists and is visible.
            if (image.groundOverlay != null && image.groundOverlay.isVisible()) {
                shown++;
            }
        }
        return shown;
    }

    /** The rows of a report screen, as "title=value". */
    static List<String> rows(MeteoNewsActivity news) {
        List<String> rows = new ArrayList<String>();
        android.view.ViewGroup container = (android.view.ViewGroup) news.findViewById(R.id.container);
        for (int i = 0; i < container.getChildCount(); i++) {
            // Each child's texts are joined with "=", so a row holding a title and a value gives,
            // for example, "Temperature=3,4°C".
            rows.add(String.join("=", texts(container.getChildAt(i))));
        }
        return rows;
    }

    ListView latest() throws Exception {
        menu(MenuAdapter.MENU_LATEST);
        LatestWeatherActivity latest = open(LatestWeatherActivity.class);
        ListView list = (ListView) latest.findViewById(R.id.list);
        waitFor(() -> list.getCount() >= 2);
        return list;
    }

    static int row(ListView list, String town) {
        for (int i = 0; i < list.getCount(); i++) {
            // Matches on the report's "mesto" parameter, the town the row shows first; the first
            // match wins, and a missing town fails the test.
            if (town.equals(((MeteoItem) list.getItemAtPosition(i)).getParam("mesto"))) {
                return i;
            }
        }
        throw new AssertionError(town);
    }

}
