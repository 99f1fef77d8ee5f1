/*
 * Checks the app's lower layers against fixed inputs: how the API client reads login,
 * registration, forgot and weather-report answers, how radar downloads treat error and truncated
 * answers, how marker XML becomes MeteoItems, the application's object handoff map and login
 * listeners, icon fallbacks, minute arithmetic for radar times, and how radar frames compare and
 * sort. The network tests swap the usual stub server for a one-answer HttpServer through
 * answering, which restarts the stub afterwards so later tests find it running. Everything runs
 * under Robolectric with native graphics, against the application object RuntimeEnvironment gives
 * each test.
 */
package com.selreto.inpocasi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.selreto.inpocasi.api.HTTPDownloadFile;
import com.selreto.inpocasi.api.InpocasiApi;
import com.selreto.inpocasi.api.MeteoDataProvider;
import com.selreto.inpocasi.api.remote.LoginResponse;
import com.selreto.inpocasi.overlays.MeteoItem;
import com.selreto.inpocasi.radar.RadarImage;
import com.selreto.inpocasi.radar.TimeUtils;
import com.selreto.inpocasi.utils.IconsDictionary;
import com.sun.net.httpserver.HttpServer;

import host.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/** The rules under the jobs: answer handling, parsing, handoff and login state, icons, time, radar frames. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RulesTest {

    final InPocasiApplication app = (InPocasiApplication) RuntimeEnvironment.getApplication();

    /** Runs the call while 127.0.0.1:80 answers every request with this status and body. */
    static <T> T answering(int status, String body, Callable<T> call) throws Exception {
        // A missing count of zero sends exactly the body, with a Content-Length that matches it.
        return answering(status, body, 0, call);
    }

    /** As above, but each answer promises this many bytes more than the body and breaks off after it. */
    static <T> T answering(int status, String body, int missing, Callable<T> call) throws Exception {
        // The stub server is stopped so that this server, not the stub, answers the calls; the
        // finally block starts the stub again even when the call or an assertion inside it throws.
        StubServer.stop();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        server.createContext("/", ex -> {
            ex.getRequestBody().readAllBytes();
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // HttpServer takes -1 as no body and any positive length as a fixed Content-Length,
            // while 0 would mean chunked encoding, hence -1 for an empty body; with missing set
            // the header overstates the body, e.g. "part" with missing 500 promises 504 bytes and
            // sends 4.
            ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length + missing);
            ex.getResponseBody().write(bytes);
            // Closing the exchange ends the response here, so a client still expecting bytes sees
            // the stream break off.
            ex.close();
        });
        server.start();
        try {
            return call.call();
        } finally {
            server.stop(0);
            StubServer.ensureRunning();
        }
    }

    @Test
    public void apiAnswerRules() throws Exception {
        InpocasiApi api = InpocasiApi.getInstance();
        // In "ok=K3y=7=eva" the field after ok is taken as the auth key and the last one as the
        // username.
        LoginResponse ok = answering(200, "ok=K3y=7=eva", () -> api.login("eva", "pw"));
        assertEquals("eva", ok.getUsername());
        assertEquals("K3y", ok.getAuth());
        // "Bad=name" is read as a refusal: the whole body, '=' included, becomes the error text
        // and no username is set.
        LoginResponse refused = answering(200, "Bad=name", () -> api.login("eva", "pw"));
        assertNull(refused.getUsername());
        assertEquals("Bad=name", refused.getError());
        // A 500 status gives null rather than a refused response, even with a body that would
        // parse as a success.
        assertNull(answering(500, "ok=K3y=7=eva", () -> api.login("eva", "pw")));

        // The surrounding spaces and newline are ignored and the upper-case OK is accepted, so
        // this counts as success.
        assertTrue(answering(200, " OK \n", () -> api.register("a", "a@b", "c")).isSuccess());
        assertEquals("Taken", answering(200, "Taken", () -> api.register("a", "a@b", "c")).getError());
        assertNull(answering(404, "ok", () -> api.forgot("a@b")));
        // 201 is accepted as success for a report, and empty and null optional fields are allowed.
        assertTrue(answering(201, "ok", () -> api.sendWeather("a", "", "Brno", "", "1", "3", "", null)).isSuccess());
        // A 200 whose body is not an ok is a failed report.
        assertFalse(answering(200, "Bad town", () -> api.sendWeather("a", "", "", "", "1", "3", "", null)).isSuccess());

        // An error answer or a broken-off image is no radar frame, and leaves no file to be taken for one.
        URI frame = URI.create("http://www.radar-data.example/data/chmi/0_r.png");
        // Both a 404 and a 200 whose body falls short of its Content-Length make radarDownload
        // return null.
        assertNull(answering(404, "not found", () -> new HTTPDownloadFile(app).radarDownload(frame, 0, 0)));
        assertNull(answering(200, "part", 500, () -> new HTTPDownloadFile(app).radarDownload(frame, 0, 0)));
        // Every file in the cache directory is checked rather than one expected name, and the name
        // is the assertion message so a failure shows which file was left behind.
        for (String file : app.getCacheDir().list()) {
            assertFalse(file, file.endsWith("_r.png"));
        }
    }

    /**
     * Four markers, each exercising one parser case: A with a night icon plus message and
     * humidity, B with a night icon, C with an unparsable latitude, D with its position in
     * sirka/delka instead of lat/lng and an unknown state.
     */
    static final String MARKERS = "<markers>"
            + "<marker lat=\"50.1\" lng=\"14.4\" mesto=\"A\" zprava=\"msg\" vlhkost=\"70\" stav=\"kroupy-noc\"/>"
            + "<marker lat=\"50.2\" lng=\"14.5\" mesto=\"B\" stav=\"jasno-noc\"/>"
            + "<marker lat=\"x\" lng=\"14.6\" mesto=\"C\" stav=\"dest\"/>"
            + "<marker sirka=\"49.5\" delka=\"17.1\" mesto=\"D\" stav=\"hurricane\"/>"
            + "</markers>";

    @Test
    public void meteoParseRules() throws Exception {
        List<MeteoItem> news = answering(200, MARKERS, () -> MeteoDataProvider.parse(app, MeteoDataProvider.TYPE_METEONEWS));
        assertEquals(3, news.size()); // C's bad coordinate drops it
        assertEquals("kroupy", news.get(0).getIcon()); // an unknown night icon falls back to its day icon
        assertEquals("jasno-noc", news.get(1).getIcon());
        // D's unknown state "hurricane" becomes the default icon name zatazeno.png.
        assertEquals("zatazeno.png", news.get(2).getIcon());
        // D's position is read from sirka/delka when lat/lng are absent.
        assertEquals(17.1, news.get(2).getLocation().longitude, 0);
        assertEquals("msg", news.get(0).getParam("zprava"));
        // The news type keeps zprava and drops vlhkost; the temperature type below does the
        // reverse.
        assertNull(news.get(0).getParam("vlhkost"));

        List<MeteoItem> stations = answering(200, MARKERS, () -> MeteoDataProvider.parse(app, MeteoDataProvider.TYPE_TEMPERATURE));
        assertEquals("70", stations.get(0).getParam("vlhkost"));
        assertNull(stations.get(0).getParam("zprava"));

        // The thumb- prefix is dropped and the path is put under the upload-fotos base URL.
        assertEquals("http://www.in-pocasi.cz/pocasi-u-vas/upload-fotos/a/x.jpg", MeteoDataProvider.getImageUrl("a/thumb-x.jpg"));
        assertNull(MeteoDataProvider.getImageUrl(""));
        assertNull(answering(500, MARKERS, () -> MeteoDataProvider.parse(app, MeteoDataProvider.TYPE_METEONEWS)));
        // With the stub server stopped, parse gives null instead of throwing.
        StubServer.stop();
        try {
            assertNull(MeteoDataProvider.parse(app, MeteoDataProvider.TYPE_METEONEWS));
        } finally {
            StubServer.ensureRunning();
        }
    }

    @Test
    public void handoffMapAndLoginState() {
        // Handoff ids start at 1 in a fresh application, so key 0 holds nothing.
        int first = app.postObject("one");
        assertEquals(1, first);
        assertNull(app.getObject(0));
        // removeObject returns the stored object and frees its slot, so reading the same id again
        // gives null.
        assertEquals("one", app.removeObject(first));
        assertNull(app.getObject(first));

        final List<String> heard = new ArrayList<String>();
        app.registerLoginListener(new InPocasiApplication.LoginListener() {
            public void onLoggedIn() {
                heard.add("in " + app.getUsername());
            }

            public void onLoggedOut() {
                heard.add("out " + app.getUsername());
            }
        });
        LoginResponse response = new LoginResponse(true);
        response.setAuth("key");
        response.setUsername("eva");
        app.saveLogin(response);
        assertTrue(app.isLoggedIn());
        app.saveLogin(new LoginResponse("refused"));
        assertFalse(app.isLoggedIn());
        // The username is set before onLoggedIn runs and already cleared before onLoggedOut runs,
        // giving "in eva" and then "out null".
        assertEquals(List.of("in eva", "out null"), heard);
    }

    @Test
    public void iconFallbacks() {
        assertEquals(R.drawable.jasno_noc, IconsDictionary.getIconResource("jasno-noc"));
        // A night icon with no drawable of its own falls back to the day drawable, as the parser
        // test above also shows.
        assertEquals(R.drawable.kroupy, IconsDictionary.getIconResource("kroupy-noc"));
        // The default name zatazeno.png, extension included, maps to the oblacno drawable.
        assertEquals(R.drawable.oblacno, IconsDictionary.getIconResource("zatazeno.png"));
    }

    @Test
    public void radarTimesAndFrameIdentity() {
        long minutes = 29_000_037L;
        // The time lies one millisecond short of minute 29,000,038, so the whole minute is
        // 29,000,037, and rounding down to a multiple of 10 gives 29,000,030.
        assertEquals(29_000_030L, TimeUtils.getTimeBASEM(minutes * 60000 + 59999, 10));
        assertEquals(minutes * 60000, TimeUtils.getTime(minutes));
        // The minute count is read from the file name, with the directory and the .png ignored.
        assertEquals(minutes, TimeUtils.getTimeMfromFilePath("/cache/" + minutes + ".png"));

        RadarImage a = new RadarImage(), sameFrame = new RadarImage(), pred = new RadarImage();
        a.timeM = 100;
        a.file = "a.png";
        sameFrame.timeM = 100;
        pred.timeM = 100;
        pred.type = RadarImage.RADAR_PRED;
        // Equality ignores the file: frames with the same timeM and type are equal, and their hash
        // codes agree.
        assertEquals(a, sameFrame);
        assertEquals(a.hashCode(), sameFrame.hashCode());
        // A prediction frame at the same minute is a different frame.
        assertNotEquals(a, pred);
        RadarImage later = new RadarImage();
        later.timeM = 110;
        List<RadarImage> frames = new ArrayList<RadarImage>(List.of(later, a));
        // Frames sort by timeM ascending, so 100 comes before 110.
        Collections.sort(frames);
        assertEquals(List.of(a, later), frames);
    }
}
