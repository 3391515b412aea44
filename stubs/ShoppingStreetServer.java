/*
 * Stand-in for the app's server, https://apps.shopping-street.example/, which can't be had here:
 * only the API that MainActivity calls, on 127.0.0.1:443 with the self-signed certificate that
 * build/prepare.sh makes (target/stub.p12). stubs/hosts points the server's name at this machine.
 * Run from the project's root after a build: java stubs/ShoppingStreetServer.java
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.time.LocalDate;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ShoppingStreetServer {
    // The market's area: its centre and a radius in metres
    static final double CENTRE_LATITUDE = 35.681236, CENTRE_LONGITUDE = 139.767125, RADIUS = 500;
    static final Set<String> GIFTS = Set.of("1", "2", "3");
    // The day each entry last got its point
    static final Map<String, LocalDate> pointDays = new ConcurrentHashMap<>();

    public static void main(String[] args) throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("target/stub.p12")) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/api/point/check", exchange -> point(exchange, false));
        server.createContext("/api/point/get", exchange -> point(exchange, true));
        server.createContext("/api/gift/", ShoppingStreetServer::gift);
        server.start();
        System.out.println("serving https://apps.shopping-street.example/ on 127.0.0.1:443");
    }

    // {"entry_id", "longitude", "latitude"} -> {"data": true|false, "message": "" | "entry" | "gps" | "day"}
    static void point(HttpExchange exchange, boolean record) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String entryId = field(body, "entry_id");
        String message = "";
        try {
            if (entryId.length() != 32) {
                message = "entry";
            } else if (distance(Double.parseDouble(field(body, "latitude")), Double.parseDouble(field(body, "longitude"))) > RADIUS) {
                message = "gps";
            } else if (LocalDate.now().equals(pointDays.get(entryId))) {
                message = "day";
            } else if (record) {
                pointDays.put(entryId, LocalDate.now());
            }
        } catch (NumberFormatException e) {
            message = "gps";
        }
        reply(exchange, 200, "{\"data\": " + message.isEmpty() + ", \"message\": \"" + message + "\"}");
    }

    static void gift(HttpExchange exchange) throws IOException {
        String giftId = exchange.getRequestURI().getPath().substring("/api/gift/".length());
        if (GIFTS.contains(giftId)) {
            reply(exchange, 200, "{\"gift_id\": " + giftId + "}");
        } else {
            reply(exchange, 404, "{}");
        }
    }

    static String field(String json, String key) {
        Matcher matcher = Pattern.compile("\"" + key + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        return matcher.find() ? matcher.group(1) : "";
    }

    // Great-circle distance in metres from the market's centre
    static double distance(double latitude, double longitude) {
        double dLatitude = Math.toRadians(latitude - CENTRE_LATITUDE), dLongitude = Math.toRadians(longitude - CENTRE_LONGITUDE);
        double a = Math.pow(Math.sin(dLatitude / 2), 2)
                + Math.cos(Math.toRadians(CENTRE_LATITUDE)) * Math.cos(Math.toRadians(latitude)) * Math.pow(Math.sin(dLongitude / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(a));
    }

    static void reply(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
