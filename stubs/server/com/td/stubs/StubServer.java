/*
 * Stand-in for the servers the app talks to and that can't be had here: the bank's locator
 * service, its main-menu settings document and promo graphic, and the web geocoding service.
 * One small HTTP server on localhost:8765 that computes its answers from the data files in
 * stubs/data. Tests and the start example start it in-process.
 */
package com.td.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public final class StubServer {
    public static final int PORT = 8765;
    private static final File DATA = new File("stubs/data");
    private static HttpServer sServer;

    private StubServer() {
    }

    /** Starts the server once; a server this JVM already runs on the port is kept. */
    public static synchronized void start() throws IOException {
        if (sServer != null) {
            return;
        }
        try {
            sServer = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
        } catch (BindException alreadyRunning) {
            return;
        }
        sServer.createContext("/settings.xml", exchange -> send(exchange, "text/xml", read("settings.xml")));
        sServer.createContext("/graphic.png", exchange -> send(exchange, "image/png", read("graphic.png")));
        sServer.createContext("/locations", exchange -> send(exchange, "text/xml", locations(query(exchange))));
        sServer.createContext("/geocode/json", exchange -> send(exchange, "application/json", geocode(query(exchange).get("address"))));
        sServer.start();
    }

    /** The markers whose type is in the filter bitmask, nearest to lat/lng first, each with its distance in km. */
    static byte[] locations(Map<String, String> query) throws IOException {
        try {
            double lat = Double.parseDouble(query.get("lat"));
            double lng = Double.parseDouble(query.get("lng"));
            int filter = Integer.parseInt(query.get("filter"));
            Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(DATA, "locations.xml"));
            Element root = document.getDocumentElement();
            NodeList markers = root.getElementsByTagName("marker");
            List<Element> kept = new ArrayList<Element>();
            for (int i = 0; i < markers.getLength(); i++) {
                Element marker = (Element) markers.item(i);
                if ((Integer.parseInt(marker.getAttribute("type")) & filter) != 0) {
                    double km = distanceKm(lat, lng, Double.parseDouble(marker.getAttribute("lat")), Double.parseDouble(marker.getAttribute("lng")));
                    marker.setAttribute("distance", String.format(Locale.US, "%.3f", km));
                    kept.add(marker);
                }
            }
            kept.sort((a, b) -> Double.compare(Double.parseDouble(a.getAttribute("distance")), Double.parseDouble(b.getAttribute("distance"))));
            while (root.getFirstChild() != null) {
                root.removeChild(root.getFirstChild());
            }
            for (Element marker : kept) {
                root.appendChild(marker);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(out));
            return out.toByteArray();
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /** Great-circle distance on a sphere of the earth's mean radius. */
    static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /**
     * The places (lines "lat;lng;part;part...") whose text holds every word of the address,
     * in the results / geometry / location / address_components shape of a web geocoder.
     */
    static byte[] geocode(String address) throws IOException {
        // A missing or blank address gives ZERO_RESULTS here, while the web geocoder answers
        // INVALID_REQUEST.
        String[] words = address == null ? new String[0] : address.toLowerCase(Locale.US).trim().split("[\\s,]+");
        StringBuilder results = new StringBuilder();
        for (String line : new String(read("places.txt"), StandardCharsets.UTF_8).split("\n")) {
            String[] parts = line.trim().split(";");
            if (parts.length < 3 || words.length == 0 || words[0].isEmpty()) {
                continue;
            }
            String text = line.toLowerCase(Locale.US);
            boolean matches = true;
            for (String word : words) {
                matches &= text.contains(word);
            }
            if (matches) {
                results.append(results.length() == 0 ? "" : ",");
                // Results carry only geometry and short_name components; the web geocoder's
                // results also carry formatted_address, place_id and types, and its components
                // long_name and types.
                results.append("{\"geometry\":{\"location\":{\"lat\":").append(parts[0]).append(",\"lng\":").append(parts[1]).append("}},\"address_components\":[");
                for (int i = 2; i < parts.length; i++) {
                    results.append(i == 2 ? "" : ",").append("{\"short_name\":\"").append(parts[i].replace("\"", "\\\"")).append("\"}");
                }
                results.append("]}");
            }
        }
        String status = results.length() == 0 ? "ZERO_RESULTS" : "OK";
        return ("{\"results\":[" + results + "],\"status\":\"" + status + "\"}").getBytes(StandardCharsets.UTF_8);
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> values = new HashMap<String, String>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    values.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return values;
    }

    private static byte[] read(String name) throws IOException {
        return Files.readAllBytes(new File(DATA, name).toPath());
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // Each answer on a connection of its own: no reused connection can go stale between tests.
        exchange.getResponseHeaders().set("Connection", "close");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
