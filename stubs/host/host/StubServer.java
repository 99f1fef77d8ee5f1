/*
 * Stand-in for the servers the app calls (portal accounts and reports, marker XML, report photos,
 * webcam list and previews, radar frames), which these machines cannot reach. The JVM reaches it
 * through the host names in stubs/hosts (-Djdk.net.hosts.file); it listens on 127.0.0.1:80.
 */
package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

/**
 * Answers the app's HTTP calls by matching the request path. Stations and the first reports are
 * read from the stubdata XML when the server is built. Accounts, added reports and their photos
 * are kept only in memory. Radar frames and webcam previews are PNGs drawn on demand, each holding
 * one circle. ensureRunning creates at most one instance per JVM.
 */
public final class StubServer {

    /** Icon names in the order of the app's icon array: a report's icon code N names ICONS[N - 1]. */
    static final List<String> ICONS = Arrays.asList("bourky", "dest", "jasno", "jasno-noc", "kroupy", "mlha",
            "obcasny-dest", "oblacno", "polojasno", "polojasno-noc", "prehanky-bourky", "prehanky-bourky-noc",
            "prehanky-dest", "prehanky-dest-noc", "prehanky-snih", "prehanky-snih-dest", "prehanky-snih-dest-noc",
            "prehanky-snih-noc", "skorojasno", "skorojasno-bourky", "skorojasno-bourky-noc", "skorojasno-noc",
            "skorojasno-prehanky", "skorojasno-prehanky-noc", "snih", "snih-dest", "zatazeno");
    private static final String PHOTOS = "/pocasi-u-vas/upload-fotos/";
    private static final Pattern RADAR = Pattern.compile("/data/(chmi|dwd_radar)/(pred_)?(\\d+)(_r|_b|_r_de)?\\.png");
    private static HttpServer server;

    private final Map<String, String[]> users = new HashMap<String, String[]>(); // name -> email, password, auth, id
    private final List<Map<String, String>> reports = new ArrayList<Map<String, String>>();
    private final List<Map<String, String>> stations;
    private final Map<String, byte[]> photos = new HashMap<String, byte[]>();

    private StubServer() throws Exception {
        stations = markers("stanice.xml");
        reports.addAll(markers("reports.xml"));
    }

    /** Starts the server in this JVM unless something already listens on 127.0.0.1:80. */
    public static synchronized void ensureRunning() throws Exception {
        if (server != null) {
            return;
        }
        try (Socket probe = new Socket("127.0.0.1", 80)) {
            return;
        } catch (IOException notListening) {
            // start it below
        }
        final StubServer stub = new StubServer();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
        server.createContext("/", exchange -> {
            try {
                stub.handle(exchange);
            } catch (Exception e) {
                send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            } finally {
                exchange.close();
            }
        });
        server.setExecutor(Executors.newFixedThreadPool(8));
        server.start();
    }

    /** Stops the server started in this JVM; the next ensureRunning starts it anew from its data files. */
    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private void handle(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getPath();
        byte[] body = ex.getRequestBody().readAllBytes();
        Matcher radar = RADAR.matcher(path);
        byte[] photo = path.startsWith(PHOTOS) ? photo(path.substring(PHOTOS.length())) : null;
        if (path.endsWith("/prihlaseni.php")) {
            text(ex, login(form(body)));
        } else if (path.endsWith("/registrace.php")) {
            text(ex, register(form(body)));
        } else if (path.endsWith("/zapomenute-heslo.php")) {
            text(ex, forgot(form(body)));
        } else if (path.endsWith("/odhlaseni.php")) {
            text(ex, "");
        } else if (path.endsWith("/pridat.php")) {
            text(ex, addReport(multipart(body, ex.getRequestHeaders().getFirst("Content-Type"))));
        } else if (path.equals("/xml.xml")) {
            send(ex, 200, "text/xml", xml(snapshot()).getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/stanice.xml")) {
            send(ex, 200, "text/xml", resource("stanice.xml"));
        } else if (photo != null) {
            send(ex, 200, "image/jpeg", photo);
        } else if (path.equals("/data/inpocasi.php")) {
            send(ex, 200, "text/xml", resource("webcams.xml"));
        } else if (path.equals("/preview.php")) {
            int id = Integer.parseInt(query(ex).get("id"));
            send(ex, 200, "image/png", png(160, 120, Color.getHSBColor((id % 12) / 12f, 0.7f, 0.8f), 20 + id % 60, 30, 60));
        } else if (radar.matches()) {
            // One shape a frame: its place follows the frame's number, its colour the series.
            int frame = Integer.parseInt(radar.group(3));
            Color color = radar.group(2) != null ? new Color(0, 160, 0, 170)
                    : "_b".equals(radar.group(4)) ? new Color(255, 200, 0, 200)
                    : "dwd_radar".equals(radar.group(1)) ? new Color(200, 0, 0, 150) : new Color(0, 80, 220, 170);
            send(ex, 200, "image/png", png(200, 200, color, 10 + frame * 15, 60 + frame * 5, 50));
        } else {
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    private synchronized String register(Map<String, String> f) {
        String name = f.getOrDefault("jmeno", ""), email = f.getOrDefault("email", ""), pass = f.getOrDefault("heslo", "");
        if (name.isEmpty() || email.isEmpty() || pass.isEmpty()) {
            return "Fill in the name, email and password.";
        }
        if (!pass.equals(f.get("hesloZnovu"))) {
            return "The passwords differ.";
        }
        if (users.containsKey(name)) {
            return "The name " + name + " is taken.";
        }
        users.put(name, new String[] { email, pass, UUID.randomUUID().toString().replace("-", ""), String.valueOf(users.size() + 1) });
        return "ok";
    }

    private synchronized String login(Map<String, String> f) {
        String[] user = users.get(f.get("login_name"));
        if (user == null || !user[1].equals(f.get("login_heslo"))) {
            return "Wrong name or password.";
        }
        return "ok=" + user[2] + "=" + user[3] + "=" + f.get("login_name");
    }

    private synchronized String forgot(Map<String, String> f) {
        for (String[] user : users.values()) {
            if (user[0].equalsIgnoreCase(f.getOrDefault("regEmail", ""))) {
                return "ok";
            }
        }
        return "No account has this email.";
    }

    private synchronized String addReport(Map<String, byte[]> parts) {
        String town = string(parts.get("mesto")).trim(), temperature = string(parts.get("teplota")).trim();
        if (town.isEmpty() || temperature.isEmpty()) {
            return "Fill in the town and the temperature.";
        }
        Map<String, String> report = new LinkedHashMap<String, String>();
        // Placed at the town's station, else in the middle of the country.
        String lat = "49.8175", lng = "15.4730";
        for (Map<String, String> station : stations) {
            if (station.get("mesto").equalsIgnoreCase(town)) {
                lat = station.get("lat");
                lng = station.get("lng");
            }
        }
        report.put("lat", lat);
        report.put("lng", lng);
        report.put("mesto", town);
        report.put("kraj", "");
        report.put("vyska", string(parts.get("vyska")));
        report.put("zprava", string(parts.get("zprava")));
        report.put("teplota", temperature.replace(',', '.'));
        report.put("cas", new SimpleDateFormat("dd.MM.yyyy HH:mm").format(new Date()));
        report.put("zaslal", string(parts.get("login")));
        String photo = "";
        byte[] image = parts.get("pridani_dat_obrazek1");
        if (image != null && image.length > 0) {
            String name = "r" + (reports.size() + 1) + ".jpg";
            photos.put(name, image);
            photo = "thumb-" + name;
        }
        report.put("obr", photo);
        int code;
        try {
            code = Integer.parseInt(string(parts.get("stav")).trim());
        } catch (NumberFormatException e) {
            code = 0;
        }
        report.put("stav", code >= 1 && code <= ICONS.size() ? ICONS.get(code - 1) : "zatazeno");
        reports.add(0, report);
        return "ok";
    }

    private synchronized List<Map<String, String>> snapshot() {
        return new ArrayList<Map<String, String>>(reports);
    }

    private synchronized byte[] photo(String name) {
        return photos.get(name);
    }

    private static String xml(List<Map<String, String>> markers) {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<markers>\n");
        for (Map<String, String> marker : markers) {
            sb.append("<marker");
            for (Map.Entry<String, String> a : marker.entrySet()) {
                sb.append(' ').append(a.getKey()).append("=\"").append(a.getValue().replace("&", "&amp;")
                        .replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;")).append('"');
            }
            sb.append("/>\n");
        }
        return sb.append("</markers>\n").toString();
    }

    private static List<Map<String, String>> markers(String file) throws Exception {
        List<Map<String, String>> result = new ArrayList<Map<String, String>>();
        NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new java.io.ByteArrayInputStream(resource(file))).getElementsByTagName("marker");
        for (int i = 0; i < nodes.getLength(); i++) {
            NamedNodeMap attrs = ((Element) nodes.item(i)).getAttributes();
            Map<String, String> marker = new LinkedHashMap<String, String>();
            for (int j = 0; j < attrs.getLength(); j++) {
                marker.put(attrs.item(j).getNodeName(), attrs.item(j).getNodeValue());
            }
            result.add(marker);
        }
        return result;
    }

    private static byte[] resource(String file) throws IOException {
        try (InputStream in = StubServer.class.getResourceAsStream("/stubdata/" + file)) {
            return in.readAllBytes();
        }
    }

    private static Map<String, String> form(byte[] body) {
        return pairs(new String(body, StandardCharsets.UTF_8));
    }

    private static Map<String, String> query(HttpExchange ex) {
        return pairs(ex.getRequestURI().getRawQuery());
    }

    private static Map<String, String> pairs(String encoded) {
        Map<String, String> result = new HashMap<String, String>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                int eq = pair.indexOf('=');
                result.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return result;
    }

    /** The parts of a multipart/form-data body by name. */
    private static Map<String, byte[]> multipart(byte[] body, String contentType) {
        Map<String, byte[]> parts = new HashMap<String, byte[]>();
        Matcher m = Pattern.compile("boundary=\"?([^\";]+)").matcher(contentType == null ? "" : contentType);
        if (!m.find()) {
            return parts;
        }
        byte[] delimiter = ("\r\n--" + m.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        // A leading CRLF lets the first delimiter match like the others.
        byte[] data = new byte[body.length + 2];
        data[0] = '\r';
        data[1] = '\n';
        System.arraycopy(body, 0, data, 2, body.length);
        int start = indexOf(data, delimiter, 0);
        while (start >= 0) {
            int headersStart = start + delimiter.length + 2;
            int next = indexOf(data, delimiter, headersStart);
            int headersEnd = indexOf(data, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            if (next < 0 || headersEnd < 0 || headersEnd > next) {
                break;
            }
            String headers = new String(data, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            if (name.find()) {
                parts.put(name.group(1), Arrays.copyOfRange(data, headersEnd + 4, next));
            }
            start = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static String string(byte[] bytes) {
        return bytes == null ? "" : new String(bytes, StandardCharsets.UTF_8);
    }

    /** A transparent image with one solid circle of the given colour, place and size. */
    private static byte[] png(int width, int height, Color color, int x, int y, int size) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setColor(color);
        g.fillOval(x, y, size, size);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static void text(HttpExchange ex, String text) throws IOException {
        send(ex, 200, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
