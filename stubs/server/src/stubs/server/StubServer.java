// Stand-in for the location, weather and app-data servers (*.skyapp.example, appdata.*.example) that cannot be had; see README.md.
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for the app's location, weather and app-data servers (*.skyapp.example,
 * appdata.*.example), which can't be had. One HTTP program; each server is a route:
 * <ul>
 * <li>GET /location?id=ID | ?id=auto | ?lat=..&lon=.. : the city for an id, for the caller's
 * internet address, or nearest to a point, as {"server": {...}}, with its time zone offset now.</li>
 * <li>GET /search?q=TEXT : the cities whose name, or a word of it, begins with the text (case
 * aside), as {"locations": [{"server": {...}}, ...]}.</li>
 * <li>GET /weather?location=ID&request=current|forecast|nowcasting[&provider=..][&time=ISO] : the
 * weather computed from the city's monthly climate and wind for the time (default now).</li>
 * <li>GET /showcase/version : the landscape showcase's version, from appdata/showcase/showcase.json.</li>
 * <li>GET /PATH : any other path is an app-data file (textures, water/anim_N.zip), from the
 * appdata folder beside the data file.</li>
 * </ul>
 * Its cities are in cities.json beside the source folder. Start: see README.md.
 */
public final class StubServer {
    private final HttpServer http;
    private final JsonObject data;
    private final Path appdata;

    private StubServer(HttpServer http, JsonObject data, Path appdata) {
        this.http = http;
        this.data = data;
        this.appdata = appdata;
        http.createContext("/location", e -> answer(e, this::location));
        http.createContext("/search", e -> answer(e, this::search));
        http.createContext("/weather", e -> answer(e, this::weather));
        http.createContext("/showcase/version", this::showcaseVersion);
        http.createContext("/", this::file);
    }

    /**
     * Starts on the port (0: any free port) with the data file.
     */
    public static StubServer start(int port, Path dataFile) throws IOException {
        JsonObject data = JsonParser.parseString(Files.readString(dataFile)).getAsJsonObject();
        StubServer server = new StubServer(HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0), data,
                dataFile.toAbsolutePath().getParent().resolve("appdata"));
        server.http.start();
        return server;
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8642;
        Path file = Path.of(args.length > 1 ? args[1] : "stubs/server/cities.json");
        StubServer server = start(port, file);
        System.out.println("Stand-in server on 127.0.0.1:" + server.getPort() + ", run the app with -Dskyapp.server=127.0.0.1:" + server.getPort());
    }

    private void file(HttpExchange exchange) throws IOException {
        Path file = appdata.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
        boolean found = file.startsWith(appdata) && Files.isRegularFile(file);
        byte[] bytes = found ? Files.readAllBytes(file) : new byte[0];
        exchange.sendResponseHeaders(found ? 200 : 404, found ? bytes.length : -1);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private void showcaseVersion(HttpExchange exchange) throws IOException {
        JsonObject showcase = JsonParser.parseString(Files.readString(appdata.resolve("showcase/showcase.json"))).getAsJsonObject();
        byte[] bytes = showcase.get("version").getAsString().getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private interface Route {
        JsonObject answer(Map<String, String> query, HttpExchange exchange);
    }

    private static void answer(HttpExchange exchange, Route route) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int i = pair.indexOf('=');
            query.put(URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), StandardCharsets.UTF_8),
                    i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
        }
        JsonObject body = route.answer(query, exchange);
        byte[] bytes = (body == null ? "{\"error\": \"not found\"}" : body.toString()).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JsonArray cities() {
        return data.getAsJsonArray("cities");
    }

    private JsonObject city(String id) {
        String key = id != null && id.matches("\\d+") ? "gn:" + id : id;
        for (JsonElement city : cities()) {
            if (city.getAsJsonObject().get("id").getAsString().equals(key)) {
                return city.getAsJsonObject();
            }
        }
        return null;
    }

    private static double number(JsonObject city, String key) {
        return Double.parseDouble(city.get(key).getAsString());
    }

    private JsonObject nearest(double lat, double lon) {
        JsonObject best = null;
        double bestDistance = Double.MAX_VALUE;
        for (JsonElement element : cities()) {
            JsonObject city = element.getAsJsonObject();
            double la = Math.toRadians(number(city, "latitude"));
            double dLat = la - Math.toRadians(lat);
            double dLon = Math.toRadians(number(city, "longitude") - lon);
            double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(la) * Math.cos(Math.toRadians(lat)) * Math.pow(Math.sin(dLon / 2), 2);
            if (a < bestDistance) {
                bestDistance = a;
                best = city;
            }
        }
        return best;
    }

    /**
     * The city of the longest address prefix in the data's "ip" table.
     */
    private JsonObject byAddress(String address) {
        String found = null;
        int length = -1;
        for (Map.Entry<String, JsonElement> entry : data.getAsJsonObject("ip").entrySet()) {
            if (address.startsWith(entry.getKey()) && entry.getKey().length() > length) {
                length = entry.getKey().length();
                found = entry.getValue().getAsString();
            }
        }
        return city(found);
    }

    private JsonObject location(Map<String, String> query, HttpExchange exchange) {
        String id = query.get("id");
        JsonObject city = query.containsKey("lat")
                ? nearest(Double.parseDouble(query.get("lat")), Double.parseDouble(query.get("lon")))
                : "auto".equals(id) ? byAddress(exchange.getRemoteAddress().getAddress().getHostAddress()) : city(id);
        return city == null ? null : info(city);
    }

    private JsonObject search(Map<String, String> query, HttpExchange exchange) {
        String text = query.getOrDefault("q", "").trim().toLowerCase(Locale.ROOT);
        JsonArray found = new JsonArray();
        for (JsonElement element : cities()) {
            String name = element.getAsJsonObject().get("name").getAsString().toLowerCase(Locale.ROOT);
            if (!text.isEmpty() && (name.startsWith(text) || name.contains(" " + text))) {
                found.add(info(element.getAsJsonObject()));
            }
        }
        JsonObject answer = new JsonObject();
        answer.add("locations", found);
        return answer;
    }

    private static JsonObject info(JsonObject city) {
        JsonObject server = city.deepCopy();
        server.remove("zone");
        server.remove("climate");
        server.remove("wind");
        int minutes = ZoneId.of(city.get("zone").getAsString()).getRules().getOffset(Instant.now()).getTotalSeconds() / 60;
        server.addProperty("e_time_zone", (minutes < 0 ? "-" : "") + Math.abs(minutes) / 60 + ":" + String.format("%02d", Math.abs(minutes) % 60));
        JsonObject answer = new JsonObject();
        answer.add("server", server);
        return answer;
    }

    /**
     * The weather at a time: the month's low at 03:00 local, its high at 15:00; what falls,
     * from noon to 18:00; snow lies in a snow month. The wind blows from the city's direction,
     * at half its mean speed at 03:00 and one and a half at 15:00. Clouds cover the sky while
     * something falls, half of it in a month when something falls, an eighth in a dry month.
     * A forecast gives the chance that something falls: 0.8 while it falls, 0.2 at other hours
     * of such a month, none in a dry month.
     */
    private static JsonObject weatherAt(JsonObject city, Instant time, boolean current) {
        ZonedDateTime local = time.atZone(ZoneId.of(city.get("zone").getAsString()));
        String[] month = city.get("climate").getAsString().split("/")[local.getMonthValue() - 1].split(":");
        double low = Double.parseDouble(month[0]);
        double high = Double.parseDouble(month[1]);
        double hour = local.getHour() + local.getMinute() / 60.0;
        JsonObject weather = new JsonObject();
        weather.addProperty("time", time.truncatedTo(ChronoUnit.SECONDS).toString());
        weather.addProperty("temperature", Math.round(10 * ((low + high) / 2 + (high - low) / 2 * Math.cos(Math.PI * (hour - 15) / 12))) / 10.0);
        boolean falls = hour >= 12 && hour < 18 && !"none".equals(month[2]);
        weather.addProperty("precipitation", falls ? month[2] : "none");
        String[] wind = city.get("wind").getAsString().split(":");
        weather.addProperty("wind_speed", Math.round(10 * Double.parseDouble(wind[0]) * (1 + Math.cos(Math.PI * (hour - 15) / 12) / 2)) / 10.0);
        weather.addProperty("wind_direction", Double.parseDouble(wind[1]));
        weather.addProperty("cloud_cover", falls ? 1 : "none".equals(month[2]) ? 0.125 : 0.5);
        if (!current) {
            weather.addProperty("precipitation_chance", falls ? 0.8 : "none".equals(month[2]) ? 0 : 0.2);
        }
        if (current) {
            weather.addProperty("snow_level", "snow".equals(month[2]) ? 10 : 0);
        }
        return weather;
    }

    private JsonObject weather(Map<String, String> query, HttpExchange exchange) {
        JsonObject city = city(query.get("location"));
        String request = query.get("request");
        if (city == null || request == null) {
            return null;
        }
        Instant time = query.containsKey("time") ? Instant.parse(query.get("time")) : Instant.now();
        JsonObject answer = new JsonObject();
        answer.addProperty("location", city.get("id").getAsString());
        answer.addProperty("request", request);
        answer.addProperty("provider", query.getOrDefault("provider", "current".equals(request) ? "metar" : "yrno"));
        if ("current".equals(request)) {
            answer.addProperty("station", city.get("icao_id").getAsString());
            answer.add("weather", weatherAt(city, time, true));
            return answer;
        }
        boolean nowcasting = "nowcasting".equals(request);
        long step = nowcasting ? 1 : 3;
        Instant start = time.truncatedTo(ChronoUnit.HOURS).minus(time.atZone(ZoneId.of("UTC")).getHour() % step, ChronoUnit.HOURS);
        JsonArray intervals = new JsonArray();
        for (int i = 0; i < (nowcasting ? 4 : 17); i++) {
            intervals.add(weatherAt(city, start.plus(i * step, ChronoUnit.HOURS), false));
        }
        answer.add("intervals", intervals);
        return answer;
    }
}
