/*
 * Small working replacement for the image archive server that the app reads, which can't be
 * reached here. It runs beside the app (in the tests and in the start), not inside it.
 * GET /HPImageArchive.aspx?format=xml&idx=D&n=N answers the archive XML for N days (at most 8),
 * starting D days back from today (no image lies ahead of today), built from a catalogue file:
 * one image a line, newest first, title, author and colour tab-separated, wrapping around; an
 * empty author gives a copyright without the " (© author)" credit, and a colour that does not
 * decode makes that day's image fail (the connection closes without an answer).
 * GET <urlBase>_WIDTHxHEIGHT.jpg answers that day's image as a JPEG of that size in its colour.
 */
package archiveserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public final class ArchiveServer implements AutoCloseable {
    private static final DateTimeFormatter DAY = DateTimeFormatter.BASIC_ISO_DATE;
    private static final Pattern IMAGE = Pattern.compile("/images/(\\d{8})_(\\d{1,4})x(\\d{1,4})\\.jpg");

    private final List<String[]> catalogue = new ArrayList<>();
    private final HttpServer server;

    public ArchiveServer(Path catalogueFile) throws IOException {
        for (String line : Files.readAllLines(catalogueFile, StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty() || line.startsWith("#")) continue;
            String[] entry = line.split("\t");
            if (entry.length != 3) throw new IOException("catalogue line needs title, author and colour: " + line);
            catalogue.add(entry);
        }
        if (catalogue.isEmpty()) throw new IOException("empty catalogue: " + catalogueFile);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/HPImageArchive.aspx", this::archive);
        server.createContext("/images/", this::image);
        server.start();
    }

    /** The base address the app is pointed at. */
    public String url() {
        return "http://127.0.0.1:" + port();
    }

    /** The port it listens on, also the app's network probe here. */
    public int port() {
        return server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private String[] entry(long daysBack) {
        return catalogue.get((int) (daysBack % catalogue.size()));
    }

    private void archive(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        int idx, n;
        try {
            idx = Math.max(0, Integer.parseInt(query.getOrDefault("idx", "0")));
            n = Math.min(8, Integer.parseInt(query.getOrDefault("n", "1")));
        } catch (NumberFormatException e) {
            send(exchange, 400, "text/plain", "bad idx or n".getBytes(StandardCharsets.UTF_8));
            return;
        }
        // Only format=xml is answered; the real archive also serves JSON for format=js.
        if (!"xml".equals(query.get("format")) || n < 1) {
            send(exchange, 400, "text/plain", "format=xml and n of at least 1 are needed".getBytes(StandardCharsets.UTF_8));
            return;
        }
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\" ?><images>");
        LocalDate today = LocalDate.now();
        for (int k = 0; k < n; k++) {
            String day = today.minusDays(idx + k).format(DAY);
            String[] entry = entry(idx + k);
            xml.append("<image><startdate>").append(day).append("</startdate><urlBase>/images/").append(day)
                    .append("</urlBase><copyright>").append(escape(entry[0] + (entry[1].isEmpty() ? "" : " (\u00a9 " + entry[1] + ")")))
                    .append("</copyright></image>");
        }
        send(exchange, 200, "text/xml; charset=utf-8", xml.append("</images>").toString().getBytes(StandardCharsets.UTF_8));
    }

    private void image(HttpExchange exchange) throws IOException {
        Matcher m = IMAGE.matcher(exchange.getRequestURI().getPath());
        long daysBack = m.matches() ? ChronoUnit.DAYS.between(LocalDate.parse(m.group(1), DAY), LocalDate.now()) : -1;
        int width = daysBack < 0 ? 0 : Integer.parseInt(m.group(2));
        int height = daysBack < 0 ? 0 : Integer.parseInt(m.group(3));
        if (width == 0 || height == 0) {
            send(exchange, 404, "text/plain", "no such image".getBytes(StandardCharsets.UTF_8));
            return;
        }
        BufferedImage picture = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = picture.createGraphics();
        g.setColor(Color.decode(entry(daysBack)[2]));
        g.fillRect(0, 0, picture.getWidth(), picture.getHeight());
        g.dispose();
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(picture, "jpg", jpeg);
        send(exchange, 200, "image/jpeg", jpeg.toByteArray());
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
