/*
 * Runs one test for each user-facing job of the app on the launched main screen. The jobs are
 * start-up and drawer, radar slider and playback, layer buttons, marker taps that open detail
 * screens, latest reports, location and camera position, settings and links, login, registration,
 * password reset and logout, sending a report with a photo, and cache cleanup on finish. Several
 * steps register accounts or send reports through the API singleton and wait for the answers. Some
 * pause, close or recreate the screen in the middle of a request to check that the result still
 * arrives.
 */
package com.selreto.inpocasi;

import static host.Launcher.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Address;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.InputType;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.selreto.inpocasi.api.InpocasiApi;
import com.selreto.inpocasi.api.MeteoDataProvider;
import com.selreto.inpocasi.api.remote.LoginResponse;
import com.selreto.inpocasi.fragments.ForgotFragment;
import com.selreto.inpocasi.fragments.LoginFragment;
import com.selreto.inpocasi.fragments.RegisterFragment;
import com.selreto.inpocasi.fragments.SendWeatherFragment;
import com.selreto.inpocasi.fragments.WeatherMapFragment;
import com.selreto.inpocasi.overlays.MeteoItem;
import com.selreto.inpocasi.overlays.WebcamDetailActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;

/** One test a job of the app, started as Android starts it and driven through its views. */
public class JobsTest extends AppTest {

    @Test
    public void job01_startShowsMainScreen() throws Exception {
        assertNotNull(InpocasiApi.getInstance());
        // The action bar's custom view holds the position button and the radar time text, which
        // must not be empty at start.
        View panel = main.getSupportActionBar().getCustomView();
        assertTrue(panel.findViewById(R.id.positionbutton).isShown());
        assertFalse(((TextView) panel.findViewById(R.id.timetext)).getText().toString().isEmpty());
        List<String> drawer = new ArrayList<String>();
        ListView lv = (ListView) main.findViewById(R.id.lv_menu);
        for (int i = 0; i < lv.getCount(); i++) {
            drawer.addAll(texts(lv.getAdapter().getView(i, null, lv)));
        }
        // Order matters: the header's two texts come first, then the menu entries from top to
        // bottom.
        assertEquals(List.of("Not logged in", "Log in", "Latest reports", "Web portal", "Forecast", "Settings", "About"), drawer);
        for (int id : new int[] { R.id.ib_layer_temp, R.id.ib_layer_meteonews, R.id.ib_layer_flash, R.id.ib_layer_cam,
                R.id.time, R.id.playbutton, R.id.refreshbutton, R.id.btn_add_weather }) {
            assertTrue(main.findViewById(id).isShown());
        }
        android.support.v4.widget.DrawerLayout drawerLayout = (android.support.v4.widget.DrawerLayout) main.findViewById(R.id.drawer_layout);
        // Each tap on the menu button toggles the drawer, and slide lets it finish moving before
        // its state is read.
        click(main.findViewById(R.id.ib_menu));
        slide();
        assertTrue(drawerLayout.isDrawerOpen(lv));
        click(main.findViewById(R.id.ib_menu));
        slide();
        assertFalse(drawerLayout.isDrawerOpen(lv));
        // Pausing and stopping writes the activity-stop entry to the tracker's log tag, which the
        // captured log is then searched for.
        controller.pause().stop();
        List<String> tracked = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("EasyTracker")) {
            tracked.add(item.msg);
        }
        assertTrue(tracked.containsAll(List.of("activityStart WeatherMapActivity", "activityStop WeatherMapActivity")));
    }

    @Test
    public void job02_radarFramesSeekPlayAndRefresh() throws Exception {
        SeekBar seek = (SeekBar) main.findViewById(R.id.time);
        TextView label = (TextView) main.getSupportActionBar().getCustomView().findViewById(R.id.timetext);
        java.text.SimpleDateFormat format = new java.text.SimpleDateFormat("dd.MM.yyyy HH:mm");
        // The slider has fifteen frames, indices 0 to 14, and starts at index 8, the newest; the
        // label shows the selected frame's time.
        assertEquals(14, seek.getMax());
        assertEquals(8, seek.getProgress());
        long newest = format.parse(label.getText().toString()).getTime();
        seek.setProgress(0);
        // Index 0 is eight steps back and reads 80 minutes earlier, so each step is 10 minutes;
        // index 14, six steps ahead, reads 60 minutes later.
        assertEquals(newest - 80 * 60000, format.parse(label.getText().toString()).getTime());
        seek.setProgress(14);
        assertEquals(newest + 60 * 60000, format.parse(label.getText().toString()).getTime());
        // With the slider at 14, exactly one frame of the main radar is visible.
        assertEquals(1, shownFrames(map.getRadarOverlay()));
        // Germany's nine frames are on without a button.
        seek.setProgress(8);
        // Moving back to 8 and waiting until all nine frames are loaded makes the second radar's
        // count of shown frames meaningful.
        waitFor(() -> frames(map.getRadarOverlayGermany()).size() == 9);
        assertEquals(1, shownFrames(map.getRadarOverlayGermany()));

        click(main.findViewById(R.id.playbutton));
        // 300 ms of playback advance the slider by one step, from 8 to 9.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
        assertEquals(9, seek.getProgress());
        click(main.findViewById(R.id.playbutton));
        // The second tap stops playback, so 600 more ms leave the slider where it was.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600));
        assertEquals(9, seek.getProgress());
        // Coming back while it played: one tap plays again.
        click(main.findViewById(R.id.playbutton));
        // Pausing and resuming during playback must leave the button in a state where one tap
        // restarts it; this is checked by a one-step advance and the pause icon.
        controller.pause().resume();
        int before = seek.getProgress();
        click(main.findViewById(R.id.playbutton));
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
        assertEquals(before + 1, seek.getProgress());
        assertEquals(R.drawable.pause, shadowOf(((ImageView) main.findViewById(R.id.playbutton)).getDrawable()).getCreatedFromResId());
        click(main.findViewById(R.id.playbutton));

        // performClick without idling the looper, so the toast and the emptied frame list are
        // checked right after the tap.
        main.findViewById(R.id.refreshbutton).performClick();
        assertEquals("Refreshing radar…", ShadowToast.getTextOfLatestToast());
        assertTrue(frames(map.getRadarOverlay()).isEmpty());
        // The reload then refills all 15 frames.
        waitFor(() -> frames(map.getRadarOverlay()).size() == 15);
        // Frames the server answers with an error are no frames.
        java.util.concurrent.ThreadPoolExecutor pool = (java.util.concurrent.ThreadPoolExecutor) field(map.getRadarOverlay(), "executor");
        RulesTest.answering(500, "error", () -> {
            map.getRadarOverlay().reload();
            // Waiting until the executor has completed every submitted task ensures that each
            // frame request has been answered before the check.
            waitFor(() -> pool.getCompletedTaskCount() == pool.getTaskCount());
            return null;
        });
        // Idling runs anything the finished loads posted to the main looper before the list is
        // read again.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(frames(map.getRadarOverlay()).isEmpty());
    }

    @Test
    public void job03_layerButtonsSwitchOverlays() throws Exception {
        ImageView temp = (ImageView) main.findViewById(R.id.ib_layer_temp);
        assertEquals(R.drawable.ic_temp, shadowOf(temp.getDrawable()).getCreatedFromResId());
        temp.performClick();
        // Checked straight after performClick: the progress view shows while the layer loads, and
        // the icon already shows its active state.
        assertEquals(View.VISIBLE, main.findViewById(R.id.progress).getVisibility());
        assertEquals(R.drawable.ic_temp_a, shadowOf(temp.getDrawable()).getCreatedFromResId());
        waitFor(() -> main.findViewById(R.id.progress).getVisibility() == View.GONE);
        // A second tap turns the layer off and restores the plain icon.
        click(temp);
        assertEquals(R.drawable.ic_temp, shadowOf(temp.getDrawable()).getCreatedFromResId());

        waitFor(() -> frames(map.getRadarOverlayFlashes()).size() == 9);
        // The lightning radar has nine frames loaded, but none is shown until its button is
        // tapped.
        assertEquals(0, shownFrames(map.getRadarOverlayFlashes()));
        click(main.findViewById(R.id.ib_layer_flash));
        assertEquals(R.drawable.ic_flash_a, shadowOf(((ImageView) main.findViewById(R.id.ib_layer_flash)).getDrawable()).getCreatedFromResId());
        assertEquals(1, shownFrames(map.getRadarOverlayFlashes()));
        assertTrue(main.getLayersController().isFlashRadar());
        // Turning the device builds a new map: its overlays take the old ones' place.
        controller.recreate();
        // Waiting on the new activity's slider maximum shows that the recreated map has its radar
        // again.
        waitFor(() -> ((SeekBar) controller.get().findViewById(R.id.time)).getMax() == 14);
        // The count is read from the fragment found at launch; after recreation its listener list
        // must hold three entries.
        assertEquals(3, ((List<?>) field(map, "listeners")).size());
    }

    @Test
    public void job04_webcamMarkerOpensDetail() throws Exception {
        layer(R.id.ib_layer_cam);
        tap(50.0878, 14.4205); // webcam 201 of the server's list
        WebcamDetailActivity detail = open(WebcamDetailActivity.class);
        assertEquals("Praha - Karlův most", detail.getSupportActionBar().getTitle().toString());
        assertEquals("Charles Bridge from the Old Town tower", ((TextView) detail.findViewById(R.id.tv_description)).getText().toString());
        ImageView preview = (ImageView) detail.findViewById(R.id.im_webcam);
        // The preview image arrives later, so the test waits for a drawable.
        waitFor(() -> preview.getDrawable() != null);
        click(detail.findViewById(R.id.btn_url));
        Intent web = nextStarted();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        // The link button opens a view intent for the webcam's address.
        assertEquals(Uri.parse("http://www.webcams.cz/webcam/201"), web.getData());
    }

    @Test
    public void job05_temperatureStationOpensItsRows() throws Exception {
        layer(R.id.ib_layer_temp);
        tap(50.0755, 14.4378);
        MeteoNewsActivity news = open(MeteoNewsActivity.class);
        assertEquals("Praha", news.getSupportActionBar().getTitle().toString());
        // Values use a comma as the decimal separator and carry their units; a station report has
        // no photo, so the photo row is hidden.
        assertTrue(rows(news).containsAll(List.of("Altitude=191 m", "Temperature=3,4°C", "Humidity=81 %", "Pressure=1021 hPa",
                "Wind speed=2,5 m/s", "Sent by=Station network")));
        assertEquals(View.GONE, news.findViewById(R.id.rl_photo).getVisibility());
        tap(49.8209, 18.2625); // Ostrava, below zero
        // The map screen is still underneath, so a second tap opens another report screen; a value
        // below zero keeps its minus sign.
        assertTrue(rows(open(MeteoNewsActivity.class)).contains("Temperature=-1,2°C"));
    }

    @Test
    public void job06_meteoNewsMarkerOpensReport() throws Exception {
        layer(R.id.ib_layer_meteonews);
        tap(49.1951, 16.6068);
        MeteoNewsActivity news = open(MeteoNewsActivity.class);
        assertEquals("Brno", news.getSupportActionBar().getTitle().toString());
        // A user's report also shows the sender's message text.
        assertEquals("Clear sky, cold wind.", ((TextView) news.findViewById(R.id.tv_message)).getText().toString());
        assertTrue(rows(news).containsAll(List.of("Temperature=4,8°C", "Sent by=petr")));
    }

    @Test
    public void job07_latestReportsListAndOpen() throws Exception {
        ListView list = latest();
        int i = row(list, "Praha");
        View row = list.getAdapter().getView(i, null, list);
        // A row shows town, sender and temperature in that order, with a comma as the decimal
        // separator.
        assertEquals(List.of("Praha", "jana", "3,5"), texts(row).subList(0, 3));
        assertEquals(com.selreto.inpocasi.utils.IconsDictionary.getIconResource("dest"),
                shadowOf(((ImageView) row.findViewById(R.id.im_weather)).getDrawable()).getCreatedFromResId());
        // This report has no photo, so its photo view is hidden.
        assertEquals(View.GONE, row.findViewById(R.id.im_photo).getVisibility());
        list.performItemClick(row, i, i);
        MeteoNewsActivity news = open(MeteoNewsActivity.class);
        assertEquals("Praha", news.getSupportActionBar().getTitle().toString());
        // A photo exactly as wide as its view loads too.
        View laid = list.getChildAt(0);
        File photo = new File(app.getCacheDir(), "wide.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // The bitmap is as wide as the laid-out row minus its left and right padding, so it
            // exactly fills the content area.
            Bitmap.createBitmap(laid.getWidth() - laid.getPaddingLeft() - laid.getPaddingRight(), 90, Bitmap.Config.ARGB_8888)
                    .compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // A unique town name lets the new report's row be found among the others.
        String town = user("Town");
        assertTrue(InpocasiApi.getInstance().sendWeather("jana", "", town, "", "2", "3", "", photo.getPath()).isSuccess());
        ListView again = latest();
        ImageView shown = (ImageView) again.getChildAt(row(again, town)).findViewById(R.id.im_photo);
        // The laid-out child is used rather than a fresh adapter view, so the wait is for the
        // photo loading into the row on screen.
        waitFor(() -> shown.getDrawable() != null);
    }

    @Test
    public void job08_locationFixPositionButtonAndSavedCamera() throws Exception {
        fix(49.8209, 18.2625, 227);
        // The fix reaches the application, which keeps its position and altitude.
        assertEquals(49.8209, app.getLocation().latitude, 1e-9);
        assertEquals(227, app.getAltitude(), 1e-9);
        click(main.getSupportActionBar().getCustomView().findViewById(R.id.positionbutton));
        GoogleMap googleMap = map.getMap();
        assertEquals(18.2625, googleMap.getCameraPosition().target.longitude, 1e-9);
        // The position button centres the camera on the fix at zoom 15.
        assertEquals(15, googleMap.getCameraPosition().zoom, 0);
        // Pausing stores the camera, which a second launch restores to within 1e-4 degrees and at
        // the same zoom.
        controller.pause();
        WeatherMapFragment again = (WeatherMapFragment) ((WeatherMapActivity) host.Launcher.launch().get())
                .getSupportFragmentManager().findFragmentById(R.id.fragment_map);
        assertEquals(49.8209, again.getMap().getCameraPosition().target.latitude, 1e-4);
        assertEquals(15, again.getMap().getCameraPosition().zoom, 0);
    }

    @Test
    public void job09_settingsChooseSatellite() throws Exception {
        menu(MenuAdapter.MENU_SETTINGS);
        PreferenceActivity settings = open(PreferenceActivity.class);
        // The plain map type is selected by default.
        assertTrue(((RadioButton) settings.findViewById(R.id.rb_map)).isChecked());
        click(settings.findViewById(R.id.rb_satelite));
        // The chosen map type takes effect when the main screen resumes.
        controller.pause().resume();
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.getMap().getMapType());
    }

    @Test
    public void job10_about() {
        menu(MenuAdapter.MENU_ABOUT);
        AboutActivity about = open(AboutActivity.class);
        assertEquals("About", about.getSupportActionBar().getTitle().toString());
        // The first text in the content starts with the app's description.
        assertTrue(texts(about.findViewById(android.R.id.content)).get(0).startsWith("Weather map"));
    }

    @Test
    public void job11_links() {
        menu(MenuAdapter.MENU_WEB);
        // The web entry opens the portal's home page as a view intent.
        assertEquals(Uri.parse("http://www.weather-portal.example/"), nextStarted().getData());
        menu(MenuAdapter.MENU_FORECAST);
        Intent forecast = nextStarted();
        assertEquals("com.selreto.inpocasi.widget.activity.TabsActivity", forecast.getComponent().getClassName());
        // The forecast entry starts another activity by class name, with a tab extra that selects
        // the forecast.
        assertEquals("forecast", forecast.getStringExtra("tab"));
        click(header().findViewById(R.id.btn_profile));
        // The profile button opens the portal's account page.
        assertEquals(Uri.parse("http://www.weather-portal.example/uzivatele/sprava-uctu.php"), nextStarted().getData());
    }

    @Test
    public void job12_loginShowsLoggedAs() throws Exception {
        String name = user("ana");
        // The account is registered through the API first, so only the login goes through the
        // dialog.
        register(name, "secret");
        click(header().findViewById(R.id.btn_login));
        assertTrue(dialog() instanceof LoginFragment);
        type(R.id.ed_username, name);
        type(R.id.ed_password, "secret");
        click(inDialog(R.id.btn_login));
        // The success toast's text is exactly the user name.
        waitToast(name);
        assertEquals("Logged in as " + name, ((TextView) header().findViewById(R.id.tv_status)).getText().toString());
        assertEquals(View.GONE, header().findViewById(R.id.btn_login).getVisibility());
        // A successful login stores a registration id; logout clears it again.
        assertNotNull(app.getRegId());
        // Closed before the answer: the login still lands, and no follow-up opens.
        app.saveLogin(new LoginResponse("out"));
        click(main.findViewById(R.id.btn_add_weather));
        type(R.id.ed_username, name);
        type(R.id.ed_password, "secret");
        // tapAndClose resets toasts after closing the dialog, so the wait below sees only the
        // toast from this login.
        tapAndClose(R.id.btn_login);
        waitToast(name);
        assertTrue(app.isLoggedIn());
        assertNull(dialog());
    }

    @Test
    public void job13_registrationThroughLoginDialog() throws Exception {
        click(header().findViewById(R.id.btn_login));
        // The registration button leads to the registration dialog, which is then found under the
        // same tag.
        click(inDialog(R.id.btn_registration));
        assertTrue(dialog() instanceof RegisterFragment);
        String name = user("reg");
        type(R.id.ed_username, name);
        type(R.id.ed_email, name + "@mail.example");
        type(R.id.ed_password, "pass1");
        click(inDialog(R.id.ch_show_pass));
        // Checking the box shows the password as plain text; unchecking it restores the password
        // variation.
        assertEquals(InputType.TYPE_CLASS_TEXT, ((EditText) inDialog(R.id.ed_password)).getInputType());
        click(inDialog(R.id.ch_show_pass));
        assertFalse(((CheckBox) inDialog(R.id.ch_show_pass)).isChecked());
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, ((EditText) inDialog(R.id.ed_password)).getInputType());
        click(inDialog(R.id.btn_register));
        waitToast("Registration complete");
        // The new account can log in, and the server returns its name.
        assertEquals(name, InpocasiApi.getInstance().login(name, "pass1").getUsername());
        click(header().findViewById(R.id.btn_login));
        click(inDialog(R.id.btn_registration));
        type(R.id.ed_username, name + "b");
        type(R.id.ed_email, name + "b@mail.example");
        type(R.id.ed_password, "pass2");
        // The device turns before the answer comes.
        inDialog(R.id.btn_register).performClick();
        // The tap is not followed by idling, so the request is still pending when the screen is
        // rebuilt; its toast must appear anyway.
        controller.recreate();
        waitToast("Registration complete");
    }

    @Test
    public void job14_forgotPassword() throws Exception {
        String name = user("forgot");
        register(name, "pw");
        click(header().findViewById(R.id.btn_login));
        click(inDialog(R.id.btn_forgot));
        assertTrue(dialog() instanceof ForgotFragment);
        // The address matches the one that register built from the name.
        type(R.id.ed_email, name + "@mail.example");
        click(inDialog(R.id.btn_send));
        waitToast("Check your email");
        click(header().findViewById(R.id.btn_login));
        click(inDialog(R.id.btn_forgot));
        type(R.id.ed_email, name + "@mail.example");
        // A second request, this time with the dialog closed before the answer; the toast must
        // still appear.
        tapAndClose(R.id.btn_send);
        waitToast("Check your email");
    }

    @Test
    public void job15_logout() throws Exception {
        // Logged in directly through the API, without the dialog.
        loggedIn(user("out"));
        TextView status = (TextView) header().findViewById(R.id.tv_status);
        assertTrue(status.getText().toString().startsWith("Logged in as"));
        click(header().findViewById(R.id.btn_logout));
        // The status text is awaited rather than checked at once.
        waitFor(() -> "Not logged in".equals(status.getText().toString()));
        // Logout clears the registration id.
        assertNull(app.getRegId());
        assertEquals(View.VISIBLE, header().findViewById(R.id.btn_login).getVisibility());
    }

    @Test
    public void job16_sendReportWithPhoto() throws Exception {
        String name = user("sender");
        loggedIn(name);
        fix(49.8209, 18.2625, 227.6);
        click(main.findViewById(R.id.btn_add_weather));
        SendWeatherFragment send = (SendWeatherFragment) dialog();
        Address ostrava = new Address(Locale.getDefault());
        ostrava.setLocality("Ostrava");
        // The geocoder is stubbed by reaching through the dialog's wrapper field to the platform
        // geocoder inside it.
        shadowOf((android.location.Geocoder) field(field(send, "geocoder"), "geocoder")).setFromLocation(List.of(ostrava));
        // The fix is sent again after stubbing, so the dialog geocodes it with the canned
        // locality.
        fix(49.8209, 18.2625, 227.6);
        waitFor(() -> "Ostrava".equals(((EditText) inDialog(R.id.ed_location)).getText().toString()));
        // The altitude 227.6 shows as "227": the fraction is dropped, not rounded up to 228.
        assertEquals("227", ((EditText) inDialog(R.id.ed_altitude)).getText().toString());
        type(R.id.ed_temperature, "-3.5");
        type(R.id.ed_message, "Hail!");
        ((Spinner) inDialog(R.id.sp_state)).setSelection(4); // kroupy

        // With no folder to be had for the photo (a link into /proc, where none can be made), the camera does not start.
        java.nio.file.Path folder = new File(android.os.Environment.getExternalStoragePublicDirectory(
                android.os.Environment.DIRECTORY_PICTURES), "Inpocasi").toPath();
        java.nio.file.Files.createSymbolicLink(folder, java.nio.file.Paths.get("/proc/self/none"));
        click(inDialog(R.id.btn_camera));
        // No camera intent starts while the folder cannot be made; deleting the link lets the
        // second tap succeed.
        assertNull(shadowOf(app).getNextStartedActivity());
        java.nio.file.Files.delete(folder);
        click(inDialog(R.id.btn_camera));
        Intent camera = nextStarted();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The photo is written to the file that the camera intent named as its output, as a camera
        // app would.
        File shot = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        try (FileOutputStream out = new FileOutputStream(shot)) {
            Bitmap.createBitmap(2400, 1800, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Delivering RESULT_OK to the main activity hands the shot to the dialog, which then shows
        // its photo row.
        shadowOf(main).receiveResult(camera, Activity.RESULT_OK, null);
        assertEquals(View.VISIBLE, inDialog(R.id.rl_photo).getVisibility());
        click(inDialog(R.id.btn_send));
        waitToast("Report sent");

        MeteoItem sent = null;
        // Finds this user's report in the parsed meteo-news data by its sender parameter; if there
        // are several, the last one is kept.
        for (MeteoItem item : MeteoDataProvider.parse(app, MeteoDataProvider.TYPE_METEONEWS)) {
            if (name.equals(item.getParam("zaslal"))) {
                sent = item;
            }
        }
        assertEquals("Ostrava", sent.getParam("mesto"));
        // Spinner position 4 is sent as the icon "kroupy".
        assertEquals("kroupy", sent.getIcon());
        assertEquals("Hail!", sent.getParam("zprava"));
        // The 2400-pixel-wide shot is stored 1200 pixels wide, half its width.
        assertEquals(1200, ImageIO.read(new URL(MeteoDataProvider.getImageUrl(sent.getParam("obr")))).getWidth());

        ListView list = latest();
        View row = list.getAdapter().getView(row(list, "Ostrava"), null, list);
        // The row shows the typed -3.5 with a comma, and the photo view is visible because the
        // report carries a photo.
        assertEquals(List.of("Ostrava", name, "-3,5"), texts(row).subList(0, 3));
        assertEquals(View.VISIBLE, row.findViewById(R.id.im_photo).getVisibility());
    }

    @Test
    public void job17_finishingWipesOldCacheFiles() throws Exception {
        File dir = new File(main.getCacheDir(), "sub");
        dir.mkdirs();
        File old = new File(dir, "old.png"), fresh = new File(main.getCacheDir(), "fresh.png");
        assertTrue(old.createNewFile() && fresh.createNewFile());
        // The old file is three hours and one minute old and sits in a subfolder; the fresh one
        // was just created in the cache root.
        old.setLastModified(System.currentTimeMillis() - 3 * 3600000L - 60000);
        main.finish();
        // Finishing and destroying the activity runs the cleanup: the old file is deleted and the
        // fresh one kept, so the age limit lies between the two and subfolders are searched.
        controller.pause().stop().destroy();
        assertFalse(old.exists());
        assertTrue(fresh.exists());
    }
}
