/*
 * Serves two routes on a loopback HTTP port from one JSON file, which is read once at start. The
 * YQL path answers geo.places queries with every place whose name contains the text, ignoring
 * case, without its channel. It answers weather.forecast queries with the channel of the place
 * having that woeid, plus a built location. The settings file name returns four tag lines, and an
 * empty mainUrl there becomes this server's address. Any other path gets 404.
 */
package yql;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in server for the two services the app talks to, which are gone from the internet: the
 * YQL weather service (geo.places by text, weather.forecast by woeid, in Celsius) and the settings
 * file that SingletonModel.updatePreferences reads. It answers on a loopback port from a data file
 * of places and their weather (stubs/weather-data.json). Run alone: java yql.YqlStandIn [port].
 */
public class YqlStandIn {

    public static final String YQL_PATH = "/v1/public/yql";
    private static final Pattern GEO = Pattern.compile("from\\s+geo\\.places\\s+where\\s+text\\s*=\\s*\"([^\"]*)\"", Pattern.CASE_INSENSITIVE);
    private static final Pattern WEATHER = Pattern.compile("from\\s+weather\\.forecast\\s+where\\s+woeid\\s*=\\s*\"([^\"]*)\"", Pattern.CASE_INSENSITIVE);

    private final HttpServer server;
    private final JsonObject data;

    private YqlStandIn(Path dataFile, int port) throws IOException {
        data = JsonParser.parseString(new String(Files.readAllBytes(dataFile), StandardCharsets.UTF_8)).getAsJsonObject();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the server on the given port, 0 for a free one. */
    public static YqlStandIn start(Path dataFile, int port) throws IOException {
        return new YqlStandIn(dataFile, port);
    }

    /** The data file beside this server, from the project's folder. */
    public static Path defaultDataFile() {
        return Paths.get("stubs", "weather-data.json");
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** What the app stores as yqlUrl. */
    public String yqlUrl() {
        return baseUrl() + YQL_PATH;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        JsonObject settings = data.getAsJsonObject("settings");
        String body;
        String type = "application/json";
        int status = 200;

        if (path.equals(YQL_PATH)) {
            body = answerQuery(parameter(exchange.getRequestURI().getRawQuery(), "q"));
        } else if (path.equals("/" + settings.get("remoteNameFile").getAsString())) {
            // an empty mainUrl in the data file stands for this server's own address
            String mainUrl = settings.get("mainUrl").getAsString();
            if (mainUrl.isEmpty())
                mainUrl = baseUrl() + "/";
            body = "<remoteNameFile>" + settings.get("remoteNameFile").getAsString() + "</remoteNameFile>\n"
                    + "<mainUrl>" + mainUrl + "</mainUrl>\n"
                    + "<marketUrl>" + settings.get("marketUrl").getAsString() + "</marketUrl>\n"
                    + "<donateUrl>" + settings.get("donateUrl").getAsString() + "</donateUrl>\n";
            type = "text/plain";
        } else {
            body = "not found";
            type = "text/plain";
            status = 404;
        }

        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String parameter(String rawQuery, String name) {
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0 && pair.substring(0, eq).equals(name))
                    return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            }
        }
        return "";
    }

    /** The YQL answer: {"query": {"count": n, "results": ... or null}}. */
    String answerQuery(String q) {
        JsonElement results = JsonNull.INSTANCE;
        int count = 0;
        Matcher geo = GEO.matcher(q);
        Matcher weather = WEATHER.matcher(q);

        if (geo.find()) {
            String text = geo.group(1).toLowerCase();
            JsonArray found = new JsonArray();
            for (JsonElement element : data.getAsJsonArray("places")) {
                JsonObject place = element.getAsJsonObject();
                if (!text.isEmpty() && place.get("name").getAsString().toLowerCase().contains(text)) {
                    JsonObject copy = place.deepCopy();
                    copy.remove("channel");
                    found.add(copy);
                }
            }
            count = found.size();
            if (count > 0) {
                JsonObject res = new JsonObject();
                res.add("place", found);
                results = res;
            }
        } else if (weather.find()) {
            for (JsonElement element : data.getAsJsonArray("places")) {
                JsonObject place = element.getAsJsonObject();
                if (place.get("woeid").getAsString().equals(weather.group(1)) && place.has("channel")) {
                    JsonObject channel = place.getAsJsonObject("channel").deepCopy();
                    JsonObject location = new JsonObject();
                    location.addProperty("city", place.get("name").getAsString());
                    location.addProperty("country", place.getAsJsonObject("country").get("content").getAsString());
                    location.addProperty("region", "");
                    channel.add("location", location);
                    JsonObject res = new JsonObject();
                    res.add("channel", channel);
                    results = res;
                    count = 1;
                }
            }
        }

        JsonObject query = new JsonObject();
        query.addProperty("count", count);
        query.add("results", results);
        JsonObject answer = new JsonObject();
        answer.add("query", query);
        return answer.toString();
    }

    public static void main(String[] args) throws IOException {
        YqlStandIn standIn = start(defaultDataFile(), args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("YQL stand-in: " + standIn.yqlUrl() + "  settings: " + standIn.baseUrl() + "/");
    }
}
